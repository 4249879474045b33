/*
 * Binds the views of a UIModifyCreditCard screen to its fields and routes clicks from five views
 * to its onClick, then undoes this in unbind. The two-argument constructor finds each id inside
 * the source view and casts it to the field's widget type; the one-argument constructor uses the
 * window decor view as the source. Each view that gets a click listener is kept in a field of this
 * binding so that unbind can remove its listener. The popup's finish and cancel buttons are not
 * bound here; initPopWindow wires them by hand. A second call to unbind throws.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIModifyCreditCard_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private UIModifyCreditCard target;

  /**
   * Kept only so unbind can remove this view's click listener; the same applies to the four view
   * fields below.
   */
  private View view2131232530;

  private View view2131232541;

  private View view2131230865;

  private View view2131232531;

  private View view2131232542;

  @UiThread
  public UIModifyCreditCard_ViewBinding(UIModifyCreditCard target) {
    // The decor view covers the whole window, so every id in the layout can be found from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIModifyCreditCard_ViewBinding(final UIModifyCreditCard target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mTvCardNo = Utils.findRequiredViewAsType(source, R.id.tv_card_no, "field 'mTvCardNo'", TextView.class);
    // v_line is bound to mVLine1, the separator that initViews hides together with the ID field.
    target.mVLine1 = Utils.findRequiredView(source, R.id.v_line, "field 'mVLine1'");
    target.mEtPersonName = Utils.findRequiredViewAsType(source, R.id.et_person_name, "field 'mEtPersonName'", EditText.class);
    target.mTvNameLabel = Utils.findRequiredViewAsType(source, R.id.tv_person_name_label, "field 'mTvNameLabel'", TextView.class);
    target.mEtIdCard = Utils.findRequiredViewAsType(source, R.id.et_card_idcard, "field 'mEtIdCard'", EditText.class);
    // One lookup gives both the bill field and its click handler, so tapping the value opens the
    // date popup.
    view = Utils.findRequiredView(source, R.id.tv_card_bill, "field 'mTvBill' and method 'onClick'");
    target.mTvBill = Utils.castView(view, R.id.tv_card_bill, "field 'mTvBill'", TextView.class);
    view2131232530 = view;
    // The debouncing listener drops a quick second tap, so the popup is not opened twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mTvBank = Utils.findRequiredViewAsType(source, R.id.tv_card_bank, "field 'mTvBank'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_card_repayment, "field 'mTvRepayment' and method 'onClick'");
    target.mTvRepayment = Utils.castView(view, R.id.tv_card_repayment, "field 'mTvRepayment'", TextView.class);
    view2131232541 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The next button is bound as a field so onAllowSubmit can enable or disable it, and as a
    // click source that sends the request.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'mBtnNext' and method 'onClick'");
    target.mBtnNext = Utils.castView(view, R.id.btn_next, "field 'mBtnNext'", Button.class);
    view2131230865 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // tv_card_idcard is bound as the label whose height initViews sets to 0 when the card has no
    // ID suffix.
    target.mTvIdCardLabel = Utils.findRequiredViewAsType(source, R.id.tv_card_idcard, "field 'mTvIdCardLabel'", TextView.class);
    // The two labels get no field; they are bound only so that tapping them opens the same popup
    // as their values.
    view = Utils.findRequiredView(source, R.id.tv_card_bill_label, "method 'onClick'");
    view2131232531 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_card_repayment_label, "method 'onClick'");
    view2131232542 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UIModifyCreditCard target = this.target;
    // A second call to unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvCardNo = null;
    target.mVLine1 = null;
    target.mEtPersonName = null;
    target.mTvNameLabel = null;
    target.mEtIdCard = null;
    target.mTvBill = null;
    target.mTvBank = null;
    target.mTvRepayment = null;
    target.mBtnNext = null;
    target.mTvIdCardLabel = null;

    // Removing the listeners drops the anonymous classes that hold a reference to the activity.
    view2131232530.setOnClickListener(null);
    view2131232530 = null;
    view2131232541.setOnClickListener(null);
    view2131232541 = null;
    view2131230865.setOnClickListener(null);
    view2131230865 = null;
    view2131232531.setOnClickListener(null);
    view2131232531 = null;
    view2131232542.setOnClickListener(null);
    view2131232542 = null;

    // The base class clears its own bindings only after this class has finished with its own.
    super.unbind();
  }
}
