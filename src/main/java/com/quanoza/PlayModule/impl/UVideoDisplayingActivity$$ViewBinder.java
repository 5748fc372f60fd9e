/*
 * Copies fifteen views from the inflated layout into the matching fields of the video display
 * activity, then clears them again. bind looks up each view by resource id through the Finder and
 * casts it to the field's declared type. Each lookup is a required one, so a missing id stops
 * binding with an error that names the quoted field. unbind nulls the same fifteen fields, so the
 * activity stops holding its views. bind has to run before any of these fields is read.
 */
package com.quanoza.PlayModule.impl;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.R;

public class UVideoDisplayingActivity$$ViewBinder<T extends com.quanoza.PlayModule.impl.UVideoDisplayingActivity>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup. Each pair of lines finds a view by id and then
        // stores it in the field.
        View view;
        view = finder.findRequiredView(source, R.id.video_main_view, "field 'mEasyPlayer'");
        // castView infers its target type from the field being assigned, which here is
        // UEasyPlayer, so a layout view of another class fails at this point.
        target.mEasyPlayer = finder.castView(view, R.id.video_main_view, "field 'mEasyPlayer'");
        view = finder.findRequiredView(source, R.id.liveTitle, "field 'mLiveTitle'");
        target.mLiveTitle = finder.castView(view, R.id.liveTitle, "field 'mLiveTitle'");
        view = finder.findRequiredView(source, R.id.liveContent, "field 'mLiveContent'");
        target.mLiveContent = finder.castView(view, R.id.liveContent, "field 'mLiveContent'");

        // The second and third title/content pairs follow the same pattern as the first, each with
        // its own pair of ids.
        view = finder.findRequiredView(source, R.id.liveTitle2, "field 'mLiveTitle2'");
        target.mLiveTitle2 = finder.castView(view, R.id.liveTitle2, "field 'mLiveTitle2'");
        view = finder.findRequiredView(source, R.id.liveContent2, "field 'mLiveContent2'");
        target.mLiveContent2 = finder.castView(view, R.id.liveContent2, "field 'mLiveContent2'");

        view = finder.findRequiredView(source, R.id.liveTitle3, "field 'mLiveTitle3'");
        target.mLiveTitle3 = finder.castView(view, R.id.liveTitle3, "field 'mLiveTitle3'");
        view = finder.findRequiredView(source, R.id.liveContent3, "field 'mLiveContent3'");
        target.mLiveContent3 = finder.castView(view, R.id.liveContent3, "field 'mLiveContent3'");
        // The remaining lookups cover the icon, location, info, button and status views, bound in
        // the order their fields are declared.
        view = finder.findRequiredView(source, R.id.iconFont, "field 'iconFont'");
        target.iconFont = finder.castView(view, R.id.iconFont, "field 'iconFont'");
        view = finder.findRequiredView(source, R.id.areaInfo, "field 'areaInfo'");
        target.areaInfo = finder.castView(view, R.id.areaInfo, "field 'areaInfo'");
        view = finder.findRequiredView(source, R.id.UCInfo, "field 'UCInfo'");
        target.UCInfo = finder.castView(view, R.id.UCInfo, "field 'UCInfo'");
        view = finder.findRequiredView(source, R.id.deleteButton, "field 'deleteButton'");
        target.deleteButton = finder.castView(view, R.id.deleteButton, "field 'deleteButton'");
        view = finder.findRequiredView(source, R.id.cancelDisplay, "field 'cancelDisplay'");
        target.cancelDisplay = finder.castView(view, R.id.cancelDisplay, "field 'cancelDisplay'");
        view = finder.findRequiredView(source, R.id.blockView, "field 'blockView'");
        target.blockView = finder.castView(view, R.id.blockView, "field 'blockView'");
        view = finder.findRequiredView(source, R.id.iconFontCheck, "field 'iconFontCheck'");
        target.iconFontCheck = finder.castView(view, R.id.iconFontCheck, "field 'iconFontCheck'");
        view = finder.findRequiredView(source, R.id.checkDescription, "field 'checkDescription'");
        target.checkDescription = finder.castView(view, R.id.checkDescription, "field 'checkDescription'");
    }

    @Override
    public void unbind(T target) {
        // This nulls exactly the fields that bind set. A field added to bind but left out here
        // would keep its view after unbinding.
        target.mEasyPlayer = null;
        target.mLiveTitle = null;
        target.mLiveContent = null;
        target.mLiveTitle2 = null;
        target.mLiveContent2 = null;
        target.mLiveTitle3 = null;
        target.mLiveContent3 = null;
        target.iconFont = null;
        target.areaInfo = null;
        target.UCInfo = null;
        target.deleteButton = null;
        target.cancelDisplay = null;
        target.blockView = null;
        target.iconFontCheck = null;
        target.checkDescription = null;
    }
}
