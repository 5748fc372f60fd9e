package com.quanoza.PlayModule.impl;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.R;

/**
 * ButterKnife.bind(this) finds this binder by the activity class name plus "$$ViewBinder", so a
 * renamed activity needs a matching binder.
 */
public class UVideoCheckingActivity$$ViewBinder<T extends UVideoCheckingActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id_2.video_main_view, "field 'mEasyPlayer'");
    target.mEasyPlayer = finder.castView(view, R.id_2.video_main_view, "field 'mEasyPlayer'");
    view = finder.findRequiredView(source, R.id_2.liveTitle, "field 'mLiveTitle'");
    target.mLiveTitle = finder.castView(view, R.id_2.liveTitle, "field 'mLiveTitle'");
    view = finder.findRequiredView(source, R.id_2.liveContent, "field 'mLiveContent'");
    target.mLiveContent = finder.castView(view, R.id_2.liveContent, "field 'mLiveContent'");
    view = finder.findRequiredView(source, R.id_2.liveTitle2, "field 'mLiveTitle2'");
    target.mLiveTitle2 = finder.castView(view, R.id_2.liveTitle2, "field 'mLiveTitle2'");
    view = finder.findRequiredView(source, R.id_2.liveContent2, "field 'mLiveContent2'");
    target.mLiveContent2 = finder.castView(view, R.id_2.liveContent2, "field 'mLiveContent2'");
    view = finder.findRequiredView(source, R.id_2.liveTitle3, "field 'mLiveTitle3'");
    target.mLiveTitle3 = finder.castView(view, R.id_2.liveTitle3, "field 'mLiveTitle3'");
    view = finder.findRequiredView(source, R.id_2.liveContent3, "field 'mLiveContent3'");
    target.mLiveContent3 = finder.castView(view, R.id_2.liveContent3, "field 'mLiveContent3'");
    view = finder.findRequiredView(source, R.id_2.iconFont, "field 'iconFont'");
    target.iconFont = finder.castView(view, R.id_2.iconFont, "field 'iconFont'");
    view = finder.findRequiredView(source, R.id_2.areaInfo, "field 'areaInfo'");
    target.areaInfo = finder.castView(view, R.id_2.areaInfo, "field 'areaInfo'");
    view = finder.findRequiredView(source, R.id_2.UCInfo, "field 'UCInfo'");
    target.UCInfo = finder.castView(view, R.id_2.UCInfo, "field 'UCInfo'");
    view = finder.findRequiredView(source, R.id_2.deleteButton, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id_2.deleteButton, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id_2.blockView, "field 'blockView'");
    target.blockView = finder.castView(view, R.id_2.blockView, "field 'blockView'");
    view = finder.findRequiredView(source, R.id_2.iconFontCheck, "field 'iconFontCheck'");
    target.iconFontCheck = finder.castView(view, R.id_2.iconFontCheck, "field 'iconFontCheck'");
    view = finder.findRequiredView(source, R.id_2.checkDescription, "field 'checkDescription'");
    target.checkDescription = finder.castView(view, R.id_2.checkDescription, "field 'checkDescription'");
  }

  /**
   * Clears every field set in bind; a field added there must be cleared here too.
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
