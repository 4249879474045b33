/*
 * Recharges a phone number from the user's balance with a face value of 30, 50 or 100, which
 * defaults to 50. Each edit that leaves a valid mobile number, and each radio change, calls
 * getTrueMoney. getTrueMoney asks the getprice service on a worker thread for the amount actually
 * charged, and the handler shows that amount and keeps it in trueMoney. The recharge button checks
 * the number and compares balance, taken from the starting Intent, with trueMoney before loadData
 * posts the recharge. Price lookups and the recharge have separate busy flags, isPricing and
 * isSending, and both workers report to the one handler, which closes the progress dialog and
 * opens UIKcSuccessOrFail with the outcome.
 */
package com.rennemex.kdbib.mobile.ui;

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

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseKcBean;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
@Deprecated
public class UIKcRechargePhone extends BasicActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    private RadioGroup mRadioGroup;
    private EditText cellPhone;
    /**
     * Face value sent as parValue. It follows the radio choice and is "50" before any choice is
     * made.
     */
    private String selsectMoney = "50";
    /**
     * Read from the "balance" extra of the starting Intent, or 0 when the extra is absent. It is
     * compared with trueMoney before a recharge.
     */
    private double balance;
    private TextView trueMoneyTextview;
    /**
     * Price from the last successful lookup, or empty after a failed one. It is null until a
     * lookup returns.
     */
    private String trueMoney;
    
    private boolean isSending = false;
    /**
     * Set while a price lookup runs. Further lookups are stored in pendingMoney instead of
     * starting.
     */
    private boolean isPricing = false;
    /**
     * Face value of the latest lookup asked for while another was running. A newer request
     * overwrites an older one, so only the last is fetched.
     */
    private String pendingMoney;
    /**
     * Message codes shared by the two workers and the handler. Each must differ from the others
     * and from A.HANDLE_ERR, because the handler's switch tells them apart.
     */
    private static final int GET_TRUE_SUCCESS = 0x6003;
    private static final int GET_TRUE_FAIL = 0x6004;
    private static final int LOAD_SUCCESS = 0x6001;
    private static final int LOAD_FAIL = 0x6002;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kc_recharge_phone);
        balance = getIntent().getDoubleExtra("balance", 0);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R
                .string.kc_phone_money));
        /* 返回 */
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_recharge_phone_btn).setOnClickListener(this);
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text))
                .setText(R.string.hqb_head_histoty);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);

        cellPhone = (EditText) findViewById(R.id.kc_cz_phonenum);
        trueMoneyTextview = (TextView) findViewById(R.id.kc_recharge_phone_truemoney);
        mRadioGroup = (RadioGroup) findViewById(R.id.kc_recharge_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(this);
       
        cellPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Reads the field again rather than s. Only a complete valid mobile number starts
                // a lookup. Anything else clears the shown price but leaves trueMoney as it was.
                if (Tools.isMobileNo(cellPhone.getText().toString())) {
                   
                    getTrueMoney(selsectMoney);
                } else {
                    trueMoneyTextview.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Posts the recharge on a worker thread with the current field text and selsectMoney. Any
     * exception, parse errors included, becomes LOAD_FAIL. When the network is down, only a toast
     * is shown.
     */
    private void loadData() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(UIKcRechargePhone.this,
                    getString(R.string.network_not_connected));
        } else {
            Tools.showDialog(this);
            // The recharge is guarded by isSending only, so a running price lookup does not block
            // it. The progress dialog stays until no request is running.
            if (!isSending) {
                isSending = true;
                new Thread() {
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("phone", cellPhone.getText().toString());
                            params.put("parValue", selsectMoney);
                            String response = Caller.doPost1(params, AppContext
                                    .getLtLoginKey(), A.LEFU_CUSTOMERAPP
                                    + "vas/recharge");
                            ResponseKcBean result = LefuTMsgParser
                                    .parseResponseKcBean(response);
                            UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS,
                                    result);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
                        }
                    };
                }.start();
            }
        }
    }

    /**
     * Asks for the amount charged for money on the current number. If a lookup is already running,
     * money is only remembered, and the handler starts it when the running lookup ends. Example:
     * choosing 30 and then 100 during one lookup leaves pendingMoney at "100", so only 100 is
     * priced next.
     */
    private void getTrueMoney(final String money) {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(UIKcRechargePhone.this,
                    getString(R.string.network_not_connected));
        } else {
            // The dialog is shown even when the lookup is only queued. It stays open until the
            // queued lookup has also finished.
            Tools.showDialog(this);
            if (!isPricing) {
                isPricing = true;
                new Thread() {
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("phone", cellPhone.getText().toString());
                            params.put("parValue", money);
                            String response = Caller.doPost1(params, AppContext
                                    .getLtLoginKey(), A.LEFU_CUSTOMERAPP
                                    + "vas/getprice");
                            ResponseKcBean result = LefuTMsgParser
                                    .parseResponseKcBean(response);
                            UIHelper.sendMsgToHandler(handler,
                                    GET_TRUE_SUCCESS, result);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, GET_TRUE_FAIL);
                        }
                    };
                }.start();
            } else {
                pendingMoney = money;
            }
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Price messages release isPricing and fetch a queued price if any; the stale price is
        	// then ignored. Other messages release isSending. The dialog closes when nothing runs.
        	boolean stale = false;
        	if (msg.what == GET_TRUE_SUCCESS || msg.what == GET_TRUE_FAIL) {
        	    isPricing = false;
        	    if (pendingMoney != null) {
        	        String next = pendingMoney;
        	        pendingMoney = null;
        	        getTrueMoney(next);
        	        stale = true;
        	    }
        	} else {
        	    isSending = false;
        	}
        	if (!isSending && !isPricing) {
        	    Tools.closeDialog();
        	}
        	if (stale) {
        	    return;
        	}
            ResponseKcBean result;
            switch (msg.what) {
            case LOAD_SUCCESS:
                result = (ResponseKcBean) msg.obj;
                // Result code "0" means success. Any other code opens the result screen in the
                // fail state with the server message, and both paths close this screen.
                if ("0".equals(result.resultCode)) {
                    AppContext.KCisNeedLoad = true;
                    Intent i = new Intent(UIKcRechargePhone.this,UIKcSuccessOrFail.class);
                    i.putExtra("state", "succ");
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(UIKcRechargePhone.this,UIKcSuccessOrFail.class);
                    i.putExtra("state", "fail");
                    i.putExtra("errMsg", result.resultMsg);
                    startActivity(i);
                    finish();
                }
                break;
            case LOAD_FAIL:
                // A transport or parse failure keeps this screen open with a toast. isSending has
                // already been cleared, so the button can start a new recharge.
                Tools.showToast(UIKcRechargePhone.this,
                        getString(R.string.recharge_status_03) + "E0");
                break;
                
                case GET_TRUE_SUCCESS:
                    result = (ResponseKcBean) msg.obj;
                    // On a non-zero code trueMoney is emptied, while the text view keeps the last
                    // shown price. The GET_TRUE_FAIL case does the same.
                    if ("0".equals(result.resultCode)) {
                        trueMoney = result.resultValue;
                        trueMoneyTextview.setText(trueMoney);
                    }else{
                        trueMoney = "";
                        Tools.showToast(UIKcRechargePhone.this, ""+result.resultMsg);
                    }
                    break;
                case GET_TRUE_FAIL:
                    trueMoney = "";
                    Tools.showToast(UIKcRechargePhone.this,getString(R.string.please_recharge_amount)+" 或 "+
                            getString(R.string.kc_gettrue_monty_fail));
                    break;
            // No code in this class sends HANDLE_ERR. The branch only runs if UIHelper or something else
            // posts it to this handler.
            case A.HANDLE_ERR:
                WSError e = (WSError) msg.obj;
                if (e != null) {
                    if (e.getErrCode() == A.KC_TY_FAILED) {
                        UIHelper.commErrProcess(UIKcRechargePhone.this, e);
                    } else if (!Tools.showCommonErr(UIKcRechargePhone.this, e)) {
                        Tools.showToast(UIKcRechargePhone.this, e.getMessage());
                    }
                }
                break;
            default:

                break;
            }
        };
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
        // 充值记录
        case R.id.main_head_right_text:
            startActivity(new Intent(UIKcRechargePhone.this,
                    UIKcPhoneRecorder.class));
            break;
        // The checks run in this order: non-empty field, valid mobile number, then balance not
        // below trueMoney. Example: a balance of 45.0 with a price of "49.5" shows the balance
        // error, while a price of "29.8" starts the recharge.
        case R.id.kc_recharge_phone_btn:
            if (!TextUtils.isEmpty(cellPhone.getText().toString())) {
                if (Tools.isMobileNo(cellPhone.getText().toString())) {
                	if(balance < Tools.parse(trueMoney)){
                		Tools.showToast(this, getString(R.string.kjsk_check_money_err));
                	}else{
                		loadData();
                	}
                } else {
                    Tools.showToast(UIKcRechargePhone.this,getString(R.string.kjsk_check_cellphone_type));
                }
            } else {
                Tools.showToast(UIKcRechargePhone.this,getString(R.string.kjsk_check_cellphone));
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id keeps the previous face value, but the price is still looked up again.
        switch (checkedId) {
        case R.id.kc_recharge_30:
            selsectMoney = "30";
            break;
        case R.id.kc_recharge_50:
            selsectMoney = "50";
            break;

        case R.id.kc_recharge_100:
            selsectMoney = "100";
            break;
        }
        // Unlike the text watcher, this looks up the price on every change without checking the
        // number first.
        getTrueMoney(selsectMoney);
    }

}
