/*
 * Shows the account balance, fetched from a backend endpoint on a worker thread and delivered to a
 * main-thread Handler. The fetch runs in onCreate, on pull-to-refresh, and in onResume while
 * AppContext.KCisNeedLoad is set; a successful load clears that flag. The isSending field stops
 * overlapping requests, and the handler resets it, closes the progress dialog and stops the
 * refresh indicator on every result. Buttons open the agreement, account, balance and recharge
 * screens, and the phone recharge button needs a loaded balance.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.flowrecharge.RechargeFlowActivity;
import com.rennemex.kdbib.AppManager;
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
 * 快充 Activity
 */

public class UIKcMain extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    private TextView money;

    /**
     * Balance text taken from resultValue. It stays null until a successful load, and phone
     * recharge is refused while it is empty.
     */
    private String balance;

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Message codes for the handler; the worker thread sends one of them per request.
     */
    private static final int LOAD_SUCCESS = 8960; // 获取快充余额成功
    private static final int LOAD_FAIL = 8961; // 获取快充余额失败

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with AppManager's activity list.
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_kc_main);
        initViews();
        loadata();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        money = (TextView) findViewById(R.id.kc_main_money);
        findViewById(R.id.kc_main_xy).setOnClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.kc_main_sw);
        mSwipeLayout.setOnRefreshListener(this);

        // 设置下拉圆圈上的颜色
        mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
        /*
         * 各种功能
         */
        findViewById(R.id.kc_main_zh_set).setOnClickListener(this);
        findViewById(R.id.kc_main_yezc).setOnClickListener(this);
        findViewById(R.id.kc_main_sjcz).setOnClickListener(this);
        findViewById(R.id.kc_main_qbcz).setOnClickListener(this);
        findViewById(R.id.kc_main_more).setOnClickListener(this);
    }

    private boolean isSending = false;

    private void loadata() {

        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.network_not_connected));
        } else {
            // The dialog is shown even when a request is already in flight, and the handler closes
            // it when that request's result arrives.
            MeTools.showDialog(this);
            // isSending is set here and cleared in the handler, both on the main thread, so a
            // second call while a request runs starts no new thread.
            if (!isSending) {
                isSending = true;
                new Thread() {
                    @Override
                    public void run() {

                        try {

                            Map<String, Object> valuePairs7 = new HashMap<String, Object>();
                            valuePairs7.put("customerNo", AppContext.getCustomerNo());

                            // Posts customerNo with the login key. Any exception, whether from the
                            // network or from parsing, becomes LOAD_FAIL; non-success result codes
                            // are handled in the handler instead.
                            String content = Caller.doPost1(valuePairs7, AppContext.getLtLoginKey(),
                                    MeA.LEFU_CUSTOMERAPP + "vas/getbalancebycustomerno");
                            ResponseKcBean res = LefuTMsgParser.parseResponseKcBean(content);
                            UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS, res);

                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
                        }
                    }
                }.start();
            }
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so this Handler runs its
     * messages there and can touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            // 更新状态
            isSending = false;
            mSwipeLayout.setRefreshing(false);
            switch (msg.what) {
            case LOAD_SUCCESS:
                ResponseKcBean resb = (ResponseKcBean) msg.obj;
                // resultCode "0" is success, "1" shows the server's own message, and any other
                // code shows the generic failure text with "E0" appended.
                if ("0".equals(resb.resultCode)) {
                    AppContext.KCisNeedLoad = false;
                    // The text is stored as received, thousands separators included, and is shown
                    // as-is.
                    balance = resb.resultValue;
                    MeA.i("balance--快充余额---" + balance);
                    money.setText(balance);
                } else if ("1".equals(resb.resultCode)) {
                    MeTools.showToast(UIKcMain.this, resb.resultMsg);
                } else {
                    MeTools.showToast(UIKcMain.this, getString(R.string.hqb_getmsg_failed) + "E0");
                }
                break;
            // HANDLE_ERR carries a WSError; error code KC_TY_FAILED goes to the common error
            // handler, and other codes fall back to the error's message.
            case MeA.HANDLE_ERR:
                WSError wsError = (WSError) msg.obj;
                if (wsError.getErrCode() == MeA.KC_TY_FAILED) {
                    UIHelper.commErrProcess(UIKcMain.this, wsError);
                } else if (!MeTools.showCommonErr(UIKcMain.this, wsError)) {
                    // 其他异常
                    MeTools.showToast(UIKcMain.this, wsError.getMessage());
                }
                break;
            case LOAD_FAIL:
                MeTools.showToast(UIKcMain.this, getString(R.string.kc_err1));
                break;
            }
        }
    };
    

    @Override
    protected void onResume() {
        // The load happens before super.onResume. On the first resume after onCreate, isSending
        // usually blocks a second request, and the flag stays set until a successful load clears
        // it.
        if (AppContext.KCisNeedLoad) {
            loadata();
        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
        case R.id.kc_main_xy:
            Intent intent2 = new Intent(this, UIKcXy.class);
            intent2.putExtra("flag", "xy_show");
            startActivity(intent2);
            break;
        case R.id.kc_main_zh_set:
            startActivity(new Intent(this, UIKcAccount.class));
            break;
        case R.id.kc_main_yezc:
            startActivity(new Intent(this, UIKCyezc.class));
            break;
        case R.id.kc_main_sjcz:
            if (!TextUtils.isEmpty(balance)) {
                // Commas are stripped before parsing, so "1,234.50" becomes 1234.5 and is passed
                // as a double in the "balance" extra.
                double money = Double.parseDouble(balance.replace(",", ""));
                Intent intent = new Intent(this, UIKcRechargePhone.class);
                intent.putExtra("balance", money);
                startActivity(intent);
            } else {
                MeTools.showToast(UIKcMain.this, getString(R.string.kc_err1));
            }
            break;
        case R.id.kc_main_qbcz:
            startActivity(new Intent(this, RechargeFlowActivity.class));
            break;
        case R.id.kc_main_more:
            // This entry only shows a toast and opens no screen.
            MeTools.showToast(this, getString(R.string.kc_main_jqqd));
            break;
        default:
            break;
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the same load path, and the handler turns the refresh indicator
        // off.
        loadata();
    }

}
