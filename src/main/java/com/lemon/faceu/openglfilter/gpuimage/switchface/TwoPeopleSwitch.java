/*
 * Configures SwitchFaceBase with two tip images, a face count of two, a primary index of 2 and a
 * face order array of {1, 0}, shared by every instance.
 */
package com.lemon.faceu.openglfilter.gpuimage.switchface;

public class TwoPeopleSwitch extends SwitchFaceBase
{
    static final int[] twoPeopleSwitchOrder = {1, 0};

    public TwoPeopleSwitch()
    {
        addTipsImage("two_people_switch_tips1.png");
        addTipsImage("two_people_switch_tips2.png");
    }

    @Override
    protected int getFaceCount()
    {
        return 2;
    }

    @Override
    protected int getPrimaryIndex()
    {
        return 2;
    }

    @Override
    protected int[] getFaceOrder()
    {
        return twoPeopleSwitchOrder;
    }
}
