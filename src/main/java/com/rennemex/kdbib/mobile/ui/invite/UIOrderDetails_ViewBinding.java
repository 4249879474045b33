/*
 * Binds twelve views of UIOrderDetails's layout onto its fields and routes clicks on the header
 * left button to the activity's onClick. unbind nulls those fields, removes the click listener and
 * then calls the base unbind. Every view is looked up as required, so a missing id throws during
 * construction.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIOrderDetails_ViewBinding extends BaseActivity_ViewBinding {
  private UIOrderDetails target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View headerLeftBtnView;

  @UiThread
  public UIOrderDetails_ViewBinding(UIOrderDetails target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIOrderDetails_ViewBinding(UIOrderDetails target, View source) {
    super(target, source);

    this.target = target;

    target.mLlOrderAlready = Utils.findRequiredViewAsType(source, R.id.ll_order_already, "field 'mLlOrderAlready'", LinearLayout.class);
    target.mLlOrderNot = Utils.findRequiredViewAsType(source, R.id.ll_order_not, "field 'mLlOrderNot'", LinearLayout.class);
    target.mTvOrderState = Utils.findRequiredViewAsType(source, R.id.tv_order_state, "field 'mTvOrderState'", TextView.class);
    target.mTvExpressCompany = Utils.findRequiredViewAsType(source, R.id.tv_express_company, "field 'mTvExpressCompany'", TextView.class);
    target.mTvExpressNo = Utils.findRequiredViewAsType(source, R.id.tv_express_no, "field 'mTvExpressNo'", TextView.class);
    target.mTvGoodReceiver = Utils.findRequiredViewAsType(source, R.id.tv_good_receiver, "field 'mTvGoodReceiver'", TextView.class);
    target.mTvReveiverPhone = Utils.findRequiredViewAsType(source, R.id.tv_receiver_phone, "field 'mTvReveiverPhone'", TextView.class);
    target.mTvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'mTvAddress'", TextView.class);
    target.mTvOrderStateNot = Utils.findRequiredViewAsType(source, R.id.tv_order_state_not, "field 'mTvOrderStateNot'", TextView.class);
    target.mTvGoodReceiverNot = Utils.findRequiredViewAsType(source, R.id.tv_good_receiver_not, "field 'mTvGoodReceiverNot'", TextView.class);
    target.mTvReveiverPhoneNot = Utils.findRequiredViewAsType(source, R.id.tv_receiver_phone_not, "field 'mTvReveiverPhoneNot'", TextView.class);
    target.mTvAddressNot = Utils.findRequiredViewAsType(source, R.id.tv_address_not, "field 'mTvAddressNot'", TextView.class);
    // Required even though no field holds it; a layout without tv_header_left_btn throws here.
    View view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    headerLeftBtnView = view;
    // DebouncingOnClickListener ignores a repeat click that comes before the previous click has
    // been processed on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Uses the constructor's target argument rather than the field, so clicks reach the
        // activity until the listener is removed in unbind.
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    UIOrderDetails target = this.target;
    // unbind works only once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLlOrderAlready = null;
    target.mLlOrderNot = null;
    target.mTvOrderState = null;
    target.mTvExpressCompany = null;
    target.mTvExpressNo = null;
    target.mTvGoodReceiver = null;
    target.mTvReveiverPhone = null;
    target.mTvAddress = null;
    target.mTvOrderStateNot = null;
    target.mTvGoodReceiverNot = null;
    target.mTvReveiverPhoneNot = null;
    target.mTvAddressNot = null;

    // Removing the listener drops the anonymous class that holds the activity, so the button no
    // longer references it.
    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;

    // The base unbind runs last, after this class's fields and listener are cleared.
    super.unbind();
  }
}
