/*
 * Binds the activity's four view fields to views found by id under a root view and sends clicks on
 * the right header button to target.onClick through a debouncing listener. The one-argument
 * constructor uses the window's decor view as that root. unbind nulls the fields and removes the
 * listener; a second call throws.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

public class UIMsgCenterCreditCard_ViewBinding extends BaseActivity_ViewBinding {
  private UIMsgCenterCreditCard target;

  /**
   * Holds the header button so unbind can remove its click listener.
   */
  private View view2131232645;

  @UiThread
  public UIMsgCenterCreditCard_ViewBinding(UIMsgCenterCreditCard target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIMsgCenterCreditCard_ViewBinding(final UIMsgCenterCreditCard target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mLvDataList = Utils.findRequiredViewAsType(source, R.id.lv_data_list, "field 'mLvDataList'", AutoRefreshListView.class);
    target.mLlMsgEmpty = Utils.findRequiredViewAsType(source, R.id.ll_msg_empty, "field 'mLlMsgEmpty'", LinearLayout.class);
    target.mTvEmptyText = Utils.findRequiredViewAsType(source, R.id.tv_empty_text, "field 'mTvEmptyText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvHeaderRight' and method 'onClick'");
    target.mTvHeaderRight = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvHeaderRight'", TextView.class);
    view2131232645 = view;
    // A debouncing listener, so rapid repeated taps open only one clear dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    UIMsgCenterCreditCard target = this.target;
    // Nulling target first makes any second unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvDataList = null;
    target.mLlMsgEmpty = null;
    target.mTvEmptyText = null;
    target.mTvHeaderRight = null;

    view2131232645.setOnClickListener(null);
    view2131232645 = null;

    super.unbind();
  }
}
