/*
 * Configures SwitchFaceBase with two tip images and a face count of two. It sets the primary index
 * to SwitchFaceConstants.MAX_FACE_COUNT and the face order to an array of five zeros.
 */
package com.lemon.faceu.openglfilter.gpuimage.switchface;

public class CloneFaceFilter extends SwitchFaceBase
{
    static final int[] cloneFaceOrder = {0, 0, 0, 0, 0};

    public CloneFaceFilter()
    {
        addTipsImage("clone_face_tips1.png");
        addTipsImage("clone_face_tips2.png");
    }

    @Override
    protected int getFaceCount()
    {
        return 2;
    }

    @Override
    protected int getPrimaryIndex()
    {
        return SwitchFaceConstants.MAX_FACE_COUNT;
    }

    @Override
    protected int[] getFaceOrder()
    {
        return cloneFaceOrder;
    }

}
