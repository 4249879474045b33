/*
 * Each submit is validated, and one request at a time is sent, guarded by isSending. The submitted
 * phone number is kept in mLoginName so the callbacks can store it as the user name and in the
 * phone list. The text-change methods enable the login and register buttons only when all their
 * fields are filled. initViews runs each of them once to set the starting state. EventBus is
 * registered in initViews and unregistered in destroy, where the countdown Handler's pending
 * messages are also removed so none fire after the screen is gone.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rennemex.kdb.util.VerifyTools;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.login.AdptLoginPhone;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.model.MobilelrModel;
import com.rennemex.kdbib.mobile.service.DevStatcSrvc;
import com.rennemex.kdbib.mobile.ui.UIFindUserName;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIWebShow;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.DropdownView;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.kdbib.mobile.widget.LinearLayout;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录/注册界面: the radio group switches between the login part (phone number with the numbers
 * that logged in on this device in a dropdown, password) and the register part (phone number, SMS
 * code, password, agreement). A login with one customer number goes straight to the home screen
 * that isNewPerson names; with several the user picks one in UIChooseCustomer. A registration logs
 * the new user in and opens UIRegisterSuccess. Views are bound by UILogin_ViewBinding.
 */
public class UILogin extends BaseActivity {

    /**
     * The only message code the countdown Handler acts on.
     */
    private static final int COUNT_DOWN = 1;

    View mIvBg;
    View mView;
    View mRlHeaderRoot;
    TextView mTvAuthCode;
    EditText mEtAuthCode;
    EditText mEtRegisterName;
    EditText mEtRegisterPwd;
    View mTvProtocol;
    TextView mTvRegister;
    TextView mTvLogin;
    LinearLayout mLlRoot;
    View mRlTopContainer;
    View mRlBottomContainer;
    RadioGroup mRgSwitch;
    CheckBox mCbSee;
    CheckBox mCbSee1;
    ExpandableEditText mEtLoginPwd;
    ExpandableEditText mEtLoginName;
    RecyclerView mRvLoginPhone;
    DropdownView mRlView;
    View mRlRigster;
    View mRlLogin;
    CheckBox mCbProtocol;

    private AdptLoginPhone mPhoneAdapter;
    /**
     * Phone number of the pending login or registration, read back by the callbacks after the
     * answer arrives.
     */
    private String mLoginName;
    /**
     * True from a submit until its callback's onParse or onError runs. Login and register share
     * it, so a tap while it is set is ignored and only one of them is in flight.
     */
    private boolean isSending;
    /**
     * Seconds before the SMS code can be asked for again.
     */
    private int mCount = 60;

    @Override
    public int layoutResId() {
        return R.layout.activity_login;
    }

    @Override
    public void initViews() {
        AppManager.getInstance().putActivity(this);
        // The entry screen: no header and no way back.
        mRlHeaderRoot.setVisibility(View.GONE);
        mView.setVisibility(View.GONE);
        // Paired with the unregister in destroy; without it EventBus would keep delivering to, and
        // holding, a finished screen.
        EventBus.getDefault().register(this);

        mRgSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean register = checkedId == R.id.rb_register;
                mRlRigster.setVisibility(register ? View.VISIBLE : View.GONE);
                mRlLogin.setVisibility(register ? View.GONE : View.VISIBLE);
            }
        });
        // The listener is attached first, so this selection of the login part is handled by it
        // like a user's tap.
        mRgSwitch.check(R.id.rb_login);
        mCbSee.setOnCheckedChangeListener(new PwdSee(mEtLoginPwd));
        mCbSee1.setOnCheckedChangeListener(new PwdSee(mEtRegisterPwd));

        mEtLoginName.setText(AppContext.getUserName());
        // Puts the caret after the saved user name so typing continues at the end.
        mEtLoginName.setSelection(mEtLoginName.getText().length());

        // Each saved phone becomes a map holding the number under both "key" and "value"; onEvent
        // reads "key" back when one is picked.
        ArrayList<HashMap<String, String>> phones = new ArrayList<HashMap<String, String>>();
        for (String phone : AppContext.getPhoneList()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("key", phone);
            map.put("value", phone);
            phones.add(map);
        }
        mPhoneAdapter = new AdptLoginPhone();
        mRvLoginPhone.setLayoutManager(new LinearLayoutManager(mRvLoginPhone.getContext()));
        mRvLoginPhone.setAdapter(mPhoneAdapter);
        mPhoneAdapter.setPhoneList(phones);
        // The list starts hidden and the dropdown toggles it; the dropdown itself is hidden when
        // no number is saved.
        mRvLoginPhone.setVisibility(View.GONE);
        mRlView.setVisibility(phones.isEmpty() ? View.GONE : View.VISIBLE);
        mRlView.setOnCheckedChangedListener(new DropdownView.OnCheckedChangedListener() {
            @Override
            public void onChanged(boolean checked) {
                // A checked dropdown hides the list and an unchecked one shows it.
                mRvLoginPhone.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
        // Runs both checks once with empty arguments so the buttons start disabled unless their
        // fields already hold text. For example, a saved user name alone still leaves login off
        // until a password is typed.
        onLoginNameChange(null, 0, 0, 0);
        onRegister1(null, 0, 0, 0);
    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * what 1: a number was picked from the dropdown (a map with "key"); what 2: the last number was
     * removed from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        if (msg.what == 1 && msg.obj instanceof HashMap) {
            // Fills in the picked number, clears the password typed for the previous number, and
            // folds the dropdown up.
            mEtLoginName.setText(((HashMap<?, ?>) msg.obj).get("key").toString());
            mEtLoginPwd.setText("");
            mRlView.slideToggle();
        } else if (msg.what == 2) {
            // With no saved number left there is nothing to drop down, so the list and its toggle
            // both hide.
            mRvLoginPhone.setVisibility(View.GONE);
            mRlView.setVisibility(View.GONE);
        }
    }

    public void onLoginNameChange(CharSequence s, int start, int before, int count) {
        // Login is enabled only when both the name and the password are non-empty; the format
        // checks wait for login().
        mTvLogin.setEnabled(!TextUtils.isEmpty(Tools.s(mEtLoginName)) && !TextUtils.isEmpty(Tools.s(mEtLoginPwd)));
    }

    public void onLoginPwdChange(CharSequence s, int start, int before, int count) {
        onLoginNameChange(s, start, before, count);
    }

    public void onRegister1(CharSequence s, int start, int before, int count) {
        // Register needs phone, code and password filled in; the password rule and the agreement
        // box are checked only in register().
        mTvRegister.setEnabled(!TextUtils.isEmpty(Tools.s(mEtRegisterName)) && !TextUtils.isEmpty(Tools.s(mEtAuthCode))
                && !TextUtils.isEmpty(Tools.s(mEtRegisterPwd)));
    }

    public void onRegister2(CharSequence s, int start, int before, int count) {
        onRegister1(s, start, before, count);
    }

    public void onRegister3(CharSequence s, int start, int before, int count) {
        onRegister1(s, start, before, count);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_get_auth_code:
                // A code is requested only for a number Tools.isPhone accepts; the answer arrives
                // in mSendCodeCall.
                if (Tools.isPhone(Tools.s(mEtRegisterName))) {
                    MobileExtraserverModel.getInstance().regSendIdencode(Tools.s(mEtRegisterName), mSendCodeCall);
                } else {
                    Tools.showNotify(this, getString(R.string.forgot_phone_error));
                }
                break;
            case R.id.tv_register:
                register();
                break;
            case R.id.tv_forgot_password:
                startActivity(new Intent(this, UIForgotPassword.class));
                break;
            case R.id.tv_find_user_name:
                startActivity(new Intent(this, UIFindUserName.class));
                break;
            case R.id.tv_register_protocol:
                intent = new Intent(this, UIWebShow.class);
                intent.putExtra("type", "login_protocol");
                intent.putExtra("url", AppConfig2.LEFU_CUSTOMERAPP_SERVICE + "agreement/agreementIndex.html");
                startActivity(intent);
                break;
            // Same page type as the agreement link above, but with a title of its own and the
            // privacy page address.
            case R.id.tv_register_yszc:
                intent = new Intent(this, UIWebShow.class);
                intent.putExtra("type", "login_protocol");
                intent.putExtra("title", getString(R.string.register_protocol3));
                intent.putExtra("url", AppConfig2.LEFU_CUSTOMERAPP_SERVICE + "ishuaHomePage/privacyagreement.html");
                startActivity(intent);
                break;
            default:
                // Other ids, such as the header's, go to BaseActivity.
                super.onClick(v);
                break;
        }
    }

    private void login() {
        String name = Tools.s(mEtLoginName);
        String pwd = Tools.s(mEtLoginPwd);
        // Checks run in order and stop at the first failure, so only one notice shows: empty name,
        // then number format, then empty password.
        if (TextUtils.isEmpty(name)) {
            Tools.showNotify(this, getString(R.string.login_usname_hint));
            return;
        }
        if (!Tools.isMobileNo(name)) {
            Tools.showNotify(this, getString(R.string.login_usname_invalid_hint));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Tools.showNotify(this, getString(R.string.login_pwd_hint));
            return;
        }
        // Checked after validation so a rejected form never sets the flag; only mLoginCall clears
        // it.
        if (isSending) {
            return;
        }
        isSending = true;
        mLoginName = name;
        Tools.showDialog(this);
        new MobilelrModel().loginNew(true, name, pwd, mLoginCall);
    }

    private void register() {
        String phone = Tools.s(mEtRegisterName);
        String pwd = Tools.s(mEtRegisterPwd);
        if (TextUtils.isEmpty(phone)) {
            Tools.showNotify(this, getString(R.string.login_usname_hint));
            return;
        }
        if (!Tools.isMobileNo(phone)) {
            Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
            return;
        }
        if (TextUtils.isEmpty(Tools.s(mEtAuthCode))) {
            Tools.showNotify(this, getString(R.string.fu_veri_code_hint));
            return;
        }
        // Only registration applies VerifyTools.isRealPwd; login sends any non-empty password.
        if (!VerifyTools.isRealPwd(pwd)) {
            Tools.showNotify(this, getString(R.string.password_rule));
            return;
        }
        if (!mCbProtocol.isChecked()) {
            Tools.showNotify(this, getString(R.string.kjsk_select_box));
            return;
        }
        // Cleared again by mRegisterCall's onParse or onError.
        if (isSending) {
            return;
        }
        isSending = true;
        mLoginName = phone;
        Tools.showDialog(this);
        MobileExtraserverModel.getInstance().saveUserAndLogin(phone, pwd, Tools.s(mEtAuthCode), mRegisterCall);
    }

    /**
     * 登录: one customer number logs in at once; several go to UIChooseCustomer, which logs in again
     * with the chosen one.
     */
    private SimpleObserver<JSONEntity<ArrayList<LoginBean>>> mLoginCall = new SimpleObserver<JSONEntity<ArrayList<LoginBean>>>() {
        @Override
        public void onParse(JSONEntity<ArrayList<LoginBean>> entity) {
            // Cleared first so every outcome, including the error notice, lets the user try again.
            isSending = false;
            ArrayList<LoginBean> list = entity.getObject();
            // A code other than "0000", or an empty customer list, is a failure. The host's
            // message is shown when present, else a generic one.
            if (!"0000".equals(entity.getCode()) || list == null || list.isEmpty()) {
                Tools.showNotify(UILogin.this, TextUtils.isEmpty(entity.getMsg())
                        ? getString(R.string.login_net_obtain_data_fail) : entity.getMsg());
                return;
            }
            // The name is stored only after success, so a failed attempt keeps the previously
            // saved name.
            AppContext.setUerName(UILogin.this, mLoginName);
            if (list.size() == 1) {
                loginSuccess(list.get(0));
                goHome();
            } else {
                Intent intent = new Intent(UILogin.this, UIChooseCustomer.class);
                // UIChooseCustomer gets the whole list and the phone number; this screen closes
                // without storing any customer.
                intent.putExtra("list", list);
                intent.putExtra("loginphonenumber", mLoginName);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // super.onError runs first, then the flag is cleared so the button works again.
            isSending = false;
            A.e("login error", e);
            Tools.showNotify(UILogin.this, getString(R.string.login_net_obtain_data_fail));
        }
    };

    /**
     * 注册: the host registers the number and logs it in.
     */
    private SimpleObserver<JSONEntity<LoginBean>> mRegisterCall = new SimpleObserver<JSONEntity<LoginBean>>() {
        @Override
        public void onParse(JSONEntity<LoginBean> entity) {
            isSending = false;
            // Registration reads returnCode and returnMsg rather than code and msg, and it also
            // needs a LoginBean in the answer.
            if (!"0000".equals(entity.getReturnCode()) || entity.getObject() == null) {
                Tools.showNotify(UILogin.this, TextUtils.isEmpty(entity.getReturnMsg())
                        ? getString(R.string.login_net_obtain_data_fail) : entity.getReturnMsg());
                return;
            }
            Tools.showNotify(UILogin.this, getString(R.string.regist_result_1));
            AppContext.setUerName(UILogin.this, mLoginName);
            loginSuccess(entity.getObject());
            startActivity(new Intent(UILogin.this, UIRegisterSuccess.class));
            finish();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            isSending = false;
            Tools.showNotify(UILogin.this, getString(R.string.login_net_obtain_data_fail));
        }
    };

    /**
     * 获取验证码: "0000" starts the 60 second countdown of the code button.
     */
    private SimpleObserver<JSONEntity<Object>> mSendCodeCall = new SimpleObserver<JSONEntity<Object>>() {
        @Override
        public void onParse(JSONEntity<Object> entity) {
            // Only "0000" locks the button and starts the countdown; a refusal leaves the button
            // clickable.
            if ("0000".equals(entity.getReturnCode())) {
                Tools.showNotify(UILogin.this, getString(R.string.forgot_code_sent));
                mTvAuthCode.setClickable(false);
                // The first message is handled at once; after that the Handler reschedules itself
                // every second.
                mHandler.sendEmptyMessage(COUNT_DOWN);
            } else {
                Tools.showNotify(UILogin.this, TextUtils.isEmpty(entity.getReturnMsg())
                        ? getString(R.string.login_net_obtain_data_fail) : entity.getReturnMsg());
            }
        }
    };

    /**
     * Counts mCount down once a second. The first message turns 60 into 59 and shows "59" plus the
     * resend text. When mCount reaches 0, the next message, about 60 seconds after the first,
     * resets it to 60, restores the button text and makes it clickable again. Nothing is scheduled
     * at 0, which ends the loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != COUNT_DOWN) {
                return;
            }
            if (mCount == 0) {
                mCount = 60;
                mTvAuthCode.setClickable(true);
                mTvAuthCode.setText(getString(R.string.t0_int_qp_get));
            } else {
                mCount--;
                mTvAuthCode.setText(mCount + getString(R.string.t0_int_qp_rsend));
                sendEmptyMessageDelayed(COUNT_DOWN, 1000);
            }
        }
    };

    /**
     * Keeps the login of one customer number, as UIChooseCustomer does for the chosen one, with
     * the keys the host answered.
     */
    private void loginSuccess(LoginBean result) {
        // A customer number starting with "LFT" is stored as empty. The raw value still decides
        // below whether the statistics services start.
        AppContext.setCustomerNo(this, !TextUtils.isEmpty(result.cn) && result.cn.startsWith("LFT") ? "" : result.cn);
        AppContext.setCustomerName(this, result.customerName);
        AppContext.setCustomerType(this, result.ct);
        AppContext.setOperatorType(this, result.ot);
        AppContext.setLoginStatus(this, true);
        // A first or different operator code clears the init and parameter flags and removes all
        // saved devices, so readers set up for the previous operator are set up again.
        if (TextUtils.isEmpty(AppContext.getOperatorCode()) || !AppContext.getOperatorCode().equals(result.oc)) {
            AppContext.setInitSuccess(this, false);
            AppContext.setUpdateArgsSucc(this, false);
            AppContext.setOperatorCode(this, result.oc);
            AppContext.delAllDev(this);
        }
        // The same lk is stored both as the login key and as the one UIWeb sends in its LOGINKEY
        // header.
        AppContext.setLoginKey(this, result.lk);
        AppContext.setLtLoginKey(this, result.lk);
        AppContext.setMacKey(this, result.mk);
        AppContext.setPKey(this, result.pk);
        AppContext.setIsNewPerson(this, result.isPerson);
        AppContext.setPhoneList(mLoginName);
        if (!TextUtils.isEmpty(result.cn)) {
            // Both statistics services, this edition's and the merchant edition's, start only for
            // a non-empty customer number.
            startService(new Intent(this, DevStatcSrvc.class));
            startService(new Intent(this, com.rennemex.merchantedition.kdbib.mobile.service.DevStatcSrvc.class));
        }
    }

    /**
     * Only "Y" (a new user) goes to UINavi, anything else to MeUINavi.
     */
    private void goHome() {
        if (TextUtils.equals(AppContext.getIsNewPerson(), "Y")) {
            startActivity(new Intent(this, UINavi.class));
        } else {
            startActivity(new Intent(this, MeUINavi.class));
        }
        finish();
    }

    /**
     * Switches one password field between shown and hidden when its eye box changes; each field
     * gets its own instance.
     */
    private static class PwdSee implements CompoundButton.OnCheckedChangeListener {
        private final EditText mEt;

        PwdSee(EditText et) {
            mEt = et;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // 144: visible password, 129: hidden password.
            mEt.setInputType(isChecked ? 144 : 129);
            // Keeps the caret at the end of the text after the input type changes.
            mEt.setSelection(mEt.getText().length());
        }
    }
}
