/*
 * Binds the views of a UIInputCreditInfo screen to that activity's fields and sends clicks from
 * three views to its onClick, then undoes all of this in unbind. The two-argument constructor
 * finds each view by id inside the source view and casts it to the widget type the field expects.
 * The one-argument constructor uses the activity's window decor view as the source. Each view that
 * gets a click listener is also kept in a field of this binding, so unbind can remove the listener
 * later.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIInputCreditInfo_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set for the life of the binding; unbind sets it to null, and that null is what marks the
   * bindings as cleared.
   */
  private UIInputCreditInfo target;

  /**
   * Kept only so unbind can remove this view's click listener; the same applies to the two view
   * fields below.
   */
  private View view2131230833;

  private View view2131232075;

  private View view2131231429;

  @UiThread
  public UIInputCreditInfo_ViewBinding(UIInputCreditInfo target) {
    // The decor view is the root of the whole window, so every id in the activity's layout can be
    // found from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIInputCreditInfo_ViewBinding(final UIInputCreditInfo target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has the wrong type, so a
    // layout change surfaces here and not later as a null field.
    target.mEnterName = Utils.findRequiredViewAsType(source, R.id.et_user_name, "field 'mEnterName'", EditText.class);
    target.mIdNum = Utils.findRequiredViewAsType(source, R.id.et_id_num, "field 'mIdNum'", EditText.class);
    target.mRepayMoney = Utils.findRequiredViewAsType(source, R.id.et_repay_money, "field 'mRepayMoney'", EditText.class);
    target.mRepayFee = Utils.findRequiredViewAsType(source, R.id.tv_repay_fee, "field 'mRepayFee'", TextView.class);
    target.mRepayDate = Utils.findRequiredViewAsType(source, R.id.tv_repay_date, "field 'mRepayDate'", TextView.class);
    target.mTotalAmount = Utils.findRequiredViewAsType(source, R.id.tv_total_amount, "field 'mTotalAmount'", TextView.class);
    target.mIdNo = Utils.findRequiredViewAsType(source, R.id.tv_card_idcard, "field 'mIdNo'", TextView.class);
    target.mChooseBank = Utils.findRequiredViewAsType(source, R.id.tv_card_bank, "field 'mChooseBank'", TextView.class);
    // One lookup serves both the field and the click handler, so both always refer to the same
    // view instance.
    view = Utils.findRequiredView(source, R.id.bt_goto_swip, "field 'mGoTOSwip' and method 'onClick'");
    target.mGoTOSwip = Utils.castView(view, R.id.bt_goto_swip, "field 'mGoTOSwip'", LinearLayout.class);
    view2131230833 = view;
    // The debouncing listener ignores a rapid repeat tap, so onClick runs once for a burst of
    // taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mLine = Utils.findRequiredView(source, R.id.v_line, "field 'mLine'");
    target.mLine0 = Utils.findRequiredView(source, R.id.v_line_0, "field 'mLine0'");
    // The field is typed as a RelativeLayout, and a tap anywhere on that row reaches onClick.
    view = Utils.findRequiredView(source, R.id.rl_enter_idno, "field 'mIvQuestion' and method 'onClick'");
    target.mIvQuestion = Utils.castView(view, R.id.rl_enter_idno, "field 'mIvQuestion'", RelativeLayout.class);
    view2131232075 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The header button gets no field; it is bound only to route its clicks.
    view = Utils.findRequiredView(source, R.id.iv_header_right_btn, "method 'onClick'");
    view2131231429 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UIInputCreditInfo target = this.target;
    // A second call to unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEnterName = null;
    target.mIdNum = null;
    target.mRepayMoney = null;
    target.mRepayFee = null;
    target.mRepayDate = null;
    target.mTotalAmount = null;
    target.mIdNo = null;
    target.mChooseBank = null;
    target.mGoTOSwip = null;
    target.mLine = null;
    target.mLine0 = null;
    target.mIvQuestion = null;

    // Removing the listeners drops the anonymous classes that hold a reference to the activity.
    view2131230833.setOnClickListener(null);
    view2131230833 = null;
    view2131232075.setOnClickListener(null);
    view2131232075 = null;
    view2131231429.setOnClickListener(null);
    view2131231429 = null;

    // The base class clears its own bindings only after this class has finished with its own.
    super.unbind();
  }
}
