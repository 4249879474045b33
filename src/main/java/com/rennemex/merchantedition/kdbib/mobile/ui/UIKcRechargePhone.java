/*
 * Lets the user top up a mobile number from a balance passed in by the caller. Picking a face
 * value or typing a valid number asks the server for the real price, and the pay button sends the
 * recharge only once a price is known and the balance covers it. Price lookups and the recharge
 * each run on their own worker thread, guarded by isPricing and isSending, and report back through
 * one main-thread handler that also closes the shared progress dialog. Whether the recharge is
 * accepted or refused, it opens UIKcSuccessOrFail and closes this screen; the header text button
 * opens UIKcPhoneRecorder.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseKcBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 快充-话费充值Activity
 * </pre>
 */
public class UIKcRechargePhone extends Activity  implements
        View.OnClickListener,RadioGroup.OnCheckedChangeListener {
    /**
     * Message codes for the recharge result; GET_TRUE_SUCCESS and GET_TRUE_FAIL below carry the
     * price lookup result, and the handler uses these codes to decide which busy flag to release.
     */
    private static final int LOAD_SUCCESS = 0x6001;
    private static final int LOAD_FAIL = 0x6002;
    private EditText cellPhone;
    private TextView trueMoneyTextview;
    /**
     * Face value sent with both server calls; only the radio group changes it, and it starts at
     * "50".
     */
    private String selsectMoney = "50";
    private RadioGroup mRadioGroup;
    /**
     * Price last returned by getprice; it is null before any lookup and empty after a failed one,
     * and both states block the pay button.
     */
    private String trueMoney;
    /**
     * Read from the "balance" intent extra, 0 when the extra is absent, and compared with
     * trueMoney before paying.
     */
    private double balance;
    private boolean isSending = false;
    private boolean isPricing = false;
    /**
     * Latest face value asked for while a lookup runs; only the newest is kept, because each new
     * request overwrites the one queued before it.
     */
    private String pendingMoney;
    private static final int GET_TRUE_SUCCESS = 0x6003;
    private static final int GET_TRUE_FAIL = 0x6004;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kc_recharge_phone);
        balance = getIntent().getDoubleExtra("balance",0);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_phone_money));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_recharge_phone_btn).setOnClickListener(this);
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text)).setText(R.string.hqb_head_histoty);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);

        cellPhone = (EditText) findViewById(R.id.kc_cz_phonenum);
        trueMoneyTextview = (TextView) findViewById(R.id.kc_recharge_phone_truemoney);
        mRadioGroup = (RadioGroup) findViewById(R.id.kc_recharge_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(this);

        cellPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each edit that leaves a valid number starts a price lookup for the current face
                // value; otherwise only the shown price is blanked.
                if (MeTools.isMobileNo(cellPhone.getText().toString())){
                    getTrueMoney(selsectMoney);
                }else {
                    trueMoneyTextview.setText("");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kc_recharge_phone_btn:
                if (!TextUtils.isEmpty(cellPhone.getText().toString())){
                    if (MeTools.isMobileNo(cellPhone.getText().toString())){
                        // Payment needs a fetched price and a balance at least as large as that
                        // price; for example, a balance of 40 against a price of 49.5 shows the
                        // money error and sends nothing.
                        if (TextUtils.isEmpty(trueMoney)){
                            // 实际金额尚未获取成功
                            MeTools.showToast(UIKcRechargePhone.this,getString(R.string.kc_gettrue_monty_fail));
                        }else if (balance < Double.parseDouble(trueMoney)){
                            MeTools.showToast(UIKcRechargePhone.this,getString(R.string.kjsk_check_money_err));
                        }else {
                            loadData();
                        }
                    }else {
                        MeTools.showToast(UIKcRechargePhone.this,getString(R.string.kjsk_check_cellphone_type));
                    }
                }else {
                    MeTools.showToast(UIKcRechargePhone.this,getString(R.string.kjsk_check_cellphone));
                }
                break;
            case R.id.main_head_right_text:
                Intent intent = new Intent(UIKcRechargePhone.this, UIKcPhoneRecorder.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * <pre>
     * 话费充值
     * </pre>
     */
    private void loadData() {
        if (!MeTools.isNetAvail(UIKcRechargePhone.this)) {
            MeTools.showToast(UIKcRechargePhone.this,getString(R.string.network_not_connected));
        } else {
            MeTools.showDialog(UIKcRechargePhone.this);
            // The recharge is guarded by isSending only, so a running price lookup does not block
            // it. The progress dialog stays until no request is running.
            if (!isSending) {
                isSending = true;
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> paramMap;
                        try {
                            paramMap = new HashMap<String, String>();
                            paramMap.put("customerNo", AppContext.getCustomerNo());
                            // The phone and face value are read when the thread runs, so they are
                            // whatever the screen holds at that moment.
                            paramMap.put("phone", cellPhone.getText().toString());
                            paramMap.put("parValue", selsectMoney);
                            String response = Caller.doPost1(paramMap, AppContext.getLtLoginKey(),MeA.LEFU_CUSTOMERAPP + "vas/recharge");
                            ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(response);
                            UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS, result);
                        } catch (Exception e) {
                            // Any exception ends as LOAD_FAIL, which shows a generic toast with no
                            // details.
                            UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * <pre>
     * 获取金额
     * </pre>
     */
    private void getTrueMoney(final String msg) {
        if (!MeTools.isNetAvail(UIKcRechargePhone.this)) {
            MeTools.showToast(UIKcRechargePhone.this,getString(R.string.network_not_connected));
        } else {
            MeTools.showDialog(UIKcRechargePhone.this);
            // A price query asked for while another one runs is queued and sent when it ends.
            if (!isPricing) {
                isPricing = true;
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> paramMap;
                        try {
                            paramMap = new HashMap<String, String>();
                            paramMap.put("customerNo", AppContext.getCustomerNo());
                            // The phone field is sent as it stands, so a lookup started from the
                            // radio group can carry an empty or invalid number.
                            paramMap.put("phone", cellPhone.getText().toString());
                            paramMap.put("parValue", msg);
                            String response = Caller.doPost1(paramMap, AppContext.getLtLoginKey(),MeA.LEFU_CUSTOMERAPP + "vas/getprice");
                            ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(response);
                            UIHelper.sendMsgToHandler(handler, GET_TRUE_SUCCESS, result);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, GET_TRUE_FAIL);
                        }
                    }
                }.start();
            } else {
                // Example: while a lookup for 50 runs, choosing 30 and then 100 leaves
                // pendingMoney at "100"; when the result for 50 arrives it is discarded and a
                // lookup for 100 starts.
                pendingMoney = msg;
            }
        }
    }

    /**
     * <pre>
     * 处理加载结果
     * </pre>
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Price messages release isPricing and fetch a queued price if any; the stale price is
            // then ignored. Other messages release isSending. The dialog closes when nothing runs.
            boolean stale = false;
            if (msg.what == GET_TRUE_SUCCESS || msg.what == GET_TRUE_FAIL) {
                isPricing = false;
                if (pendingMoney != null) {
                    String next = pendingMoney;
                    pendingMoney = null;
                    // This call sets isPricing again before the dialog check below, so the dialog
                    // stays open for the queued lookup; without network it only shows a toast and
                    // leaves isPricing false.
                    getTrueMoney(next);
                    stale = true;
                }
            } else {
                isSending = false;
            }
            if (!isSending && !isPricing) {
                MeTools.closeDialog();
            }
            if (stale) {
                return;
            }
            switch (msg.what) {
                case LOAD_SUCCESS:
                    ResponseKcBean result1 = (ResponseKcBean) msg.obj;
                    // Any resultCode other than "0" counts as refused, and the server message is
                    // passed to the result page; both paths close this screen.
                    if ("0".equals(result1.resultCode)) {
                        // Sets the shared KCisNeedLoad flag, which the result page also sets for
                        // the "succ" state.
                        AppContext.KCisNeedLoad = true;
                        Intent intent = new Intent(UIKcRechargePhone.this,UIKcSuccessOrFail.class);
                        intent.putExtra("state","succ");
                        startActivity(intent);
                        finish();
                    }else {
                        Intent intent = new Intent(UIKcRechargePhone.this,UIKcSuccessOrFail.class);
                        intent.putExtra("state","fail");
                        intent.putExtra("errMsg",result1.resultMsg);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case LOAD_FAIL:

                    MeTools.showToast(UIKcRechargePhone.this,getString(R.string.recharge_status_03)+"E0");
                    break;
                // Nothing in this class sends HANDLE_ERR; the null check keeps a message without a
                // WSError from crashing.
                case MeA.HANDLE_ERR:
                    WSError e = (WSError) msg.obj;
                    if (e != null) {
                        if (e.getErrCode() == MeA.KC_TY_FAILED) {
                            UIHelper.commErrProcess(UIKcRechargePhone.this, e);
                        } else if (!MeTools.showCommonErr(UIKcRechargePhone.this, e)) {
                            MeTools.showToast(UIKcRechargePhone.this, e.getMessage());
                        }
                    }
                    break;
                case GET_TRUE_SUCCESS:
                     ResponseKcBean result = (ResponseKcBean) msg.obj;
                    if ("0".equals(result.resultCode)) {
                        // resultValue becomes the shown price, and the pay check later parses it
                        // as a number.
                        trueMoney = result.resultValue;
                        trueMoneyTextview.setText(trueMoney);
                    }else {
                        trueMoney = "";
                        MeTools.showToast(UIKcRechargePhone.this,""+result.resultMsg);
                    }
                    break;
                case GET_TRUE_FAIL:
                    // Clearing the price makes the pay button refuse until a later lookup
                    // succeeds.
                    trueMoney = "";
                    MeTools.showToast(UIKcRechargePhone.this,getString(R.string.please_recharge_amount)+" 或 "+getString(R.string.kc_gettrue_monty_fail));
                    break;

            }
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the three leave the face value unchanged, but a lookup still runs.
        switch (checkedId){
            case R.id.kc_recharge_30:
                selsectMoney  = "30";
                break;
            case R.id.kc_recharge_50:
                selsectMoney = "50";
                break;
            case R.id.kc_recharge_100:
                selsectMoney = "100";
                break;
        }

        getTrueMoney(selsectMoney);
    }
}
