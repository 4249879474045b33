/*
 * Binds the views and the back-button click of UITradeDetail, in the form ButterKnife generates
 * for its @BindView and @OnClick fields. The constructor looks up each view id under a root view
 * and writes the view into the activity's field. unbind clears those fields again, so the activity
 * no longer holds the views. Each binding is unbound once and is unusable after that.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UITradeDetail_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Activity being bound; unbind sets it to null, which marks the binding as cleared.
   */
  private UITradeDetail target;

  /**
   * Kept so unbind can remove the click listener installed here.
   */
  private View headerLeftBtnView;

  /**
   * Uses the window's decor view as the root, so each id is searched in the whole window content;
   * the layout must already be inflated into the window.
   */
  @UiThread
  public UITradeDetail_ViewBinding(UITradeDetail target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UITradeDetail_ViewBinding(final UITradeDetail target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws an exception naming the field when the id is absent or the view is of
    // another class. A layout that drops one of these ids therefore fails at bind time, not later.
    target.mBankImage = Utils.findRequiredViewAsType(source, R.id.iv_bank_image, "field 'mBankImage'", ImageView.class);
    target.mCardName = Utils.findRequiredViewAsType(source, R.id.tv_card_name, "field 'mCardName'", TextView.class);
    target.mTradeAmount = Utils.findRequiredViewAsType(source, R.id.tv_trade_amount, "field 'mTradeAmount'", TextView.class);
    target.mTvSwipFee = Utils.findRequiredViewAsType(source, R.id.tv_swipe_fee, "field 'mTvSwipFee'", TextView.class);
    target.mSettleCard = Utils.findRequiredViewAsType(source, R.id.tv_settle_card, "field 'mSettleCard'", TextView.class);
    target.mSettleType = Utils.findRequiredViewAsType(source, R.id.tv_settle_type, "field 'mSettleType'", TextView.class);
    target.mTvSettleAmount = Utils.findRequiredViewAsType(source, R.id.tv_settle_amount, "field 'mTvSettleAmount'", TextView.class);
    target.mTextSettleAmount = Utils.findRequiredViewAsType(source, R.id.text_settle_amount, "field 'mTextSettleAmount'", TextView.class);
    target.mTvSettleFee = Utils.findRequiredViewAsType(source, R.id.tv_settle_fee, "field 'mTvSettleFee'", TextView.class);
    target.mSettlePocess = Utils.findRequiredViewAsType(source, R.id.tv_settle_process, "field 'mSettlePocess'", TextView.class);
    target.mCashResult = Utils.findRequiredViewAsType(source, R.id.tv_settle_result, "field 'mCashResult'", TextView.class);
    target.mExpectDate = Utils.findRequiredViewAsType(source, R.id.tv_expect_date, "field 'mExpectDate'", TextView.class);
    target.mSettleStatus = Utils.findRequiredViewAsType(source, R.id.tv_waite_payment2, "field 'mSettleStatus'", TextView.class);
    target.mExpectDate2 = Utils.findRequiredViewAsType(source, R.id.tv_waite_payment, "field 'mExpectDate2'", TextView.class);
    target.mSwipSucc = Utils.findRequiredViewAsType(source, R.id.iv_swip_succ, "field 'mSwipSucc'", TextView.class);
    target.mCreatTime = Utils.findRequiredViewAsType(source, R.id.tv_creat_time, "field 'mCreatTime'", TextView.class);
    target.mTvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'mTvType'", TextView.class);
    target.mWaite1 = Utils.findRequiredViewAsType(source, R.id.rl_waite_payment1, "field 'mWaite1'", RelativeLayout.class);
    target.mSettleprocess = Utils.findRequiredViewAsType(source, R.id.rl_settle_process, "field 'mSettleprocess'", RelativeLayout.class);
    target.mLine1 = Utils.findRequiredViewAsType(source, R.id.rl_vertical_line1, "field 'mLine1'", RelativeLayout.class);
    target.mLine2 = Utils.findRequiredViewAsType(source, R.id.rl_vertical_line2, "field 'mLine2'", RelativeLayout.class);
    target.mRlSellteFee = Utils.findRequiredViewAsType(source, R.id.rl_settle_fee, "field 'mRlSellteFee'", RelativeLayout.class);
    target.mExpectAmount = Utils.findRequiredViewAsType(source, R.id.rl_expect_amount, "field 'mExpectAmount'", RelativeLayout.class);
    target.mRlWaitPayment = Utils.findRequiredViewAsType(source, R.id.rl_waite_payment2, "field 'mRlWaitPayment'", RelativeLayout.class);
    target.mRlSettleCard = Utils.findRequiredViewAsType(source, R.id.rl_settle_card, "field 'mRlSettleCard'", RelativeLayout.class);
    target.mRlType = Utils.findRequiredViewAsType(source, R.id.rl_type, "field 'mRlType'", RelativeLayout.class);
    target.mRlSettleType = Utils.findRequiredViewAsType(source, R.id.rl_settle_type, "field 'mRlSettleType'", RelativeLayout.class);
    // The back button is required as well. The debouncing listener drops further clicks that
    // arrive before it re-enables, so a quick double tap calls onClick once.
    View view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    headerLeftBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    UITradeDetail target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBankImage = null;
    target.mCardName = null;
    target.mTradeAmount = null;
    target.mTvSwipFee = null;
    target.mSettleCard = null;
    target.mSettleType = null;
    target.mTvSettleAmount = null;
    target.mTextSettleAmount = null;
    target.mTvSettleFee = null;
    target.mSettlePocess = null;
    target.mCashResult = null;
    target.mExpectDate = null;
    target.mSettleStatus = null;
    target.mExpectDate2 = null;
    target.mSwipSucc = null;
    target.mCreatTime = null;
    target.mTvType = null;
    target.mWaite1 = null;
    target.mSettleprocess = null;
    target.mLine1 = null;
    target.mLine2 = null;
    target.mRlSellteFee = null;
    target.mExpectAmount = null;
    target.mRlWaitPayment = null;
    target.mRlSettleCard = null;
    target.mRlType = null;
    target.mRlSettleType = null;

    // Removing the listener stops the button from referring to this binding and the activity.
    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;

    // The base binding is cleared last, after this class's own fields.
    super.unbind();
  }
}
