/*
 * Login screen for a mobile-number user: it looks up the merchants tied to the typed number, lets
 * the user pick one, then submits name, password, device id and merchant key. Tapping the merchant
 * row calls getSogoPhone, whose mGetCustomerCallback fills five maps keyed by merchant key and
 * either selects the single named merchant or opens dailog_sogo to choose among several. If the
 * lookup fails, onError rewrites the static base addresses in A and MeA to spare sets and retries
 * through tryGetSogoPhone, tracked by three static flags. The login button runs goLogin, which
 * passes checkLogin and the isSending guard before calling mMobileModel.login. Failure codes go to
 * handler, and loginSuccess caches a LoginBean's fields and opens the next screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.model.MobilelrModel;
import com.rennemex.kdbib.mobile.service.DevStatcSrvc;
import com.rennemex.kdbib.mobile.ui.login.UIForgotPassword;
import com.rennemex.kdbib.mobile.ui.login.UIRegiste;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Deprecated public class UILogin extends BasicActivity implements View.OnClickListener {

  /**
   * These int codes are msg.what values that handler switches on, and each one picks a single
   * notice.
   */
  private static final int GET_INFO_FAILED = 1;

  private static final int NO_NET_WORK = -3;

  private static final int SERVER_ERR = -2;

  private static final int LOGIN_FAILED_USER_OR_PWD_NO_EXIST = -1;

  private EditText userName;

  private EditText pwd;

  /**
   * Model whose login call sends the credentials and reports back through mLoginCallback.
   */
  private MobilelrModel mMobileModel;

  private static final int LOGIN_FAILED = -9;

  protected static final int LOGIN_FAILED_UPDATE = -6;

  private static final int GET_MERCHANT_INFO_FAIL = -10;

  private TextView mTvCustNo;

  /**
   * Key of the chosen merchant in the lookup result. It is set when exactly one named merchant
   * comes back or when the user picks one in dailog_sogo, and the login button passes it to
   * goLogin.
   */
  private String customer_num;

  /**
   * Merchant key to full name, filled during a lookup. shnomap, bfmap, ptlmap and mccmap use the
   * same keys for store code, bind flag, device type and MCC, so one chosen key reads all five
   * maps.
   */
  private Map<String, String> map = new HashMap<String, String>();

  private Map<String, String> shnomap = new HashMap<String, String>();

  private Map<String, String> bfmap = new HashMap<String, String>();

  private Map<String, String> ptlmap = new HashMap<String, String>();

  private Map<String, String> mccmap = new HashMap<String, String>();

  /**
   * Bind flag of the chosen merchant. In loginSuccess, "Y" stores the device as bound, any other
   * non-empty value stores false, and empty leaves the stored state alone.
   */
  private String bind_flag;

  private static final int TIME_OUT = -200; //超时消息

  private String choose;

  private AlertDialog.Builder mDialog;

  /**
   * True while the merchant dialog is open, so dailog_sogo won't build a second one. The dialog is
   * not cancelable, so only picking an item clears it.
   */
  private boolean isShow;

  private String userNameParam;

  /**
   * Set by goLogin and cleared in mLoginCallback.onError. While it is true, further goLogin calls
   * return at once, so repeated taps don't send duplicate requests.
   */
  private boolean isSending;

  private String pwdParam;

  private String userpass;

  private String username;

  private String usercustno;

  /**
   * The ptl value of the chosen merchant, which loginSuccess uses to pick the device tags.
   */
  private String device_types;

  private String m_Turn_mcc;

  /**
   * These retry flags are static, so they outlive this activity instance. The first lookup error
   * sets flag 1 and the second sets flag 2. The next retry sets triedTwoTimesFlag inside
   * tryGetSogoPhone, and the error after that takes the final branch and resets all three.
   */
  private static boolean switchSpareUrl1Flag = false;

  private static boolean switchSpareUrl2Flag = false;

  private static boolean triedTwoTimesFlag = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    mMobileModel = new MobilelrModel();
    Tools.figureCount(this, "load_login");
    AppManager.getInstance().putActivity(this);
    // setViews must run before getSetPwsCode, because that method writes into the EditText fields
    // found here.
    setViews();
    if (!TextUtils.isEmpty(AppContext.FIND_SET_PSW)) {
      if ("123".equals(AppContext.FIND_SET_PSW)) {//根据不同值判断不同页面，此为找回密码跳转进来的，重新登录
        getSetPwsCode();
      }
    }
  }

  /**
   * Reads the recovery extras into username, userpass and usercustno and shows them in the fields.
   * It logs in only when all three are non-empty. These fields also let checkLogin's empty-field
   * checks pass.
   */
  private void getSetPwsCode() {
    A.i("找回密码重新登录！");
    getIntent().getStringExtra("setpws");
    userpass = getIntent().getStringExtra("userpass");
    username = getIntent().getStringExtra("username");
    usercustno = getIntent().getStringExtra("usercustno");

    userName.setText("");
    userName.setText(username);
    pwd.setText(userpass);
    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(userpass) && !TextUtils.isEmpty(
        usercustno)) {
      // usercustno goes in as the merchant key, so the merchant lookup is skipped. checkLogin
      // still requires the typed name to pass Tools.isMobileNo.
      goLogin(username, userpass, AppContext.getDevUniqueID(), usercustno);
    }
  }

  private void setViews() {
    userName = (EditText) findViewById(R.id.login_username_et_001);
    userName.setText(AppContext.getUserName());
    userName.setSelection(AppContext.getUserName().length()); // 将光标移到文本末尾
    pwd = (EditText) findViewById(R.id.login_pwd_et_001);
    mTvCustNo = (TextView) findViewById(R.id.tv_login_sh_001);
    View login_sh = findViewById(R.id.ly_sh);
    login_sh.setOnClickListener(this);
    View login_btn = findViewById(R.id.login_btn_001);
    login_btn.setOnClickListener(this);
    View find_pwd = findViewById(R.id.find_pwd_001);
    find_pwd.setOnClickListener(this);
    View find_usrname = findViewById(R.id.find_usrname_001);
    find_usrname.setOnClickListener(this);
    View login_regiest = findViewById(R.id.login_regiest);
    login_regiest.setOnClickListener(this);

    userName.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        A.i(charSequence + "----CharSequence1");
        // A number shorter than 11 characters clears the shown merchant, so a name found for an
        // earlier number isn't kept. For example, deleting one digit of an 11-digit number clears
        // it.
        if (charSequence.length() < 11) {
          mTvCustNo.setText("");
          mTvCustNo.setHint(R.string.sogo_num);
        }
      }

      @Override public void afterTextChanged(Editable editable) {

      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }
    });
  }

  // 缓存用户登录状态信息
  private void loginSuccess(LoginBean bean) {
    // Stores the login results, resets device state when the operator code changes, writes the
    // device tags, starts the status services, routes by isPerson and finally closes this screen.
    AppContext.setUerName(UILogin.this, userNameParam);
    A.i(bean.ct + "=============ct");
    AppContext.setCustomerType(this, bean.ct);
    AppContext.setOperatorType(this, bean.ot);
    A.i(bean.ot + "客户类型");
    A.i(bean.mk + "mac");
    AppContext.setLoginStatus(this, true);
    // 比较两次oc是否一样，不一样则重置
    if (!TextUtils.isEmpty(AppContext.getOperatorCode())) {
      if (!AppContext.getOperatorCode().equals(bean.oc)) {
        // 重置用户状态
        resetOC(bean);
      }
    } else {
      //如果为空的话则设置一下
      resetOC(bean);
    }

    // An empty bind_flag leaves the stored bind state as it was.
    if (!TextUtils.isEmpty(this.bind_flag)) {
      AppContext.setDeviceIsBind(this, "Y".equals(this.bind_flag));
    }

    if (!TextUtils.isEmpty(bean.cn)) {
      // A null or empty device_types is stored as "N" here.
      AppContext.setUserDevizeType(this, TextUtils.isEmpty(this.device_types)
          ? "N"
          : this.device_types);

      // The device type decides which tag is written. The TY711 variants set only the Ty tag,
      // anything containing "M7" sets only the Ic tag, and any other type sets both tags to the
      // raw value. A null device_types (stored as "N") skips contains() and sets both tags to
      // null.
      if ("TYhestia711".equals(this.device_types)
          || "TY711".equals(this.device_types)) {
        AppContext.setTyTag(getApplicationContext(), "TY711");
      } else if ("M7".equals(this.device_types)
          || (this.device_types != null && this.device_types.contains("M7"))) {
        AppContext.setIcTag(getApplicationContext(), "M7");
      } else {
        AppContext.setTyTag(getApplicationContext(), this.device_types);
        AppContext.setIcTag(getApplicationContext(), this.device_types);
      }

      // This starts the mobile.service DevStatcSrvc. The next block, under the same cn condition,
      // starts the merchantedition service of the same name and stores device_types again without
      // the "N" fallback, so that second write is the one that remains.
      startService(new Intent(UILogin.this, DevStatcSrvc.class));
    }

    if (!TextUtils.isEmpty(bean.cn))
    {
      AppContext.setUserDevizeType(this, this.device_types);
      startService(
          new Intent(UILogin.this,
              com.rennemex.merchantedition.kdbib.mobile.service.DevStatcSrvc.class));
    }

    // isPerson "Y" opens UINavi, any other non-empty value opens MeUINavi, and null or empty shows
    // a notice and opens a new UILogin. Any exception in this block falls back to UINavi.
    try {
      String isPerson = bean.isPerson;
      AppContext.setIsNewPerson(this, isPerson);
      A.i("isNewPerson login" + isPerson);
      if (isPerson != null && !"".equals(isPerson)) {
        if (TextUtils.equals(isPerson, "Y")) {
          Intent intent = new Intent(this, UINavi.class);
          startActivity(intent);
        } else {
          Intent intent = new Intent(this, MeUINavi.class);
          startActivity(intent);
        }
      } else {
        Tools.showNotify(this,
            this.getResources().getString(R.string.login_net_obtain_data_fail));
        Intent intent = new Intent(this, UILogin.class);
        startActivity(intent);
      }
    } catch (Exception e) {
      Intent intent = new Intent(this, UINavi.class);
      startActivity(intent);
      e.printStackTrace();
    }

    // Both the routing branches and the exception path reach this point, so this login screen is
    // always finished and the back key won't return to it.
    AppContext.setFirstStart(this, false);
    this.finish();
  }

  /**
   * Clears the init and update flags, stores the new operator code and deletes all stored devices.
   * It runs when no code is stored or the code differs, so data for a previous operator isn't
   * reused.
   */
  private void resetOC(LoginBean bean) {
    AppContext.setInitSuccess(this, false);
    AppContext.setUpdateArgsSucc(this, false);
    AppContext.setOperatorCode(this, bean.oc);
    AppContext.delAllDev(this);
  }

  @Override public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
      case R.id.find_pwd_001:
        intent = new Intent(this, UIForgotPassword.class);
        startActivity(intent);
        break;
      case R.id.find_usrname_001:
        intent = new Intent(this, UIFindUserName.class);
        startActivity(intent);
        break;
      case R.id.login_btn_001:
        userNameParam = userName.getText().toString();
        pwdParam = pwd.getText().toString();
        // customer_num stays null until a merchant is chosen. checkLogin tests the visible
        // merchant text, not customer_num.
        goLogin(userNameParam, pwdParam, AppContext.getDevUniqueID(), customer_num);
        A.i("userNameParam-A-"
            + userNameParam
            + "--customer_num--"
            + customer_num);
        break;
      case R.id.login_regiest:
        intent = new Intent(this, UIRegiste.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_down_in, R.anim.activity_down_out);
        break;
      case R.id.ly_sh:
        // 根据用户输入的手机号获取商户点
        String phone = userName.getText().toString();
        // The number must be non-empty and pass Tools.isMobileNo before any request is sent. The
        // retry path applies the same checks.
        if (!TextUtils.isEmpty(phone)) {
          if (Tools.isMobileNo(phone)) {
            getSogoPhone(phone);
          } else {
            Tools.showNotify(this, getString(R.string.login_usname_invalid_hint));
          }
        } else {
          Tools.showNotify(this, "请输入您的手机号码");
        }
        break;
      default:
        break;
    }
  }

  /**
   * 根据用户名获取商户信息
   */
  public void getSogoPhone(String phone) {
    // Sends the first lookup with false as its first argument, while retries from tryGetSogoPhone
    // pass true. The progress dialog opened here stays up across retries until onParse or the
    // final failure closes it.
    if (!Tools.isNetAvail(this)) {
      Tools.showNotify(this, getString(R.string.no_net_conn));
    } else {
      MobileExtraserverModel.getInstance().getCustomerByUsername(false, phone, mGetCustomerCallback);
      Tools.showDialog(this);
    }
  }

  /**
   * 重试根据用户名获取商户信息
   */
  public void tryGetSogoPhone() {
    // 根据用户输入的手机号获取商户点
    String phone = userName.getText().toString();
    // Reads the number from the field again, so an edit made between attempts is what the retry
    // sends.
    if (!TextUtils.isEmpty(phone)) {
      if (Tools.isMobileNo(phone)) {
        if (!Tools.isNetAvail(this)) {
          // Without a network the retry chain stops here, and the progress dialog from the first
          // attempt is closed.
          Tools.closeDialog();
          Tools.showNotify(this, getString(R.string.no_net_conn));
        } else {
          // When both spare sets are already in use, this retry is marked as the last one, so its
          // failure reaches the final branch of onError.
          if (switchSpareUrl1Flag && switchSpareUrl2Flag) {
            triedTwoTimesFlag = true;
          }
          MobileExtraserverModel.getInstance()
              .getCustomerByUsername(true, phone, mGetCustomerCallback);
        }
      } else {
        Tools.showNotify(this, getString(R.string.login_usname_invalid_hint));
      }
    } else {
      Tools.showNotify(this, "请输入您的手机号码");
    }
  }

  public void goLogin(String userName, String pwd, String numbersInBase64, String customer_num) {
    // checkLogin runs first, so invalid input never sets isSending. While a request is in flight,
    // a second call does nothing.
    if (!checkLogin() || isSending) {
      return;
    }
    isSending = true;
    mMobileModel.login(userName, pwd, numbersInBase64, customer_num, mLoginCallback);
    Tools.showDialog(this);
  }

  /**
   * Checks run in this order: name present, mobile format, password present, merchant present. The
   * first failure shows its notice and returns false. As a side effect, userNameParam, pwdParam
   * and choose are refreshed from the views.
   */
  private boolean checkLogin() {
    userNameParam = userName.getText().toString();
    // The fields from the forgot-password flow (username, userpass, usercustno) let each
    // empty-field check pass even when the visible field is empty. The mobile number format check
    // still applies to the typed text.
    if (TextUtils.isEmpty(userNameParam.trim()) && TextUtils.isEmpty(username)) {
      Tools.showNotify(this, getString(R.string.login_usname_hint));
      return false;
    }
    if (!Tools.isMobileNo(userNameParam)) {
      Tools.showNotify(this, getString(R.string.login_usname_invalid_hint));
      return false;
    }

    pwdParam = pwd.getText().toString();
    A.i("userpass" + "---LOGIN--" + !TextUtils.isEmpty(userpass));
    if (TextUtils.isEmpty(pwdParam.trim()) && TextUtils.isEmpty(userpass)) {
      Tools.showNotify(this, getString(R.string.login_pwd_hint));
      return false;
    }
    // The merchant check reads the shown merchant name, which the lookup callback or the picker
    // dialog sets.
    choose = mTvCustNo.getText().toString();
    if (TextUtils.isEmpty(choose.trim()) && TextUtils.isEmpty(usercustno)) {
      Tools.showNotify(this, getString(R.string.login_find_sogo));
      return false;
    }
    return true;
  }

  /**
   * onParse does nothing here. onError clears isSending so the button works again, then records
   * the failure text and a count.
   */
  private SimpleObserver<LoginBean> mLoginCallback = new SimpleObserver<LoginBean>() {

    @Override public void onParse(LoginBean bean) {
    }

    @Override public void onError(Throwable throwable) {
      super.onError(throwable);
      isSending = false;
      Tools.dataCount(UILogin.this, AppContext.event_login_calc_id, "req_login_err_calc",
          getString(R.string.count_res_login_err) + throwable.toString());
      Tools.figureCount(UILogin.this, AppContext.event_login_count_id, "req_login_err_calc",
          "req_login_err_calc");
    }
  };

  /**
   * Shows messages for the failure codes sent to it and always closes the progress dialog first.
   * LOGIN_FAILED only closes the dialog. Code HANDLE_ERR carries a WSError in msg.obj, and error code
   * 1097 goes to the common handler instead of a plain notice.
   */
  private Handler handler = new Handler() {

    @Override public void handleMessage(Message msg) {

      Tools.closeDialog();

      switch (msg.what) {
        case LOGIN_FAILED_USER_OR_PWD_NO_EXIST:
          Tools.showNotify(UILogin.this,
              UILogin.this.getString(R.string.login_failed_user_no_exist));
          break;
        case NO_NET_WORK:
          Tools.toastNetTimeOut(UILogin.this);
          break;
        case SERVER_ERR:
          Tools.showNotify(UILogin.this, UILogin.this.getString(R.string.error_final_server));
          break;
        case LOGIN_FAILED:
          break;
        case GET_MERCHANT_INFO_FAIL:

          Tools.showNotify(UILogin.this, "未获取到您的商户");

          break;
        case GET_INFO_FAILED:

          Tools.showNotify(UILogin.this, UILogin.this.getString(R.string.error_final_server));

          break;
        case LOGIN_FAILED_UPDATE:

          Tools.showNotify(UILogin.this, UILogin.this.getString(R.string.login_failed_update));
          break;
        case TIME_OUT:

          Tools.showNotify(UILogin.this, UILogin.this.getString(R.string.error_operator_timeout,
              UILogin.this.getString(R.string.error_net)));
          break;

        case A.HANDLE_ERR:

          WSError wsError = (WSError) msg.obj;
          if (wsError != null) {
            if (wsError.getErrCode() == 1097) {
              UIHelper.commErrProcess(UILogin.this, wsError);
            } else if (!Tools.showCommonErr(UILogin.this, wsError)) {
              Tools.showNotify(UILogin.this, wsError.getMessage());
            }
          }
          break;
      }
    }
  };

  /**
   * The lookup result maps each merchant key to a field map with the keys ptl, bf, fullName, shno
   * and mcc.
   */
  private SimpleObserver<Map<String, Map<String, String>>> mGetCustomerCallback =
      new SimpleObserver<Map<String, Map<String, String>>>() {

        @Override public void onParse(Map<String, Map<String, String>> mapMap) {
          // Each successful reply records which address set answered: "2" when both spare sets
          // were switched in, "1" when only the first was, and "0" otherwise.
          if (switchSpareUrl1Flag && switchSpareUrl2Flag) {
            AppContext.setSpareUrlFlag(UILogin.this, "2");
          } else if (switchSpareUrl1Flag) {
            AppContext.setSpareUrlFlag(UILogin.this, "1");
          } else {
            AppContext.setSpareUrlFlag(UILogin.this, "0");
          }
          if (mapMap != null) {
            A.i("login data" + mapMap.toString());
            try {
              Set<String> keys = mapMap.keySet();
              // An empty key set sends GET_MERCHANT_INFO_FAIL, and handler closes the progress
              // dialog when it shows the notice.
              if (keys.size() == 0) {
                UIHelper.sendMsgToHandler(UILogin.this.handler, GET_MERCHANT_INFO_FAIL);
              } else {
                Map<String, String> infoMap;
                for (String key : keys) {
                  infoMap = mapMap.get(key);
                  if (infoMap != null) {
                    A.i("login obj" + infoMap.toString());
                    String ptl = infoMap.get("ptl");
                    String bf = infoMap.get("bf");
                    String fullName = infoMap.get("fullName");
                    String shno = infoMap.get("shno");
                    String mcc = infoMap.get("mcc");
                    A.i("MCC" + "==========" + mcc);
                    // Entries without fullName are skipped, so map.size() counts only named
                    // merchants. If every entry lacks a name, map is empty and the lookup is
                    // reported as failed.
                    if (fullName == null) {
                      continue;
                    }
                    map.put(key, fullName);
                    shnomap.put(key, shno);
                    bfmap.put(key, bf);
                    ptlmap.put(key, ptl);
                    mccmap.put(key, mcc);
                  }
                }
                // 判断用户有几个商户点，根据商户点个数加载视图
                A.i(map.size() + "---" + "map.size()");
                // Only named merchants are counted. For example, a reply with three keys where one
                // lacks fullName gives a map size of 2 and opens the picker, while exactly one
                // named merchant is selected without asking.
                if (map.size() == 1) {
                  for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    // 只有一个商户时直接展示商户名称
                    mTvCustNo.setText(map.get(key));
                    AppContext.setCustomerName(UILogin.this, map.get(key));
                    if (!TextUtils.isEmpty(shnomap.get(key))) {
                      AppContext.setStoreCode(UILogin.this, shnomap.get(key));
                    }

                    customer_num = key;
                    bind_flag = bfmap.get(customer_num);
                    device_types = ptlmap.get(customer_num);
                    A.i(key + "--" + "map.key---map.value--" + customer_num);
                    A.i("MCC" + "===========" + mccmap.get(customer_num));
                    AppContext.setMCC(UILogin.this, mccmap.get(customer_num));
                  }
                  // The maps are cleared after the selection is read out, so the next lookup
                  // starts without old entries.
                  map.clear();
                  shnomap.clear();
                  bfmap.clear();
                  ptlmap.clear();
                } else if (map.isEmpty()) {
                  UIHelper.sendMsgToHandler(UILogin.this.handler, GET_MERCHANT_INFO_FAIL);
                } else {
                  dailog_sogo();
                }
                // Closes the progress dialog for the single, empty and multiple cases. In the
                // empty case the handler also closes it.
                Tools.closeDialog();
              }

            } catch (Exception e) {
              // Any exception while reading the reply closes the dialog, shows a notice and
              // records the exception text.
              Tools.closeDialog();
              Tools.showNotify(UILogin.this, getString(R.string.req_merchant_list_exc));
              Tools.dataCount(UILogin.this, AppContext.event_login_calc_id,
                  "req_merchant_list_exc_calc",
                  getString(R.string.req_merchant_list_exc) + e.toString());
              Tools.figureCount(UILogin.this, AppContext.event_login_count_id,
                  "req_merchant_list_exc", "req_merchant_list_exc");
            }
          } else {
            // A null reply is handled like a parse failure but recorded with the empty-data text.
            Tools.closeDialog();
            Tools.showNotify(UILogin.this, getString(R.string.req_merchant_list_exc));
            Tools.dataCount(UILogin.this, AppContext.event_login_calc_id,
                "req_merchant_list_exc_calc", getString(R.string.count_res_data_empty));
            Tools.figureCount(UILogin.this, AppContext.event_login_count_id,
                "req_merchant_list_exc", "req_merchant_list_exc");
          }
        }

        @Override public void onError(Throwable e) {
          // 第一次尝试失败切换域名重连
          // 第二次尝试失败切换域名重连
          // 第三次尝试clearDialog、提示失败信息
          if (!triedTwoTimesFlag) {
            // Trace: first failure, flag 1 is unset, so spare set 1 is applied and the lookup
            // retried. Second failure applies spare set 2. That retry sees both flags and sets
            // triedTwoTimesFlag, so a third failure goes to the final branch.
            if (!switchSpareUrl1Flag) {
              //备用URL1
              A.LEFU_MES = "https://v2.api.example/mes/";
              A.KKTURN_URL = "https://v2.api.example/customerapp/";
              A.LEFU_MOBILELR = "https://v2.api.example/mobilelr/";
              A.LEFU_CUSTOMERAPP = "https://v2.api.example/customerapp/";
              A.LEFU_SMES = "https://v2.api.example/mes/";

              // MeA receives the same base addresses, so requests built from either class go to
              // the new set.
              MeA.LEFU_MOBILELR = A.LEFU_MOBILELR;
              MeA.LEFU_MES = A.LEFU_MES;
              MeA.LEFU_MES_NEW = A.LEFU_MES;
              MeA.LEFU_CUSTOMERAPP = A.LEFU_CUSTOMERAPP;
              MeA.LEFU_CUSTOMERAPP_NEW = A.LEFU_CUSTOMERAPP;
              MeA.KKTURN_URL = A.KKTURN_URL;
              switchSpareUrl1Flag = true;
              triedTwoTimesFlag = false;
              tryGetSogoPhone();
            } else if (!switchSpareUrl2Flag) {
              //备用URL2
              A.LEFU_MES = "https://v3.api.example/mes/";
              A.KKTURN_URL = "https://v3.api.example/customerapp/";
              A.LEFU_MOBILELR = "https://v3.api.example/mobilelr/";
              A.LEFU_CUSTOMERAPP = "https://v3.api.example/customerapp/";
              A.LEFU_SMES = "https://v3.api.example/mes/";

              MeA.LEFU_MOBILELR = A.LEFU_MOBILELR;
              MeA.LEFU_MES = A.LEFU_MES;
              MeA.LEFU_MES_NEW = A.LEFU_MES;
              MeA.LEFU_CUSTOMERAPP = A.LEFU_CUSTOMERAPP;
              MeA.LEFU_CUSTOMERAPP_NEW = A.LEFU_CUSTOMERAPP;
              MeA.KKTURN_URL = A.KKTURN_URL;
              switchSpareUrl2Flag = true;
              triedTwoTimesFlag = false;
              tryGetSogoPhone();
            } else {
              tryGetSogoPhone();
            }
          } else {
            // 备用URL1、备用URL2均已尝试且再次失败时才做此处逻辑
            if (switchSpareUrl1Flag && switchSpareUrl2Flag && triedTwoTimesFlag) {
              Tools.closeDialog();
              switchSpareUrl1Flag = false;
              switchSpareUrl2Flag = false;
              triedTwoTimesFlag = false;
              A.e("获取商户名失败---" + e.toString());
              Tools.showNotify(UILogin.this, getString(R.string.req_merchant_list_err));
              Tools.dataCount(UILogin.this, AppContext.event_login_calc_id,
                  "req_merchant_list_err",
                  getString(R.string.req_merchant_list_err) + e.toString());
              Tools.figureCount(UILogin.this, AppContext.event_login_count_id,
                  "req_merchant_list_err", "req_merchant_list_err");
            }
          }
        }
      };

  /**
   * Lists map.values() as dialog items. The tapped index is turned back into a key by taking
   * keySet() in the same map's iteration order. The pick stores the name, MCC and store code, sets
   * customer_num, bind_flag and device_types, and clears the maps.
   */
  private void dailog_sogo() {// 选择商户对话框

    if (isShow) {
      return;
    }

    final String[] buffer = new String[map.size()];
    final String[] arrayValue = map.values().toArray(buffer);

    mDialog = new AlertDialog.Builder(this);
    // The dialog cannot be cancelled, so picking an item is the only way it closes and the only
    // path that resets isShow.
    mDialog.setCancelable(false);
    mDialog.setTitle("请选择您的商户");

    mDialog.setItems(arrayValue, new DialogInterface.OnClickListener() {

      @Override public void onClick(DialogInterface dialog, int arg1) {
        isShow = false;
        A.i("arg1" + "------" + " :" + arg1); // 所选商户在数组中的位置
        choose = arrayValue[arg1];
        mTvCustNo.setText(choose);
        AppContext.setCustomerName(UILogin.this, choose);
        String[] customerName = map.keySet().toArray(buffer);
        customer_num = customerName[arg1];
        bind_flag = bfmap.get(customer_num);
        device_types = ptlmap.get(customer_num);
        A.i("MCC" + "===========" + mccmap.get(customer_num));
        AppContext.setMCC(UILogin.this, mccmap.get(customer_num));
        AppContext.setStoreCode(UILogin.this, shnomap.get(customer_num));
        map.clear();
        shnomap.clear();
        bfmap.clear();
        ptlmap.clear();
      }
    });
    isShow = true;
    mDialog.show();
  }

  /**
   * Closes any open progress dialog and drops pending handler messages before the handler and map
   * are set to null.
   */
  @Override protected void onDestroy() {
    Tools.closeDialog();
    handler.removeCallbacksAndMessages(null);
    handler = null;
    map = null;
    super.onDestroy();
  }
}
