/*
 * Screen for taking an entered amount out. It shows the available total from the launching Intent
 * and limits the amount field to at most two decimals. On submit it validates the amount and calls
 * CustomerAppModel.fundSell with mSellObserver. The observer clears the isSending guard and the
 * progress dialog. It then opens the success or failure screen and finishes, or for result 23
 * calls sentTimeoutBroadcast and keeps this screen open. The accountTime extra is passed through
 * to the success screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutResult;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.regex.Pattern;

/**
 * 转出
 *
 */
public class UIHqbRollOut extends ParentActivity<ParentActivity> implements
        View.OnClickListener {

    private EditText rollOutAmount;
    /**
     * Raw available total, replaced in initViews and parsed as the upper bound in checSend.
     */
    private String sums = "";
    /**
     * Last text the watcher accepted; rejected edits are restored to it.
     */
    private String amount = "";
    private boolean isSending = false;
    private String accountTime;
    private WebView webView;
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    /**
     * One observer instance serves every fundSell call made by this screen.
     */
    private SimpleObserver<HqbRollOutResult> mSellObserver = new SimpleObserver<HqbRollOutResult>() {
        @Override
        public void onParse(HqbRollOutResult hqbRollOutResult) {
            final HqbRollOutResult mHqbr = hqbRollOutResult;
            // Cleared first, so every parsed outcome lets the user submit again.
            isSending = false;
            Tools.closeDialog();
            // The reason goes to the failure screen and, after finish, into a notification as
            // well.
            if ("ERROR".equals(mHqbr.result)) {
                Intent intent1 = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
                intent1.putExtra("reason", mHqbr.reason);
                startActivity(intent1);
                finish();
                Tools.showNotify(getApplicationContext(), mHqbr.reason);
            } else if ("23".equals(mHqbr.result)) {
                sentTimeoutBroadcast();
            } else if ("SUCCESS".equals(mHqbr.result)) {
                Intent intent1 = new Intent(UIHqbRollOut.this, UIHqbRollOutSuccess.class);
                intent1.putExtra("accountTime", accountTime);
                startActivity(intent1);
                finish();
            } else {
                Intent intent1 = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
                startActivity(intent1);
                finish();
            }
        }

        @Override
        public void onError(Throwable e) {
            isSending = false;
            Tools.closeDialog();
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollout);
        initViews();
    }

    public void initViews() {

        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.hqb_text_rollout);
        ((TextView) findViewById(R.id.main_head_title)).setTextColor(getResources().getColor(R.color.swip_card_acc));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        sums = getIntent().getStringExtra("totalAmount");
        // Stored only to forward to the success screen.
        accountTime = getIntent().getStringExtra("accountTime");
        String str = sums + getString(R.string.rmb);
        TextView talAmount = (TextView) findViewById(R.id.hqb_rollout_sum_01);
        talAmount.setText(str);
        rollOutAmount = (EditText) findViewById(R.id.hqb_rollout_amount);
        rollOutAmount.addTextChangedListener(new AmountTextWatcher(rollOutAmount));
        findViewById(R.id.hqb_rollout_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.hqb_rollout_web);
        webView.loadUrl("https://v.service.example/customerapp/assets/lixibao_sell_state.html");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;

            case R.id.hqb_rollout_btn:
                checSend();
                break;
        }

    }

    /**
     * Checks run in order: empty, zero, above the total, then network. The first one that fails
     * shows its toast and stops. Example: with totalAmount 50.00, the entry 50.01 is rejected by
     * the third check, while 50 is sent. The check needs sums to be a parseable number.
     */
    private void checSend() {// 判断是否能发送

        if (TextUtils.isEmpty(rollOutAmount.getText().toString())) {
            Tools.showToast(this, getString(R.string.hqb_text_hintin_tips));
            return;
        }
        double d = Double.parseDouble(rollOutAmount.getText().toString());
        if (0 == d) {
            Tools.showToast(this, getString(R.string.hqb_money_text1));
            return;
        }
        if (d > Double.valueOf(Double.parseDouble(sums))) {
            Tools.showToast(this, getString(R.string.hqb_money_text2));
            return;
        }
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
            return;
        }
        AppContext.isNeedLoad = true;
        // Only one fundSell call is in flight at a time; the observer resets the guard when it
        // ends.
        if (!isSending) {
            isSending = true;
            Tools.showDialog(this);
            String money = Tools.s(rollOutAmount);
            mCaModel.fundSell(money, mSellObserver);
        }

    }

    /**
     * 输入监听
     *
     */
    private class AmountTextWatcher implements TextWatcher {
        private EditText et;
        /**
         * Accepts digits, optionally followed by a lone point or a point and one or two digits,
         * for example 7, 7., 7.5 and 7.25.
         */
        private final static String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
        private Pattern pat = Pattern.compile(regEx);

        public AmountTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (TextUtils.isEmpty(s)) {
                return;
            }

            if (pat.matcher(s.toString()).find()) {
                amount = s.toString();
            } else {
                if ("0.00".equals(s.toString())) {
                    et.setText("0.0");
                    et.setSelection(3);
                } else {
                    // Restores the last accepted text with the cursor at the end. The restored
                    // text matches, so the nested onTextChanged call just stores it again.
                    et.setText(amount);
                    et.setSelection(amount.length());
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

    }

    /**
     * Unlike onCreate, this adds nothing, so an entered amount survives leaving and returning to
     * the screen.
     */
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
