/*
 * Connects the views of the settlement-card screen to fields and handlers of a
 * UIChangeSettlementCard activity, using ButterKnife helpers. The constructor looks up each view
 * by id under a root view and stores it in a field of the target. Most of these views get a
 * debounced click listener that calls the target's single onClick method. The auth-code field gets
 * a text watcher that calls onTextChanged1. unbind may be called once after construction: it
 * clears the target's fields, detaches every listener, and then lets the base class release its
 * own bindings.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

/**
 * Adds this screen's own views on top of those bound by BaseActivity_ViewBinding.
 */
public class UIChangeSettlementCard_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Holds the bound activity until unbind; unbind then sets it to null, and that null is what
   * makes a second unbind throw.
   */
  private UIChangeSettlementCard target;

  /**
   * Each clickable view is kept here so that unbind can remove its listener without looking the
   * view up again.
   */
  private View modifyClickView;
  private View cardNoClickView;
  private View scanClickView;
  private View openBankClickView;
  private View provinceClickView;
  private View branchClickView;
  private View rightClickView;
  private View saveClickView;
  private View authCodeGetClickView;
  /**
   * The auth-code view and its watcher are both kept because removeTextChangedListener needs the
   * same watcher instance that was added.
   */
  private View authCodeView;
  private TextWatcher authCodeTextWatcher;

  @UiThread
  public UIChangeSettlementCard_ViewBinding(UIChangeSettlementCard target) {
    // Uses the window's decor view as the search root, so ids are looked up across the whole
    // activity window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIChangeSettlementCard_ViewBinding(final UIChangeSettlementCard target, View source) {
    // The base class binds its views first, before this class binds its own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception if the id is missing or the view has the
    // wrong type; the quoted description is only used in that error message.
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_name, "field 'mTvName'", TextView.class);
    target.mTvIdCardNo = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_id_card, "field 'mTvIdCardNo'", TextView.class);
    // The lookup and the cast are done in two steps because the untyped view is also needed for
    // the listener and for unbinding.
    view = Utils.findRequiredView(source, R.id.tv_settlement_modify, "field 'mTvModify' and method 'onClick'");
    target.mTvModify = Utils.castView(view, R.id.tv_settlement_modify, "field 'mTvModify'", TextView.class);
    modifyClickView = view;
    // Every click listener here forwards to the same target.onClick, so that method must tell the
    // views apart itself, for example by the clicked view's id. The debouncing listener drops
    // rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.et_settlement_card_card_no, "field 'mEtCardNo' and method 'onClick'");
    target.mEtCardNo = Utils.castView(view, R.id.et_settlement_card_card_no, "field 'mEtCardNo'", EditText.class);
    cardNoClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_settlement_card_scan, "field 'mIvScan' and method 'onClick'");
    target.mIvScan = Utils.castView(view, R.id.iv_settlement_card_scan, "field 'mIvScan'", ImageView.class);
    scanClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_open_bank, "field 'mTvOpenBank' and method 'onClick'");
    target.mTvOpenBank = Utils.castView(view, R.id.tv_settlement_card_open_bank, "field 'mTvOpenBank'", TextView.class);
    openBankClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_province, "field 'mTvProvince' and method 'onClick'");
    target.mTvProvince = Utils.castView(view, R.id.tv_settlement_card_province, "field 'mTvProvince'", TextView.class);
    provinceClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_branch, "field 'mTvBranch' and method 'onClick'");
    target.mTvBranch = Utils.castView(view, R.id.tv_settlement_card_branch, "field 'mTvBranch'", TextView.class);
    branchClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The hint view is only stored and gets no listener.
    target.mTvHint = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_hint, "field 'mTvHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvRight' and method 'onClick'");
    target.mTvRight = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvRight'", TextView.class);
    rightClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_save, "field 'mTvSave' and method 'onClick'");
    target.mTvSave = Utils.castView(view, R.id.tv_settlement_card_save, "field 'mTvSave'", TextView.class);
    saveClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_get_authcode, "field 'getVode' and method 'onClick'");
    target.getVode = Utils.castView(view, R.id.tv_settlement_card_get_authcode, "field 'getVode'", TextView.class);
    authCodeGetClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The phone field is only stored; typing in it triggers no handler here.
    target.et_settlement_card_phone = Utils.findRequiredViewAsType(source, R.id.et_settlement_card_phone, "field 'et_settlement_card_phone'", EditText.class);
    view = Utils.findRequiredView(source, R.id.et_settlement_card_auth_code, "field 'et_settlement_card_auth_code' and method 'onTextChanged1'");
    target.et_settlement_card_auth_code = Utils.castView(view, R.id.et_settlement_card_auth_code, "field 'et_settlement_card_auth_code'", EditText.class);
    authCodeView = view;
    // Only onTextChanged passes its arguments to the target, and they arrive unchanged.
    // beforeTextChanged and afterTextChanged do nothing. The watcher is attached right after it is
    // built.
    authCodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.onTextChanged1(text, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(authCodeTextWatcher);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is cleared before any other work, so a
    // repeated call fails fast instead of clearing views twice.
    UIChangeSettlementCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's fields means the activity no longer holds views after unbinding; any
    // later use of these fields in the activity will see null.
    target.mTvName = null;
    target.mTvIdCardNo = null;
    target.mTvModify = null;
    target.mEtCardNo = null;
    target.mIvScan = null;
    target.mTvOpenBank = null;
    target.mTvProvince = null;
    target.mTvBranch = null;
    target.mTvHint = null;
    target.mTvRight = null;
    target.mTvSave = null;
    target.getVode = null;
    target.et_settlement_card_phone = null;
    target.et_settlement_card_auth_code = null;

    // Each listener is removed before its view reference is dropped, because the listener would
    // otherwise keep pointing at the target.
    modifyClickView.setOnClickListener(null);
    modifyClickView = null;
    cardNoClickView.setOnClickListener(null);
    cardNoClickView = null;
    scanClickView.setOnClickListener(null);
    scanClickView = null;
    openBankClickView.setOnClickListener(null);
    openBankClickView = null;
    provinceClickView.setOnClickListener(null);
    provinceClickView = null;
    branchClickView.setOnClickListener(null);
    branchClickView = null;
    rightClickView.setOnClickListener(null);
    rightClickView = null;
    saveClickView.setOnClickListener(null);
    saveClickView = null;
    authCodeGetClickView.setOnClickListener(null);
    authCodeGetClickView = null;
    ((TextView) authCodeView).removeTextChangedListener(authCodeTextWatcher);
    // The watcher was already removed from the auth-code view on the line above. Only then are the
    // watcher and the view reference dropped.
    authCodeTextWatcher = null;
    authCodeView = null;

    // The base class is unbound last, after all of this class's own bindings are released.
    super.unbind();
  }
}
