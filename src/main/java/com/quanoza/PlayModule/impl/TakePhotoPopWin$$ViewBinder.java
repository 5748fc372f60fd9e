/*
 * Binds the six TextView fields of a TakePhotoPopWin to views found by id in the given source, and
 * clears them on unbind. ButterKnife.bind calls bind with the inflated layout as the source. Each
 * lookup is required, so a missing id fails at bind time, with the field's description string
 * naming it in the error.
 */
package com.quanoza.PlayModule.impl;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quanoza.R;

public class TakePhotoPopWin$$ViewBinder<T extends TakePhotoPopWin> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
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

  }

  /**
   * Nulls every field that bind set, so the target stops holding the views; the fields are usable
   * again only after another bind.
   */
  @Override public void unbind(T target) {
    target.mLiveTitle = null;
    target.mLiveContent = null;
      target.mLiveTitle2 = null;
      target.mLiveContent2 = null;
      target.mLiveTitle3 = null;
      target.mLiveContent3 = null;
  }
}
