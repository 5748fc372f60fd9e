/*
 * Binds the views of the not-passed video screen into the activity's fields, and later clears
 * them. bind looks up each of seventeen view ids under the given source and casts it to the
 * declared type of the matching field on the target. unbind sets those same seventeen fields back
 * to null. Each view-id-to-field pair here must match a @Bind annotation on the activity, so
 * adding or removing a bound view means changing both methods.
 */
package com.quanoza.PlayModule.impl;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.R;

/**
 * Generic over any subclass of the activity, so the same binder fills the inherited fields of a
 * subclass; it writes the fields directly, so they cannot be private.
 */
public class UVideoCheckNotPassActivity$$ViewBinder<T extends com.quanoza.PlayModule.impl.UVideoCheckNotPassActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is missing from the source, and castView fails when the view
   * has the wrong type; the quoted field name is used to describe that failure. The steps run in
   * order, so the first absent view stops the rest from being bound.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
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
    view = finder.findRequiredView(source, R.id.completeButton, "field 'completeButton'");
    target.completeButton = finder.castView(view, R.id.completeButton, "field 'completeButton'");
    view = finder.findRequiredView(source, R.id.blockView, "field 'blockView'");
    target.blockView = finder.castView(view, R.id.blockView, "field 'blockView'");
    view = finder.findRequiredView(source, R.id.iconFontCheck, "field 'iconFontCheck'");
    target.iconFontCheck = finder.castView(view, R.id.iconFontCheck, "field 'iconFontCheck'");
    view = finder.findRequiredView(source, R.id.checkDescription, "field 'checkDescription'");
    target.checkDescription = finder.castView(view, R.id.checkDescription, "field 'checkDescription'");
    view = finder.findRequiredView(source, R.id.notPassReason, "field 'notPassReason'");
    target.notPassReason = finder.castView(view, R.id.notPassReason, "field 'notPassReason'");
    view = finder.findRequiredView(source, R.id.notPassAction, "field 'notPassAction'");
    target.notPassAction = finder.castView(view, R.id.notPassAction, "field 'notPassAction'");
  }

  /**
   * Nulls every field that bind set, so the activity drops its view references; the fields read
   * null after this until bind runs again.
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
    target.completeButton = null;
    target.blockView = null;
    target.iconFontCheck = null;
    target.checkDescription = null;
    target.notPassReason = null;
    target.notPassAction = null;
  }
}
