/*
 * A title to show and the index its owner maps back to its choices.
 */
package com.quanoza.PlayModule.ui.base;

/** One choice of the player's settings menu. */
public class UMenuItem {
    public final String title;
    public final int index;

    public UMenuItem(String title, int index) {
        this.title = title;
        this.index = index;
    }
}
