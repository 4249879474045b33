/*
 * Runs a settlement for the current terminal and then re-signs it in, loading fresh working keys
 * and batch and trace numbers into whichever card reader AppContext reports. onCreate starts a 60
 * second countdown and a worker thread. The thread sends a SETTLE message carrying the "domain48"
 * intent extra through BusinessTransImpl. A 0 or 1 at the end of the reply's field 48 triggers a
 * SIGN_IN request, and its switching data is split into pinKey and macKey. A per-device chain then
 * loads both keys, updates AppContext.batchNo and systemTrackingNumber and writes them back to the
 * reader. Every outcome is posted to handler, which clears sending and shows the text through
 * payedResult.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.dspread.xpos.QPOSService;
import com.zaldalia.p27.lib.lefu.LoadMacKeyListener;
import com.zaldalia.p27.lib.lefu.LoadPinKeyListener;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.dornenex.pos.listener.SetUserDataListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.dornenex.pos.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class Paying extends Activity implements View.OnClickListener,
        InteractWithPos {
    /**
     * Drives the seconds label and ends the screen on its own. It runs for the 60000 ms and 1000
     * ms interval that paying() passes in, and is cancelled by payedResult or by any handler
     * message.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // mc is this same timer. On expiry the result screen shows the operator-timeout text,
            // with the network error text as its format argument.
            if (mc != null) {
                mc.cancel();
            }
            Paying.this.payedResult(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59400 ms left shows "59" and the final
            // partial second shows "0".
            second.setText("" + millisUntilFinished / 1000);
            // For N38 the device presence is re-checked on every tick. If AppContext.posExist
            // turns false mid-flow, the screen switches to device_out within about one second
            // instead of waiting out the full minute.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38
                    && !AppContext.posExist) {
                Paying.this.payedResult(getString(R.string.device_out));
                if (mc != null) {
                    mc.cancel();
                }
            }
        }
    }

    /**
     * 操作成功
     */
    private static final int OPERATE_SUCCESS = 100;
    /**
     * 操作失败
     */
    private static final int OPERATE_FAILED = -100;

    /* 连接pos机 */
    private static final int POS_STANDBY = -5;
    /**
     * 签到失败需要注入密钥
     */
    private static final int SIGN_IN_FAILED_NEED_MK = -101;
    /**
     * 连接pos机失败
     */
    private static final int DEVICE_ERROR = -102;

    /**
     * Posted once the last batch or trace write succeeds (or, for QPOS, when parameters are set);
     * the handler shows payed_success.
     */
    private static final int PAYED_SUCCESS = 1;
    /**
     * 支付失败
     */
    private static final int PAYED_FAILED = -1;
    /**
     * 签到失败
     */
    private static final int SIGN_IN_FAILED = -2;

    /**
     * Posted for a network TimeOutException and for device-side timeout callbacks; the handler
     * shows the error_code_68 text.
     */
    private static final int TIME_OUT = -3;
    /**
     * 手机端计算MAC获取密钥认证失败
     */
    private static final int MAC_ERROR_PHONE = -6;

    /**
     * 返回报文8583计算MAC失败
     */
    private static final int MAC_ERROR_MSG8583 = -7;

    /**
     * Its background is swapped to traded_success_bg by payedResult, for failures as well as
     * success.
     */
    private RelativeLayout contentArea;

    /**
     * Shown by payedResult at the end; its click goes through back(), which refuses to leave while
     * sending is true.
     */
    private Button backBtn;

    /**
     * countDownLabel is reused to carry the final result text, and second holds the remaining
     * whole seconds written by onTick.
     */
    private TextView countDownLabel, title, second;

    private ImageView payingLine;

    /**
     * Hidden by payedResult so only the result text and the back button stay visible.
     */
    private RelativeLayout countArea;
    /**
     * True while a network or device step is in flight. back() only shows a toast while it is set.
     * Every handler message and payedResult clear it, and so do the -1, -3 and -4 results of an
     * N38 key injection.
     */
    private boolean sending;
    /**
     * pinKey and macKey are the first and second halves of the sign-in switching data. domain48 is
     * read from the intent in setupViews and sent in the settlement. responseBatchNo is the
     * sign-in reply's batch, compared with AppContext.batchNo to decide between a new batch and
     * the next trace number.
     */
    private String macKey, pinKey, domain48, responseBatchNo;
    /**
     * Created and started in paying() only after the network and N38 presence checks pass, so it
     * can stay null when the screen ends early; every cancel call checks for null.
     */
    private MyCountDown mc;
    /**
     * Registered on AppContext.qpos in onResume; it receives the QPOS reader's id, work-key, MAC
     * and parameter results for this screen.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

    /**
     * Holds the 32 hex digit MAC key slice from processSignIn. It is stored through
     * AppContext.setTck only after the QPOS work-key update reports UPDATE_SUCCESS.
     */
    private String tck;

    /*************************************************************************
     * 设备是否处于初始化阶段，为true时密钥导入成功后继续处理批次号和流水号。
     */
    private boolean initing = true;
    private int injectMkNum = 1;
    /**
     * Compared only in onQposIdResult, where QPOS_STEP_GET_BATCN_NO makes a reader id result start
     * a new settlement.
     */
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * setupViews must run first: paying() can call payedResult straight away, which touches the
     * views, and buildPayMsg reads domain48, which setupViews fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_paying_layout);
        setupViews();
        paying();
    }

    /**
     * Starts the settlement, or ends the screen at once when it cannot start.
     */
    private void paying() {
        // With no network the result shows network_not_connected; no countdown is created and no
        // thread starts.
        if (MeTools.isNetAvail(this)) {
            // An absent N38 reader is rejected before the timer, so that failure also ends the
            // screen without a countdown.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38
                    && !AppContext.posExist) {
                sending = false;
                payedResult(getString(R.string.device_out));
                return;
            }
            // Allows 60 seconds for the whole settlement, sign-in and key loading chain, with a
            // label update each second.
            mc = new MyCountDown(60000, 1000);
            mc.start();

            sending = true;
            // BusinessTransImpl.send returns the reply directly, so the exchange runs off the UI
            // thread; results come back only through handler messages.
            new Thread() {
                @Override
                public void run() {
                    buildPayMsg();
                }
            }.start();

        } else {
            sending = false;
            payedResult(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds, sends and checks the SETTLE message on the worker thread. On success it moves on to
     * sign-in; every failure is posted to handler instead of being thrown.
     */
    private void buildPayMsg() {
        ExtendPayBean requestBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        requestBean.setTransType(TransType.SETTLE);

        // Uses the terminal's current trace and batch numbers from AppContext; these are the
        // values the sign-in path later resets or increments.
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setAdditionalData48(domain48);
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        // The operator value includes a trailing space, and the sign-in request sends the same
        // three characters.
        unionPayBean.setOperator("01 ");
        requestBean.setUnionPayBean(unionPayBean);
        MeA.i("extendPayBean--结算---" + requestBean);
        try {

            // This activity is passed as the InteractWithPos, which gives the encoder access to
            // generateMacWithPos; the sign-in encoding passes null instead.
            byte[] data = PosMessageEncoder
                    .encoding(requestBean, Paying.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // Session values from AppContext fill the outer envelope, and the encoded ISO 8583
            // bytes go in as its data.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            A.e("field5--" + requestTransBean.field5
                    + "--operatorCode--"
                    + requestTransBean.operatorCode);
            requestTransBean.setData(data);
            BusinessTransImpl client = new BusinessTransImpl();
            ResponseTransBean responseTransBean = client.send(requestTransBean);
            // The outer responseCode "00" means the envelope exchange succeeded. Only then is
            // msg8583 decoded, again with this activity as the InteractWithPos.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBeanRespons = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, Paying.this);
                String additionalData48 = unionPayBeanRespons.getAdditionalData48();
                // The return code is the last character of field 48. For example, a field ending
                // in "1" leads to signIn. An empty field makes substring(-1, 0) throw, and a null
                // field throws as well; both end in the generic Exception branch as PAYED_FAILED
                // with error_other_code.
                String returnCode = additionalData48.substring(additionalData48.length() - 1,
                        additionalData48.length());
                if ("0".equals(returnCode)
                        || "1".equals(returnCode)) {
                    MeA.i("returnCode-结算---" + returnCode);
                    // Sign-in runs on yet another thread; sending stays true and the countdown
                    // keeps running across the hand-off.
                    signIn();
                } else {
                    // Any other return code is shown as the text that mEMsgCodeMap holds for the
                    // decoded message's response code.
                    String msg = AppContext.mEMsgCodeMap.getByCode(
                            unionPayBeanRespons.getResponseCode(),
                            CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, PAYED_FAILED, msg);
                }

            } else if ("01".equals(responseTransBean.responseCode)
                    || "02"
                    .equals(responseTransBean.responseCode)) {
                MeA.e("PayingScreen-0");
                UIHelper.sendMsgToHandler(
                        handler,
                        PAYED_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                MeA.e("PayingScreen-1" + "---responseTransBean.responseCode" + responseTransBean.responseCode);
                UIHelper.sendMsgToHandler(
                        handler,
                        PAYED_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("PayingScreen-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("PayingScreen-3", e);
            // errorType 1 posts MAC_ERROR_PHONE; any other value posts MAC_ERROR_MSG8583.
            // startSignIn uses the same split.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);

            }

        } catch (Exception e) {
            MeA.e("PayingScreen-4", e);
            UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Binds the views and reads the settlement's field 48 value. If the intent has no "domain48"
     * extra, getStringExtra gives null and that is what buildPayMsg sends.
     */
    private void setupViews() {
        contentArea = (RelativeLayout) findViewById(R.id.content);
        countArea = (RelativeLayout) findViewById(R.id.count_araa);
        // The title id is taken from a different R class than the other views, so it must exist in
        // this layout under that id.
        title = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        payingLine = (ImageView) findViewById(R.id.line);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(this);
        domain48 = getIntent().getStringExtra("domain48");
    }

    /**
     * Runs startSignIn off the UI thread and marks the screen busy again, so the back key stays
     * blocked through key loading.
     */
    private void signIn() {
        new Thread() {
            public void run() {
                sending = true;
                startSignIn();
            }
        }.start();
    }

    /**
     * Sends the SIGN_IN request and splits the switching data into the two working keys. Success
     * goes on to updateWorkingKeys on this same thread; failures post SIGN_IN_FAILED, TIME_OUT, a
     * MAC code or PAYED_FAILED.
     */
    private void startSignIn() {
        ExtendPayBean requestBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        requestBean.setTransType(TransType.SIGN_IN);

        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // Sign-in differs from settlement in message type "00" and the net management code "001",
        // and it carries no field 48.
        unionPayBean.setMsgTypeCode("00");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setNetMngInfoCode("001");
        unionPayBean.setOperator("01 ");
        requestBean.setUnionPayBean(unionPayBean);
        try {
            // null is passed as the InteractWithPos, unlike the settlement encoding.
            byte[] data = PosMessageEncoder.encoding(requestBean, null);
            BusinessTransImpl client = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data);
            ResponseTransBean responseTransBean = client.send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBeanResponse = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, null);
                // Two checks apply: the outer envelope code and then the decoded message's own
                // response code must both be "00".
                if ("00".equals(unionPayBeanResponse.getResponseCode())) {

                    responseBatchNo = unionPayBeanResponse.getBatchNo();
                    String switchingData = unionPayBeanResponse.getSwitchingData();
                    // The key data is split into equal halves. For example, 80 characters give
                    // pinKey = chars 0..39 and macKey = chars 40..79. With an odd length such as
                    // 81, designation is 40 and macKey gets 41 characters. A null switchingData
                    // throws here and ends as PAYED_FAILED through the generic catch.
                    int len = switchingData.length();
                    int designation = len / 2;
                    pinKey = switchingData.substring(0, designation).toString();
                    macKey = switchingData.substring(designation, switchingData.length());
                    // Key loading starts only after responseBatchNo and both keys are set, because
                    // every device chain reads these fields.
                    updateWorkingKeys();
                } else {
                    String msg = AppContext.mEMsgCodeMap.getByCode(
                            unionPayBeanResponse.getResponseCode(),
                            CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, msg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02"
                    .equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // A timeout during sign-in posts TIME_OUT, so it shows the same error_code_68 text as
            // a settlement timeout.
            MeA.e("PayingScreen-5", e);
            handler.sendEmptyMessage(TIME_OUT);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("PayingScreen-6", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);

            }
        } catch (Exception e) {
            MeA.e("PayingScreen-7", e);
            // An unexpected exception here is reported as PAYED_FAILED with error_other_code, not
            // as SIGN_IN_FAILED.
            UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Turns the screen into its final state for any outcome. It clears sending so back() can
     * leave, sets AppContext.updateOrders, hides the countdown area, title and line, and shows msg
     * in orange (rgb 255, 108, 0) with 50 px bottom padding. It then reveals the back button and
     * cancels the timer. A later call overwrites the label with its own text.
     */
    private void payedResult(String msg) {
        sending = false;
        AppContext.updateOrders = true;
        contentArea.setBackgroundResource(R.drawable.traded_success_bg);
        countArea.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        payingLine.setVisibility(View.INVISIBLE);
        countDownLabel.setText(msg);
        countDownLabel.setTextColor(Color.rgb(255, 108, 0));
        countDownLabel.setPadding(0, 0, 0, 50);
        backBtn.setVisibility(View.VISIBLE);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Only the back button is handled; any other id falls through the switch and is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
        }
    }

    /**
     * While sending is true it only shows the trading toast and stays. Otherwise it opens
     * MeOrderScreen and finishes this screen, so the hardware back key and the button share one
     * rule.
     */
    private void back() {
        if (sending) {
            MeTools.showToast(Paying.this, getString(R.string.trading));
        } else {
            startActivity(new Intent(this, MeOrderScreen.class));
            finish();
        }
    }

    /**
     * Both volume keys are consumed by returning true. The back key goes through back(), so the
     * screen cannot be left while a step is pending; all other keys take the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the new pinKey and macKey into the connected reader, choosing the path by
     * AppContext.getMeCurrDevizeType(). N38 is driven directly on the calling thread. Every other
     * listed type runs its loader on a new thread, where any exception posts DEVICE_ERROR. A
     * device type outside these branches starts nothing, and the screen then ends through the
     * countdown.
     */
    protected void updateWorkingKeys() {

        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            if (AppContext.posExist) {
                // The MAC key goes in with the arguments 1, 1, 3, 3; injectPinkey uses 1, 1, 2, 2
                // for the PIN key.
                AppContext.deviceDao.injectKeyListener(
                        1,
                        1,
                        3,
                        3, macKey,
                        new EventListener.KeyListener() {

                            @Override
                            public void injectKeyResult(int result) {
                                // Result 0 chains to the PIN key. For -1, -3 and -4, sending is
                                // cleared but no message is posted, so the screen waits for the
                                // countdown. Any other value is ignored.
                                switch (result) {
                                    case 0:
                                        injectPinkey();
                                        break;
                                    case -1:
                                        sending = false;
                                        break;
                                    case -3:
                                        sending = false;
                                        break;
                                    case -4:
                                        sending = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void isTimeout(boolean timeout) {
                                // A device timeout is reported the same way as a network timeout.
                                if (timeout) {
                                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                                }
                            }
                        });
            } else {
                payedResult(getString(R.string.device_out));
            }

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        ldMacKeyAndPinKey();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {

            new Thread() {
                @Override
                public void run() {
                    try {
                        stMacKeyAndPinKey();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        nlMacKeyAndPinKey();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        processTYSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        processMFSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        processSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        processICSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            // DL reuses processICSignIn, which drives dlController for both keys.
            new Thread() {
                @Override
                public void run() {
                    try {
                        processICSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }
                }
            }.start();

        }

    }

    /**
     * 签到，导入密钥成功后回调mac密钥，导入密钥成功之后回调密钥导入结果
     */
    protected void processICSignIn() {
        MeA.i("  ============ ============   zhixingdao processSignIn ");
        // keyProcess pads the MAC key before it goes into key slot 0; the padding is described at
        // keyProcess.
        byte[] macBytes = keyProcess(macKey);
        AppContext.dlController.loadMacKey((byte) 0, macBytes, new LoadMacKeyListener() {
            final long temp = System.currentTimeMillis();

            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing) {
                    // This chains to icinjectPinkey, which loads the PIN key through dlController.
                    icinjectPinkey();
                }
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                // Error codes 51717, 51714 and 36357 post SIGN_IN_FAILED_NEED_MK. Any other code
                // posts SIGN_IN_FAILED with the ":E10#" tag and the numeric code appended. The MF
                // and TY MAC loaders use the same rule.
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E10#") + errCode);
                }
            }
        });
    }

    /**
     * 导入pin密钥
     */
    protected void icinjectPinkey() {
        MeA.i("  ============ ============   zhixingdao injectPinkey ");
        // The PIN key is padded the same way as the MAC key and goes into slot 0. Success runs
        // operateBatchNo only while initing is true.
        byte[] pin = keyProcess(pinKey);

        AppContext.dlController.loadPinKey((byte) 0, pin, new LoadPinKeyListener() {
            long temp = System.currentTimeMillis();

            @Override
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    operateBatchNo();

                }

            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                // Same three codes as the MAC step, but other errors are tagged ":E11#" so a PIN
                // failure can be told apart from a MAC failure.
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E11#") + errCode);
                }
            }
        });
    }

    /**
     * The listener is re-registered on every resume so QPOS callbacks reach this screen. Without a
     * qpos object nothing is registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppContext.qpos != null && listener != null) {
            AppContext.qpos.initListener(listener);
        } else {
            return;
        }
    }

    /**
     * C821 path. Both hex keys are converted directly, without keyProcess padding, and handed over
     * in one disperseWKey call. Success goes straight to operateBatchNo. Any error posts
     * SIGN_IN_FAILED with the "C821E01:" prefix and the 8583 MAC text, without the device error
     * code.
     */
    protected void stMacKeyAndPinKey() {
        byte[] mac = StringUtil.hexStr2Bytes(macKey);
        byte[] pinaak = StringUtil.hexStr2Bytes(pinKey);
        AppContext.controller.disperseWKey(
                0,
                null, mac, pinaak,
                new MPOSControllerCallback() {
                    public void onDisperseWKSuc() {
                        MeA.i("导入密钥成功");
                        operateBatchNo();
                    }

                    public void onError(int errCode, String errStr) {
                        MeA.i("导入mac密钥失败:" + errCode + "," + errStr);

                        UIHelper.sendMsgToHandler(
                                handler,
                                SIGN_IN_FAILED,
                                "C821E01:" + getString(R.string.error_msg_8583_mac));
                    }
                });
    }

    /**
     * ME30 path. Both keys are decoded with ISOUtils.hex2byte and sent together with 1, 3, 2. Code
     * 0 means success and leads to operateBatchNo. Any other code posts SIGN_IN_FAILED with the
     * "ME30E01:" prefix.
     */
    protected void nlMacKeyAndPinKey() {
        byte[] mac = ISOUtils.hex2byte(macKey);
        byte[] pinaak = ISOUtils.hex2byte(pinKey);
        AppContext.newLandPos.disperseWKey(mac, pinaak, 1, 3, 2,
                new DisperseWKeyListener() {
                    @Override
                    public void result(int code) {
                        if (code == 0) {
                            MeA.i("导入密钥成功");
                            operateBatchNo();
                        } else {
                            MeA.i("导入密钥失败:" + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SIGN_IN_FAILED,
                                    "ME30E01:" + getString(R.string.error_msg_8583_mac));
                        }

                    }
                });
    }

    /**
     * M35 and LD18 chain: MAC key, then ldPinkey, then operateBatchNo. Unlike the IC, MF and TY
     * chains, no step checks initing. Either failure posts the same "M35E01:" text.
     */
    protected void ldMacKeyAndPinKey() {
        byte[] macBytes = keyProcess(macKey);
        AppContext.landiMPOS.loadMacKey((byte) 0, macBytes, new com.landicorp.mpos.reader.BasicReaderListeners.LoadMacKeyListener() {
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                ldPinkey();
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                UIHelper.sendMsgToHandler(
                        handler,
                        SIGN_IN_FAILED,
                        "M35E01:" + getString(R.string.error_msg_8583_mac));
            }
        });
    }

    /**
     * MF path. It follows the IC chain's order and error codes: padded MAC key into slot 0, then
     * mfinjectPinkey while initing is true.
     */
    protected void processMFSignIn() {
        byte[] macBytes = keyProcess(macKey);
        AppContext.mfapi.MfloadMacKey((byte) 0, macBytes, new com.mf.mpos.lefu.LoadMacKeyListener() {
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing) {
                    mfinjectPinkey();
                }
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E10#") + errCode);
                }
            }
        });
    }

    /**
     * Loads the MF PIN key through mfapi; success stores the batch and trace numbers on the MF
     * reader.
     */
    protected void mfinjectPinkey() {
        byte[] pin = keyProcess(pinKey);
        AppContext.mfapi.MfloadPinKey((byte) 0, pin, new com.dornenex.pos.listener.LoadPinKeyListener() {
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    operateBatchNo();
                }
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E11#") + errCode);
                }
            }
        });
    }

    /**
     * TY path. The padded MAC key is loaded first, then TYinjectPinkey while initing is true. The
     * chain ends in processTYBatchNo rather than operateBatchNo.
     */
    protected void processTYSignIn() {
        byte[] macBytes = keyProcess(macKey);
        AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, macBytes, new com.cylalix.lfmposlib.listener.LoadMacKeyListener() {
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing) {
                    TYinjectPinkey();
                }
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E10#") + errCode);
                }
            }
        });
    }

    /**
     * TY batch handling. A new batch, or else the unchanged batch with the incremented trace
     * number, is written via writeBatchNo, which then writes the trace to slot 1.
     */
    public void processTYBatchNo() {
        // For example, with AppContext.batchNo "000012" and responseBatchNo "000013", the trace
        // resets to "000001" and the batch becomes "000013". With both at "000012" and trace
        // "000041", parseInt gives 41, and 42 is passed to MeTools.formatSystemTrackingNo. A
        // non-numeric trace makes parseInt throw on the callback thread.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = MeTools
                    .formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);
            writeBatchNo(AppContext.batchNo);
        }
    }

    /**
     * The handler reference is cleared before the superclass teardown, so any device callback
     * still pending afterwards passes null to UIHelper.sendMsgToHandler.
     */
    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * 导入pin密钥
     */
    protected void TYinjectPinkey() {
        // TY PIN key, padded like the MAC key, into slot 0; success continues with
        // processTYBatchNo only while initing is true.
        byte[] pin = keyProcess(pinKey);
        AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pin, new com.cylalix.lfmposlib.listener.LoadPinKeyListener() {
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    processTYBatchNo();
                }
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E11#") + errCode);
                }
            }
        });
    }

    /**
     * Last key step of the M35 and LD18 chain. Success always continues to operateBatchNo, and
     * failure reuses the MAC step's "M35E01:" text.
     */
    protected void ldPinkey() {
        byte[] pinkey = keyProcess(pinKey);
        AppContext.landiMPOS.loadPinKey((byte) 0, pinkey,
                new com.landicorp.mpos.reader.BasicReaderListeners.LoadPinKeyListener() {
                    public void onLoadPinKeySucc() {
                        MeA.i("导入Pin密钥成功");
                        operateBatchNo();
                    }

                    public void onError(int errCode, String errDesc) {
                        MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                        UIHelper.sendMsgToHandler(
                                handler,
                                SIGN_IN_FAILED,
                                "M35E01:" + getString(R.string.error_msg_8583_mac));
                    }
                });
    }

    /**
     * N38 PIN key step. It is reached only after the MAC key returns 0, and it re-checks posExist
     * because the reader can be removed between the two injections. The result codes are handled
     * as in the MAC step; 0 continues to operateBatchNo.
     */
    protected void injectPinkey() {
        if (AppContext.posExist) {
            AppContext.deviceDao
                    .injectKeyListener(1,
                            1,
                            2,
                            2, pinKey,
                            new EventListener.KeyListener() {

                                @Override
                                public void injectKeyResult(int result) {
                                    switch (result) {
                                        case 0:
                                            operateBatchNo();
                                            break;
                                        case -1:
                                            sending = false;
                                            break;
                                        case -3:
                                            sending = false;
                                            break;
                                        case -4:
                                            sending = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                @Override
                                public void isTimeout(boolean timeout) {
                                    if (timeout) {
                                        UIHelper.sendMsgToHandler(handler,
                                                TIME_OUT);
                                    }
                                }
                            });
        } else {
            payedResult(getString(R.string.device_out));

        }
    }

    /**
     * Common last step after key loading. When responseBatchNo differs from AppContext.batchNo,
     * the batch is adopted and the trace resets to "000001". Otherwise the trace is incremented
     * through MeTools.formatSystemTrackingNo. The new values are then written to the reader by
     * that device's writer. An absent N38 ends at device_out first.
     */
    public void operateBatchNo() {

        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38
                && !AppContext.posExist) {
            payedResult(getString(R.string.device_out));
            return;
        }

        // M35 and LD18 write the batch to slot 0 and then the trace to slot 1 when the batch is
        // new; for the same batch only the trace is written.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            if (!AppContext.batchNo.equals(responseBatchNo)) {
                AppContext.systemTrackingNumber = "000001";
                AppContext.batchNo = responseBatchNo;
                ldWriteBatchNo(responseBatchNo);
            } else {
                AppContext.systemTrackingNumber = MeTools
                        .formatSystemTrackingNo(Integer
                                .parseInt(AppContext.systemTrackingNumber) + 1);
                ldWriteSystemNo(AppContext.systemTrackingNumber);
            }

        }

        // TY also has a branch here, although the TY key chain itself ends in processTYBatchNo,
        // which applies the same rule.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            if (!AppContext.batchNo.equals(responseBatchNo)) {
                AppContext.systemTrackingNumber = "000001";
                AppContext.batchNo = responseBatchNo;
                writeBatchNo(responseBatchNo);
            } else {
                AppContext.systemTrackingNumber = MeTools
                        .formatSystemTrackingNo(Integer
                                .parseInt(AppContext.systemTrackingNumber) + 1);
                writeSystemNo(AppContext.systemTrackingNumber);
            }
        }

        if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            if (!AppContext.batchNo.equals(responseBatchNo)) {
                AppContext.systemTrackingNumber = "000001";
                AppContext.batchNo = responseBatchNo;
                mfWriteBatchNo(responseBatchNo);
            } else {
                AppContext.systemTrackingNumber = MeTools
                        .formatSystemTrackingNo(Integer
                                .parseInt(AppContext.systemTrackingNumber) + 1);
                mfWriteSystemNo(AppContext.systemTrackingNumber);
            }
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38
                || AppContext.getMeCurrDevizeType() == MeDevizeType.C821
                || AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            // N38, C821 and ME30 keep batch and trace as one value. For example, batch "000013"
            // and trace "000001" are written as "000013000001".
            if (!AppContext.batchNo.equals(responseBatchNo)) {
                AppContext.systemTrackingNumber = "000001";
                AppContext.batchNo = responseBatchNo;

            } else {
                AppContext.systemTrackingNumber = MeTools
                        .formatSystemTrackingNo(Integer
                                .parseInt(AppContext.systemTrackingNumber) + 1);
            }

            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                n38writeBatchNoSysNo(AppContext.batchNo
                        + AppContext.systemTrackingNumber);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                writeBatchNoSysNo(AppContext.batchNo
                        + AppContext.systemTrackingNumber);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                nlWriteBatchNoSysNo(AppContext.batchNo
                        + AppContext.systemTrackingNumber);
            }
        }
        // Qpos stores batch, trace and a "000" suffix as the merchant id through qposwriteBatchNo;
        // both cases pass AppContext.batchNo's value.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            if (!AppContext.batchNo.equals(responseBatchNo)) {
                AppContext.systemTrackingNumber = "000001";
                AppContext.batchNo = responseBatchNo;

                qposwriteBatchNo(responseBatchNo);

            } else {
                AppContext.systemTrackingNumber = MeTools
                        .formatSystemTrackingNo(Integer
                                .parseInt(AppContext.systemTrackingNumber) + 1);

                qposwriteBatchNo(AppContext.batchNo);

            }

        }

        // IC gets its own method; DL, which shares the IC key chain, matches none of these
        // branches.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            icProcessBachNum();
        }

    }

    /**
     * IC version of the batch rule: a new batch is written to slot 0 and then the trace to slot 1,
     * while the same batch writes only the incremented trace.
     */
    public void icProcessBachNum() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            icwriteBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            icwriteSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Writes the batch into slot 0 with 6000 passed as the last argument. Success chains to the
     * trace write, so PAYED_SUCCESS is posted only after both writes succeed. Failure posts
     * OPERATE_FAILED with the ":E13#" tag, the code and the description.
     */
    private void icwriteBatchNo(String batchNo) {
        AppContext.AcApi.acI21bSetUserData(0, batchNo, new SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                icwriteSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode + "  :  " + errDesc);
            }
        }, 6000);
    }

    /**
     * Writes the trace into slot 1. This is the IC chain's final step; success posts PAYED_SUCCESS
     * and failure posts PAYED_FAILED tagged ":E14#".
     */
    private void icwriteSystemNo(String systemNo) {
        AppContext.AcApi.acI21bSetUserData(1, systemNo, new SetUserDataListener() {
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode + " : " + errDesc);
            }
        }, 6000);
    }

    /**
     * Writes the joined batch and trace string to N38 index 0. Any result other than -1 posts
     * PAYED_SUCCESS; -1 posts nothing, so the screen waits for the countdown. A timeout posts
     * DEVICE_ERROR with the device_out text.
     */
    private void n38writeBatchNoSysNo(String batchNo) {
        AppContext.deviceDao.writeDataToTerminal(0, batchNo,
                new EventListener.WriteDataListener() {
                    @Override
                    public void writeBytes(int result) {

                        if (result != -1) {
                            MeA.i(" write system tracking number and batch number to pos successfully ! ");
                            UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
                        }
                    }

                    @Override
                    public void isTimeout(boolean timeout) {
                        if (timeout) {
                            UIHelper.sendMsgToHandler(handler, DEVICE_ERROR, getString(R.string.device_out));
                        }
                    }
                });
    }

    /**
     * C821 keeps the joined batch and trace in its first user-defined data field. Success posts
     * PAYED_SUCCESS; an error posts DEVICE_ERROR tagged ":F143" with the code.
     */
    private void writeBatchNoSysNo(String batchNo) {
        AppContext.controller.setUserDefinedDataOne(batchNo,
                new MPOSControllerCallback() {
                    public void onSetDataOneSuc() {
                        MeA.i("更新批次号+流水号，成功");
                        UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
                    }

                    public void onError(int errCode, String errStr) {
                        MeA.i("121保存流水号失败" + "errCode:" + errCode
                                + "," + "errDesc:" + errStr);
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR,
                                getString(R.string.error_call_dev, ":F143") + errCode);
                    }
                });
    }

    /**
     * ME30 saves the joined value in user data slot 1. Code 0 posts PAYED_SUCCESS; other codes
     * post DEVICE_ERROR tagged ":D142" with the code.
     */
    private void nlWriteBatchNoSysNo(final String batchNo) {
        AppContext.newLandPos.saveUserData(1, batchNo,
                new SaveUserDataListener() {
                    @Override
                    public void result(int code) {
                        if (code == 0) {
                            MeA.i("更新批次号+流水号，成功");
                            UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
                        } else {
                            MeA.i("121保存流水号失败" + "eventId:" + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    DEVICE_ERROR,
                                    getString(R.string.error_call_dev, ":D142") + code);
                        }

                    }
                });
    }

    /**
     * M35 and LD18 batch write to slot 0. Success continues to the trace write, which posts
     * PAYED_SUCCESS; failure posts DEVICE_ERROR with a fixed "M35E01:" code and no device code.
     */
    private void ldWriteBatchNo(String batchNo) {
        AppContext.landiMPOS
                .setUserData(0, batchNo,
                        new com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener() {
                            public void onSetUserDataSucc() {
                                MeA.i("保存批次号成功");
                                ldWriteSystemNo(AppContext.systemTrackingNumber);
                            }

                            public void onError(int errCode, String errDesc) {
                                MeA.i("保存批次号失败" + "errCode:" + errCode
                                        + "," + "errDesc:" + errDesc);
                                UIHelper.sendMsgToHandler(handler,
                                        DEVICE_ERROR,
                                        "M35E01:9980");
                            }
                        }, 6000);
    }

    /**
     * Trace write to slot 1 and the final step for M35 and LD18, either after a batch write or
     * alone when the batch is unchanged.
     */
    private void ldWriteSystemNo(String systemNo) {
        AppContext.landiMPOS
                .setUserData(1, systemNo,
                        new com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener() {
                            public void onSetUserDataSucc() {
                                MeA.i("11保存流水号成功");
                                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
                            }

                            public void onError(int errCode, String errDesc) {
                                MeA.i("22保存流水号失败" + "errCode:" + errCode
                                        + "," + "errDesc:" + errDesc);
                                UIHelper.sendMsgToHandler(handler,
                                        DEVICE_ERROR,
                                        "M35E01:99850");

                            }
                        }, 6000);
    }

    /**
     * TY batch write to slot 0. On success it starts the trace write and posts PAYED_SUCCESS
     * straight away, so the result screen appears before slot 1 is confirmed. writeSystemNo later
     * posts OPERATE_SUCCESS.
     */
    private void writeBatchNo(String batchNo) {
        AppContext.lfMposApi.TYMposSetUserData(0, batchNo, new com.cylalix.lfmposlib.listener.SetUserDataListener() {
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
            }
        }, 6000);

    }

    /**
     * MF batch write to slot 0. Like the TY writer, it posts PAYED_SUCCESS as soon as the trace
     * write has been started.
     */
    private void mfWriteBatchNo(String batchNo) {
        AppContext.mfapi.MfsetUserData(0, batchNo, new com.mf.mpos.lefu.SetUserDataListener() {
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                mfWriteSystemNo(AppContext.systemTrackingNumber);
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
            }
        }, 6000);

    }

    /**
     * For example, batch "000013" and trace "000001" give "000013000001000". The 15 characters
     * become bytes through getBytes, one byte per digit, and byteArray2Hex turns them into 30 hex
     * digits passed with 5. No callback is passed here. onQposIdResult reads the same layout back:
     * 6 batch characters, then 6 trace characters.
     */
    private void qposwriteBatchNo(String batchNo) {
        String data = batchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(data.getBytes()), 5);

    }

    /**
     * Writes the MF trace to slot 1. On success it posts PAYED_SUCCESS, which shows the result when
     * only the trace is written (the batch is unchanged).
     */
    private void mfWriteSystemNo(String systemNo) {

        AppContext.mfapi.MfsetUserData(1, systemNo, new com.mf.mpos.lefu.SetUserDataListener() {
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
            }
        }, 6000);
    }

    /**
     * TY trace write to slot 1. Success posts OPERATE_SUCCESS, and failure posts OPERATE_FAILED
     * tagged ":E13#".
     */
    private void writeSystemNo(String systemNo) {
        AppContext.lfMposApi.TYMposSetUserData(1, systemNo, new com.cylalix.lfmposlib.listener.SetUserDataListener() {
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
            }
        }, 6000);
    }

    /**
     * Created while the activity is constructed, so it runs on the UI thread; device and network
     * threads post here instead of touching views. Every message first clears sending and cancels
     * the countdown. Codes without a case, such as OPERATE_SUCCESS, OPERATE_FAILED and
     * SIGN_IN_FAILED_NEED_MK, do only that.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case PAYED_SUCCESS:
                    payedResult(getString(R.string.payed_success));
                    break;
                case PAYED_FAILED:
                    // A message without an object shows an empty result text.
                    payedResult(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_MSG8583:
                    payedResult(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    payedResult(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                // The SIGN_IN_FAILED text is shown and then replaced, because the next case
                // prefixes it with the error_call_dev text and calls payedResult again.
                case SIGN_IN_FAILED:
                    payedResult(msg.obj == null ? "" : (String) msg.obj);
                    // 继续按设备错误显示
                case DEVICE_ERROR: // 设备未连接
                    String ss = getString(R.string.error_call_dev, "");
                    payedResult(ss + (msg.obj == null ? "" : (String) msg.obj));
                    break;
                case TIME_OUT:
                    payedResult(getString(R.string.error_code_68));
                    break;
                case POS_STANDBY:
                    payedResult(getString(R.string.pos_standby));
                    break;
            }
        }
    };

    /**
     * Only three callbacks act for this screen: the reader id result, the work-key update result
     * and the parameter result; onRequestCalculateMac feeds the MAC poll. Every other callback is
     * left empty.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // The merchant id holds the batch in its first 6 characters and the trace in the next
            // 6. For example, "000013000042000" gives batch "000013" and trace "000042". A missing
            // or empty id sets both to "000000", and a non-empty id shorter than 12 characters
            // makes substring throw.
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            String keyboard = posIdTable.get("merchantId");
            if (keyboard != null && !"".equals(keyboard)) {
                AppContext.batchNo = keyboard.substring(0, 6);
                AppContext.systemTrackingNumber = keyboard.substring(6, 12);
            } else {
                AppContext.batchNo = "000000";
                AppContext.systemTrackingNumber = "000000";
            }

            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");

            // A new settlement starts from here only at the QPOS_STEP_GET_BATCN_NO step and while
            // initing is true, so the numbers just read are used in buildPayMsg.
            if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
                new Thread() {
                    @Override
                    public void run() {

                        if (initing) {
                            buildPayMsg();
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            MeA.i("arg0--paying----" + errorState);
        }

        @Override
        public void onConfirmAmountResult(boolean confirmed) {

        }

        @Override
        public void onRequestSetPin() {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestBatchData(String batchData) {

        }

        @Override
        public void onRequestTransactionLog(String transactionLog) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appNameList) {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestOnlineProcess(String onlineData) {

        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display display) {

        }

        @Override
        public void onRequestSignatureResult(byte[] signature) {

        }

        @Override
        public void onRequestCalculateMac(String macData) {

            MeA.i("calMac: " + macData + ", temp3: " + "计算mac进来了");
            MeA.i("calMac: " + macData + ", temp3: "
                    + QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(macData))));
            // The whole macData string ends in oldMac; generateMacWithPos polls that field for the
            // QPOS result.
            oldMac = macData.substring(0, 8);
            oldMac = new String(macData);

        }

        /**
         * The QPOS work keys from processSignIn land here. On success the MAC key slice is saved
         * through setTck and, while initing is true, processBatchNo writes the numbers. Any other
         * result posts SIGN_IN_FAILED_NEED_MK.
         */
        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            MeA.i("onRequestUpdateWorkKeyResult: " + result);
            if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                AppContext.setTck(Paying.this, tck);
                if (initing) {
                    processBatchNo();
                }
            } else {
                UIHelper.sendMsgToHandler(handler,
                        SIGN_IN_FAILED_NEED_MK);
            }

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onRequestIsServerConnected() {
        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onReturnReversalData(String s) {

        }

        /**
         * Posts the final result: PAYED_SUCCESS on success, or OPERATE_FAILED tagged ":E14#" and
         * "onSetParamsResult" otherwise.
         */
        @Override
        public void onSetParamsResult(boolean success, Hashtable<String, Object> params) {
            if (success) {
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + "onSetParamsResult");
            }
        }

        @Override
        public void onPinKey_TDES_Result(String s) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean success, Hashtable<String, String> resultTable) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean success) {

        }

        @Override
        public void onGetPosComm(int mode, String amount, String posId) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> pinResult) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> cashBackData) {

        }

        @Override
        public void onReadBusinessCardResult(boolean success, String cardData) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean success) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean success) {

        }

        @Override
        public void onGetInputAmountResult(boolean success, String amount) {

        }

        @Override
        public void onReturnApduResult(boolean success, String apdu, int apduLength) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean success) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean success, String result) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean success) {

        }

        @Override
        public void onGetCardNoResult(String cardNo) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean success, String ksn, String atr, int atrLength) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean success) {

        }

        @Override
        public void onReturnNFCApduResult(boolean success, String apdu, int apduLength) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> keyData) {

        }

        @Override
        public void onEmvICCExceptionData(String exceptionData) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> apduResults) {

        }

    }


    /**
     * Inserts 16 zero hex digits after the first 16 characters. A 40-digit key becomes 16 + 16 +
     * 24 = 56 digits, or 28 bytes. The key must have at least 16 characters, or substring throws;
     * a null key throws as well.
     */
    private byte[] keyProcess(String key) {
        String head = key.substring(0, 16);
        String tail = key.substring(16, key.length());
        String newKey = head + "0000000000000000" + tail;
        MeA.i("rawKey length:" + newKey.length());
        return MeTools.hexString2ByteArray(newKey);
    }


    /**
     * 签到，导入密钥成功后回调mac密钥，导入密钥成功之后回调密钥导入结果
     */
    protected void processSignIn() {
        MeA.i("注入mac密钥和pin密钥---结算--");
        // Both keys are padded by keyProcess and re-encoded as hex, then sliced. In each 56-digit
        // result, digits 0..31 are the first 16 key digits plus the inserted zeros, and digits
        // 32..39 are the next 8 original digits. This needs keys of at least 24 characters; a
        // shorter key makes the slices throw.
        byte[] macBytes = keyProcess(macKey);
        String pinkeyMacBytes = QPOSUtil.byteArray2Hex(keyProcess(pinKey));
        String mac = QPOSUtil.byteArray2Hex(macBytes);
        String mKey = mac.substring(0, 32);
        String mVer = mac.substring(32, 40);
        // From here on pinKey means this local 32-digit slice, which shadows the field of the same
        // name.
        String pinKey = pinkeyMacBytes.substring(0, 32);
        String pinVer = pinkeyMacBytes.substring(32, 40);
        tck = mKey;
        // The PIN slice is passed in both of the first two key positions, and each 8-digit value
        // is padded with eight zeros. The call returns no result directly;
        // onRequestUpdateWorkKeyResult handles the work-key update result.
        AppContext.qpos.udpateWorkKey(pinKey, pinVer + "00000000", pinKey, pinVer + "00000000", mKey, mVer + "00000000", 0, 5);
    }

    /**
     * QPOS version of the batch rule, run after a successful work-key update. A new batch resets
     * the trace to "000001" and writes the new batch; otherwise the trace is incremented before
     * the write.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            MeA.i("processBatchNo--1");

            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            qposwriteBatchNo(responseBatchNo);
        } else {
            MeA.i("processBatchNo---2");
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);

            qposwriteBatchNo(AppContext.systemTrackingNumber);
            MeA.i(AppContext.systemTrackingNumber + "流水号---");

        }
    }

    /**
     * The enum Qpos step.
     */
    enum QPOS_STEP {
        /**
         * qpos_step starts at QPOS_STEP_GET_INIT, and only QPOS_STEP_GET_BATCN_NO is tested, in
         * onQposIdResult.
         */
        QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO
    }

    /**
     * The last MAC this method returned. A callback value is accepted only if it differs from this
     * one.
     */
    private String mac = null;
    /**
     * Written by the device callbacks and by onRequestCalculateMac, and read by the polling loop
     * below.
     */
    private String oldMac = null;

    /**
     * Starts the MAC calculation on the current reader and then blocks, polling oldMac until a new
     * value appears. Most readers receive the data with 16 zero hex digits (8 zero bytes)
     * appended. C821 and ME30 get the data unpadded, and N38 gets the string with 3. Qpos first
     * runs the bytes through QPOSUtil.ecb, and its result comes back through
     * onRequestCalculateMac.
     */
    @Override
    public String generateMacWithPos(String data) {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.deviceDao.getMACValue(data,
                    3, new EventListener.MacListener() {

                        @Override
                        public void isTimeout(boolean timeout) {
                            if (timeout) {
                                UIHelper.sendMsgToHandler(handler, TIME_OUT);
                            }

                        }

                        @Override
                        public void getMacValue(String macValue) {
                            oldMac = macValue;
                            MeA.i("call back oldMac" + oldMac);
                        }
                    });

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"), new com.landicorp.mpos.reader.BasicReaderListeners.CalcMacListener() {
                public void onCalcMacSucc(byte[] bytes) {
                    try {
                        // US-ASCII is a charset every Java platform must support, so this catch
                        // does not fire in practice. The returned bytes are read as ASCII text.
                        // The MF, TY, IC, DL and C821 branches do the same.
                        oldMac = new String(bytes, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }

                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);
                }

            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {

            byte[] inData = StringUtil.hexStr2Bytes(data);
            AppContext.controller.calMac(0,
                    inData, new MPOSControllerCallback() {
                        public void onCalMACSuc(byte[] mac) {
                            try {

                                oldMac = new String(mac, "US-ASCII");

                            } catch (UnsupportedEncodingException e) {
                            }
                            MeA.i("get mac:" + oldMac);
                        }

                        public void onError(int errCode, String errStr) {
                            MeA.i("计算mac失败:" + errCode + "," + errStr);
                        }
                    });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            AppContext.newLandPos.getMAC(data, new GetMACListener() {

                @Override
                public void result(String macValue, int code) {
                    // Only code 0 sets oldMac; any other code leaves it unchanged, and the loop
                    // below then waits out its time.
                    if (code == 0) {
                        oldMac = macValue;
                        MeA.i("get mac:" + oldMac);
                    } else {
                        MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
                    }

                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);
                }

                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }


            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"), new com.mf.mpos.lefu.CalcMacListener() {
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);
                }

                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            byte[] message = MeTools.hexString2ByteArray(data);
            MeA.e("generateMacWithPos: " + QPOSUtil.byteArray2Hex(message));
            byte[] temp = QPOSUtil.ecb(message);
            MeA.e("ecb: " + QPOSUtil.byteArray2Hex(temp));
            data = QPOSUtil.byteArray2Hex(temp);
            // No callback is passed, so the MAC reaches oldMac only through the QPOS listener's
            // onRequestCalculateMac.
            AppContext.qpos.calcMacSingleAll(data, 5);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"), new com.dornenex.pos.listener.CalcMacListener() {
                @Override
                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);
                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            AppContext.dlController.calculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"), new com.zaldalia.p27.lib.lefu.CalcMacListener() {
                @Override
                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);
                }
            });
        }
        // 轮询等待设备回调返回新的mac，被中断时不计次数
        int i = 0;
        // At most 101 counted waits of 200 ms, about 20.2 seconds, all on the calling thread. If
        // no new value arrives in that time, the previous mac is returned, which is null on the
        // first call.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac:----" + oldMac + "-----,mac:---" + mac);
                // A new MAC equal to the previous one is not taken as new, so two identical MACs
                // in a row make the second call wait for the full loop.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }


}
