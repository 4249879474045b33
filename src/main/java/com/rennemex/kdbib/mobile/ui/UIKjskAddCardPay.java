/*
 * Final step of a card payment: payer and card details arrive as intent extras, the user requests
 * an SMS code, then submits it to pay. Tapping the code button starts a 60-second countdown driven
 * by message 99 and calls getOrder, which posts the card data to fastPay/fastPayPlaceOrder and
 * keeps the returned outOrderId. The pay button requires a non-empty code, then sendMsg posts
 * outOrderId and the code to fastPay/fastPay. Both requests run on background threads, share the
 * isSending flag and report to handler, which closes the progress dialog and shows the success
 * screen, the failure screen or a toast.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjfkPayResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskSetOderResult;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class UIKjskAddCardPay extends BasicActivity implements View.OnClickListener {
    private EditText verifyCode;
    private TextView getShorMsg;
    /**
     * Wall-clock millis when the last countdown started. The initial 0 makes the first tap always
     * start one, since the elapsed seconds are then far above 60.
     */
    private long time = 0;

    /**
     * Set by checkMsg when validation fails and shown as a toast by onClick.
     */
    private String erroMsg = "";
    /**
     * what codes for handler; they only need to differ from each other and from the countdown code
     * 99.
     */
    private final static int SEND_SUCCESS = 25105;
    private final static int SEND_FAIL = 25106;
    private final static int SETORDER_SUCCESS = 25107;
    private final static int SETORDER_FAIL = 25108;
    /**
     * Maps the bankTpe extra to a drawable resource name for the card logo; a type not listed here
     * leaves the logo view as the layout defines it.
     */
    private static Map<String, String> banks = new HashMap<String, String>();

    private String CVN2;
    private String phoneNum;
    private String amount;
    private String payerName;
    private String cerNo;
    private String bankCardNo;
    private String bankTpe;
    private String expireYear;
    private String expireMonth;
    /**
     * Order id from a reply to fastPayPlaceOrder whose handlerResult is SUCCESS. It stays null
     * until then, and sendMsg sends whatever value it holds.
     */
    private String outOrderId;

    /**
     * Guards both getOrder and sendMsg: while either request runs, neither starts a new one.
     * Cleared in handler on every reply except the countdown tick.
     */
    private boolean isSending = false;

    static {
        banks.put("CMB", "cmb");
        banks.put("BOC", "boc");
        banks.put("ICBC", "icbc");
        banks.put("CCB", "ccb");
        banks.put("GDC", "gdc");
        banks.put("CNCB", "cncb");
        banks.put("ABC", "abc");
        banks.put("PAB", "pab");
        banks.put("CMBC", "cmbc");
        banks.put("CIB", "cib");
        banks.put("BCM", "bcm");
        banks.put("CEB", "ceb");
        banks.put("PSBC", "psbc");
        banks.put("HXB", "hxb");
        banks.put("SPDB", "spdb");
        banks.put("SHB", "shb");
        banks.put("BOB", "bob");
        banks.put("BSB", "bsb");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_sk_third);
        // All extras are read once here and later sent unchanged with the order request.
        // bankCardNo must be present because initViews calls length() on it.
        phoneNum = getIntent().getStringExtra("phoneNum");
        cerNo = getIntent().getStringExtra("cerNo");
        amount = getIntent().getStringExtra("amount");
        payerName = getIntent().getStringExtra("payerName");
        bankCardNo = getIntent().getStringExtra("bankCardNo");
        bankTpe = getIntent().getStringExtra("bankTpe");
        CVN2 = getIntent().getStringExtra("CVN2");
        expireYear = getIntent().getStringExtra("expireYear");
        expireMonth = getIntent().getStringExtra("expireMonth");
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.tool_title_consume));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.kjsk_sk_third_name)).setText(payerName);
        ((TextView) findViewById(R.id.kjsk_sk_third_amount)).setText(amount);
        // The drawable is looked up by name in the package com.rennemex.kdbib.mobile; for example,
        // bankTpe BOC looks up a drawable named boc.
        if (banks.get(bankTpe) != null) {
            ((ImageView) findViewById(R.id.kjsk_sk_third_iam))
                    .setImageResource(getResources().getIdentifier(
                            banks.get(bankTpe), "drawable",
                            "com.rennemex.kdbib.mobile"));
        }
        ((TextView) findViewById(R.id.kjsk_sk_third_cardtype)).setText("信用卡");
        // Shows only the last four digits: for 6222000011112222 this gives 2222, and a number of
        // four digits or fewer shows an empty string.
        String cardNo = "";
        if (bankCardNo.length() > 4){
        	cardNo = bankCardNo.substring(bankCardNo.length() - 4,bankCardNo.length());
        }
        ((TextView) findViewById(R.id.kjsk_sk_third_cardnum)).setText(cardNo);
        verifyCode = (EditText) findViewById(R.id.kjsk_sk_third_simcode);
        getShorMsg = (TextView) findViewById(R.id.kjsk_sk_third_get_simcode);
        getShorMsg.setOnClickListener(this);
        findViewById(R.id.kjsk_sk_third_btn).setOnClickListener(this);
    }

    private void sendMsg() {
        if (!Tools.isNetAvail(UIKjskAddCardPay.this)) {
            Tools.showToast(UIKjskAddCardPay.this,
                    getString(R.string.network_not_connected));
            return;
        }
        // showDialog runs before the isSending check, so it is also called while an order request
        // is still running, when no payment thread starts.
        Tools.showDialog(this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        params.put("outOrderId", outOrderId);
                        // The code field is read when the request runs, after checkMsg has found
                        // it non-empty on the tap.
                        params.put("verifyCode", verifyCode.getText().toString());
                        String result = Caller.doPost1(params,
                                AppContext.getLtLoginKey(),
                                A.LEFU_CUSTOMERAPP
                                        + "fastPay/fastPay");
                        KjfkPayResult kjfkPayResult = LefuTMsgParser
                                .parseKjfkPayResult(result);
                        // Any parsed reply, whatever its handlerResult, goes out as SEND_SUCCESS;
                        // a WSError goes to HANDLE_ERR and any other exception to SEND_FAIL.
                        UIHelper.sendMsgToHandler(handler, SEND_SUCCESS,
                                kjfkPayResult);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler,
                                A.HANDLE_ERR, e);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, SEND_FAIL);
                    }
                }
            }.start();
        }
    }

    /**
     * Only emptiness is checked; the code's length and format are left to the server.
     */
    private boolean checkMsg() {
        if (TextUtils.isEmpty(verifyCode.getText().toString())) {
            erroMsg = getString(R.string.err_58);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kjsk_sk_third_get_simcode:
                Message message = new Message();
                // restart the 60-second countdown only when the previous one has expired
                if (60 <= (System.currentTimeMillis() - time) / 1000) {
                    message.what = 99;
                    message.arg1 = 60;
                    // Any pending tick is dropped first, so only one countdown chain runs at a
                    // time.
                    handler.removeMessages(99);
                    handler.sendMessage(message);
                    // time is reset only when a countdown starts, so the 60-second window counts
                    // from that tap.
                    time = System.currentTimeMillis();
                    getShorMsg
                            .setBackgroundResource(R.drawable.kjsk_code_bg_select);
                }
                // The button is disabled on every tap; only the countdown reaching 0 enables it
                // again.
                getShorMsg.setEnabled(false);
                // An order is placed on every tap, even when no new countdown started. Integer
                // division means 60 full seconds must pass, so a tap 30 s after the last start
                // gives 30 and no restart.
                getOrder();
                break;
            case R.id.kjsk_sk_third_btn:
                // A failed check leaves erroMsg set and sends nothing.
                if (checkMsg()) {
                    sendMsg();
                } else {
                    Tools.showToast(UIKjskAddCardPay.this, erroMsg);
                }
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Places the order for the card details taken from the extras; on a SUCCESS reply, handler
     * stores outOrderId and shows a code-sent toast.
     */
    private void getOrder() {
        if (!Tools.isNetAvail(UIKjskAddCardPay.this)) {
            Tools.showToast(UIKjskAddCardPay.this,
                    getString(R.string.network_not_connected));
            return;
        }
        Tools.showDialog(this);
        // isSending is set here and cleared only by the SEND_*, SETORDER_* and HANDLE_ERR cases of the
        // handler.
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        params.put("amount", amount);
                        params.put("payerMobNo", phoneNum);
                        params.put("certNo", cerNo);
                        params.put("payerName", payerName);
                        params.put("CVN2", CVN2);
                        params.put("bankCardNo", bankCardNo);
                        params.put("expireYear", expireYear);
                        params.put("expireMonth", expireMonth);
                        String result = Caller.doPost1(params,
                                AppContext.getLtLoginKey(),
                                A.LEFU_CUSTOMERAPP
                                        + "fastPay/fastPayPlaceOrder");
                        KjskSetOderResult kjskSetOderResult = LefuTMsgParser
                                .parseKjskSetOderResult(result);
                        // As in sendMsg, any parsed reply is reported as SETORDER_SUCCESS and
                        // handler checks its handlerResult.
                        UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS,
                                kjskSetOderResult);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler,
                                A.HANDLE_ERR, e);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
                    }
                }
            }.start();
        }
    }

    /**
     * Created on the main thread during construction, so every case runs there and can update
     * views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Countdown tick: shows arg1 seconds and re-posts itself with arg1 - 1 after one
                // second. Starting from 60, this shows 60 down to 0, that is 61 ticks over about
                // 60 seconds, and then restores the button background, its text and enabled state.
                case 99:
                    getShorMsg.setText(msg.arg1 + "秒");
                    if (msg.arg1 > 0) {
                        Message message = new Message();
                        message.arg1 = msg.arg1 - 1;
                        msg.arg2 = 0;
                        message.what = 99;
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        getShorMsg
                                .setBackgroundResource(R.drawable.kjsk_code_bg);
                        getShorMsg.setText("获取");
                        getShorMsg.setEnabled(true);
                    }
                    break;
                // Two separate checks run in turn for every error. The first sends KJSK_PAY_FAILED
                // to commErrProcess and the second sends KJSK_SETORDER_FAILED. Each otherwise
                // tries common handling and falls back to a toast of the message, so an error
                // matching neither code passes through that fallback twice.
                case A.HANDLE_ERR:
                    isSending = false;
                    Tools.closeDialog();
                    WSError error = (WSError) msg.obj;
                    if (error.getErrCode() == A.KJSK_PAY_FAILED) {
                        UIHelper.commErrProcess(UIKjskAddCardPay.this, error);
                    } else if (!Tools
                            .showCommonErr(UIKjskAddCardPay.this, error))
                        Tools.showToast(UIKjskAddCardPay.this,
                                error.getMessage());
                    if (error.getErrCode() == A.KJSK_SETORDER_FAILED) {
                        UIHelper.commErrProcess(UIKjskAddCardPay.this, error);
                    } else if (!Tools
                            .showCommonErr(UIKjskAddCardPay.this, error))
                        Tools.showToast(UIKjskAddCardPay.this,
                                error.getMessage());
                    break;
                case SEND_SUCCESS:
                    isSending = false;
                    Tools.closeDialog();
                    KjfkPayResult kjfkPayResult = (KjfkPayResult) msg.obj;
                    // SUCCESS opens the success screen and closes this one. FAILED opens the
                    // failure screen with responseMsg as errcode and errorMsg as errmsg, but does
                    // not finish this screen, so Back returns here. Any other value only shows a
                    // toast.
                    if ("SUCCESS".equals(kjfkPayResult.handlerResult)) {
                        Intent intent = new Intent(UIKjskAddCardPay.this,
                                UIKjskSuccess.class);
                        startActivity(intent);
                        finish();
                    } else if ("FAILED".equals(kjfkPayResult.handlerResult)) {
                        Intent intent = new Intent(UIKjskAddCardPay.this,
                                UIKjskFail.class);
                        intent.putExtra("errcode", kjfkPayResult.responseMsg);
                        intent.putExtra("errmsg", kjfkPayResult.errorMsg);
                        startActivity(intent);
                    } else {
                        Tools.showToast(UIKjskAddCardPay.this, "付款失败!");
                    }
                    break;
                case SEND_FAIL:
                    isSending = false;
                    Tools.closeDialog();
                    Tools.showToast(UIKjskAddCardPay.this, "付款失败!!!");
                    break;
                case SETORDER_SUCCESS:
                    isSending = false;
                    Tools.closeDialog();
                    KjskSetOderResult setOderResult = (KjskSetOderResult) msg.obj;
                    // Only SUCCESS stores outOrderId. FAILED shows the server's errorMsg, and any
                    // other value shows nothing and leaves outOrderId as it was.
                    if ("SUCCESS".equals(setOderResult.handlerResult)) {
                        outOrderId = setOderResult.outOrderId;
                        Tools.showToast(UIKjskAddCardPay.this, "发送验证码成功");
                    } else if ("FAILED".equals(setOderResult.handlerResult)) {
                        Tools.showToast(UIKjskAddCardPay.this,
                                setOderResult.errorMsg);
                    }
                    break;
                case SETORDER_FAIL:
                    isSending = false;
                    Tools.closeDialog();
                    Tools.showToast(UIKjskAddCardPay.this, "下单失败");
                    break;
                default:
                    break;
            }
        }

    };
}
