/*
 * Loads the customer's base credit-verification info once on creation and shows the returned
 * product name and amount. getBaseInfo checks the customer number, the network and a busy flag,
 * then posts the request on a background thread. The parsed reply reaches mHandler as message
 * 1109, and any failure reaches it as HANDLE_ERR carrying a WSError. The handler closes the
 * progress dialog in both cases before it fills the views or reports the error.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditRzFirstData;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIRzLimitICSuccResult extends Activity implements View.OnClickListener {
    private TextView tv_pro_name, tv_pro_limit;
    /**
     * Set before the request thread starts and cleared in the error paths; while set, another
     * getBaseInfo call only shows a "busy" toast.
     */
    private boolean isRzing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_limit_result);
        initView();
        getBaseInfo();
    }

    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        tv_pro_limit = (TextView) findViewById(R.id.tv_pro_limit);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    /**
     * 获取认证提额前例行问询信息
     */
    private void getBaseInfo() {
        // Each failed precondition shows a toast and returns before any dialog is shown, so
        // nothing needs closing.
        if (!checkParam()) {
            return;
        }
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToastLong(this, getString(R.string.no_net_conn));
            return;
        }
        if (isRzing) {
            MeTools.showToast(this, "正在处理上一次请求");
            return;
        }
        isRzing = true;
        MeTools.showDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("customerNo", AppContext.getCustomerNo());
                    // The reply is parsed into CreditRzFirstData and sent as 1109; parse or other
                    // unexpected errors are turned into a WSError with code FINAL_ERR.
                    String strJsonResult = Caller.doPost1(map, null, AppConfig2.LEFU_CUSTOMERAPP + "/posCustGetBaseInfo");
                    CreditRzFirstData baseInfo = LefuTMsgParser.parseCreditRzFirstData(strJsonResult);
                    // 1109 is the success message code that mHandler matches; the parsed object
                    // travels in msg.obj.
                    UIHelper.sendMsgToHandler(mHandler, 1109, baseInfo);

                } catch (WSError e) {
                    isRzing = false;
                    UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
                } catch (Exception e) {
                    isRzing = false;
                    AppConfig2.e("final err,", e);
                    UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                }
            }
        }.start();
    }

    private boolean checkParam() {
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return false;
        }
        return true;
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1109:
                    MeTools.closeDialog();
                    CreditRzFirstData baseInfo = (CreditRzFirstData) msg.obj;
                    // A null parse result only closes the dialog and leaves the views empty.
                    if (baseInfo != null) {
                        processData(baseInfo);
                    }
                    break;
                case MeA.HANDLE_ERR:
                    MeTools.closeDialog();
                    WSError wsError = (WSError) msg.obj;
                    // Error code 784 goes to commErrProcess and stops there. Otherwise
                    // showCommonErr gets a chance to handle the error, and only if it returns
                    // false is the raw message shown as a toast.
                    if (wsError.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzLimitICSuccResult.this, wsError);
                        return;
                    }
                    if (MeTools.showCommonErr(UIRzLimitICSuccResult.this, wsError))
                        return;
                    MeTools.showToastLong(UIRzLimitICSuccResult.this, wsError.getMessage());
                    break;
            }
        }
    };

    protected void processData(CreditRzFirstData baseInfo) {
        // Only the "00" code fills the views, and a null name or amount leaves that view's text
        // unchanged; any other code shows the server's msg.
        if (TextUtils.equals("00", baseInfo.code)) {
            if (tv_pro_name != null && baseInfo.expectProName != null) {
                tv_pro_name.setText(baseInfo.expectProName);
            }
            if (tv_pro_limit != null && baseInfo.amount2 != null) {
                tv_pro_limit.setText(baseInfo.amount2);
            }
        }else {
            MeTools.showToastLong(this,baseInfo.msg);
        }
    }
}
