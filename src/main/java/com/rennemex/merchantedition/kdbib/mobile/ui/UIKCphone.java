/*
 * Collects a mobile number and submits it with the customer number to open a value-added service.
 * A tap on the submit button checks that the field is not empty and that it passes isMobileNO.
 * openKC then posts the request on a worker thread and reports the parsed response, a WSError, or
 * any other exception to the handler. The handler closes the progress dialog and clears isSending.
 * It then opens the result screen, shows the server message, or shows an error.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIKCphone extends Activity implements View.OnClickListener {
    /**
     * Guards openKC against overlapping requests. It is set before the worker starts and cleared
     * only in the handler.
     */
    private boolean isSending = false;
    private EditText cellPhone;

    /**
     * Message codes for the open request; HANDLE_ERR is shared for WSError and must not clash
     * with these.
     */
    private static final int OPEN_SUCCESS = 25376;
    private static final int OPEN_FAIL = 25377;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kc_phone);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_xy_cell_btn).setOnClickListener(this);

        cellPhone = (EditText) findViewById(R.id.kc_xy_cellphones);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kc_xy_cell_btn:

                // Empty input and malformed input get different toasts. Only a number that passes
                // isMobileNO reaches openKC.
                if (!TextUtils.isEmpty(cellPhone.getText().toString())) {
                    if (isMobileNO(cellPhone.getText().toString())) {
                        openKC();

                    } else {
                        MeTools.showToast(this, getString(R.string.kjsk_check_cellphone_type));
                    }
                } else {
                    MeTools.showToast(this, getString(R.string.kjsk_check_cellphone));

                }
                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    // 校验手机号
    public static boolean isMobileNO(String mobiles) {
        // Requires exactly 11 characters: a leading 1, a second character from the bracket class,
        // then nine digits. For example, 13812345678 passes, 12812345678 fails on its second
        // digit, and any 10-digit number fails on length.
        Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * 提交手机号开通增值服务
     */
    private void openKC() {
        // 判断网络
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.network_not_connected));
            return;
        }
        // Shown before the isSending check, so a repeated tap while a request is pending shows the
        // dialog again and returns without a second request.
        MeTools.showDialog(this);
        if (isSending) {
            return;
        }
        isSending = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Map params = new HashMap();
                    params.put("customerNo", AppContext.getCustomerNo());
                    params.put("phone", cellPhone.getText().toString());
                    String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                            MeA.LEFU_CUSTOMERAPP + "vas/openvasforapp");
                    // The parsed response is posted as OPEN_SUCCESS whatever its resultCode, and
                    // the handler decides what the code means.
                    ResponseKcBean obj = LefuTMsgParser.parseResponseKcBean(rev);
                    UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, obj);
                } catch (WSError e) {
                    UIHelper.sendMsgToHandler(handler,
                            MeA.HANDLE_ERR, e);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
                }
            }
        }.start();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            // Reset on every message so the user can retry after success, failure or error.
            isSending = false;
            switch (msg.what) {
                case OPEN_SUCCESS:
                    ResponseKcBean obj = (ResponseKcBean) msg.obj;
//                    resultCode  响应码;
//                            0: 成功
//                            1:失败
                    if ("0".equals(obj.resultCode)) {
                        // Code 0 opens the result screen in its open_kc state and closes this one.
                        // Code 1 shows the server message. Any other code only closes the dialog
                        // and leaves the screen as it is.
                        Intent intent = new Intent(UIKCphone.this, UIKcSuccessOrFail.class);
                        intent.putExtra("state", "open_kc");
                        startActivity(intent);
                        finish();
                    } else if ("1".equals(obj.resultCode)) {
                        // Appending an empty string turns a null message into the text "null"
                        // instead of passing null to the toast.
                        MeTools.showToast(UIKCphone.this, obj.resultMsg + "");
                    }
                    break;
                case OPEN_FAIL:
                    // Any exception other than WSError shows the generic failure text with E0
                    // appended.
                    MeTools.showToast(UIKCphone.this, getString(R.string.hqb_at_open_fail) + "E0");
                    break;
                case MeA.HANDLE_ERR:
                    WSError e = (WSError) msg.obj;
                    if (e != null) {
                            // errCode KC_TY_FAILED goes to the shared error handler, unlike 1097
                            // in the card screen.
                            if (e.getErrCode() == MeA.KC_TY_FAILED) {
                                UIHelper.commErrProcess(UIKCphone.this, e);
                            } else if (!MeTools.showCommonErr(UIKCphone.this, e)) {
                                MeTools.showToast(UIKCphone.this, e.getMessage());
                            }
                    }
                    break;
                default:
                    break;
            }
        }

    };
}
