/*
 * Binds the views of a cash-detail activity. The constructor looks up each required view under the
 * given root and stores it in the matching field of the target. It also forwards clicks on the
 * header's left button to the target's onClick through a debouncing listener. unbind reverses
 * these steps: it nulls every field, detaches the listener and calls the parent's unbind last,
 * while the parent's constructor runs first. A binding can be unbound only once, because the
 * stored target is cleared on the first call.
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

public class UINewCashDetail_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Kept only so unbind can reach the target's fields. It is null after unbind, which is how a
   * second unbind is detected.
   */
  private UINewCashDetail target;

  /**
   * Kept so unbind can remove the click listener it installed.
   */
  private View tvHeaderLeftBtn;

  /**
   * Entry point for an activity: it uses the window's decor view as the root, so every id is
   * searched across the whole window content.
   */
  @UiThread
  public UINewCashDetail_ViewBinding(UINewCashDetail target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Runs the parent's binding first, then fills this target's fields from views found under
   * source.
   */
  @UiThread
  public UINewCashDetail_ViewBinding(final UINewCashDetail target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws with a message naming the field if the id is absent or the view is not of
    // the requested class, so the layout and the field types must stay in step. The quoted text is
    // used only in that message.
    target.mBlueLine = Utils.findRequiredViewAsType(source, R.id.iv_process_blue, "field 'mBlueLine'", ImageView.class);
    target.mGrayLine = Utils.findRequiredViewAsType(source, R.id.iv_process_gray, "field 'mGrayLine'", ImageView.class);
    target.mPayMent = Utils.findRequiredViewAsType(source, R.id.iv_waite_payment, "field 'mPayMent'", ImageView.class);
    target.mPayMent2 = Utils.findRequiredViewAsType(source, R.id.iv_waite2_payment, "field 'mPayMent2'", ImageView.class);
    target.mBankImage = Utils.findRequiredViewAsType(source, R.id.iv_bank_image, "field 'mBankImage'", ImageView.class);
    target.mWaitePayment = Utils.findRequiredViewAsType(source, R.id.iv_waite_payment2, "field 'mWaitePayment'", ImageView.class);
    target.mCardName = Utils.findRequiredViewAsType(source, R.id.tv_card_name, "field 'mCardName'", TextView.class);
    target.mTradeAmount = Utils.findRequiredViewAsType(source, R.id.tv_trade_amount, "field 'mTradeAmount'", TextView.class);
    target.mCashAmount = Utils.findRequiredViewAsType(source, R.id.tv_swipamount_text, "field 'mCashAmount'", TextView.class);
    target.mTextSwipFee = Utils.findRequiredViewAsType(source, R.id.text_swip_fee, "field 'mTextSwipFee'", TextView.class);
    target.mTvSwipFee = Utils.findRequiredViewAsType(source, R.id.tv_swipe_fee, "field 'mTvSwipFee'", TextView.class);
    target.mSettleCard = Utils.findRequiredViewAsType(source, R.id.tv_settle_card, "field 'mSettleCard'", TextView.class);
    target.mSettleType = Utils.findRequiredViewAsType(source, R.id.tv_settle_type, "field 'mSettleType'", TextView.class);
    target.mTvSettleAmount = Utils.findRequiredViewAsType(source, R.id.tv_settle_amount, "field 'mTvSettleAmount'", TextView.class);
    target.mTextSettleAmount = Utils.findRequiredViewAsType(source, R.id.text_settle_amount, "field 'mTextSettleAmount'", TextView.class);
    target.mTvSettleFee = Utils.findRequiredViewAsType(source, R.id.tv_settle_fee, "field 'mTvSettleFee'", TextView.class);
    target.mSettlePocess = Utils.findRequiredViewAsType(source, R.id.tv_settle_process, "field 'mSettlePocess'", TextView.class);
    target.mCashResult = Utils.findRequiredViewAsType(source, R.id.tv_settle_result, "field 'mCashResult'", TextView.class);
    target.mExpectDate = Utils.findRequiredViewAsType(source, R.id.tv_expect_date, "field 'mExpectDate'", TextView.class);
    // Whatever its id suggests, this view must be a TextView in the layout, or the lookup throws.
    target.mSwipSucc = Utils.findRequiredViewAsType(source, R.id.iv_swip_succ, "field 'mSwipSucc'", TextView.class);
    target.mTextSettleProcess = Utils.findRequiredViewAsType(source, R.id.text_settle_process, "field 'mTextSettleProcess'", TextView.class);
    target.mTradeTime = Utils.findRequiredViewAsType(source, R.id.tv_creat_time, "field 'mTradeTime'", TextView.class);
    target.mWaite1 = Utils.findRequiredViewAsType(source, R.id.rl_waite_payment1, "field 'mWaite1'", RelativeLayout.class);
    target.mSettleprocess = Utils.findRequiredViewAsType(source, R.id.rl_settle_process, "field 'mSettleprocess'", RelativeLayout.class);
    target.mLine1 = Utils.findRequiredViewAsType(source, R.id.rl_vertical_line1, "field 'mLine1'", RelativeLayout.class);
    target.mRlSellteFee = Utils.findRequiredViewAsType(source, R.id.rl_settle_fee, "field 'mRlSellteFee'", RelativeLayout.class);
    target.mExpectAmount = Utils.findRequiredViewAsType(source, R.id.rl_expect_amount, "field 'mExpectAmount'", RelativeLayout.class);
    target.mRlSettleType = Utils.findRequiredViewAsType(source, R.id.rl_settle_type, "field 'mRlSettleType'", RelativeLayout.class);
    target.mRlSettleCard = Utils.findRequiredViewAsType(source, R.id.rl_settle_card, "field 'mRlSettleCard'", RelativeLayout.class);
    // This button is not stored on the target; only its click is forwarded. The message string
    // marks it as a method binding rather than a field.
    tvHeaderLeftBtn = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    // The debouncing listener collapses rapid repeated taps, so target.onClick does not run twice
    // for a double tap.
    tvHeaderLeftBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    UINewCashDetail target = this.target;
    // A second unbind finds target null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target first marks this binding as spent, even before the fields below
    // are released.
    this.target = null;

    target.mBlueLine = null;
    target.mGrayLine = null;
    target.mPayMent = null;
    target.mPayMent2 = null;
    target.mBankImage = null;
    target.mWaitePayment = null;
    target.mCardName = null;
    target.mTradeAmount = null;
    target.mCashAmount = null;
    target.mTextSwipFee = null;
    target.mTvSwipFee = null;
    target.mSettleCard = null;
    target.mSettleType = null;
    target.mTvSettleAmount = null;
    target.mTextSettleAmount = null;
    target.mTvSettleFee = null;
    target.mSettlePocess = null;
    target.mCashResult = null;
    target.mExpectDate = null;
    target.mSwipSucc = null;
    target.mTextSettleProcess = null;
    target.mTradeTime = null;
    target.mWaite1 = null;
    target.mSettleprocess = null;
    target.mLine1 = null;
    target.mRlSellteFee = null;
    target.mExpectAmount = null;
    target.mRlSettleType = null;
    target.mRlSettleCard = null;

    // Removing the listener stops the view from holding the anonymous class, which references the
    // target activity.
    tvHeaderLeftBtn.setOnClickListener(null);
    tvHeaderLeftBtn = null;

    // The parent releases its own views last, after this class has cleared its fields.
    super.unbind();
  }
}
