/*
 * Collects a credit card number, phone number and SMS code for a merchant, and submits them for
 * credit card authentication as a big POS. The screen is prefilled with the customer's name,
 * masked ID number and bank from a customer-info request. Each server call runs on a new thread
 * and posts its parsed result to handler, which updates views on the main thread. Field listeners
 * start side requests as the user types or leaves a field. The isSending flag lets only one
 * guarded request run at a time; the SMS-code request does not use it and instead locks its button
 * for a countdown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MerchantInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.QueryIsSupportBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 认证信息
 *
 */
public class UIRzBigPosInfoActivityN extends Activity implements View.OnClickListener {
    private EditText bank_num;
    private TextView bank_name;
    private TextView user_name;
    private TextView ident_num;
    private TextView card_num;
    private TextView cardno;
    private TextView remind_content;
    private ImageView main_head_back;
    private EditText phone_num;
    private EditText yanzheng_num;
    private TextView main_head_title;
    private RelativeLayout rl_rz_next;
    private RelativeLayout re_veri_code;
    private UIMoneyBean bean;
    /**
     * Full ID number from the customer-info response; the view shows only a masked form, and this
     * unmasked value is what confirmInfo sends.
     */
    private String identityCard;
    private String phoneno;
    private String validno;
    private String returnKey;
    private String returnMsg;
    private boolean isSending = false; // 用来记录是否有消息正在发送
    private int mCount = 60; // 倒计时 的数字
    /**
     * Bank code from the last customer-info response that carried one; confirmInfo sends it under
     * the key bankName. Clearing the card field does not reset it.
     */
    private String bankCode;
    private String ICFlag = "";
    /**
     * Message codes that the worker threads pass to UIHelper.sendMsgToHandler and that handler
     * dispatches on; COUNT_DOWN is instead posted directly by sendAuthCode and by handler itself.
     */
    private static final int GETINFO_SUCCESS = 3;
    private static final int GET_USER_INFO_SUCCESS = 4;
    private static final int GET_SUPPORT_BANK_INFO_SUCCESS = 5;
    private static final int GET_SUPPORT_PHONE_INFO_SUCCESS = 6;
    private static final int REQUEST_FAILED = 2;
    private static final int COUNT_DOWN = 1;
    private static final int RZ_INFO_SUCCESS = 7;
    /**
     * Set to "1" in onCreate only when the launching intent's successType extra is exactly "1"; an
     * absent or different extra leaves "0".
     */
    private String successType = "0";

    /**
     * Every message other than a countdown tick closes the progress dialog and clears isSending, so
     * a tick cannot let a new request start while an earlier one is still running.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For request results the dialog is closed first, so every path out of the switch,
            // early returns included, leaves no dialog open. Countdown ticks leave both alone.
            if (msg.what != COUNT_DOWN) {
                MeTools.closeDialog();
                isSending = false;
            }
            switch (msg.what) {
                case COUNT_DOWN:
                    // 信息倒计时
                    if (mCount == 0) {
                        mCount = 60;
                        re_veri_code.setClickable(true);
                        cardno.setText(getString(R.string.t0_int_qp_get));
                    } else {
                        mCount--;
                        cardno.setText(mCount + getString(R.string.t0_int_qp_rsend));
                        // Once onDestroy has nulled the field, a tick that was already queued
                        // still runs but stops here instead of queuing another.
                        if(handler != null){
                            handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                        }
                    }
                    break;

                // Failures are only logged; the user sees no message, though the step before the
                // switch has already closed the dialog and cleared isSending.
                case REQUEST_FAILED:
                    Exception e = (Exception) msg.obj;
                    A.e("exception" + e.getMessage());
                    break;

                case GET_USER_INFO_SUCCESS:
                    MerchantInfoBean merchBean = (MerchantInfoBean) msg.obj;
                    // A null parsed result gets a toast; the early return still leaves the dialog
                    // closed and isSending cleared by the step before the switch.
                    if (merchBean == null) {
                        MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "获取用户信息失败");
                        return;
                    }
                    processMerchantData(merchBean);
                    break;

                case GET_SUPPORT_BANK_INFO_SUCCESS:
                    QueryIsSupportBean bankInfobean = (QueryIsSupportBean) msg.obj;
                    // Unlike the customer-info case, a null result here is dropped without any
                    // message.
                    if (bankInfobean == null) {
                        return;
                    }
                    processIsSupportBank(bankInfobean);
                    break;

                case GET_SUPPORT_PHONE_INFO_SUCCESS:
                    QueryIsSupportBean phoneInfobean = (QueryIsSupportBean) msg.obj;
                    if (phoneInfobean == null) {
                        return;
                    }
                    processPhoneSupport(phoneInfobean);
                    break;

                case RZ_INFO_SUCCESS:
                    QueryIsSupportBean rzInfo = (QueryIsSupportBean) msg.obj;
                    if (rzInfo == null) {
                        return;
                    }
                    A.e("=====rzInfo======" + rzInfo.toString());
                    A.e("=====rzInfo===msg===" + rzInfo.msg);
                    A.e("=====rzInfo==code====" + rzInfo.code);
                    // Only code "00" counts as authenticated: MeIdentificationNew is started with
                    // rz_result "1" and this screen finishes. Any other code shows the server's
                    // msg and keeps the entered data so the user can try again.
                    if ("00".equals(rzInfo.code)) {
                        Intent intent = new Intent();
                        intent.setClass(UIRzBigPosInfoActivityN.this, MeIdentificationNew.class);
                        intent.putExtra("rz_result", "1");
                        startActivity(intent);
                        UIRzBigPosInfoActivityN.this.finish();

                    } else {
                        // 返回结果
                        Tools.showNotify(UIRzBigPosInfoActivityN.this, rzInfo.msg);
                    }
                    break;
            }
        }
    };

    /**
     * oncreate方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_big_pos_info);
        // setupView runs before the first request so the views that processMerchantData writes to
        // are already looked up when the response arrives.
        setupView();
        AppManager.getInstance().putAct(this);
        // Passing an empty bank code makes the request omit cardNo, so the first load asks for
        // customer info without a card.
        getDataInfo("");

        String isSuccess = getIntent().getStringExtra("successType");
        if ("1".equals(isSuccess)) {
            successType = "1";
        }
    }
    /**
     * 初始化界面
     */
    private void setupView() {
        // 大pos展示 和 刷卡器展示
        findViewById(R.id.ll_card_type).setVisibility(View.GONE);
        findViewById(R.id.ll_big_pos_bank_code).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_i_shua_bank_code).setVisibility(View.GONE);

        bank_name = (TextView) findViewById(R.id.bank_name);
        bank_num = (EditText) findViewById(R.id.bank_num);
        // Typing a full card number refetches customer info for that card, and leaving the field
        // asks the server whether the card is supported.
        bank_num.addTextChangedListener(new BankTextWatcher());
        bank_num.setOnFocusChangeListener(new BankFocusChangeListener());

        user_name = (TextView) findViewById(R.id.user_name);
        ident_num = (TextView) findViewById(R.id.ident_num);
        // cardno is the label inside the code button, not a card number: it shows either the
        // get-code text or the countdown.
        cardno = (TextView) findViewById(R.id.re_veri_codeshow);
        remind_content = (TextView) findViewById(R.id.remind_content);
        rl_rz_next = (RelativeLayout) findViewById(R.id.rl_rz_next);
        re_veri_code = (RelativeLayout) findViewById(R.id.re_veri_code);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        phone_num = (EditText) findViewById(R.id.phone_num);
        phone_num.setInputType(InputType.TYPE_CLASS_PHONE);
        // Reaching 11 characters starts the virtual-number check in PhoneWatcherListener.
        phone_num.addTextChangedListener(new PhoneWatcherListener());
        yanzheng_num = (EditText) findViewById(R.id.yanzheng_num);
        yanzheng_num.setInputType(InputType.TYPE_CLASS_PHONE);

        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_title.setText("信用卡认证提额");
        main_head_back.setVisibility(View.VISIBLE);
        main_head_back.setOnClickListener(this);
        rl_rz_next.setOnClickListener(this);
        re_veri_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen, the code button requests an SMS code, and the next button
        // validates the form and submits it.
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.re_veri_code:
                sendAuthCode();
                break;
            case R.id.rl_rz_next:
                confirmInfo();
                break;
        }
    }

    /**
     * 校验当前的提交信息
     *
     */
    private boolean checkInfo() {
        // Checks run in the order card, phone, code. The first failure shows one toast and returns
        // false, so later fields are not checked.
        if (TextUtils.isEmpty(bank_num.getText().toString().trim())) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "信用卡号不能为空");
            return false;
        }
        if (!MeTools.checkCreditCard(bank_num.getText().toString().trim())) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "信用卡号不正确");
            return false;
        }
        if (TextUtils.isEmpty(phone_num.getText().toString().trim())) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "手机号不能为空");
            return false;
        }
        if (!MeTools.isMobileNo(phone_num.getText().toString().trim())) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, getString(R.string.fu_new_phone_err_tips));
            return false;
        }
        // validno is stored here, untrimmed, and read later by confirmInfo's worker thread, so
        // checkInfo must run before that thread starts.
        validno = yanzheng_num.getText().toString();
        if (TextUtils.isEmpty(validno)) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "验证码不能为空");
            return false;
        }
        return true;
    }

    /**
     * 获取当前的数据信息
     *
     */
    private void getDataInfo(final String bankCode) {
        // The dialog is shown even when isSending is already true. In that case no new request
        // starts, and the dialog is closed by whichever result message the running request posts.
        MeTools.showDialog(UIRzBigPosInfoActivityN.this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    // Only a non-empty code adds cardNo: onCreate passes "" for the plain lookup,
                    // and the card watcher passes the typed number.
                    if (!TextUtils.isEmpty(bankCode)) {
                        params.put("cardNo", bankCode);
                    }
                    String url = MeA.LEFU_CUSTOMERAPP + "/getCustomerInfo";
                    try {
                        String json = Caller.doPost1(params, "", "Android", url);
                        MerchantInfoBean mBean = LefuTMsgParser.parseT0MerchantInfo(json);
                        // Both outcomes go through handler, so isSending is reset on the main
                        // thread whether the call succeeds or throws.
                        UIHelper.sendMsgToHandler(handler, GET_USER_INFO_SUCCESS, mBean);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                    }
                }
            }.start();
        }
    }

    /**
     * 用户信息处理
     *
     * @param merchBean
     */
    protected void processMerchantData(MerchantInfoBean merchBean) {
        // Only code "00" updates the screen. Each view is written only when the response carries a
        // non-empty value, so an empty value keeps what is already shown. bankCode and
        // identityCard are kept for submission, and the ID is displayed masked.
        if (TextUtils.equals(merchBean.code, "00")) {
            if (bank_name != null && !TextUtils.isEmpty(merchBean.bankCode)) {
                bankCode = merchBean.bankCode;
                String bankName = MeTools.getBankNameByCode(merchBean.bankCode);
                bank_name.setText(bankName);
            }
            if (user_name != null && !TextUtils.isEmpty(merchBean.customerName)) {
                user_name.setText(merchBean.customerName);
            }
            if (ident_num != null && !TextUtils.isEmpty(merchBean.identityCard)) {
                identityCard = merchBean.identityCard;
                ident_num.setText(MeTools.hideCardNo(merchBean.identityCard));
            }

        } else {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, merchBean.msg);
        }
    }

    private class BankTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every keystroke; only a length of 14 to 20 that also passes checkCreditCard
            // starts a lookup, and later keystrokes are skipped while isSending is still true. An
            // empty text returns here, which is why clearing the field from code starts no
            // request.
            if (TextUtils.isEmpty(charSequence)) {
                return;
            }
            if (charSequence.length() >= 14 && charSequence.length() <= 20) {
                if (MeTools.checkCreditCard(charSequence.toString())) {
                    getDataInfo(charSequence.toString());
                }
            }
        }
    }


    /**
     * 检测当前的信用卡是否可以支持
     */
    private class BankFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Acts only when focus is lost. An empty field is ignored and an invalid number gets a
            // toast. A valid one asks validCreditAndBank whether the card is supported, under the
            // same isSending guard as the other requests.
            if (!b) {
                if (bank_num != null && TextUtils.equals(bank_num.getText().toString().trim(), "")) {

                } else {
                    if (MeTools.checkCreditCard(bank_num.getText().toString().trim())) {
                        MeTools.showDialog(UIRzBigPosInfoActivityN.this);
                        if (!isSending) {
                            isSending = true;
                            new Thread() {
                                public void run() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("customerNo", AppContext.getCustomerNo());
                                    params.put("cardNo", bank_num.getText().toString().trim());
                                    String url = MeA.LEFU_CUSTOMERAPP + "validCreditAndBank";
                                    try {
                                        String json = Caller.doPost1(params, "", "Android", url);
                                        QueryIsSupportBean mBean = LefuTMsgParser.parseT0IsSupport(json);
                                        UIHelper.sendMsgToHandler(handler, GET_SUPPORT_BANK_INFO_SUCCESS, mBean);
                                    } catch (Exception e) {
                                        UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                                    }
                                }
                            }.start();
                        }
                    } else {
                        MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "请输入有效卡号");
                    }
                }
            }
        }

    }

    /**
     * 校验当前信用卡是否可以支持
     *
     * @param bankInfobean
     */

    protected void processIsSupportBank(QueryIsSupportBean bankInfobean) {
        // With code "00", resultCode "01" and "02" each show their own not-supported message and
        // clear the card and bank name; clearing the card hits the watcher's empty-text return, so
        // no new lookup starts. Any other resultCode is accepted with no message, and bankCode is
        // left as it was.
        if (TextUtils.equals(bankInfobean.code, "00")) {
            if (TextUtils.equals(bankInfobean.resultCode, "01")) {
                // 此信用卡不支持
                MeTools.showToastLong(UIRzBigPosInfoActivityN.this, getString(R.string.t0_credit_not_support));
                if (bank_num != null) {
                    bank_num.setText("");
                }
                if (bank_name != null) {
                    bank_name.setText("");
                }
            } else if (TextUtils.equals(bankInfobean.resultCode, "02")) {
                MeTools.showToastLong(UIRzBigPosInfoActivityN.this, getString(R.string.t0_credit_not_credit));
                if (bank_num != null) {
                    bank_num.setText("");
                }
                if (bank_name != null) {
                    bank_name.setText("");
                }
            }
        } else if (!TextUtils.equals(bankInfobean.code, "00")) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, bankInfobean.msg);
        }
    }

    /**
     * 虚拟手机号校验结果处理
     *
     * @param phoneInfobean
     */
    protected void processPhoneSupport(QueryIsSupportBean phoneInfobean) {
        // A resultCode other than "00" marks a virtual number. Clearing the field drops its length
        // to 0, so the watcher does not start another check.
        if (TextUtils.equals(phoneInfobean.code, "00")) {
            if (!TextUtils.equals(phoneInfobean.resultCode, "00")) {
                MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "此手机号是虚拟手机号，请更换手机号");
                phone_num.setText("");
            }
        } else {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, phoneInfobean.msg);
        }
    }


    /**
     * 判断当前的手机号是否为虚拟的手机号码
     *
     */

    private class PhoneWatcherListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Only an exact length of 11 is checked. A valid number goes to isVPhone and an
            // invalid one gets a toast, and any later edit that lands back on 11 characters checks
            // again.
            if (charSequence.length() != 11) {
                return;
            } else {
                if (TextUtils.isEmpty(charSequence)) {
                    MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "请输入手机号");
                    return;
                } else {
                    if (!MeTools.isMobileNo(charSequence.toString())) {
                        MeTools.showToastLong(UIRzBigPosInfoActivityN.this, getString(R.string.fu_new_phone_err_tips));
                    } else {
                        isVPhone(charSequence.toString());
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * 获取验证码处理信息
     *
     */
    private void sendAuthCode() {
        // 一个手机号 60秒 验证获取一次验证码
        phoneno = phone_num.getText().toString();
        // phoneno is kept in a field and read by the worker thread below; a second tap cannot
        // change it mid-request, because the button is made unclickable before the thread starts.
        if (TextUtils.isEmpty(phoneno)) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "请输入手机号");
        } else if (!MeTools.isMobileNo(phoneno)) {
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, getString(R.string.fu_new_phone_err_tips));
        } else {
            // 创建 倒计时  信息 60秒
            re_veri_code.setClickable(false);
            // The countdown starts before the request and does not depend on it, so the button
            // stays locked for the full count even if sending fails.
            handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
            // 信息发送过程
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    params.put("phone", phoneno);
                    String url = MeA.LEFU_CUSTOMERAPP + "/sendValidNum";
                    try {
                        String json = Caller.doPost1(params, "", "Android", url);
                        JSONObject jsonObject = new JSONObject(json);
                        String returnKey = jsonObject.optString("returnKey");
                        A.e("returnMsg=======>" + jsonObject.optString("returnMsg"));
                        // Neither result passes through handler; only an exception posts
                        // REQUEST_FAILED, which closes any open dialog and clears isSending even
                        // though this request never set it.
                        if (TextUtils.equals(returnKey, "TRUE")) {
                            // 代表提交成功
                            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, getString(R.string.fu_veri_code_succ_tip));
                        } else if (TextUtils.equals(returnKey, "FALSE")) {
                            // 代表提交失败
                            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, "获取验证码失败");
                        }
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                    }
                }
            }.start();
        }
    }

    /**
     * 是否为虚拟手机
     *
     * @param phone
     */
    private void isVPhone(String phone) {
        // Same show-dialog-then-guard order as getDataInfo: if another request is running, this
        // check is skipped, not queued. The request sends the field's trimmed text, read on the
        // worker thread.
        MeTools.showDialog(UIRzBigPosInfoActivityN.this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", phone_num.getText().toString().trim());
                    String url = MeA.LEFU_CUSTOMERAPP + "/validVirtualOperator";
                    try {
                        String json = Caller.doPost1(params, "", "Android", url);
                        QueryIsSupportBean mBean = LefuTMsgParser.parseT0IsSupport(json);
                        UIHelper.sendMsgToHandler(handler, GET_SUPPORT_PHONE_INFO_SUCCESS, mBean);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                    }
                }
            }.start();
        }
    }

    /**
     * 确认当前信息的信息
     *
     */
    private void confirmInfo() {
        if (checkInfo()) {
            // Here the guard is checked before the dialog is shown, so a second tap while a
            // submission is running does nothing.
            if (!isSending) {
                isSending = true;
                MeTools.showDialog(UIRzBigPosInfoActivityN.this);
                new Thread() {
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("code", validno);
                            // customerName is read back from the view filled by
                            // processMerchantData, and identityCard and bankCode come from that
                            // same response; if it never succeeded, both fields are still null.
                            params.put("customerName", user_name.getText().toString().trim());
                            params.put("identityCard", identityCard);
                            params.put("bankName", bankCode);
                            params.put("cardNo", bank_num.getText().toString().trim());
                            params.put("phone", phone_num.getText().toString().trim());
                            // 添加当前的pos机类型
                            params.put("currentPosType", "BIG");
                            params.put("tag", "0");
                            String url = A.LEFU_CUSTOMERAPP + "posCustvalidCreditCard_new";
                            String json = Caller.doPost1(params, "", "Android", url);
                            QueryIsSupportBean bean = LefuTMsgParser.parseT0IsSupport(json);
                            UIHelper.sendMsgToHandler(handler, RZ_INFO_SUCCESS, bean);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 认证信息成功，返回的bean
     *
     * @param rzInfo
     */
    protected void processInfoSucc(QueryIsSupportBean rzInfo) {
        // Code "00" registers this activity with AppManager and passes resultCode, with the pos
        // type "BIG", to MeTools.T0SkipProcess; any other code shows msg as a toast.
        if (TextUtils.equals(rzInfo.code, "00")) {
            AppManager.getInstance().putAct(UIRzBigPosInfoActivityN.this);
            MeTools.T0SkipProcess(UIRzBigPosInfoActivityN.this, "BIG", rzInfo.resultCode);
        } else {
            // 返回结果
            MeTools.showToastLong(UIRzBigPosInfoActivityN.this, rzInfo.msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen here and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UIRzBigPosInfoActivityN.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog left open by a request still in flight, since its result message may
        // never be handled once the screen is gone.
        MeTools.closeDialog();
        handler.removeCallbacksAndMessages(7);
        handler = null;
        super.onDestroy();
    }
}
