/*
 * Binds the repayment screen's views into fields of UIReyPayWithRecord and wires two of them to
 * its onClick. The constructor looks each view up by id, casts it, and fills the field. For the
 * two clickable views it also keeps the view itself here, so unbind can later detach their
 * listeners. unbind clears the fields, removes both listeners, and releases the base binding last.
 * A second unbind throws.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIReyPayWithRecord_ViewBinding extends BaseActivity_ViewBinding {
  private UIReyPayWithRecord target;

  /**
   * Held only so unbind can remove its click listener. It is the same view stored in mSwipButton,
   * which is nulled on the activity.
   */
  private View swipButtonView;

  private View headerLeftBtnView;

  @UiThread
  public UIReyPayWithRecord_ViewBinding(UIReyPayWithRecord target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIReyPayWithRecord_ViewBinding(final UIReyPayWithRecord target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mCardNo = Utils.findRequiredViewAsType(source, R.id.tv_card_no, "field 'mCardNo'", TextView.class);
    target.mBankName = Utils.findRequiredViewAsType(source, R.id.tv_bank_name, "field 'mBankName'", TextView.class);
    target.mRepayDate = Utils.findRequiredViewAsType(source, R.id.tv_repay_date, "field 'mRepayDate'", TextView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'mUserName'", TextView.class);
    target.mTotalAmount = Utils.findRequiredViewAsType(source, R.id.tv_total_amount, "field 'mTotalAmount'", TextView.class);
    target.mRepayFee = Utils.findRequiredViewAsType(source, R.id.tv_repay_fee, "field 'mRepayFee'", TextView.class);
    target.mBnakIcon = Utils.findRequiredViewAsType(source, R.id.iv_bank_img, "field 'mBnakIcon'", ImageView.class);
    // Fetched as a plain View first, then cast, because the same view both fills mSwipButton and
    // gets the click listener.
    view = Utils.findRequiredView(source, R.id.bt_goto_swip, "field 'mSwipButton' and method 'onClick'");
    target.mSwipButton = Utils.castView(view, R.id.bt_goto_swip, "field 'mSwipButton'", LinearLayout.class);
    swipButtonView = view;
    // The debouncing listener drops a click that comes too soon after the previous one, then
    // passes the clicked view to the activity's onClick, which tells the buttons apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.mRlCredit = Utils.findRequiredViewAsType(source, R.id.rl_credit, "field 'mRlCredit'", RelativeLayout.class);
    target.mRepayAmount = Utils.findRequiredViewAsType(source, R.id.et_repay_amount, "field 'mRepayAmount'", EditText.class);
    // The header's left button has no field on the activity. It only gets a listener, so this
    // binding is the sole holder of its reference.
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    headerLeftBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    UIReyPayWithRecord target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCardNo = null;
    target.mBankName = null;
    target.mRepayDate = null;
    target.mUserName = null;
    target.mTotalAmount = null;
    target.mRepayFee = null;
    target.mBnakIcon = null;
    target.mSwipButton = null;
    target.mRlCredit = null;
    target.mRepayAmount = null;

    // The listeners are removed before the references are dropped. Otherwise the views would keep
    // the anonymous listeners, and through them the activity, alive after unbind.
    swipButtonView.setOnClickListener(null);
    swipButtonView = null;
    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;

    super.unbind();
  }
}
