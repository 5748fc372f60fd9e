/*
 * Copies the activity's annotated view references out of an inflated view hierarchy and later
 * clears them. bind looks up each id in source through the finder, which fails when a view is
 * absent, and casts it to the field's declared type. unbind nulls the same thirteen fields so the
 * activity stops holding its views. bind must run after the layout is set, and the fields handled
 * here must stay in step with the @Bind annotations on the activity.
 */
package com.quanoza.PlayModule.impl;

import android.view.View;

import butterknife.ButterKnife;

import com.quanoza.R;

public class UNotNotUpLoadActivity$$ViewBinder<T extends UNotNotUpLoadActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The string given with each id names the field, so a missing view or a view of the wrong type
   * produces an error that says which binding failed. The one local view variable is reused for
   * every lookup.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.video_main_view, "field 'mEasyPlayer'");
    target.mEasyPlayer = finder.castView(view, R.id.video_main_view, "field 'mEasyPlayer'");
    view = finder.findRequiredView(source, R.id.hud_view, "field 'mHudView'");
    target.mHudView = finder.castView(view, R.id.hud_view, "field 'mHudView'");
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
  }

  /**
   * Only the references are cleared and the views themselves are left as they are, so after this
   * call any use of these fields on the target throws a NullPointerException.
   */
  @Override public void unbind(T target) {
    target.mEasyPlayer = null;
    target.mHudView = null;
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
  }
}
