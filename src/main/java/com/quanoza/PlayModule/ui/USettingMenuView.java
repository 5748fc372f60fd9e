/*
 * Lays out one transparent, white-text button per menu item in a row, in the given order; a click
 * hands that button's item to the OnPickListener, which decides what happens.
 */
package com.quanoza.PlayModule.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanoza.PlayModule.ui.base.UMenuItem;

/** The player's settings menu: one button per item. */
public class USettingMenuView extends LinearLayout {

    public interface Callback {
        /** Returns true when the pick is handled here and the player is not to apply it. */
        boolean onSettingMenuSelected(UMenuItem menuItem);
    }

    /**
     * The view itself calls OnPickListener, while Callback is the app-facing hook that UEasyPlayer
     * consults from inside its own pick handler.
     */
    public interface OnPickListener {
        void onPick(UMenuItem menuItem);
    }

    public USettingMenuView(Context context, final OnPickListener listener, UMenuItem... items) {
        super(context);
        setBackgroundColor(0xC0000000);
        for (final UMenuItem item : items) {
            Button button = new Button(context);
            button.setText(item.title);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.TRANSPARENT);
            // Each lambda captures its own item, so a click always reports its button's item.
            button.setOnClickListener(v -> listener.onPick(item));
            addView(button);
        }
    }
}
