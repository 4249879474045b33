/*
 * Drives a merchant self-registration screen: it collects identity, phone, password and
 * bank-account fields, checks them locally, and posts them to the registration endpoint. A phone
 * code is requested first and its returned value is kept so the typed code can be compared on the
 * device. Picking a province resets the city spinner and loads its cities from the server into
 * stateInfo. Typing a branch keyword looks up matching branches for the chosen bank and city into
 * subBankInfo. Submitting then reads both lookups, so the province, city and bank choices and a
 * branch suggestion must come before it.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.StateInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.SubBankInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseStateInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSubBankInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.VerifyIdCard;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BankInfo;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BusinesssCodeBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

/**
 * Every branch of onClick and the text and focus listeners runs on the UI thread, and each network
 * callback writes back into the shared view and lookup fields below.
 */
public class UIRegister extends Activity implements View.OnClickListener {
    /**
     * Maps a province spinner position to the code sent to the server. Keys start at 1, so
     * position 0 (the spinner's first item) has no entry and yields null.
     */
    public static Map<Integer, String> provinceMap = new HashMap<Integer, String>();
    /**
     * Maps a bank spinner position to the bank code used for branch lookup and registration.
     * Position 0 has no key, so an unselected bank gives null.
     */
    public static Map<Integer, String> bankMap = new HashMap<Integer, String>();
    public static List<String> phoneList = new ArrayList<String>();
    private final static int GET_STATE_LIST = 0;// 获取城市
    private final static int GET_BANK_AUTO_COMPLETE = 1;// 支行自动补全
    /**
     * Built with the no-argument constructor on the activity's thread, so its messages run on the
     * UI thread and may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stops a running countdown: restores the button label and drops any queued tick,
                // so no later tick can overwrite the text.
                case 98:
                    smsCodeBtn.setText(R.string.regist_sms_code_s);
                    try {
                        handler.removeMessages(99);
                    } catch (Exception e) {
                    }
                    break;
                // One countdown tick: arg1 holds the seconds left. A start value of 120 produces
                // 121 ticks one second apart, ending at 0 when the button becomes clickable again.
                case 99:
                    smsCodeBtn.setText(msg.arg1 + "秒");
                    if (msg.arg1 <= 0) {
                        smsCodeBtn.setText(R.string.regist_sms_code_s);
                        smsCodeBtn.setClickable(true);
                    } else {
                        smsCodeBtn.setClickable(false);
                        // A fresh Message is needed because the one being handled is recycled by
                        // the Looper after this method returns.
                        Message msgNext = new Message();
                        msgNext.arg1 = msg.arg1 - 1;
                        msg.arg2 = 0;
                        msgNext.what = 99;
                        handler.sendMessageDelayed(msgNext, 1000);
                    }
                    break;
                // Expects msg.obj to be a String array of city names and swaps it into the city
                // spinner.
                case GET_STATE_LIST:
                    String[] stateList = (String[]) msg.obj;
                    MeA.i("市区" + stateList);
                    ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(
                            UIRegister.this, android.R.layout.simple_spinner_item, stateList);
                    bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stateSelect.setAdapter(bankAdapter);
                    break;
                // Expects msg.obj to be a String array of branch names; an empty or null array
                // only shows a toast and leaves the current suggestions in place.
                case GET_BANK_AUTO_COMPLETE:
                    try {
                        if (msg.obj != null) {
                            String[] bankAData = (String[]) msg.obj;
                            if (bankAData != null && bankAData.length > 0) {
                                if ("null".equals(bankAData[0].trim()) && TextUtils.isEmpty(bankAData[0])) {
                                    MeTools.showToast(UIRegister.this, "没有对应支行");
                                    return;
                                }
                                ArrayAdapter<String> bankA = new ArrayAdapter<String>(UIRegister.this, R.layout.me_auto_complete_item, bankAData);
                                bankSubAutoComplete.setAdapter(bankA);
                                bankA.notifyDataSetChanged();
                            } else {
                                MeTools.showToast(UIRegister.this, "没有对应支行");
                            }
                        } else {
                            MeTools.showToast(UIRegister.this, "没有对应支行");
                        }

                    } catch (Exception e) {
                        MeA.e("银行支行" + e.getMessage());
                    }

                    break;
                default:
                    break;
            }
        }
    };
    private CheckBox rb_rate;
    /**
     * Set before a submit request starts and cleared on every exit from sendRegister and in both
     * callbacks, so a second tap while a request runs only shows a toast.
     */
    private boolean isRegisting = false;
    /**
     * Wall-clock milliseconds of the last code request; 0 means none yet, which makes the
     * 120-second test in onClick pass at once.
     */
    private long time = 0;
    /**
     * The phone number the last code was requested for; verifyData requires the field to still
     * equal it, so editing the number after asking forces a new code.
     */
    private String phoneNumText = null;
    private Button registBtn;
    private EditText usrName;
    private EditText phoneNum;
    private AutoCompleteTextView bankSubAutoComplete;
    private Button smsCodeBtn;
    private EditText idCard;
    private Spinner stateSelect;
    private Spinner bankSelect;
    private Spinner provinceSelect;
    /**
     * Raw spinner positions from the item listeners; they are used as keys into bankMap and the
     * lookup maps, not as codes themselves.
     */
    private int bankSelectPosition;
    private int businessScopeSelectPosition;
    private int stateSelectPosition;
    private int provinceSelectPosition;
    /**
     * Compared with "03" and "04" in onClick; either value, or null, lets a new code be requested
     * before the 120 seconds pass.
     */
    private String smsSendResponseCode = null;
    private EditText smsCode;
    private EditText yourPwd;
    private EditText checkPwd;
    private EditText bankAccountName;
    private EditText bankCardNum;
    private EditText idCardAddress;//身份证地址
    private EditText checkBankCardNum;//确认卡号
    /**
     * The code value returned by the verifycode call, compared exactly with the typed code in
     * verifyData; it stays null until a successful response arrives.
     */
    private String receivedSMSCode;//验证码响应值
    /**
     * Replaced on every successful city load; sendRegist and MyTextWatcher read it, so it is null
     * until a province's cities have arrived.
     */
    private StateInfo stateInfo;
    /**
     * Set only by a successful branch lookup; verifyData refuses to submit while it or its
     * nameToSubCode map is null.
     */
    private SubBankInfo subBankInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_regist_layout);
        // Registers the activity with the app-wide AppManager before the views are wired up.
        AppManager.getInstance().putActivity(this);
        setupViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:// 退出当前Activity
                exitThis();
                break;
            case R.id.regist_ok:// 注册
                // Registration is attempted only when a network is reported; otherwise a
                // no-network toast is shown and nothing is validated.
                if (MeTools.isNetAvail(this)) {
                    sendRegist();
                } else {
                    MeTools.toastNoNetWork(this);
                }
                break;
            case R.id.get_sms_code:// 短信验证吗
                // The trimmed field must pass isMobileNo before any code is requested or the
                // countdown starts.
                if (MeTools.isMobileNo(phoneNum.getText().toString().trim())) {

                    boolean first = phoneNumText == null ? true : false;
                    boolean isModify = (phoneNumText != null && !phoneNum.getText().toString().equals(phoneNumText)) ? true : false;
                    boolean isError = ("04".equals(smsSendResponseCode) || "03".equals(smsSendResponseCode)) ? true : false;
                    // Elapsed time is in whole seconds: a previous request 121000 ms ago gives
                    // 121, which exceeds 120 and allows a new one. Any of the other flags also
                    // allows it regardless of time.
                    if (120 < (System.currentTimeMillis() - time) / 1000 || isError || first || isModify || smsSendResponseCode == null) {
                        phoneSmsCode();
                        // The button is disabled right away, before the first tick, so a quick
                        // second tap cannot start a parallel request.
                        smsCodeBtn.setClickable(false);
                        Message msg = new Message();
                        msg.what = 99;
                        msg.arg1 = 120;
                        // Clearing queued ticks first keeps only one countdown chain running when
                        // a new one starts.
                        handler.removeMessages(99);
                        handler.sendMessage(msg);
                        // Number and time are stored after the request is issued, not when it
                        // succeeds, so a failed request still counts for the 120-second window.
                        phoneNumText = phoneNum.getText().toString();
                        time = System.currentTimeMillis();
                    }

                } else {
                    MeTools.showToast(this, getString(R.string.regist_phone_num_rules));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获得短信验证码的方法
     */
    private void phoneSmsCode() {

        // An empty field stops here with a toast, though onClick has already checked the number
        // with isMobileNo.
        if (TextUtils.isEmpty(phoneNum.getText().toString().trim())) {
            MeTools.showToast(this, "获取数据失败");
            return;
        }

        try {
            String url_m = MeA.LEFU_MES + "verifycode";
            OkHttpUtils
                    .post()//
                    .url(url_m)//
                    .addParams("phone", phoneNum.getText().toString())//
                    .build()//
                    .execute(new GenericsCallback<BusinesssCodeBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call arg0, Exception arg1, int arg2) {
                            if (!TextUtils.isEmpty(arg1.toString())) {
                                MeTools.showToast(UIRegister.this, arg1.toString());
                            }
                            MeA.e("StateInfo,failed:", arg1);
                        }

                        @Override
                        public void onResponse(BusinesssCodeBean arg3, int arg4) {
                            // A response counts as a success only when errCode and errMsg are both
                            // empty and success is the text "true"; errCode or errMsg present
                            // means a system-level error shown as a long toast.
                            if (TextUtils.isEmpty(arg3.errCode) && TextUtils.isEmpty(arg3.errMsg)) {
                                if (arg3.success.trim().equals("true")) {
                                    // The data field of the response is kept as the expected code
                                    // for verifyData.
                                    receivedSMSCode = arg3.data;
                                    MeTools.showToast(UIRegister.this, "验证码发送成功");
                                } else {
                                    if (!TextUtils.isEmpty(arg3.reason)) {
                                        MeTools.showToast(UIRegister.this, arg3.reason);
                                    }
                                    MeA.e("StateInfo,failed:");
                                }
                            } else {
                                String msg = "系统异常!";
                                if (!TextUtils.isEmpty(arg3.errMsg)) msg = arg3.errMsg;
                                Toast.makeText(UIRegister.this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } catch (Exception e) {
            MeA.e("verifycode---error-" + e);
        }
    }

    /**
     * 请求注册相关接口
     */
    private void sendRegist() {
        // Every field check runs first; on any failure verifyData has already shown its toast and
        // only a log line is written here.
        if (verifyData()) {
            RegistData registData = new RegistData();
            registData.setAccountName(bankAccountName.getText().toString());
            registData.setBankCardNo(bankCardNum.getText().toString());
            // verifyData rejects bank position 0, so the lookup here finds a code for positions 1
            // to 17.
            registData.setBankCode(bankMap.get(bankSelectPosition));
            registData.setBranchesBank(bankSubAutoComplete.getText().toString());
            // The selected city position gives the city code, and that code gives the city name,
            // both read from the last successful city load.
            String cityCode = stateInfo.stateCodeMap.get(stateSelectPosition);
            String city = stateInfo.stateCodeNameMap.get(cityCode);
            registData.setCity(city);
            registData.setCityCode(cityCode);
            // The branch CNAPS number is set only when the typed text exactly matches a name from
            // the last lookup; free text leaves it empty, and sendRegister then refuses to submit.
            if (!TextUtils.isEmpty(subBankInfo.nameToSubCode.get(bankSubAutoComplete.getText().toString()))) {
                registData.setCnapsNo(subBankInfo.nameToSubCode.get(bankSubAutoComplete.getText().toString()));
            }
            registData.setIdNo(idCard.getText().toString());
            registData.setLoginPwd(yourPwd.getText().toString());
            registData.setPhone(phoneNum.getText().toString());
            registData.setProvince(provinceMap.get(provinceSelectPosition));
            // The shop name sent is the entered user name prefixed with the fixed text "个体户".
            registData.setShopName("个体户" + usrName.getText().toString());
            if (rb_rate.isChecked()) {
                registData.setTypeNo("rate");
            } else {
                MeTools.showToast(this, "请选择经营范围");
            }
            registData.setIdCardAddress(idCardAddress.getText().toString());
            // The flag is raised before sendRegister so a repeat tap during the request is turned
            // away.
            if (!isRegisting) {
                isRegisting = true;
                sendRegister(registData);
            } else {
                MeTools.showToast(this, getString(R.string.regist_ing_msg));
            }
        } else {
            MeA.e("校验不通过");
        }
    }

    /**
     * 校验数据
     *
     * @return 全部校验通过时为 true
     */
    private boolean verifyData() {
        // Checks run in screen order and stop at the first failure, which shows one toast naming
        // that field; true is returned only when every check passes.
        boolean result = false;
        // The name must be non-empty and, measured in Java chars, 2 to 10 long: "张三" passes with
        // length 2, a single character fails.
        if (!commonCheckTips(usrName.getText().toString(), R.string.regist_input_usr_name_hint)) return result;
        int len = usrName.getText().toString().length();
        if (len < 2 || len > 10) {
            MeTools.showToast(this, getString(R.string.regist_input_store_name_rules));
            return result;
        }
        if (!commonCheckTips(idCard.getText().toString(), R.string.regist_id_card_hint)) return result;
        if (!VerifyIdCard.verify(idCard.getText().toString())) {
            MeTools.showToast(this, getString(R.string.regist_id_card_rules));
            return result;
        }
        if (!commonCheckTips(idCardAddress.getText().toString(), R.string.regist_id_card_address_hint))
            return result;
        if (!rb_rate.isChecked()) {
            MeTools.showToast(this, "请选择经营范围");
            return result;
        }
        // TextUtils.equals treats two nulls as equal, but a non-empty field never equals a null
        // phoneNumText, so a code must have been requested for this exact number.
        if (!TextUtils.equals(phoneNum.getText().toString(), phoneNumText)) {
            MeTools.showToast(this, getString(R.string.regist_phone_num_rules1));
            return result;
        }
        if (!commonCheckTips(smsCode.getText().toString(), R.string.regist_sms_code_hint)) return result;
        // The typed code must be exactly 6 characters and equal receivedSMSCode; while
        // receivedSMSCode is null no input can match.
        if (smsCode.getText().toString().length() != 6) {
            MeTools.showToast(this, getString(R.string.regist_sms_code_not_match));
            return result;
        }
        if (!TextUtils.equals(receivedSMSCode, smsCode.getText().toString())) {
            MeTools.showToast(this, getString(R.string.regist_sms_code_not_match));
            return result;
        }
        if (!commonCheckTips(yourPwd.getText().toString(), R.string.regist_pwd_hint)) return result;
        // result is reassigned from each of these checks, so a later return result still returns
        // false on failure.
        if (!(result = commonCheckTips(checkPwd.getText().toString(), R.string.regist_check_pwd_tips))) return result;
        // processCheckPwd may show more than one toast for the same password before this returns
        // false.
        if (!processCheckPwd(yourPwd.getText().toString(), checkPwd.getText().toString())) return false;
        if (!(result = checkBank())) return result;
        // Position 0 of either spinner is the first item, so both a province and a city must be
        // picked.
        if (provinceSelect.getSelectedItemPosition() == 0 || stateSelect.getSelectedItemPosition() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_district_state_rules));
            return false;
        }
        // A branch lookup must have succeeded at least once; the text is then checked for
        // emptiness, but it is not compared against the suggestion list here.
        if (subBankInfo == null || subBankInfo.nameToSubCode == null) {
            MeTools.showToast(this, "请在下拉列表选择开户行分行");
            return false;
        } else {
            if (bankSubAutoComplete != null) {
                if (TextUtils.isEmpty(bankSubAutoComplete.getText().toString())) {
                    MeTools.showToast(this, "请在下拉列表选择开户行分行");
                    return false;
                } else if (!(result = commonCheckTips(bankSubAutoComplete.getText().toString(), R.string.regist_bank_owner_sub_hint))) {
                    return result;
                }
            }
        }

        // Card number checks come last: non-empty, a valid Luhn check digit, then an identical
        // confirmation entry.
        if (!commonCheckTips(bankCardNum.getText().toString(), R.string.regist_bank_card_hint)) return false;
        if (!checkBankCard(bankCardNum.getText().toString())) {
            MeTools.showToast(this, getString(R.string.regist_bank_card_rules));
            return false;
        }
        if (!commonCheckTips(checkBankCardNum.getText().toString(), R.string.regist_bank_card_check_hint))
            return false;
        if (!TextUtils.equals(bankCardNum.getText().toString(), checkBankCardNum.getText().toString())) {
            MeTools.showToast(this, getString(R.string.regist_bank_card_check_tips));
            return false;
        }

        return true;
    }

    /**
     * Shows a toast and returns false for empty input or any length other than 11, then checks the
     * text with isMobileNo and a digits-only pattern.
     */
    private boolean checkPhoneNum() {
        if (!commonCheckTips(phoneNum.getText().toString(), R.string.regist_phone_num_tips))
            return false;
        boolean result;
        String phoneNum_s = phoneNum.getText().toString();
        if (phoneNum_s.length() != 11) {
            MeTools.showToast(this, getString(R.string.regist_phone_num_rules));
            return false;
        }

        result = MeTools.isMobileNo(phoneNum_s);
        if (result) {
            MeTools.showToast(this, getString(R.string.regist_phone_num_rules));
            return false;
        }
        // "[0-9]*" with matches() needs the whole string to be ASCII digits; the 11-character
        // length is checked above.
        Pattern p = Pattern.compile("[0-9]*");
        result = p.matcher(phoneNum_s).matches();
        return result;
    }

    /**
     * Luhn校验规则：16位银行卡号（19位通用）:
       <p>
       1.将未带校验位的 15（或18）位卡号从右依次编号 1 到 15（18），位于奇数位号上
       的数字乘以 2 ;
       2.将奇位乘积的个十位全部相加，再加上所有偶数位上的数字 ;
       3.将加法和加上校验位能被 10 整除。
     *
     * @param cardNo 完整卡号
     * @return 校验位正确时为 true
     */
    public static boolean checkBankCard(String cardNo) {
        // Splits off the last character as the check digit and recomputes it from the rest. The
        // card number must be non-null and non-empty; a one-character number leaves an empty
        // prefix, which yields 'N' and false.
        char bit = getBankCardCheckCode(cardNo.substring(0, cardNo.length() - 1));
        if (bit == 'N') {
            return false;
        }
        // Compares the stored last character with the computed digit: for "79927398713" the prefix
        // gives '3', which matches.
        return cardNo.charAt(cardNo.length() - 1) == bit;
    }

    /**
     * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
     *
     * @param nonCheckCodeCardId 不含校验位的卡号
     * @return 校验位，输入不是数字时为 N
     */
    public static char getBankCardCheckCode(String nonCheckCodeCardId) {
        // Null, blank or any non-digit text gives 'N'; matches("\\d+") requires the whole string
        // to be digits.
        if (nonCheckCodeCardId == null || nonCheckCodeCardId.trim().length() == 0
                || !nonCheckCodeCardId.matches("\\d+")) {
            // 如果传的不是数据返回N
            return 'N';
        }
        char[] chs = nonCheckCodeCardId.trim().toCharArray();
        int luhmSum = 0;
        // i walks from the rightmost digit leftward while j counts positions from 0, so the digit
        // next to the missing check digit is doubled first.
        for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
            int k = chs[i] - '0';
            // Doubled values above 9 are reduced to the sum of their two digits: 8 becomes 16,
            // then 1 + 6 = 7.
            if (j % 2 == 0) {
                k *= 2;
                k = k / 10 + k % 10;
            }
            luhmSum += k;
        }
        // The check digit tops the sum up to a multiple of 10: for prefix "7992739871" the sum is
        // 67, so the digit is 10 - 7 = 3; a sum ending in 0 gives '0'.
        return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
    }

    /**
     * Runs all three checks without stopping, so a mismatched short password shows two toasts and
     * returns false.
     */
    private boolean processCheckPwd(String pwdStr, String checkPwdStr) {
        boolean result = true;
        if (!pwdStr.equals(checkPwdStr)) {
            MeTools.showToast(this, getString(R.string.input_not_equal));
            result = false;
        }
        // checkPwd is called once per comparison; only its return values 0 and -100 signal failure
        // here.
        if (checkPwd(pwdStr) == 0) {
            MeTools.showToast(this, getString(R.string.input_8_16));
            result = false;
        }
        if (checkPwd(pwdStr) == -100) {
            MeTools.showToast(this, getString(R.string.input_num_letter));
            result = false;
        }
        return result;
    }

    /**
     * 校验密码是否符合规格
     *
     * @return 长度不符为 0，缺少数字或字母为 -100，符合为 100
     */
    private int checkPwd(String str) {
        // Length outside 8 to 16 gives 0 before any character is examined: "abc1" has length 4 and
        // returns 0.
        if (str.length() < 8 || str.length() > 16) {
            return 0;
        }
        char ch;
        int flag_z = 0;
        int flag_num = 0;
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            // Character codes 48-57 are ASCII digits, 65-90 and 97-122 ASCII letters; any other
            // character is allowed but counts toward neither flag.
            if (ch >= 48 && ch <= 57) {
                flag_num = 1;
            }
            if ((ch >= 65 && ch <= 90)) {
                flag_z = 1;
            }
            if ((ch >= 97 && ch <= 122)) {
                flag_z = 1;
            }
        }
        // Both a digit and a letter are required: "abcdefgh" returns -100, "abc12345" returns 100.
        if (flag_num == 0 || flag_z == 0)
            return -100;
        return 100;
    }

    /**
     * Position 0 of the bank spinner counts as no bank chosen and shows a toast.
     */
    private boolean checkBank() {
        if (bankSelect.getSelectedItemPosition() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_owner_tips));
            return false;
        }
        return true;
    }

    /**
     * getSelectedItemId returns the row id the adapter gives; the ArrayAdapters set on these
     * spinners use the position as the id, so 0 is the first item.
     */
    private boolean checkProvince() {
        if (provinceSelect.getSelectedItemId() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_district_tips));
            return false;
        }
        return true;
    }

    /**
     * Same first-item test as checkProvince, applied to the city spinner.
     */
    private boolean checkState() {
        if (stateSelect.getSelectedItemId() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_district_state_tips));
            return false;
        }
        return true;
    }

    /**
     * TextUtils.isEmpty is true for null and for length 0; whitespace-only text passes.
     */
    private boolean commonCheckTips(String str, int strId) {
        if (TextUtils.isEmpty(str)) {
            MeTools.showToast(this, getString(strId));
            return false;
        }
        return true;
    }

    private void clickProvinceForState(int position) {
        // The province position is recorded first so sendRegist reads the choice even if the city
        // request later fails.
        provinceSelectPosition = position;
        // The city spinner is reset to StateInfo.initArray so cities of the previous province do
        // not stay selectable while the new list loads.
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, StateInfo.initArray);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSelect.setAdapter(bankAdapter);
        String provinceCode = provinceMap.get(position);
        // Position 0 has no province code, so choosing the first item clears the city list without
        // a request.
        if (provinceCode != null) {
            getCity(provinceCode);
        }
    }

    /**
     * Posts the province code and, on success, replaces the city spinner's adapter with the names
     * built by getSpinnerData; errors are only logged, leaving the reset list in place.
     */
    public void getCity(final String provinceCode) {
        if (TextUtils.isEmpty(provinceCode)) {
            MeTools.showToast(this, "获取数据失败");
            return;
        }
        String url_m = MeA.LEFU_MES + "checkCity/findCitysByCode";
        OkHttpUtils
                .post()//
                .url(url_m)//
                .addParams("provinceCode", provinceCode)//
                .build()//
                .execute(new GenericsCallback<City>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call arg0, Exception arg1, int arg2) {
                        MeA.e("StateInfo,failed:", arg1);
                    }

                    @Override
                    public void onResponse(City arg3, int arg4) {
                        if (TextUtils.isEmpty(arg3.errCode) && TextUtils.isEmpty(arg3.errMsg)) {

                            // success must be non-empty and equal "true" after trimming; any other
                            // value only logs, and the city spinner keeps its reset list.
                            if (!TextUtils.isEmpty(arg3.success) && arg3.success.trim().equals("true")) {
                                ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(
                                        UIRegister.this, android.R.layout.simple_spinner_item, getSpinnerData(arg3));
                                bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                stateSelect.setAdapter(bankAdapter);

                            } else {
                                MeA.e("StateInfo,failed:");
                            }
                        } else {
                            String msg = "系统异常!";
                            if (!TextUtils.isEmpty(arg3.errMsg)) msg = arg3.errMsg;
                            Toast.makeText(UIRegister.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Builds a new code-to-name map from the response, stores it in the stateInfo field, and
     * returns the spinner labels from StateInfo.getSpinnerData.
     */
    public String[] getSpinnerData(City city) {
        ResponseStateInfoBean responseStateInfoBean = null;
        responseStateInfoBean = new ResponseStateInfoBean();
        responseStateInfoBean.stateInfo = new StateInfo(null);
        HashMap<String, String> stateValueMap = new HashMap<String, String>();
        // city.data must be non-null here. With a repeated code the later entry replaces the
        // earlier name.
        for (int i = 0; i < city.data.size(); i++) {
            stateValueMap.put(city.data.get(i).code, city.data.get(i).name);
        }
        responseStateInfoBean.stateInfo.stateCodeNameMap = stateValueMap;
        // The field is replaced rather than merged, so earlier position lookups for the old
        // province are gone once this runs.
        stateInfo = responseStateInfoBean.stateInfo;
        return stateInfo.getSpinnerData();
    }

    /**
     * 个体户--提交申请接口
     */
    public void sendRegister(RegistData registData) {
        // The dialog is opened before the field checks, so each early return below closes it again
        // and clears isRegisting.
        MeTools.showDialog(this);
        String url = MeA.LEFU_MES_NEW + "register/submitRegister";
        // Any required value that is null or empty aborts before a request is sent; the shop name
        // is not checked because sendRegist always builds it.
        if (TextUtils.isEmpty(registData.getPhone()) ||
                TextUtils.isEmpty(registData.getPhone()) ||
                TextUtils.isEmpty(registData.getLoginPwd()) ||
                TextUtils.isEmpty(registData.getAccountName()) ||
                TextUtils.isEmpty(registData.getIdNo()) ||
                TextUtils.isEmpty(registData.getProvince()) ||
                TextUtils.isEmpty(registData.getCity()) ||
                TextUtils.isEmpty(registData.getCityCode()) ||
                TextUtils.isEmpty(registData.getBankCode()) ||
                TextUtils.isEmpty(registData.getBranchesBank()) ||
                TextUtils.isEmpty(registData.getBankCardNo()) ||
                TextUtils.isEmpty(registData.getTypeNo()) ||
                TextUtils.isEmpty(registData.getIdCardAddress())) {
            MeTools.closeDialog();
            MeTools.showToast(this, "获取数据失败");
            isRegisting = false;
            return;
        }
        // An empty CNAPS number means the branch text matched no name from the last lookup, and
        // submission is refused with its own message.
        if (TextUtils.isEmpty(registData.getCnapsNo())) {
            MeTools.closeDialog();
            MeTools.showToast(this, "请选择正确的分行信息");
            isRegisting = false;
            return;
        }
        OkHttpUtils
                .post()//
                .url(url)//
                .addParams("phone", registData.getPhone())//
                .addParams("shopName", registData.getShopName())//
                .addParams("loginPwd", registData.getLoginPwd())//
                .addParams("accountName", registData.getAccountName())//
                .addParams("idNo", registData.getIdNo())//
                .addParams("province", registData.getProvince())//
                .addParams("city", registData.getCity())//
                .addParams("cityCode", registData.getCityCode())//
                .addParams("bankCode", registData.getBankCode())//
                .addParams("branchesBank", registData.getBranchesBank())//
                .addParams("cnapsNo", registData.getCnapsNo())//
                .addParams("bankCardNo", registData.getBankCardNo())//
                .addParams("typeNo", registData.getTypeNo())//
                .addParams("idCardAddress", registData.getIdCardAddress())//
                .build()//
                .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call arg0, Exception arg1, int arg2) {
                        // On failure the guard is cleared so the user can submit again; a
                        // TimeOutException gets the timeout toast, others a generic server-error
                        // toast.
                        isRegisting = false;
                        MeTools.closeDialog();
                        if (arg1 instanceof TimeOutException) {
                            MeTools.toastNetTimeOut(UIRegister.this);
                        } else {
                            String erro = getString(R.string.error_final_server);
                            MeTools.showToast(UIRegister.this, getString(R.string.regist_result_5, erro));
                        }
                    }

                    @Override
                    public void onResponse(BaseResponseBean arg3, int arg4) {
                        MeTools.closeDialog();
                        // The dialog and guard are reset for every response, before the outcome is
                        // examined.
                        isRegisting = false;
                        if (TextUtils.isEmpty(arg3.errCode) && TextUtils.isEmpty(arg3.errMsg)) {
                            if (!TextUtils.isEmpty(arg3.success) && arg3.success.equals("true")) {
                                // On success the message, the switch to UILogin and finish() all
                                // run together after a 1000 ms delay through the handler.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MeTools.showToast(UIRegister.this, "账号注册成功,注册手机号将作为您的登录账号!");
                                        startActivity(new Intent(UIRegister.this, UILogin.class));
                                        finish();
                                    }
                                }, 1000);
                            } else if (!TextUtils.isEmpty(arg3.reason)) {
                                MeTools.showToast(UIRegister.this, arg3.reason);
                            } else {
                                MeTools.showToast(UIRegister.this, "注册失败！");
                            }
                        } else {
                            String msg = "系统异常!";
                            if (!TextUtils.isEmpty(arg3.errMsg)) msg = arg3.errMsg;
                            Toast.makeText(UIRegister.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * 支行自动补全
     *
     * @param bankName 支行关键字
     * @param bankCode 银行编码
     * @param city     地区编码
     */
    public void completeInfoOfBank(String bankName, String bankCode, String city) {
        // Called on each keystroke in the branch field, so every non-empty change issues its own
        // request.
        String url = MeA.LEFU_MES_NEW + "bankcard/bankAutoComplete";
        // Missing bank or city codes stop the lookup with a prompt; bank position 0 and a missing
        // stateInfo both lead here.
        if (TextUtils.isEmpty(bankCode) || TextUtils.isEmpty(city)) {
            MeTools.showToast(this, "请选择开户行");
            return;
        }
        if (TextUtils.isEmpty(bankName)) {
            MeTools.showToast(this, "请输入支行关键字");
            return;
        }
        OkHttpUtils
                .post()//
                .url(url)//
                .addParams("bankName", bankName)//
                .addParams("bankCode", bankCode)//
                .addParams("areaCode", city)//
                .build()//
                .execute(new GenericsCallback<BankInfo>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call arg0, Exception arg1, int arg2) {
                        MeTools.showToast(UIRegister.this, "获取支行信息失败");
                        System.out.println(arg1.toString());
                    }

                    @Override
                    public void onResponse(BankInfo arg3, int arg4) {
                        if (TextUtils.isEmpty(arg3.errCode) && TextUtils.isEmpty(arg3.errMsg)) {
                            if (!TextUtils.isEmpty(arg3.success) && arg3.success.equals("true")) {
                                ResponseSubBankInfoBean bean = new ResponseSubBankInfoBean();
                                SubBankInfo subBankInfo = new SubBankInfo();
                                HashMap<String, String> map = new HashMap<String, String>();
                                // Builds a CNAPS-number-to-branch-name map; with a repeated number
                                // the later name wins, before SubBankInfo.input receives the map.
                                for (int i = 0; i < arg3.data.size(); i++) {
                                    map.put(arg3.data.get(i).cnapsNo, arg3.data.get(i).bankName);
                                }
                                subBankInfo.input(map);
                                bean.subBankInfo = subBankInfo;
                                // The activity-wide subBankInfo is replaced only on success, so
                                // sendRegist resolves CNAPS numbers against the latest lookup.
                                UIRegister.this.subBankInfo = bean.subBankInfo;
                                String[] bankAData = UIRegister.this.subBankInfo.getSpinnerData();
                                try {
                                    if (bankAData != null) {
                                        if (bankAData != null && bankAData.length > 0) {
                                            if ("null".equals(bankAData[0].trim()) && TextUtils.isEmpty(bankAData[0])) {
                                                MeTools.showToast(UIRegister.this, "没有对应支行");
                                            } else {
                                                ArrayAdapter<String> bankA = new ArrayAdapter<String>(UIRegister.this, R.layout.me_auto_complete_item, bankAData);
                                                bankSubAutoComplete.setAdapter(bankA);
                                                bankA.notifyDataSetChanged();
                                            }
                                        } else {
                                            MeTools.showToast(UIRegister.this, "没有对应支行");
                                        }
                                    } else {
                                        MeTools.showToast(UIRegister.this, "没有对应支行");
                                    }

                                } catch (Exception e) {
                                    MeA.e("银行支行" + e.getMessage());
                                }

                            } else {
                                MeTools.showToast(UIRegister.this, "没有对应支行");
                            }
                        } else {
                            String msg = "系统异常!";
                            if (!TextUtils.isEmpty(arg3.errMsg)) msg = arg3.errMsg;
                            Toast.makeText(UIRegister.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    static {
        // Fills the position-to-code tables once per class load. Index 0 is left out on purpose by
        // the callers above, which rely on position 0 returning null.
        provinceMap.put(Integer.valueOf(1), "11");
        provinceMap.put(Integer.valueOf(2), "12");
        provinceMap.put(Integer.valueOf(3), "13");
        provinceMap.put(Integer.valueOf(4), "14");
        provinceMap.put(Integer.valueOf(5), "15");
        provinceMap.put(Integer.valueOf(6), "21");
        provinceMap.put(Integer.valueOf(7), "22");
        provinceMap.put(Integer.valueOf(8), "23");
        provinceMap.put(Integer.valueOf(9), "31");
        provinceMap.put(Integer.valueOf(10), "32");
        provinceMap.put(Integer.valueOf(11), "33");
        provinceMap.put(Integer.valueOf(12), "34");
        provinceMap.put(Integer.valueOf(13), "35");
        provinceMap.put(Integer.valueOf(14), "36");
        provinceMap.put(Integer.valueOf(15), "37");
        provinceMap.put(Integer.valueOf(16), "41");
        provinceMap.put(Integer.valueOf(17), "42");
        provinceMap.put(Integer.valueOf(18), "43");
        provinceMap.put(Integer.valueOf(19), "44");
        provinceMap.put(Integer.valueOf(20), "45");
        provinceMap.put(Integer.valueOf(21), "46");
        provinceMap.put(Integer.valueOf(22), "50");
        provinceMap.put(Integer.valueOf(23), "51");
        provinceMap.put(Integer.valueOf(24), "52");
        provinceMap.put(Integer.valueOf(25), "53");
        provinceMap.put(Integer.valueOf(26), "54");
        provinceMap.put(Integer.valueOf(27), "61");
        provinceMap.put(Integer.valueOf(28), "62");
        provinceMap.put(Integer.valueOf(29), "63");
        provinceMap.put(Integer.valueOf(30), "64");
        provinceMap.put(Integer.valueOf(31), "65");

        // Bank codes for spinner positions 1 to 17, in the order used by bankMap lookups.
        bankMap.put(Integer.valueOf(1), "102");
        bankMap.put(Integer.valueOf(2), "103");
        bankMap.put(Integer.valueOf(3), "104");
        bankMap.put(Integer.valueOf(4), "105");
        bankMap.put(Integer.valueOf(5), "203");
        bankMap.put(Integer.valueOf(6), "301");
        bankMap.put(Integer.valueOf(7), "302");
        bankMap.put(Integer.valueOf(8), "303");
        bankMap.put(Integer.valueOf(9), "304");
        bankMap.put(Integer.valueOf(10), "305");
        bankMap.put(Integer.valueOf(11), "306");
        bankMap.put(Integer.valueOf(12), "307");
        bankMap.put(Integer.valueOf(13), "308");
        bankMap.put(Integer.valueOf(14), "309");
        bankMap.put(Integer.valueOf(15), "310");
        bankMap.put(Integer.valueOf(16), "403");
        bankMap.put(Integer.valueOf(17), "999");

        // Forty three-character prefixes kept in a public static list.
        phoneList.add("130");
        phoneList.add("131");
        phoneList.add("132");
        phoneList.add("133");
        phoneList.add("134");
        phoneList.add("135");
        phoneList.add("136");
        phoneList.add("137");
        phoneList.add("138");
        phoneList.add("139");
        phoneList.add("145");
        phoneList.add("147");
        phoneList.add("150");
        phoneList.add("151");
        phoneList.add("152");
        phoneList.add("153");
        phoneList.add("155");
        phoneList.add("156");
        phoneList.add("157");
        phoneList.add("158");
        phoneList.add("159");
        phoneList.add("171");
        phoneList.add("172");
        phoneList.add("173");
        phoneList.add("174");
        phoneList.add("175");
        phoneList.add("176");
        phoneList.add("177");
        phoneList.add("178");
        phoneList.add("179");
        phoneList.add("180");
        phoneList.add("181");
        phoneList.add("182");
        phoneList.add("183");
        phoneList.add("184");
        phoneList.add("185");
        phoneList.add("186");
        phoneList.add("187");
        phoneList.add("188");
        phoneList.add("189");

    }

    /**
     * Looks up each view, attaches the listeners and sets the city spinner's starting list;
     * onCreate calls it right after setContentView, since earlier lookups would find no views.
     */
    private void setupViews() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.regist_scrollview);
        // Touching the scroll area takes focus off the code field; returning false lets the
        // ScrollView still handle the touch itself.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                smsCode.clearFocus();
                return false;
            }
        });
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.regist_title_one);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        registBtn = (Button) findViewById(R.id.regist_ok);
        registBtn.setOnClickListener(this);
        smsCodeBtn = (Button) findViewById(R.id.get_sms_code);
        smsCodeBtn.setOnClickListener(this);
        checkPwd = (EditText) findViewById(R.id.check_pwd);
        smsCode = (EditText) findViewById(R.id.sms_code);
        bankAccountName = (EditText) findViewById(R.id.bank_regist_account_name);
        bankCardNum = (EditText) findViewById(R.id.bank_card_num);
        // Returning true consumes the long press, so the card field's default long-press action
        // does not run.
        bankCardNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        checkBankCardNum = (EditText) findViewById(R.id.bank_card_check_num);
        checkBankCardNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        usrName = (EditText) findViewById(R.id.input_usr_name);
        // Losing focus on the name field copies its text into the account-name field.
        usrName.setOnFocusChangeListener(new UsrNameFocusChange());
        phoneNum = (EditText) findViewById(R.id.phone_num);
        yourPwd = (EditText) findViewById(R.id.your_pwd);
        idCard = (EditText) findViewById(R.id.id_card);
        rb_rate = (CheckBox) findViewById(R.id.rb_rate);
        bankSelect = (Spinner) findViewById(R.id.bank_select);
        bankSelect.setOnItemSelectedListener(new BankSelectListener());

        bankSubAutoComplete = (AutoCompleteTextView) findViewById(R.id.bank_sub_auto_complete);
        // The watcher fires branch lookups as text changes; the focus listener checks the bank,
        // province and city choices when the field gains focus.
        bankSubAutoComplete.addTextChangedListener(new MyTextWatcher());
        bankSubAutoComplete.setOnFocusChangeListener(new AutoCompleteFocusChange());

        provinceSelect = (Spinner) findViewById(R.id.province_select);
        provinceSelect.setOnItemSelectedListener(new ProvinceSelectListener());
        stateSelect = (Spinner) findViewById(R.id.state_select);

        // The city spinner starts with StateInfo.initArray, the same list clickProvinceForState
        // restores before each city load.
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, StateInfo.initArray);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSelect.setAdapter(bankAdapter);
        stateSelect.setOnItemSelectedListener(new StateSelectListener());

        idCardAddress = (EditText) findViewById(R.id.id_card_address);
    }

    // 屏蔽音量键，返回键弹出退出确认
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the volume keys consumes them, so they do not change the volume while
        // this screen has focus.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitThis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出当前Activity
     */
    private void exitThis() {
        // Only the positive button finishes the activity; the negative one passes a null listener
        // and just dismisses the dialog.
        new AlertDialog.Builder(this)//
                .setTitle(R.string.regist_title_exit_title)//
                .setMessage(R.string.regist_title_exit_msg)//
                .setNegativeButton(R.string.btn_cancel, null)//
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })//
                .create()//
                .show();
    }

    /**
     * Stores the selected position in businessScopeSelectPosition; setupViews does not attach it
     * to any spinner.
     */
    class BusinessScopeListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            businessScopeSelectPosition = arg2;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * Stores the city position that sendRegist and MyTextWatcher use to look up the city code.
     */
    class StateSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            stateSelectPosition = arg2;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * Stores the bank position used as the key into bankMap.
     */
    class BankSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            bankSelectPosition = arg2;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Delegates to clickProvinceForState, which records the position and reloads cities; a Spinner
     * also fires this once for its starting selection.
     */
    class ProvinceSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            clickProvinceForState(arg2);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    @Override
    protected void onPause() {
        // Closes any open dialog before the activity leaves the foreground, so a dialog from a
        // running request does not stay on screen.
        MeTools.closeDialog();
        super.onPause();
    }

    /**
     * Overwrites whatever the account-name field held with the current user name each time the
     * name field loses focus.
     */
    class UsrNameFocusChange implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                bankAccountName.setText(usrName.getText().toString());
            }
        }

    }

    /**
     * Checks run in order bank, province, city and stop at the first failure, which shows one
     * toast; they do not block typing in the field.
     */
    class AutoCompleteFocusChange implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (checkBank() && checkProvince()) {
                    checkState();
                }
            }
        }
    }

    /**
     * areaCode is kept between calls, so if stateInfo is null the last known city code is reused.
     */
    private class MyTextWatcher implements TextWatcher {
        String areaCode;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Picking a suggestion also changes the text; returning here keeps that change from
            // starting another lookup.
            if (bankSubAutoComplete.isPerformingCompletion()) {
                return;
            }
            String keyWord = s.toString();
            String bankCode = bankMap.get(bankSelectPosition);
            // stateInfo is null until a city list loads; areaCode then stays as before, and
            // completeInfoOfBank rejects it if empty.
            if (stateInfo != null && stateInfo.stateCodeMap != null) {
                areaCode = stateInfo.stateCodeMap.get(stateSelectPosition);
            }
            // keyWord may be empty after deleting text, which completeInfoOfBank turns into a
            // prompt instead of a request.
            completeInfoOfBank(keyWord, bankCode, areaCode);

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

}
