/*
 * Screen for moving an entered amount in. It shows the transferable total from the launching
 * Intent and limits the amount field to at most two decimals. On submit it checks the amount,
 * raises a progress dialog and sets the isSending guard. Messages handled by the handler clear
 * that guard and the dialog. They then open the success or failure screen and finish, or show a
 * toast for the auto-transfer setting reply or for errors. When the Intent's autoStatus is OFF and
 * the app-wide flag allows it, a three-choice dialog offers to switch automatic transfer on.
 */
package com.rennemex.kdbib.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbAtRollinResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollInResult;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.regex.Pattern;

/**
 * 转入
 */
@Deprecated
public class UIHqbRollIn extends ParentActivity<ParentActivity> implements
        View.OnClickListener {

    /**
     * Shows the transferable total with the currency suffix from R.string.rmb appended.
     */
    private TextView talAmount;

    private EditText rollInAmount;
    /**
     * Set in checSend and setopenstates so that repeated taps raise no second progress dialog; the
     * handler clears it for any message it receives.
     */
    private boolean isSending = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so handleMessage may update views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cleared before the switch, so every outcome, even an unmatched what, lets the user
            // submit again.
            isSending = false;
            Tools.closeDialog();
            switch (msg.what) {
                case A.HQB_ROLL_IN_SUCCESS:
                    HqbRollInResult hbr = (HqbRollInResult) msg.obj;
                    // With the constant first, a null result matches neither SUCCESS nor ERROR and
                    // falls through to the generic failure screen.
                    if ("SUCCESS".equals(hbr.result)) {
                        rollInAmount.setText("");// 金额清除

                        Intent intent1 = new Intent(UIHqbRollIn.this,
                                UIHqbRollInSuccess.class);
                        // earningsTime is passed on from this screen's own Intent so the success
                        // screen can print it.
                        intent1.putExtra("earningsTime", earningsTime);
                        startActivity(intent1);
                        // finish drops this form, so Back on the result screen returns to the
                        // screen that opened it.
                        finish();
                    } else if ("ERROR".equals(hbr.result)) {
                        A.i(getResources().getString(
                                R.string.hqb_roll_in_fail));
                        Intent intent1 = new Intent(UIHqbRollIn.this,
                                UIHqbRollInFail.class);
                        // reason is passed on as received; the failure screen shows an empty line
                        // when it is null.
                        intent1.putExtra("reason", hbr.reason);
                        startActivity(intent1);
                        finish();
                    } else {
                        Intent intent1 = new Intent(UIHqbRollIn.this,
                                UIHqbRollInFail.class);
                        startActivity(intent1);
                        finish();

                    }
                    break;
                case 1056:
                    // The payload for this what must be an HqbAtRollinResult, or the cast throws
                    // ClassCastException.
                    HqbAtRollinResult hbr1 = (HqbAtRollinResult) msg.obj;
                    // A null result would throw here, unlike the constant-first equals used in the
                    // HQB_ROLL_IN_SUCCESS branch.
                    if (hbr1.result.equals("SUCCESS")) {// 设置成功

                        // Clearing the app-wide flag stops openDialog from offering the
                        // auto-transfer switch on later visits.
                        AppContext.setNeedShowAutoRollinDialog(
                                UIHqbRollIn.this, false);
                        Tools.showToast(UIHqbRollIn.this,
                                getString(R.string.hqb_at_open_success));
                    } else {// 设置失败
                        Tools.showToast(UIHqbRollIn.this,
                                getString(R.string.hqb_at_open_fail));

                    }
                    break;
                // Error HQB_ROLL_IN_FAILED goes to the shared error handler and 1113 to parseStade;
                // any other error is shown as a toast only when showCommonErr did not handle it.
                case A.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == A.HQB_ROLL_IN_FAILED) {
                        UIHelper.commErrProcess(UIHqbRollIn.this, err);
                    } else if (err.getErrCode() == 1113) {
                        parseStade(UIHqbRollIn.this);
                    } else {
                        if (!Tools.showCommonErr(UIHqbRollIn.this, err)) {
                            Tools.showToast(UIHqbRollIn.this, err.getMessage());
                        }
                    }
                    break;
            }
        }
    };
    private WebView webView;
    private Dialog dialog;
    /**
     * Read from the Intent in onCreate; openDialog shows the switch dialog only for the exact text
     * OFF.
     */
    private String autoStatus;
    /**
     * Display text: the raw total plus the currency suffix.
     */
    private String sum = null;
    /**
     * Bare total kept for the numeric upper bound in checSend.
     */
    private String sums;
    private String earningsTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_roll_in);
        Intent intent = getIntent();
        autoStatus = intent.getStringExtra("autoStatus");
        // Both extras are read before initViews, because initViews writes earningsTime into the
        // profit line.
        earningsTime = intent.getStringExtra("earningsTime");
        initViews();
        // Runs after initViews, so the dialog opens over a screen that is already filled in.
        openDialog();

    }

    public void initViews() {

        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.hqb_text_deposit);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.hqb_rollin_profit);
        textView.setText(earningsTime);
        sums = getIntent().getStringExtra("totalAmount");// 可转金额
        // If the totalAmount extra is missing, the += turns sum into the text null followed by the
        // suffix.
        sum = getIntent().getStringExtra("totalAmount");// 可转金额
        sum += getString(R.string.rmb);
        talAmount = (TextView) findViewById(R.id.hqb_rollin_sum_01);
        talAmount.setText(sum);
        rollInAmount = (EditText) findViewById(R.id.hqb_rollin_amount);
        // The watcher rolls back any edit that is not a valid amount, so checSend only ever parses
        // digits with at most two decimals.
        rollInAmount.addTextChangedListener(new AmountTextWatcher(
                rollInAmount));
        findViewById(R.id.hqb_rollin_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.hqb_rollin_web);
        webView.loadUrl("http://v.service.example/customerapp/assets/lixibao_buy_state.html");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;

            case R.id.hqb_rollin_btn:
                checSend();
                break;
        }

    }

    /**
     * Checks run in order: empty, zero, above the total, then network. The first one that fails
     * shows its toast and stops. Example: with totalAmount 100, the entry 100.5 passes the zero
     * test and is rejected by the third. A trailing point such as 5. parses as 5.0. The check
     * needs sums to be a parseable number.
     */
    private void checSend() {// 判断是否能发送

        if (TextUtils.isEmpty(rollInAmount.getText().toString())) {
            Tools.showToast(this, getString(R.string.hqb_text_hintin_tips));
            return;
        }
        double d = Double.parseDouble(rollInAmount.getText().toString());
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
        // While isSending is true, a second tap passes validation but raises no further dialog.
        if (!isSending) {
            isSending = true;
            Tools.showDialog(this);
        }

    }

    /**
     * 输入监听
     */
    private class AmountTextWatcher implements TextWatcher {
        private EditText et;
        /**
         * Accepts digits, optionally followed by a lone point or a point and one or two digits:
         * 12, 12., 12.3 and 12.34 pass; 12.345, .5 and 1..2 do not.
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

            // The pattern is anchored at both ends, so find here accepts only a whole-string
            // match.
            if (pat.matcher(s.toString()).find()) {
                // Remembers the last accepted text in the outer amount field, the value that
                // rejected edits are restored to.
                amount = s.toString();
            } else {
                if ("0.00".equals(s.toString())) {// 限制输入收款金额不能为0.00
                    et.setText("0.0");
                    et.setSelection(3);
                } else {
                    // setText calls this method again with the restored text. That text matches
                    // and is stored again, so there is no loop. Example: with 12.34 stored, typing
                    // 5 gives 12.345, which is replaced by 12.34 with the cursor at the end.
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
     * Shared between the watcher and the activity, and starts empty, so a rejected first keystroke
     * clears the field.
     */
    private String amount = "";

    protected void onResume() {
        super.onResume();

        // Runs after onCreate too, so the field is blank on each start and each return to the
        // screen.
        rollInAmount.setText("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 如果自动转入已经关闭，有显示对话狂提示进行开关
    private void openDialog() {
        // The isEmpty test comes before equals, so a missing autoStatus extra skips the dialog
        // instead of throwing.
        if (AppContext.getNeedShowAutoRollinDialog()
                && !TextUtils.isEmpty(autoStatus) && autoStatus.equals("OFF")) {
            // Kept in a field so Mydialog's clicks and setopenstates can dismiss it.
            dialog = new Mydialog(this, R.style.MyDialogs);
            dialog.show();
        }

    }

    /**
     * Inner class so its clicks can reach the outer dialog field and setopenstates. The first
     * choice requests switching on, the second just closes, and the third stores false in the
     * app-wide flag so the offer is not repeated.
     */
    class Mydialog extends Dialog implements View.OnClickListener {
        public Mydialog(Context context) {
            super(context);

        }

        public Mydialog(Context context, int res) {
            super(context, res);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.hqb_check_dialog);
            findViewById(R.id.hqb_open_tv_1).setOnClickListener(this);
            findViewById(R.id.hqb_open_tv_2).setOnClickListener(this);
            findViewById(R.id.hqb_open_tv_3).setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hqb_open_tv_1:
                    setopenstates();
                    // When offline, setopenstates has already dismissed the dialog; dismissing a
                    // Dialog that is no longer showing has no effect.
                    dialog.dismiss();
                    break;
                case R.id.hqb_open_tv_2:
                    dialog.dismiss();
                    break;
                case R.id.hqb_open_tv_3:
                    AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this,
                            false);
                    dialog.dismiss();
                    break;
            }

        }
    }

    /**
     * Offline, it shows a toast and closes the dialog; online, it raises the progress dialog once,
     * guarded by isSending.
     */
    private void setopenstates() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
            dialog.dismiss();
            return;
        }
        if (!isSending) {
            AppContext.isNeedLoad = true;
            Tools.showDialog(this);
            isSending = true;
        }
    }
}
