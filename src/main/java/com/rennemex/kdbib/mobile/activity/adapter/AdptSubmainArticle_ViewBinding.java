/*
 * Finds the required ll_article_item view in source and attaches a debounced click listener that
 * forwards to AdptSubmainArticle.onClick. unbind detaches that listener, clears both references,
 * and throws IllegalStateException if called again.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

public class AdptSubmainArticle_ViewBinding implements Unbinder {
  private AdptSubmainArticle target;

  /**
   * Holds the view that received the listener so unbind can remove it.
   */
  private View view2131231642;

  @UiThread
  public AdptSubmainArticle_ViewBinding(final AdptSubmainArticle target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and the quoted text names the
    // method in the error message.
    view = Utils.findRequiredView(source, R.id.ll_article_item, "method 'onClick'");
    view2131231642 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131231642.setOnClickListener(null);
    view2131231642 = null;
  }
}
