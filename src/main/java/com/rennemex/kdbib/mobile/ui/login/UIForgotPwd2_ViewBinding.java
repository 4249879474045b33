/*
 * Connects the forgot-password screen's layout to a UIForgotPwd2 activity. The constructor finds
 * each required view by id under a source root and stores it in the activity's fields. It also
 * attaches click and text-change listeners that forward to the activity's handler methods. Views
 * that get a listener are kept in private fields, so unbind can remove exactly the listeners it
 * added. The layout must already be inflated when the constructor runs, and unbind may run only
 * once, since a second call throws.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.DropdownView;

/**
 * Extends the base activity binding: super is called first with the same target and source, and
 * super.unbind runs last, after this class has released its own views.
 */
public class UIForgotPwd2_ViewBinding extends BaseActivity_ViewBinding {
  private UIForgotPwd2 target;

  /**
   * Each view/watcher pair is kept only so unbind can pass the same watcher instance back to
   * removeTextChangedListener. A newly made watcher would not match and would stay attached.
   */
  private View tvChooseCustomView;
  private TextWatcher tvChooseCustomTextWatcher;
  private View etForgotIdView;
  private TextWatcher etForgotIdTextWatcher;
  private View etForgotCardView;
  private TextWatcher etForgotCardTextWatcher;
  private View etForgotNewPwdView;
  private TextWatcher etForgotNewPwdTextWatcher;
  private View etForgotRepwdView;
  private TextWatcher etForgotRepwdTextWatcher;
  private View tvNextView;

  @UiThread
  public UIForgotPwd2_ViewBinding(UIForgotPwd2 target) {
    // Searches from the window's decor view, so it finds ids anywhere in the activity's content;
    // setContentView must have run before this.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIForgotPwd2_ViewBinding(final UIForgotPwd2 target, View source) {
    super(target, source);

    // A non-null target marks the binding as live; unbind uses null to detect a second call.
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException naming the field if the id is missing or
    // the view has another type, so a layout change fails here rather than later as a
    // NullPointerException.
    target.mRvList = Utils.findRequiredViewAsType(source, R.id.rv_customer_list, "field 'mRvList'", RecyclerView.class);
    target.mDvState = Utils.findRequiredViewAsType(source, R.id.dv_view, "field 'mDvState'", DropdownView.class);
    target.mRlPart1 = Utils.findRequiredView(source, R.id.rl_part1, "field 'mRlPart1'");
    target.mRlPart2 = Utils.findRequiredView(source, R.id.rl_part2, "field 'mRlPart2'");
    View view;
    // One view serves three bindings: the mTvName field, a click to onClick and text changes to
    // onCustomerName. The description lists all three so that a missing-id error names each of
    // them.
    view = Utils.findRequiredView(source, R.id.tv_choose_custom, "field 'mTvName', method 'onClick', and method 'onCustomerName'");
    target.mTvName = Utils.castView(view, R.id.tv_choose_custom, "field 'mTvName'", TextView.class);
    tvChooseCustomView = view;
    // DebouncingOnClickListener drops rapid repeat clicks. This view and tv_next share onClick,
    // which must tell them apart by the view it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Only onTextChanged forwards anything, and it passes the arguments unchanged. Typing 'b'
    // after 'a' delivers ('ab', 1, 0, 1): new text, start index, replaced length, inserted length.
    tvChooseCustomTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onCustomerName(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(tvChooseCustomTextWatcher);
    // The four edit fields follow the same pattern without a click listener, each feeding its own
    // handler. The handlers run on every keystroke and also when code calls setText on the field.
    view = Utils.findRequiredView(source, R.id.et_forgot_id, "field 'mEtIdNo' and method 'onIDCard'");
    target.mEtIdNo = Utils.castView(view, R.id.et_forgot_id, "field 'mEtIdNo'", EditText.class);
    etForgotIdView = view;
    etForgotIdTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onIDCard(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etForgotIdTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_forgot_card, "field 'mEtCard' and method 'onSettleCard'");
    target.mEtCard = Utils.castView(view, R.id.et_forgot_card, "field 'mEtCard'", EditText.class);
    etForgotCardView = view;
    etForgotCardTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onSettleCard(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etForgotCardTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_forgot_new_pwd, "field 'mEtNewPwd' and method 'onNewPwd'");
    target.mEtNewPwd = Utils.castView(view, R.id.et_forgot_new_pwd, "field 'mEtNewPwd'", EditText.class);
    etForgotNewPwdView = view;
    etForgotNewPwdTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onNewPwd(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etForgotNewPwdTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_forgot_repwd, "field 'mEtRePwd' and method 'onRePwd'");
    target.mEtRePwd = Utils.castView(view, R.id.et_forgot_repwd, "field 'mEtRePwd'", EditText.class);
    etForgotRepwdView = view;
    etForgotRepwdTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onRePwd(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etForgotRepwdTextWatcher);
    // mTvNext is stored as a plain View with no cast check, so a view of any type with this id is
    // accepted.
    view = Utils.findRequiredView(source, R.id.tv_next, "field 'mTvNext' and method 'onClick'");
    target.mTvNext = view;
    tvNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UIForgotPwd2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before anything else, so the binding counts as cleared even if a later
    // step throws.
    this.target = null;

    // Nulling the activity's fields means the activity no longer holds references to these views.
    target.mRvList = null;
    target.mDvState = null;
    target.mRlPart1 = null;
    target.mRlPart2 = null;
    target.mTvName = null;
    target.mEtIdNo = null;
    target.mEtCard = null;
    target.mEtNewPwd = null;
    target.mEtRePwd = null;
    target.mTvNext = null;

    // Listeners come off the saved private views, because the activity's fields were already
    // nulled above.
    tvChooseCustomView.setOnClickListener(null);
    ((TextView) tvChooseCustomView).removeTextChangedListener(tvChooseCustomTextWatcher);
    tvChooseCustomTextWatcher = null;
    tvChooseCustomView = null;
    ((TextView) etForgotIdView).removeTextChangedListener(etForgotIdTextWatcher);
    etForgotIdTextWatcher = null;
    etForgotIdView = null;
    ((TextView) etForgotCardView).removeTextChangedListener(etForgotCardTextWatcher);
    etForgotCardTextWatcher = null;
    etForgotCardView = null;
    ((TextView) etForgotNewPwdView).removeTextChangedListener(etForgotNewPwdTextWatcher);
    etForgotNewPwdTextWatcher = null;
    etForgotNewPwdView = null;
    ((TextView) etForgotRepwdView).removeTextChangedListener(etForgotRepwdTextWatcher);
    etForgotRepwdTextWatcher = null;
    etForgotRepwdView = null;
    tvNextView.setOnClickListener(null);
    tvNextView = null;

    // The base binding is released only after every listener this class attached has been removed.
    super.unbind();
  }
}
