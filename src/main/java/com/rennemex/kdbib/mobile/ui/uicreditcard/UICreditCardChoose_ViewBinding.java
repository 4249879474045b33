/*
 * Connects UICreditCardChoose's annotated fields to views found under a source view and sends both
 * header buttons' clicks to target.onClick. The one-argument constructor uses the activity
 * window's decor view as the source. Button views are kept in fields so that unbind can remove
 * their listeners; unbind also nulls the target's fields and then lets the base class release its
 * own bindings.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UICreditCardChoose_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Kept only so that unbind can remove the click listener.
   */
  private View headerLeftBtnView;
  private UICreditCardChoose target;

  private View headerRightBtnView;

  @UiThread
  public UICreditCardChoose_ViewBinding(UICreditCardChoose target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UICreditCardChoose_ViewBinding(final UICreditCardChoose target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if the id is missing from the source, with a message naming the field and method that
    // need it.
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = Utils.castView(view, R.id.tv_header_left_btn, "field 'mHeaderLeftBtn'", TextView.class);
    headerLeftBtnView = view;
    // A debouncing listener ignores a click that closely follows another, so a double tap does not
    // run onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_header_right_btn, "field 'mHeaderRightBtn' and method 'onClick'");
    target.mHeaderRightBtn = Utils.castView(view, R.id.iv_header_right_btn, "field 'mHeaderRightBtn'", ImageView.class);
    headerRightBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mHeaderTitle = Utils.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    target.mCreditList = Utils.findRequiredViewAsType(source, R.id.rv_credit_list, "field 'mCreditList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UICreditCardChoose target = this.target;
    // unbind may succeed only once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderLeftBtn = null;
    target.mHeaderRightBtn = null;
    target.mHeaderTitle = null;
    target.mCreditList = null;

    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;
    headerRightBtnView.setOnClickListener(null);
    headerRightBtnView = null;

    // The base class is released last, after this class's own fields and listeners.
    super.unbind();
  }
}
