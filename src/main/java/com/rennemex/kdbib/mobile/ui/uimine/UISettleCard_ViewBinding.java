/*
 * Binds the views of a UISettleCard screen to its fields and sends clicks on three views to the
 * screen's onClick, on top of the base activity binding it calls through super. The constructor
 * looks up every required view by id under source and casts it to the field's type. It keeps the
 * three clickable views so unbind can detach their listeners later. unbind is meant to run once
 * after construction: it clears the target's fields, removes the listeners and then calls
 * super.unbind, and a second call throws because target is already null.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UISettleCard_ViewBinding extends BaseActivity_ViewBinding {
  private UISettleCard target;

  private View mRightBtnView;

  private View mChangeInfoView;

  private View mLeftBtnView;

  @UiThread
  public UISettleCard_ViewBinding(UISettleCard target) {
    // With no root given, the window's decor view is used, so lookups cover the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UISettleCard_ViewBinding(final UISettleCard target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // A required lookup fails with an exception if the id is absent or the view is of another
    // type; the quoted description names the field in that error.
    target.mLlSettleCard = Utils.findRequiredViewAsType(source, R.id.ll_settle_card, "field 'mLlSettleCard'", LinearLayout.class);
    target.mGrayDot = Utils.findRequiredViewAsType(source, R.id.ll_gray_dot, "field 'mGrayDot'", LinearLayout.class);
    target.mRedDot = Utils.findRequiredViewAsType(source, R.id.iv_red, "field 'mRedDot'", ImageView.class);
    target.mRlDot = Utils.findRequiredViewAsType(source, R.id.rl_dot, "field 'mRlDot'", RelativeLayout.class);
    target.mVpBindCard = Utils.findRequiredViewAsType(source, R.id.vp_bind_card, "field 'mVpBindCard'", ViewPager.class);
    target.mHoldername = Utils.findRequiredViewAsType(source, R.id.tv_cardholder_name, "field 'mHoldername'", TextView.class);
    target.mCardAddress = Utils.findRequiredViewAsType(source, R.id.tv_card_address, "field 'mCardAddress'", TextView.class);
    target.mBankInfo = Utils.findRequiredViewAsType(source, R.id.tv_bank_info, "field 'mBankInfo'", TextView.class);
    target.mEmptyInfo = Utils.findRequiredViewAsType(source, R.id.ll_info_empty, "field 'mEmptyInfo'", LinearLayout.class);
    target.mErrorReason = Utils.findRequiredViewAsType(source, R.id.tv_err_reason, "field 'mErrorReason'", TextView.class);
    // The view is looked up once and used both as the field and as the click source, so the
    // description names both uses.
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mRightBtn' and method 'onClick'");
    target.mRightBtn = Utils.castView(view, R.id.tv_header_right_btn, "field 'mRightBtn'", TextView.class);
    mRightBtnView = view;
    // The debouncing listener suppresses back-to-back clicks, so a double tap reaches onClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_change_info, "field 'tv_change_info' and method 'onClick'");
    target.tv_change_info = Utils.castView(view, R.id.tv_change_info, "field 'tv_change_info'", TextView.class);
    mChangeInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // This button has no field on the target, so only the local reference is kept for unbind.
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    mLeftBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    UISettleCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the work below, so any later call fails at the guard above.
    this.target = null;

    target.mLlSettleCard = null;
    target.mGrayDot = null;
    target.mRedDot = null;
    target.mRlDot = null;
    target.mVpBindCard = null;
    target.mHoldername = null;
    target.mCardAddress = null;
    target.mBankInfo = null;
    target.mEmptyInfo = null;
    target.mErrorReason = null;
    target.mRightBtn = null;
    target.tv_change_info = null;

    // Listeners are detached so the views stop holding the anonymous listeners, which reference
    // the target.
    mRightBtnView.setOnClickListener(null);
    mRightBtnView = null;
    mChangeInfoView.setOnClickListener(null);
    mChangeInfoView = null;
    mLeftBtnView.setOnClickListener(null);
    mLeftBtnView = null;

    // The base binding is cleared last, after this class has released its own views.
    super.unbind();
  }
}
