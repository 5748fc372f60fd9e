/*
 * Copies views from the inflated layout into the view fields of UVideoCheckingActivity, and clears
 * them again. ButterKnife.bind on the activity runs bind with the activity as both target and
 * source, after setContentView has inflated the layout. unbind sets back to null every field that
 * bind filled. The fields are assigned directly, so they must stay non-private and this binder
 * must stay in the activity's package.
 */
package com.quanoza.PlayModule.impl;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.R;

public class UVideoCheckingActivity$$ViewBinder<T extends UVideoCheckingActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls looks up one id and assigns it to one field. findRequiredView fails with
   * the quoted field description when the id is missing from the layout. castView fails when the
   * found view does not match the field's declared type; for example, mEasyPlayer needs a
   * UEasyPlayer.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // source is the activity itself, so each lookup searches its content view.
    view = finder.findRequiredView(source, R.id.video_main_view, "field 'mEasyPlayer'");
    target.mEasyPlayer = finder.castView(view, R.id.video_main_view, "field 'mEasyPlayer'");
    view = finder.findRequiredView(source, R.id.liveTitle, "field 'mLiveTitle'");
    target.mLiveTitle = finder.castView(view, R.id.liveTitle, "field 'mLiveTitle'");
    view = finder.findRequiredView(source, R.id.liveContent, "field 'mLiveContent'");
    target.mLiveContent = finder.castView(view, R.id.liveContent, "field 'mLiveContent'");
    view = finder.findRequiredView(source, R.id.liveTitle2, "field 'mLiveTitle2'");
    target.mLiveTitle2 = finder.castView(view, R.id.liveTitle2, "field 'mLiveTitle2'");
    view = finder.findRequiredView(source, R.id.liveContent2, "field 'mLiveContent2'");
    target.mLiveContent2 = finder.castView(view, R.id.liveContent2, "field 'mLiveContent2'");
    view = finder.findRequiredView(source, R.id.liveTitle3, "field 'mLiveTitle3'");
    target.mLiveTitle3 = finder.castView(view, R.id.liveTitle3, "field 'mLiveTitle3'");
    view = finder.findRequiredView(source, R.id.liveContent3, "field 'mLiveContent3'");
    target.mLiveContent3 = finder.castView(view, R.id.liveContent3, "field 'mLiveContent3'");
    view = finder.findRequiredView(source, R.id.iconFont, "field 'iconFont'");
    target.iconFont = finder.castView(view, R.id.iconFont, "field 'iconFont'");
    view = finder.findRequiredView(source, R.id.areaInfo, "field 'areaInfo'");
    target.areaInfo = finder.castView(view, R.id.areaInfo, "field 'areaInfo'");
    view = finder.findRequiredView(source, R.id.UCInfo, "field 'UCInfo'");
    target.UCInfo = finder.castView(view, R.id.UCInfo, "field 'UCInfo'");
    view = finder.findRequiredView(source, R.id.deleteButton, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.deleteButton, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.blockView, "field 'blockView'");
    target.blockView = finder.castView(view, R.id.blockView, "field 'blockView'");
    view = finder.findRequiredView(source, R.id.iconFontCheck, "field 'iconFontCheck'");
    target.iconFontCheck = finder.castView(view, R.id.iconFontCheck, "field 'iconFontCheck'");
    view = finder.findRequiredView(source, R.id.checkDescription, "field 'checkDescription'");
    target.checkDescription = finder.castView(view, R.id.checkDescription, "field 'checkDescription'");
  }

  /**
   * Nulls the same fourteen fields that bind assigns, so a binding added in bind needs a matching
   * line here.
   */
  @Override public void unbind(T target) {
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
    target.blockView = null;
    target.iconFontCheck = null;
    target.checkDescription = null;
  }
}
