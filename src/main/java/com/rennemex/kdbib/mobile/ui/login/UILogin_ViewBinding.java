/*
 * Connects the login and registration layout to a UILogin activity, which shows a login form and a
 * register form. The constructor finds each required view under a source root and assigns it to an
 * activity field. Every clickable view is wired to the one onClick method on the activity. Each of
 * the five edit fields forwards its text changes to its own handler. Some views are bound only as
 * fields and get no listener, and three are bound only for clicks and get no field. Views carrying
 * listeners are saved privately, so that unbind can detach the exact listener instances and then
 * clear everything. unbind must run at most once.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.DropdownView;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.kdbib.mobile.widget.LinearLayout;

/**
 * The base binding is set up first through super and torn down last in unbind, around this class's
 * views.
 */
public class UILogin_ViewBinding extends BaseActivity_ViewBinding {
  private UILogin target;

  /**
   * These hold only the views that received a listener, plus their watchers, so that unbind can
   * remove the same instances. Views bound purely as fields, such as the checkboxes, are not
   * stored here.
   */
  private View tvAuthCodeView;
  private View etAuthCodeView;
  private TextWatcher etAuthCodeTextWatcher;
  private View etRegisterNameView;
  private TextWatcher etRegisterNameTextWatcher;
  private View etRegisterPwdView;
  private TextWatcher etRegisterPwdTextWatcher;
  private View tvProtocolView;
  private View tvRegisterView;
  private View tvLoginView;
  private View etLoginPwdView;
  private TextWatcher etLoginPwdTextWatcher;
  private View etLoginNameView;
  private TextWatcher etLoginNameTextWatcher;
  private View tvForgotPasswordView;
  private View tvFindUserNameView;
  private View tvRegisterYszcView;

  @UiThread
  public UILogin_ViewBinding(UILogin target) {
    // Uses the window's decor view as the search root; the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UILogin_ViewBinding(final UILogin target, View source) {
    super(target, source);

    // unbind treats a null target as "already cleared" and throws.
    this.target = target;

    // findRequiredView returns a plain View with no type check; if the id is missing it throws
    // IllegalStateException with this description.
    target.mIvBg = Utils.findRequiredView(source, R.id.iv_bg, "field 'mIvBg'");
    target.mView = Utils.findRequiredView(source, R.id.tv_header_left_btn, "field 'mView'");
    target.mRlHeaderRoot = Utils.findRequiredView(source, R.id.rl_header_root, "field 'mRlHeaderRoot'");
    View view;
    // castView fails with IllegalStateException if the found view is not a TextView. The click
    // goes through DebouncingOnClickListener, which drops rapid repeat taps.
    view = Utils.findRequiredView(source, R.id.tv_get_auth_code, "field 'mTvAuthCode' and method 'onClick'");
    target.mTvAuthCode = Utils.castView(view, R.id.tv_get_auth_code, "field 'mTvAuthCode'", TextView.class);
    tvAuthCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The three register-form fields map in this order: auth code to onRegister3, name to
    // onRegister2, password to onRegister1. Deleting the last character of 'abc' delivers ('ab',
    // 2, 1, 0): new text, start, removed length, inserted length.
    view = Utils.findRequiredView(source, R.id.et_auth_code, "field 'mEtAuthCode' and method 'onRegister3'");
    target.mEtAuthCode = Utils.castView(view, R.id.et_auth_code, "field 'mEtAuthCode'", EditText.class);
    etAuthCodeView = view;
    etAuthCodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Only onTextChanged forwards anything; the before and after callbacks are empty.
        target.onRegister3(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etAuthCodeTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_register_name, "field 'mEtRegisterName' and method 'onRegister2'");
    target.mEtRegisterName = Utils.castView(view, R.id.et_register_name, "field 'mEtRegisterName'", EditText.class);
    etRegisterNameView = view;
    etRegisterNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onRegister2(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etRegisterNameTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_register_password, "field 'mEtRegisterPwd' and method 'onRegister1'");
    target.mEtRegisterPwd = Utils.castView(view, R.id.et_register_password, "field 'mEtRegisterPwd'", EditText.class);
    etRegisterPwdView = view;
    etRegisterPwdTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onRegister1(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etRegisterPwdTextWatcher);
    view = Utils.findRequiredView(source, R.id.tv_register_protocol, "field 'mTvProtocol' and method 'onClick'");
    // mTvProtocol is kept as a plain View, so any view type with this id is accepted.
    target.mTvProtocol = view;
    tvProtocolView = view;
    // Seven click targets share this single onClick, which has to branch on the view it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_register, "field 'mTvRegister' and method 'onClick'");
    target.mTvRegister = Utils.castView(view, R.id.tv_register, "field 'mTvRegister'", TextView.class);
    tvRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_login, "field 'mTvLogin' and method 'onClick'");
    target.mTvLogin = Utils.castView(view, R.id.tv_login, "field 'mTvLogin'", TextView.class);
    tvLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The cast checks against the project's own LinearLayout widget, not the framework class. A
    // framework LinearLayout at this id would fail here.
    target.mLlRoot = Utils.findRequiredViewAsType(source, R.id.ll_login_root, "field 'mLlRoot'", LinearLayout.class);
    target.mRlTopContainer = Utils.findRequiredView(source, R.id.rl_top_container, "field 'mRlTopContainer'");
    target.mRlBottomContainer = Utils.findRequiredView(source, R.id.rl_bottom_container, "field 'mRlBottomContainer'");
    target.mRgSwitch = Utils.findRequiredViewAsType(source, R.id.rg_login_register_case, "field 'mRgSwitch'", RadioGroup.class);
    // Both password checkboxes are bound only as fields. Toggling them triggers nothing in this
    // class, so any response must be wired by the activity itself.
    target.mCbSee = Utils.findRequiredViewAsType(source, R.id.cb_password_state, "field 'mCbSee'", CheckBox.class);
    target.mCbSee1 = Utils.findRequiredViewAsType(source, R.id.cb_password_state1, "field 'mCbSee1'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.et_login_password, "field 'mEtLoginPwd' and method 'onLoginPwdChange'");
    // castView checks for ExpandableEditText, while the watcher is added through a TextView cast,
    // so the view must be both or a ClassCastException follows.
    target.mEtLoginPwd = Utils.castView(view, R.id.et_login_password, "field 'mEtLoginPwd'", ExpandableEditText.class);
    etLoginPwdView = view;
    etLoginPwdTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onLoginPwdChange(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etLoginPwdTextWatcher);
    // Login name changes go to onLoginNameChange, separate from the password handler above.
    // Programmatic setText calls on this field also reach the handler.
    view = Utils.findRequiredView(source, R.id.et_login_name, "field 'mEtLoginName' and method 'onLoginNameChange'");
    target.mEtLoginName = Utils.castView(view, R.id.et_login_name, "field 'mEtLoginName'", ExpandableEditText.class);
    etLoginNameView = view;
    etLoginNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onLoginNameChange(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etLoginNameTextWatcher);
    // The phone list, dropdown container and the two form containers are bound as fields only,
    // with no listeners.
    target.mRvLoginPhone = Utils.findRequiredViewAsType(source, R.id.rv_phone_list, "field 'mRvLoginPhone'", RecyclerView.class);
    target.mRlView = Utils.findRequiredViewAsType(source, R.id.rl_dropdown_state_container, "field 'mRlView'", DropdownView.class);
    target.mRlRigster = Utils.findRequiredView(source, R.id.rl_register_container, "field 'mRlRigster'");
    target.mRlLogin = Utils.findRequiredView(source, R.id.rl_login_container, "field 'mRlLogin'");
    target.mCbProtocol = Utils.findRequiredViewAsType(source, R.id.cb_register_protocol, "field 'mCbProtocol'", CheckBox.class);
    // This view and the two after it are bound for clicks only. The activity gets no field for
    // them, so the private copy is the only reference to each one.
    view = Utils.findRequiredView(source, R.id.tv_forgot_password, "method 'onClick'");
    tvForgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_find_user_name, "method 'onClick'");
    tvFindUserNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_register_yszc, "method 'onClick'");
    tvRegisterYszcView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UILogin target = this.target;
    // A second unbind finds target null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so the binding counts as cleared even if a later step fails.
    this.target = null;

    // Every activity field set in the constructor is nulled, including views that never got a
    // listener.
    target.mIvBg = null;
    target.mView = null;
    target.mRlHeaderRoot = null;
    target.mTvAuthCode = null;
    target.mEtAuthCode = null;
    target.mEtRegisterName = null;
    target.mEtRegisterPwd = null;
    target.mTvProtocol = null;
    target.mTvRegister = null;
    target.mTvLogin = null;
    target.mLlRoot = null;
    target.mRlTopContainer = null;
    target.mRlBottomContainer = null;
    target.mRgSwitch = null;
    target.mCbSee = null;
    target.mCbSee1 = null;
    target.mEtLoginPwd = null;
    target.mEtLoginName = null;
    target.mRvLoginPhone = null;
    target.mRlView = null;
    target.mRlRigster = null;
    target.mRlLogin = null;
    target.mCbProtocol = null;

    // The listeners are removed in the same order they were bound. Each saved view first loses its
    // listener and then its reference, using the private copies because the activity's fields are
    // already null.
    tvAuthCodeView.setOnClickListener(null);
    tvAuthCodeView = null;
    ((TextView) etAuthCodeView).removeTextChangedListener(etAuthCodeTextWatcher);
    etAuthCodeTextWatcher = null;
    etAuthCodeView = null;
    ((TextView) etRegisterNameView).removeTextChangedListener(etRegisterNameTextWatcher);
    etRegisterNameTextWatcher = null;
    etRegisterNameView = null;
    ((TextView) etRegisterPwdView).removeTextChangedListener(etRegisterPwdTextWatcher);
    etRegisterPwdTextWatcher = null;
    etRegisterPwdView = null;
    tvProtocolView.setOnClickListener(null);
    tvProtocolView = null;
    tvRegisterView.setOnClickListener(null);
    tvRegisterView = null;
    tvLoginView.setOnClickListener(null);
    tvLoginView = null;
    ((TextView) etLoginPwdView).removeTextChangedListener(etLoginPwdTextWatcher);
    etLoginPwdTextWatcher = null;
    etLoginPwdView = null;
    ((TextView) etLoginNameView).removeTextChangedListener(etLoginNameTextWatcher);
    etLoginNameTextWatcher = null;
    etLoginNameView = null;
    tvForgotPasswordView.setOnClickListener(null);
    tvForgotPasswordView = null;
    tvFindUserNameView.setOnClickListener(null);
    tvFindUserNameView = null;
    tvRegisterYszcView.setOnClickListener(null);
    tvRegisterYszcView = null;

    // The base binding is released only after every listener from this class has been removed.
    super.unbind();
  }
}
