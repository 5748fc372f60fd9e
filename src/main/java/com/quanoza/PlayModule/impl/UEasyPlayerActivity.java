/*
 * Reuses UVideoViewActivity's playback and fills the info panel labels and values from the intent
 * extras "name", "des", "detail", "username" and "location". It also hides the intro button that
 * the parent wires up.
 */
package com.quanoza.PlayModule.impl;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanoza.R;

/**
 * Plays the "uri" extra like UVideoViewActivity and shows the video's name, slogan, introduction,
 * user and location.
 */
public class UEasyPlayerActivity extends UVideoViewActivity {

    @Override
    protected void onCreate(Bundle bundles) {
        super.onCreate(bundles);
        // Runs after the parent's onCreate, which has already set the layout and attached the
        // click listener to this button.
        findViewById(R.id.introButton).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.liveTitle)).setText("标题");
        ((TextView) findViewById(R.id.liveContent)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.liveTitle2)).setText("宣传语");
        ((TextView) findViewById(R.id.liveContent2)).setText(getIntent().getStringExtra("des"));
        ((TextView) findViewById(R.id.liveTitle3)).setText("介绍");
        ((TextView) findViewById(R.id.liveContent3)).setText("　　" + getIntent().getStringExtra("detail"));
        ((TextView) findViewById(R.id.blockView)).setText(getIntent().getStringExtra("username"));
        TextView iconFont = (TextView) findViewById(R.id.iconFont);
        // The glyph set below only shows correctly with this asset font.
        iconFont.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf"));
        iconFont.setText("\ue626");
        ((TextView) findViewById(R.id.areaInfo)).setText(getIntent().getStringExtra("location"));
    }
}
