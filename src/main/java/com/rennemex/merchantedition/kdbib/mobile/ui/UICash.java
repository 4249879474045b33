/*
 * Runs a cash-withdrawal screen: it shows the withdrawable balance from the launching intent as
 * the amount field's hint, asks the server for a fee quote as the user types, submits a withdrawal
 * request, and then reloads the balance. All four server calls are OkHttp POSTs carrying the login
 * key and customer number. Their callbacks post the outcome as a Message to one Handler, which
 * closes the progress dialog, clears isSending and updates the views. The isSending flag is
 * checked by all four request methods, so one request runs at a time. A successful submit starts
 * checkBalance from inside the handler, after the flag has already been cleared.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CashBalanceBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CashFeeBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CheckCustomerBean;

import java.math.BigDecimal;

import okhttp3.Call;

/**
 * 提现
 *
 */
@SuppressWarnings("deprecation")
public class UICash extends Activity implements View.OnClickListener {

    private ImageView main_head_back;

    private TextView main_head_title;

    private TextView cash_detail;

    private TextView tv_cash_fee;

    private LinearLayout cash_next;

    private EditText et_cash_money;

    private TextView tv_actual_amount;

    private String enterAmount;           //机构用户输入的提现金额
    protected static final int GET_CASH_FEE_SUCCESS = 100;  //获取手续费成功
    protected static final int GET_CASH_FEE_FAILED = 200;   //获取手续费失败
    protected static final int CASH_APPLY_SUCCESS = 300;    //提交申请成功
    protected static final int CASH_APPLY_FAILED = 400;     //提交申请失败

    protected static final int GET_BALANCE_DETAIL_SUCCESS = 500;  //获取余额详情成功
    protected static final int GET_BALANCE_DETAIL_FAILED = 600;   //获取余额详情失败

    protected static final int CHECK_BALANCE_SUCCESS = 700;  //重新查询余额成功
    protected static final int CHECK_BALANCE_FAILED = 800;   //重新查询余额失败


    private String cashAvailable;//可提现余额
    /**
     * Busy flag shared by getCasshFee, sendCashData, queryCashRule and checkBalance; it is set
     * before a request and cleared by the handler or by a callback that does not post a message.
     */
    private boolean isSending;
    private String cashAmount;  //机构用户输入金额最终结果

    /**
     * Fee computed by handler_money: 0.2% of the typed amount, clamped to the range 2 to 10.
     */
    Double money_num;

    private String amount = "0";


    /**
     * Runs on the main thread that created the activity, so the views can be touched here; every
     * message, whatever its code, first closes the progress dialog and clears isSending.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case GET_CASH_FEE_SUCCESS:  // 获取手续费成功
                    String cashFee = (String) msg.obj;
                    // Actual amount is the typed amount minus the quoted fee, as a double; for
                    // example "1000" and "2" give 998.0, shown as "998.0" by String.valueOf.
                    double amount = Double.parseDouble(cashAmount) - Double.parseDouble(cashFee);
                    tv_cash_fee.setText(cashFee);
                    tv_actual_amount.setText(String.valueOf(amount));
                    break;
                case GET_CASH_FEE_FAILED:   // 获取手续费失败
                    String reasonFee = (String) msg.obj;
                    MeTools.showToast(UICash.this, reasonFee);
                    break;
                case CASH_APPLY_SUCCESS: // 提交申请成功
                    MeTools.showToast(UICash.this, getString(R.string.cash_apply_success_more));
                    // isSending was already cleared at the top of handleMessage, so this balance
                    // reload is not blocked by the flag from the submit that just finished.
                    checkBalance();

                    break;
                case CASH_APPLY_FAILED: // 提交申请失败
                    String reasonApply = (String) msg.obj;
                    MeTools.showToast(UICash.this, reasonApply);
                    break;
                case GET_BALANCE_DETAIL_SUCCESS: // 获取余额详情成功
                    CashBalanceBean cashBalanceBean = (CashBalanceBean) msg.obj;
                    showQuestiondialog(cashBalanceBean);
                    break;
                case GET_BALANCE_DETAIL_FAILED: // 获取余额详情失败
                    String reasonDetail = (String) msg.obj;
                    MeTools.showToast(UICash.this, reasonDetail);
                    break;
                case CHECK_BALANCE_SUCCESS: // 重新查询余额成功
                    // This local shadows the field of the same name, so the field that onClick
                    // compares against keeps the value passed in by the launching intent.
                    String cashAvailable = (String) msg.obj;
                    MeA.i("recheckbalance-----------" + cashAvailable);
                    // Clearing the text fires the watcher with empty text, which resets the fee
                    // and actual-amount views to "0" and posts no fee request.
                    et_cash_money.setText("");
                    SpannableString ss = new SpannableString("可提现余额:" + cashAvailable + "元");
                    // The second argument makes the size 16 density-independent pixels, so the
                    // hint renders at the same physical size on any screen density.
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    MeA.i("setHint-----------setHint" + ss);
                    et_cash_money.setHint(new SpannedString(ss));
                    break;
                case CHECK_BALANCE_FAILED: // 重新查询余额失败
                    String reasonBalance = (String) msg.obj;
                    MeTools.showToast(UICash.this, reasonBalance);
                    break;
            }


        }

        ;
    };
    private TextView cash_rule_instruction;
    private TextView cash_amount_question;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_cash);
        // Withdrawable balance as a string from the launching intent; onClick parses it as a
        // number for the limit check.
        cashAvailable = getIntent().getStringExtra("cashAvailable");
        initview();
    }

    private void initview() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        cash_detail = (TextView) findViewById(R.id.main_head_right_text);
        cash_detail.setVisibility(View.VISIBLE);
        cash_detail.setText("明细");
        cash_detail.setOnClickListener(this);
        cash_next = (LinearLayout) findViewById(R.id.cash_next);
        et_cash_money = (EditText) findViewById(R.id.et_cash_money);
        // The span covers the whole hint string, so the full hint uses the 16dp size rather than
        // the field's text size.
        SpannableString ss = new SpannableString("可提现余额:" + cashAvailable + "元");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);
        ss.setSpan(ass, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        et_cash_money.setHint(new SpannedString(ss));
        tv_cash_fee = (TextView) findViewById(R.id.tv_cash_fee);
        tv_actual_amount = (TextView) findViewById(R.id.tv_actual_amount);
        cash_amount_question = (TextView) findViewById(R.id.cash_amount_question);
        cash_amount_question.setOnClickListener(this);
        cash_rule_instruction = (TextView) findViewById(R.id.cash_rule_instruction);
        cash_rule_instruction.setOnClickListener(this);
        //校验小数点保留俩位
        MeTools.setPricePoint(et_cash_money);
        // Debounces fee requests: each edit cancels the pending mTask, and a non-empty result
        // reschedules it 500 ms later, so typing "1000" quickly sends one request for "1000".
        et_cash_money.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // enterAmount is the raw text that mTask later sends as the fee request's amount
                // parameter.
                enterAmount = s.toString();
                // mTask is a field initialized at construction, before onCreate runs, so it is set
                // by the time any edit happens.
                if (mTask != null) {
                    handler.removeCallbacks(mTask);
                }

                if (TextUtils.isEmpty(s.toString())) {
                    tv_cash_fee.setText("0");
                    tv_actual_amount.setText("0");
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    // Empty text is not scheduled, so clearing the field only zeroes the two
                    // result views.
                    handler.postDelayed(mTask, 500);
                }
            }

            // Computes the fee locally: for example 3000 × 0.002 = 6.00; 100 gives 0.2, raised to
            // 2.00; 10000 gives 20, capped at 10.00; the result is rounded half-up to two
            // decimals.
            public void handler_money() {
                double num = Double.parseDouble(et_cash_money.getText().toString());
                money_num = num * 0.002;
                if (money_num >= 10) {
                    money_num = 10.0;
                }
                if (money_num <= 2) {
                    money_num = 2.0;
                }
                // The double is wrapped in BigDecimal so that setScale can apply half-up rounding
                // to two decimal places for display.
                BigDecimal big = new BigDecimal(money_num);
                big = big.setScale(2, BigDecimal.ROUND_HALF_UP); //保留2位小数，“四舍五入”
                tv_cash_fee.setText(big.toString() + "元");
                tv_actual_amount.setText(big.toString() + "元");
            }
        });

        main_head_title.setText("自助提现");
        main_head_back.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);
        cash_next.setOnClickListener(this);

    }

    /**
     * Posted on the same handler as the response messages, so the fee request starts on the main
     * thread 500 ms after the last edit.
     */
    private Runnable mTask = new Runnable() {
        public void run() {
            getCasshFee(enterAmount);
        }
    };

    /**
     * Stores the trimmed field text in cashAmount, which the handler later subtracts the fee from.
     * The amount parameter sent to the server is the untrimmed text captured by the watcher.
     */
    protected void getCasshFee(String amount) {
        // Read before the network and busy checks, so cashAmount reflects the latest text even
        // when no request is sent.
        cashAmount = et_cash_money.getText().toString().trim();
        if (!MeTools.isNetAvail(UICash.this)) {
            MeTools.toastNoNetWork(UICash.this);
            return;
        }

        // A request already in progress makes this call return silently; the typed amount gets no
        // quote unless the field changes again after the flag clears.
        if (isSending) {
            return;
        } else {
            isSending = true;
        }

        // No handler message follows this return, so isSending is cleared here.
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UICash.this, "用户编号为空");
            isSending = false;
            return;
        }
        try {
            String url = MeA.LEFU_CUSTOMERAPP + "/zztx/queryProductAmount";
            MeA.i("获取产品费用");
            OkHttpUtils.post()
                    .url(url)
                    .addParams("loginKey", AppContext.getLoginKey())
                    .addParams("customerNo", AppContext.getCustomerNo())
                    .addParams("amount", amount).build()
                    .execute(new GenericsCallback<CashFeeBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // The error path posts nothing to the handler, so isSending has to be
                            // cleared here.
                            isSending = false;
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeTools.showToast(UICash.this, e.toString());
                            }
                        }

                        @Override
                        public void onResponse(CashFeeBean cashFeeBean, int id) {
                            // A response with an empty success flag is shown as a toast without
                            // posting to the handler, so isSending is cleared here.
                            if (!TextUtils.isEmpty(cashFeeBean.success)) {
                                if (cashFeeBean.success.equals("true")) {
                                    UIHelper.sendMsgToHandler(handler, GET_CASH_FEE_SUCCESS, cashFeeBean.productFee);
                                } else {
                                    UIHelper.sendMsgToHandler(handler, GET_CASH_FEE_FAILED, cashFeeBean.reason);
                                }
                            } else {
                                isSending = false;
                                MeTools.showToast(UICash.this, "获取产品费用失败");
                            }

                        }
                    });
        } catch (Exception e) {
            MeA.e("msg center register Jpush exception" + e);
        }


    }

    @Override
    public void onClick(View V) {
        // Dispatches on view id: the back arrow, the header's right-hand text (detail screen), the
        // submit row, the rules text and the limit question.
        switch (V.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.main_head_right_text:
                startActivity(new Intent(UICash.this, UICashDetail.class));
                break;
            case R.id.cash_next:
                cashAmount = et_cash_money.getText().toString().trim();
                // Empty input stops here, before parseDouble could be reached with an empty
                // string.
                if (TextUtils.isEmpty(cashAmount)) {
                    MeTools.showToast(UICash.this, getString(R.string.cash_available_empty));
                    return;
                }
                // Both values are parsed as doubles; an amount of 1200 against a balance of 1000
                // is rejected before any request is made.
                if (Double.parseDouble(cashAmount) > Double.parseDouble(cashAvailable)) {
                    MeTools.showToast(UICash.this, getString(R.string.cash_available_more));
                    return;
                }
                sendCashData(cashAmount);

                break;
            case R.id.cash_rule_instruction:
                showInstructiondialog();
                break;

            case R.id.cash_amount_question:
                // The last case has no break; nothing follows it in the switch.
                queryCashRule();

        }
    }

    private void sendCashData(String amount) {
        if (!MeTools.isNetAvail(UICash.this)) {
            MeTools.toastNoNetWork(UICash.this);
            return;
        }

        // A second tap while any request is pending shows a notice instead of submitting again.
        if (isSending) {
            MeTools.closeDialog();
            MeTools.showToast(UICash.this, "正在处理上一次请求");
            return;
        } else {
            isSending = true;
        }

        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UICash.this, "用户编号为空");
            isSending = false;
            return;
        }

        // Accepts 1000 through 50000 inclusive: 999.99 and 50000.01 are rejected, while 1000 and
        // 50000 pass, and the flag is released before returning.
        if (Double.parseDouble(amount) < 1000 || Double.parseDouble(amount) > 50000) {
            MeTools.showToast(UICash.this, "提现金额应在1000-50000之间");
            isSending = false;
            return;
        }
        try {
            // The progress dialog opens only after every local check has passed, so the early
            // returns above have no dialog to close.
            MeTools.showDialog(UICash.this);
            String url = MeA.LEFU_CUSTOMERAPP + "/zztx/selfHelpMoney";
            MeA.i("获取产品费用");
            OkHttpUtils.post()
                    .url(url)
                    .addParams("loginKey", AppContext.getLoginKey())
                    .addParams("customerNo", AppContext.getCustomerNo())
                    .addParams("amount", amount).build()
                    .execute(new GenericsCallback<CheckCustomerBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog();
                            isSending = false;
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeTools.showToast(UICash.this, e.toString());
                            }
                        }

                        @Override
                        public void onResponse(CheckCustomerBean checkCustomerBean, int id) {
                            // An empty success flag gets no handler message, so the dialog and
                            // flag are released here; otherwise the handler does both when it
                            // receives the posted message.
                            if (TextUtils.isEmpty(checkCustomerBean.success)) {
                                MeTools.closeDialog();
                                isSending = false;
                            }
                            if (!TextUtils.isEmpty(checkCustomerBean.success)) {
                                if (checkCustomerBean.success.equals("true")) {
                                    UIHelper.sendMsgToHandler(handler, CASH_APPLY_SUCCESS);
                                } else {
                                    UIHelper.sendMsgToHandler(handler, CASH_APPLY_FAILED, checkCustomerBean.reason);
                                }
                            }

                        }
                    });
        } catch (Exception e) {
            MeA.e("msg center register Jpush exception" + e);
        }
    }

    /**
     * Fetches the balance and the limit breakdown for the question dialog; success posts the whole
     * bean to the handler, which passes it to showQuestiondialog.
     */
    protected void queryCashRule() {
        if (!MeTools.isNetAvail(UICash.this)) {
            MeTools.toastNoNetWork(UICash.this);
            return;
        } else {
            // The dialog is shown before the busy check; the customer-number failure below closes
            // it again.
            MeTools.showDialog(UICash.this);
        }
        if (isSending) {
            return;
        } else {
            isSending = true;
        }

        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UICash.this, "用户编号为空");
            MeTools.closeDialog();
            isSending = false;
            return;
        }
        try {
            String url = MeA.LEFU_CUSTOMERAPP + "/zztx/detailedBalance";
            MeA.i("查询提现额度规则");
            OkHttpUtils.post()
                    .url(url)
                    .addParams("loginKey", AppContext.getLoginKey())
                    .addParams("customerNo", AppContext.getCustomerNo()).build()
                    .execute(new GenericsCallback<CashBalanceBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog();
                            isSending = false;
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeTools.showToast(UICash.this, e.toString());
                            }
                        }

                        @Override
                        public void onResponse(CashBalanceBean cashBalanceBean, int id) {
                            if (!TextUtils.isEmpty(cashBalanceBean.success)) {
                                if (cashBalanceBean.success.equals("true")) {
                                    // The bean itself is the message object, so the handler casts
                                    // msg.obj back to CashBalanceBean.
                                    UIHelper.sendMsgToHandler(handler, GET_BALANCE_DETAIL_SUCCESS, cashBalanceBean);
                                } else {
                                    UIHelper.sendMsgToHandler(handler, GET_BALANCE_DETAIL_FAILED, cashBalanceBean.reason);

                                }
                            } else {
                                // With no success flag, the dialog is closed and isSending
                                // cleared here directly.
                                MeTools.closeDialog();
                                isSending = false;
                                MeTools.showToast(UICash.this, "获取余额详情失败");
                            }

                        }
                    });
        } catch (Exception e) {
            MeA.e("msg center register Jpush exception" + e);
        }

    }

    /**
     * 提现规则说明
     */
    private void showInstructiondialog() {
        DialogInterface.OnClickListener negBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        };
        // show() runs before getWindow().setContentView, so the custom layout replaces the
        // dialog's default content once the window exists.
        final AlertDialog registerDes = new AlertDialog.Builder(this).create();
        registerDes.show();
        Window win = registerDes.getWindow();
        win.setContentView(R.layout.me_cash_instruction_dialog);
        // The confirm button only dismisses the dialog; the activity stays open.
        win.findViewById(R.id.instru_cash_sure).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        registerDes.dismiss();
                    }
                });
    }

    /**
     * 额度限制提示
     */
    private void showQuestiondialog(CashBalanceBean cashBalanceBean) {
        DialogInterface.OnClickListener negBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        };
        // Same show-then-replace-content pattern as the rules dialog, using the question layout.
        final AlertDialog registerDes = new AlertDialog.Builder(this).create();
        registerDes.show();
        Window win = registerDes.getWindow();
        // The four values from the response fill the layout's text views, each followed by the
        // currency unit.
        win.setContentView(R.layout.me_cash_question_dialog);
        ((TextView) win.findViewById(R.id.tv_available_balance)).setText(cashBalanceBean.accountAvailableBalance + "元");
        ((TextView) win.findViewById(R.id.tv_customer_limitation)).setText(cashBalanceBean.merchantProductLimits + "元");
        ((TextView) win.findViewById(R.id.tv_facilitator_limitation)).setText(cashBalanceBean.serviceProviderProductLimits + "元");
        ((TextView) win.findViewById(R.id.tv_card_limitation)).setText(cashBalanceBean.merchantCardSettlementLimit + "元");
        // Dismissing leaves the amount field and the fee views as they were.
        win.findViewById(R.id.cash_sure).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        registerDes.dismiss();
                    }
                });
    }


    // 重写返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 重写销毁事件
    @Override
    protected void onDestroy() {
        // Closes any progress dialog still open from a pending request before the activity is torn
        // down.
        MeTools.closeDialog();
        super.onDestroy();
    }

    //重新查询可提现余额
    private void checkBalance() {
        if (!MeTools.isNetAvail(UICash.this)) {
            MeTools.toastNoNetWork(UICash.this);
            return;
        } else {
            // Like queryCashRule, the dialog appears before the busy check.
            MeTools.showDialog(UICash.this);
        }
        if (isSending) {
            return;
        } else {
            isSending = true;
        }

        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UICash.this, "用户编号为空");
            MeTools.closeDialog();
            isSending = false;
            return;
        }
        try {
            String url = MeA.LEFU_CUSTOMERAPP + "/zztx/selAccountState";
            MeA.i("重新查询剩余可提现金额");
            // Pauses the calling thread for 500 ms before the query is sent; an interrupt is
            // caught by the surrounding catch and the request is skipped.
            Thread.sleep(500);
            OkHttpUtils.post()
                    .url(url)
                    .addParams("loginKey", AppContext.getLoginKey())
                    .addParams("customerNo", AppContext.getCustomerNo()).build()
                    .execute(new GenericsCallback<CheckCustomerBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog();
                            isSending = false;
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeTools.showToast(UICash.this, e.toString());
                            }
                        }

                        @Override
                        public void onResponse(CheckCustomerBean checkCustomerBean, int id) {
                            // Same split as in sendCashData: an empty flag is handled here, and
                            // any other response is left for the handler to close the dialog and
                            // clear the flag.
                            if (TextUtils.isEmpty(checkCustomerBean.success)) {
                                MeTools.closeDialog();
                                isSending = false;
                            }
                            if (!TextUtils.isEmpty(checkCustomerBean.success)) {
                                if (checkCustomerBean.success.equals("true")) {
                                    MeA.i("重新请求可提现余额------" + checkCustomerBean.cashAvailable);
                                    // Posts only the balance string; the handler puts it between
                                    // the hint's prefix text and the currency unit.
                                    UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_SUCCESS, checkCustomerBean.cashAvailable);
                                } else {
                                    UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_FAILED, checkCustomerBean.reason);
                                }
                            }

                        }
                    });
        } catch (Exception e) {
            MeA.e("msg center register Jpush exception" + e);
        }

    }
}
