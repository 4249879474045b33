/*
 * Wires UIRegisterSuccess to its layout. It looks up the header's left button into mTvView and
 * attaches debouncing click listeners to the complete-information and cancel buttons, each
 * forwarding to target.onClick. The two button views are kept so that unbind can detach their
 * listeners and clear every reference; calling unbind a second time throws.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIRegisterSuccess_ViewBinding extends BaseActivity_ViewBinding {
  private UIRegisterSuccess target;

  private View view2131230869;

  private View view2131230852;

  @UiThread
  public UIRegisterSuccess_ViewBinding(UIRegisterSuccess target) {
    // Binds against the activity's decor view, which holds the whole inflated layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIRegisterSuccess_ViewBinding(final UIRegisterSuccess target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredView fails with an error naming the field or method when the id is missing from
    // the layout.
    target.mTvView = Utils.findRequiredView(source, R.id.tv_header_left_btn, "field 'mTvView'");
    View view;
    view = Utils.findRequiredView(source, R.id.btn_real_name, "method 'onClick'");
    view2131230869 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onClick'");
    view2131230852 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    UIRegisterSuccess target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvView = null;

    view2131230869.setOnClickListener(null);
    view2131230869 = null;
    view2131230852.setOnClickListener(null);
    view2131230852 = null;

    super.unbind();
  }
}
