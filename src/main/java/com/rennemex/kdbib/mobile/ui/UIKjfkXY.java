/*
 * Presents the fast-pay agreement from the bundled kjsk_xy.html asset. Once the user ticks the
 * checkbox and confirms, it asks the server to open fast pay for the current customer. openKjsk
 * posts customerNo with the LOGINKEY on a background thread and reports back through handler,
 * which runs on the main thread and is the only place the progress dialog is closed and isSending
 * is cleared. A result code of "00" moves on to UIkjfkMain and closes this screen; any other
 * outcome stays here with a toast.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class UIKjfkXY extends BasicActivity implements View.OnClickListener {
    private static final int OPEN_SUCCESS = 25120;
    private static final int OPEN_FAIL = 25121;
    /**
     * True from the start of an openKjsk request until handler receives any message, so repeated
     * taps during a request start no second thread.
     */
    private boolean isSending = false;
    private WebView webView;
    private CheckBox box;
    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views and start activities. Each message first closes the dialog and clears isSending,
     * whatever its code.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case OPEN_SUCCESS:
                    String result = (String) msg.obj;
                    // The "result" value parsed from the reply; any other value, including null,
                    // falls to the failure toast.
                    if ("00".equals(result)) {
                        Intent intent = new Intent(UIKjfkXY.this, UIkjfkMain.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Tools.showToast(UIKjfkXY.this, "开通失败");
                    }
                    break;
                case OPEN_FAIL:
                    Tools.showToast(UIKjfkXY.this, getString(R.string.hqb_at_open_fail));
                    break;
                // Carries the WSError from the worker. Code KJSK_XY_FAILED goes to commErrProcess.
                // Otherwise common handling is tried, then the error message is shown.
                case A.HANDLE_ERR:
                    WSError error = (WSError) msg.obj;
                    if (error.getErrCode() == A.KJSK_XY_FAILED) {
                        UIHelper.commErrProcess(UIKjfkXY.this, error);
                    } else if (!Tools.showCommonErr(UIKjfkXY.this, error))
                        Tools.showToast(UIKjfkXY.this, error.getMessage());
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_xy);
        initViews();
        loadData();
    }

    private void loadData() {
        String str = "";
        try {
            // If the asset can't be read, the IOException is only logged and str stays empty, so
            // the WebView shows a blank page rather than failing.
            str = Tools.readData(getAssets().open("kjsk_xy.html"), "UTF-8");
        } catch (IOException e) {
            A.e("", e);
        }
        // The asset base URL lets relative links in the HTML resolve to other files in assets.
        webView.loadDataWithBaseURL("file:///android_asset/", str, "text/html",
                "utf-8", null);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.kjsk_kt_kjsk));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
        box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
        findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
    }

    private void openKjsk() {
        if (!Tools.isNetAvail(UIKjfkXY.this)) {
            Tools.showToast(UIKjfkXY.this,
                    getString(R.string.network_not_connected));
            return;
        }
        // Tools.showDialog is called before the isSending check, so it also runs for a tap that
        // starts no request.
        Tools.showDialog(this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        String result = Caller.doPost1(params,
                                AppContext.getLtLoginKey(),
                                A.LEFU_CUSTOMERAPP
                                        + "fastPay/openFastPay");
                        String key = "result";
                        String res = LefuTMsgParser
                                .paraseObjectKey(result, key);
                        // Any parsed result, including a refusal code, goes out as OPEN_SUCCESS,
                        // and the handler decides by comparing it with "00". A WSError is routed
                        // to HANDLE_ERR with its error code, and any other exception to OPEN_FAIL.
                        UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, res);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler,
                                A.HANDLE_ERR, e);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
                    }
                }
            }.start();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kjsk_open_ok:
                // The agreement must be ticked before any network call; otherwise only a reminder
                // toast is shown.
                if (box.isChecked()) {
                    openKjsk();
                } else {
                    Tools.showToast(UIKjfkXY.this,
                            getString(R.string.kjsk_select_box));
                }
                break;
            default:
                break;
        }
    }
}
