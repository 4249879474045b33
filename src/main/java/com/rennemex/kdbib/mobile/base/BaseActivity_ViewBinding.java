/*
 * Binds the header of a BaseActivity to its views: the title text, the header line and the left
 * header button. Clicks on that button go through a debouncing listener to the activity's onClick.
 * unbind clears all three and removes the listener, and it works only once per binding.
 */
package com.rennemex.kdbib.mobile.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

// In the form of the Butter Knife generated bindings.
public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  /**
   * Kept so that unbind can take off the click listener that the constructor set.
   */
  private View view_header_left_btn;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target) {
    // With no source view given, the lookups search the window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseActivity_ViewBinding(final BaseActivity target, View source) {
    this.target = target;

    View view;
    // Butter Knife's findRequired calls raise an error naming the field when the layout lacks the
    // id, so a missing header view fails here and not later.
    target.mTvHeaderTitle = Utils.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mTvHeaderTitle'", TextView.class);
    target.mVLine = Utils.findRequiredView(source, R.id.v_header_line, "field 'mVLine'");
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    view_header_left_btn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseActivity target = this.target;
    // Nulling target first makes a second unbind throw instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvHeaderTitle = null;
    target.mVLine = null;

    view_header_left_btn.setOnClickListener(null);
    view_header_left_btn = null;
  }
}
