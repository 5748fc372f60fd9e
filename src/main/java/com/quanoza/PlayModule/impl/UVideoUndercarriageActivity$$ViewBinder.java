/*
 * Connects the UVideoUndercarriageActivity view fields to widgets in its layout and clears them
 * again. bind looks up each of twelve ids in the source, casts each view to its field's declared
 * type and stores it on the target. unbind sets the same twelve fields back to null. Ids and
 * fields pair one to one with the @Bind annotations on the activity, so adding, renaming or
 * retyping one of those fields needs the matching change here.
 */
package com.quanoza.PlayModule.impl;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.R;

public class UVideoUndercarriageActivity$$ViewBinder<T extends UVideoUndercarriageActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent from the source, and
    // the quoted field text names the field in that failure message, so a layout lacking any of
    // these ids stops binding at the first one missing.
    view = (View) finder.findRequiredView(source, R.id.video_main_view, "field 'mEasyPlayer'");
    // castView turns the plain View into the field's type, and a widget of another class under
    // this id fails here with the same field name in the message.
    target.mEasyPlayer = (UEasyPlayer) finder.castView(view, R.id.video_main_view, "field 'mEasyPlayer'");
    view = (View) finder.findRequiredView(source, R.id.liveTitle, "field 'mLiveTitle'");
    target.mLiveTitle = (TextView) finder.castView(view, R.id.liveTitle, "field 'mLiveTitle'");
    view = (View) finder.findRequiredView(source, R.id.liveContent, "field 'mLiveContent'");
    target.mLiveContent = (TextView) finder.castView(view, R.id.liveContent, "field 'mLiveContent'");
    view = (View) finder.findRequiredView(source, R.id.liveTitle2, "field 'mLiveTitle2'");
    target.mLiveTitle2 = (TextView) finder.castView(view, R.id.liveTitle2, "field 'mLiveTitle2'");
    view = (View) finder.findRequiredView(source, R.id.liveContent2, "field 'mLiveContent2'");
    target.mLiveContent2 = (TextView) finder.castView(view, R.id.liveContent2, "field 'mLiveContent2'");
    view = (View) finder.findRequiredView(source, R.id.liveTitle3, "field 'mLiveTitle3'");
    target.mLiveTitle3 = (TextView) finder.castView(view, R.id.liveTitle3, "field 'mLiveTitle3'");
    view = (View) finder.findRequiredView(source, R.id.liveContent3, "field 'mLiveContent3'");
    target.mLiveContent3 = (TextView) finder.castView(view, R.id.liveContent3, "field 'mLiveContent3'");
    view = (View) finder.findRequiredView(source, R.id.iconFont, "field 'iconFont'");
    target.iconFont = (TextView) finder.castView(view, R.id.iconFont, "field 'iconFont'");
    view = (View) finder.findRequiredView(source, R.id.areaInfo, "field 'areaInfo'");
    target.areaInfo = (TextView) finder.castView(view, R.id.areaInfo, "field 'areaInfo'");
    view = (View) finder.findRequiredView(source, R.id.UCInfo, "field 'UCInfo'");
    target.UCInfo = (TextView) finder.castView(view, R.id.UCInfo, "field 'UCInfo'");
    view = (View) finder.findRequiredView(source, R.id.deleteButton, "field 'deleteButton'");
    target.deleteButton = (Button) finder.castView(view, R.id.deleteButton, "field 'deleteButton'");
    view = (View) finder.findRequiredView(source, R.id.blockView, "field 'blockView'");
    target.blockView = (TextView) finder.castView(view, R.id.blockView, "field 'blockView'");
  }

  @Override
  public void unbind(T target) {
    // Nulling every field stops the target from holding the views after unbinding, and any code
    // reading them afterwards sees null.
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
  }
}
