/*
 * Checks the fixed settings two face filters hold from construction: their two tips image names,
 * face order arrays and face counts.
 */
package com.lemon.faceu.openglfilter.gpuimage.switchface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class SwitchFaceFiltersTest {

    @Test
    public void filtersCarryTheirTipsImagesAndFaceOrder() {
        CloneFaceFilter clone = new CloneFaceFilter();
        assertEquals(List.of("clone_face_tips1.png", "clone_face_tips2.png"), clone.tipsImages);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, clone.getFaceOrder());
        assertEquals(SwitchFaceConstants.MAX_FACE_COUNT, clone.getPrimaryIndex());
        TwoPeopleSwitch swap = new TwoPeopleSwitch();
        assertEquals(List.of("two_people_switch_tips1.png", "two_people_switch_tips2.png"), swap.tipsImages);
        // Unlike the clone filter's five zero entries, the two-person filter's order has two
        // distinct entries, matching its face count of 2.
        assertArrayEquals(new int[] {1, 0}, swap.getFaceOrder());
        assertEquals(2, swap.getFaceCount());
    }
}
