/*
 * Binds seven views of the credit card detail screen into fields of UIMyCreditCardDetail and
 * clears them again when the screen is torn down. The constructor looks each view up by id in the
 * given root, and unbind nulls the same fields so the activity no longer holds views after
 * teardown. The base binding is set up first and released last.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.SwitchButton;

public class UIMyCreditCardDetail_ViewBinding extends BaseActivity_ViewBinding {
  private UIMyCreditCardDetail target;

  @UiThread
  public UIMyCreditCardDetail_ViewBinding(UIMyCreditCardDetail target) {
    // With no root given, the window's decor view is searched, so any view in the whole activity
    // layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIMyCreditCardDetail_ViewBinding(UIMyCreditCardDetail target, View source) {
    super(target, source);

    this.target = target;

    // A required lookup throws when the id is absent or the view has a different class, so the
    // layout must contain every id bound here.
    target.mTvStatementDate = Utils.findRequiredViewAsType(source, R.id.tv_statement_date, "field 'mTvStatementDate'", TextView.class);
    target.mSbRepayment = Utils.findRequiredViewAsType(source, R.id.sb_repayment_reminder, "field 'mSbRepayment'", SwitchButton.class);
    target.mTvRepaymentDate = Utils.findRequiredViewAsType(source, R.id.tv_repayment_date, "field 'mTvRepaymentDate'", TextView.class);
    target.mRepayHistory = Utils.findRequiredViewAsType(source, R.id.rl_repay_history, "field 'mRepayHistory'", RelativeLayout.class);
    target.mRightBtn = Utils.findRequiredViewAsType(source, R.id.tv_header_right_btn, "field 'mRightBtn'", TextView.class);
    target.mTvRepayNow = Utils.findRequiredViewAsType(source, R.id.tv_repay_now, "field 'mTvRepayNow'", TextView.class);
    // Kept as a plain View with no cast, so any widget type may carry this id.
    target.mVSwitchColl = Utils.findRequiredView(source, R.id.v_switch_coll, "field 'mVSwitchColl'");
  }

  @Override
  public void unbind() {
    UIMyCreditCardDetail target = this.target;
    // The target reference is the guard: it is cleared before the fields, so a second unbind finds
    // it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvStatementDate = null;
    target.mSbRepayment = null;
    target.mTvRepaymentDate = null;
    target.mRepayHistory = null;
    target.mRightBtn = null;
    target.mTvRepayNow = null;
    target.mVSwitchColl = null;

    super.unbind();
  }
}
