/*
 * Drives the setup of the IC device before use: it fetches parameters from a server, can load a
 * master key into the device, signs in with an ISO 8583 message, loads the PIN and MAC keys from
 * the reply into the device, and stores batch and trace numbers on it. Blocking network calls and
 * device calls run on short-lived background threads, and each step reports back by posting a
 * message code to handler, which picks the next step or the final result. The steps share state
 * through fields: encMasterMsg, pinKey, macKey and responseBatchNo carry values from one reply to
 * a later step, needUpdateMasterKey decides whether a master key is loaded, and injectMkNum caps
 * retries. The initing flag gates the chain; the result screen, the back key and the back button
 * set it false, after which the handler ignores messages and the device callbacks stop moving on.
 * When no IC link or serial number is stored, a Bluetooth search screen runs first and
 * initialization starts from its result.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotro.android.lib.Logger;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.SetUserDataListener;

public class InitializationIC extends Activity {

    private TextView initLabel;

    private Button backBtn;
    /**
     * Set true by each failure branch in the handler; initResultStatus then keeps the failure
     * screen open instead of finishing.
     */
    private boolean showLink = false;

    /**
     * Second half of the switching data from a successful sign-in reply; processSignIn expands it
     * with keyProcess and loads it as the MAC key.
     */
    private String macKey;

    /**
     * First half of the same switching data; injectPinkey loads it as the PIN key after the MAC
     * key succeeds.
     */
    private String pinKey;

    /**
     * Used both as the request code for BtSearchIC and as an extra passed to it; onActivityResult
     * only acts on result code REQUEST_CODE + 1, that is 904831.
     */
    public static final int REQUEST_CODE = 904830;

    /**
     * Master key value from a "00" parameter reply; injectMasterKey reads it, so updateArgs must
     * have succeeded first.
     */
    private String encMasterMsg;

    /**
     * Batch number from the last successful sign-in reply; processBatchNo compares it with
     * AppContext.batchNo to decide whether the trace number restarts.
     */
    private String responseBatchNo;

    /**
     * Only numbers the sign-in log lines; the post-increment makes the first attempt log as 0.
     */
    private int signInCount = 0;

    /**
     * Starts at 1 and rises by one on each SIGN_IN_FAILED_NEED_MK: at 2 and 3 the parameters are
     * fetched again with a master key load, and at 4 the handler gives up with "R1".
     */
    private int injectMkNum = 1; // 下载算法密钥次数

    /**
     * Message codes posted to handler; every failure code is negative and every success code
     * positive.
     */
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;

    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int UPDATE_ARGS_FAILED = -1;

    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    /**
     * True from creation until a result is shown or the user leaves; the handler drops every
     * message while it is false and the device callbacks check it before the next step.
     */
    private boolean initing = true;

    /**
     * "1" on the first parameter request from startInit and "0" on retries from redoUpdateArgs; it
     * is sent with the request and read again by processUpdateArgs, where "0" means the master key
     * from the reply is loaded before sign-in.
     */
    private String needUpdateMasterKey = "1";


    /**
     * Built with the no-argument constructor while the activity is constructed, so messages are
     * handled on the main thread that creates activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Late messages from background threads after the run has ended are discarded here.
            if (!initing) {
                return;
            }
            switch (msg.what) {
                case SIGN_IN_FAILED_NEED_MK:
                    // Trace: 1 becomes 2 and parameters are fetched again, 2 becomes 3 and they
                    // are fetched again, 3 becomes 4 and the run fails with "R1".
                    injectMkNum++;
                    if (injectMkNum > 3) {
                        // Drops any further NEED_MK messages still queued before the failure is
                        // posted.
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message msg1 = new Message();
                        msg1.what = SIGN_IN_FAILED;
                        msg1.obj = "R1";
                        handler.sendMessage(msg1);
                    } else {
                        redoUpdateArgs();
                    }
                    return;
                case SIGN_IN_FAILED:
                    // Every SIGN_IN_FAILED sender in this class puts a String in obj, so the cast
                    // holds.
                    String signInErrorMsg = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.init_sign_in_failed,
                            signInErrorMsg));
                    AppContext.setInitSuccess(InitializationIC.this, false);
                    initing = false;
                    initResultStatus(false, getString(R.string.init_sign_in_failed,
                            signInErrorMsg));
                    return;
                case UPDATE_ARGS_FAILED:
                    String updateArgsErrorMsg = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.params_update_failed,
                            updateArgsErrorMsg));
                    // Clearing the parameter flag makes the next startInit fetch parameters again
                    // with needUpdateMasterKey "1".
                    AppContext.setUpdateArgsSucc(InitializationIC.this, false);
                    AppContext.setInitSuccess(InitializationIC.this, false);
                    initing = false;
                    // Records the device as IC over Bluetooth and releases it on a background
                    // thread before the failure is shown.
                    AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.IC, MeDevizeMode.BLUETOOTH), InitializationIC.this);
                    closeDev();
                    initResultStatus(false, getString(R.string.params_update_failed,
                            updateArgsErrorMsg));
                    return;
                case OPERATE_FAILED:
                    String strErr = (String) msg.obj;
                    showLink = true;
                    initing = false;
                    AppContext.setInitSuccess(InitializationIC.this, false);
                    initResultStatus(false, getString(R.string.init_failed, strErr));
                    return;
                case OPERATE_SUCCESS:
                    initResultStatus(true, getString(R.string.init_success));
                    // Sets the shared updateOrders flag, marks initialization as done and records
                    // IC as the current device type.
                    AppContext.updateOrders = true;
                    AppContext.setInitSuccess(InitializationIC.this, true);
                    AppContext.setMeCurrDevizeType(InitializationIC.this, MeDevizeType.IC);
                    MeA.e("艾创初始化成功--------------");
                    initing = false;
                    initResultStatus(true, getString(R.string.init_success));
                    return;
                case UPDATE_ARGS_SUCCESS:
                    // Recording parameter success lets a later startInit skip the fetch and go
                    // straight to reading the device's batch data.
                    AppContext.setUpdateArgsSucc(InitializationIC.this, true);
                    processUpdateArgs();
                    return;
                // Falls through to default, which only breaks; key loading starts on a new thread.
                case SIGN_IN_SUCCESS:
                    startProcessSignIn();
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);

        // Views are set up before branching so the back button works while the search result is
        // awaited.
        setupViews();
        Logger.getInstance(InitializationIC.class).setDebug(true);
        // 判断，如果上次使用的是IC设备，则自动连接上次使用的IC；
        // 先判断上次是否是 IC设备，如果是，尝试自动连接，不是，转到搜索设备界面搜索蓝牙设备；
        if (MeTools.checkBtLink(MeDevizeType.IC) && !"".equals(AppContext.getSn())) {
            // 执行下面的初始化步骤；
            startInit();
        } else {
            // 调用搜索蓝牙的Activity
            Intent intent = new Intent(this, BtSearchIC.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }


    /**
     * 执行初始化操作；
     */
    private void startInit() {

        // Runs off the main thread because updateArgs blocks on the network. Exceptions thrown
        // synchronously here become OPERATE_FAILED with ":E07"; failures reported later through
        // callbacks or messages take their own paths.
        new Thread() {
            @Override
            public void run() {
                try {
                    // On a first run the flag is false, so parameters are fetched with "1"; after
                    // a "00" reply the handler sets it true, so the next start reads the device's
                    // batch data directly.
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();


    }


    /**
     * Reached only from the handler after SIGN_IN_FAILED_NEED_MK; it needs its own thread because
     * the handler runs on the main thread and updateArgs blocks.
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {

                // "0" makes processUpdateArgs load the master key from the fresh reply before
                // signing in again.
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * Runs on a caller's background thread and blocks on send; every reply code and every caught
     * exception ends in exactly one UPDATE_ARGS_SUCCESS or UPDATE_ARGS_FAILED message.
     */
    private void updateArgs() {
        try {

            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext
                    .getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("debug-2");

            ResponseUpdateParamBean responseUpdateParamBean = new BusinessUpdateParamsImpl()
                    .send(requestUpdateParamBean);

            // Only "00" stores anything: the master key value for injectMasterKey and the terminal
            // and shop codes that buildSigninData puts into the sign-in message.
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(
                        R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(
                        R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(
                        R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(
                        R.string.params_update_failed_03));
            } else {
                // Unlisted codes are shown raw behind "01?", so a reply code "99" appears as
                // "01?99".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?"
                        + responseUpdateParamBean.responseCode);
            }

        } catch (TimeOutException e) {
            MeA.e("Initialization-1", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            // errorType 1 is reported as a phone MAC error, any other type as an 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization-3", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }

    /**
     * Runs after UPDATE_ARGS_SUCCESS on the main thread, so device work moves to a new thread;
     * with "1" no master key is loaded and sign-in starts directly.
     */
    private void processUpdateArgs() { // CALL BACK
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {// 防止崩溃，导致无法进入程序；
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
                }
            }


        }.start();
    }

    /**
     * The handler calls this on the main thread; the key loads start from a new thread.
     */
    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();

    }

    /**
     * First of three chained device steps (MAC key, PIN key, then batch and trace storage); macKey
     * must have been set by buildSigninData before SIGN_IN_SUCCESS was posted.
     */
    protected void processSignIn() {

        byte[] mackeybyte = keyProcess(macKey);

        AppContext.AcApi.acI21bLoadMacKey((byte) 0, mackeybyte,
                new LoadMacKeyListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                        // A failed MAC key load counts as a master key problem, so it goes through
                        // the retry cap instead of failing at once.
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }

                    @Override
                    public void onLoadMacKeySucc() {
                        MeA.i("导入mac密钥成功");
                        // Each success callback checks initing so the chain stops if the user has
                        // left.
                        if (initing) {
                            injectPinkey();
                        }
                    }
                });
    }

    /**
     * Second link of the chain; on error it shows the device code and text in a toast and enters
     * the same master key retry.
     */
    protected void injectPinkey() {
        byte[] pinkeybyte = keyProcess(pinKey);

        AppContext.AcApi.acI21bLoadPinKey((byte) 0, pinkeybyte,
                new LoadPinKeyListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                        Toast.makeText(InitializationIC.this, errCode + " :  " + errDesc,
                                Toast.LENGTH_LONG).show();
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }

                    @Override
                    public void onLoadPinKeySucc() {
                        MeA.i("导入Pin密钥成功");
                        if (initing) {
                            processBatchNo();
                        }
                    }
                });
    }

    /**
     * Last link: brings the batch and trace numbers in AppContext and on the device in line with
     * the sign-in reply, then reports OPERATE_SUCCESS through the write callbacks.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) { // 批次号不同，
            // A new batch restarts the trace number at "000001", and the batch is written before
            // the trace.
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            //批次号与流水号一起保存；
            writeBatchNo(responseBatchNo); // 保存批次号，调用保存流水号
        } else { // 批次号相同，只写流水号；
            // Same batch: a stored trace "000007" parses to 7, and 8 is passed to
            // formatSystemTrackingNo; a trace with non-digit characters makes parseInt throw.
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Writes the batch number to slot 0 and only on success chains writeSystemNo, so
     * OPERATE_SUCCESS waits for both writes.
     */
    private void writeBatchNo(String batchNo) {
        AppContext.AcApi.acI21bSetUserData(0, batchNo, new SetUserDataListener() {

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                        getString(R.string.error_call_dev, ":E13#") + errCode + "  :  " + errDesc);
            }

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }
        }, 6000);
    }

    /**
     * Writes the trace number to slot 1; its success callback is the only place that posts
     * OPERATE_SUCCESS.
     */
    private void writeSystemNo(String systemNo) {
        AppContext.AcApi.acI21bSetUserData(1, systemNo, new SetUserDataListener() {

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                        getString(R.string.error_call_dev, ":E14#") + errCode + " : " + errDesc);
            }

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }
        }, 6000);
    }

    /**
     * Only reached when needUpdateMasterKey is "0"; a load error is reported as a parameter
     * failure, which also closes the device, and success goes on to sign-in.
     */
    public void injectMasterKey() {
        byte[] masterkeyStr = keyProcess(encMasterMsg);

        AppContext.AcApi.acI21bLoadMasterKey((byte) 0, masterkeyStr,
                new LoadMasterKeyListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                        MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
                        UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                                getString(R.string.error_call_dev, ":E15#") + errCode + " : " + errDesc);
                    }

                    @Override
                    public void onLoadMasterKeySucc() {
                        if (initing) {
                            startSignIn();
                        }
                    }
                });
    }

    /**
     * Reads slot 0 and treats it as a batch number followed by a trace number of the same length.
     */
    private void startSignIn() {
        AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener() {

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                        getString(R.string.error_call_dev, ":E16#") + errCode + " : " + errDesc);
            }

            @Override
            public void onGetUserDataSucc(String userHexData) {
                MeA.i("读取批次号流水号成功" + userHexData);
                if (TextUtils.isEmpty(userHexData)) {
                    // Empty data falls back to batch "000001" and trace "000001".
                    userHexData = "000001000001"; //批次号+流水号
                }
                // Splits the data in half: "000001000001" has length 12, so i is 6; with an odd
                // length such as 13, i is 6 and the trace half gets 7 characters.
                int i = userHexData.length() / 2;
                AppContext.batchNo = userHexData.substring(0, i);
                AppContext.systemTrackingNumber = userHexData.substring(i,
                        userHexData.length());
                // 在新线程中签到
                new Thread() {
                    public void run() {
                        MeA.i("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();

            }
        }, 6000);

    }

    /**
     * Builds a sign-in request from the stored trace, terminal, store and batch values, sends it
     * and maps the reply to a message; the outer responseCode belongs to the transport reply and
     * the inner one to the decoded 8583 message.
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();

            UnionPayBean unionPayBean = new UnionPayBean();

            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 流水号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户号
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo); // 批次号
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 "); // 操作员

            extendPayBean.setUnionPayBean(unionPayBean);

            byte[] data = PosMessageEncoder.encoding(extendPayBean, null);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            request.setData(data);
            ResponseTransBean response = businessTransImpl.send(request);
            // Logs the attempt number, then raises signInCount.
            MeA.e("第" + signInCount++ + "次签到");
            if ("00".equals(response.responseCode)) {
                byte[] resData = response.msg8583;

                unionPayBean = PosMessageDecoder.decoding(resData, null);
                // Only an inner "00" yields keys; the transport "00" just means a reply message
                // came back.
                if ("00".equals(unionPayBean.getResponseCode())) {
                    responseBatchNo = unionPayBean.getBatchNo();
                    String switchData = unionPayBean.getSwitchingData();
                    // pinKey + macKey
                    int len = switchData.length() / 2;
                    pinKey = switchData.substring(0, len).toString();
                    macKey = switchData.substring(len, switchData.length());
                    // 签到成功
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(unionPayBean.getResponseCode())
                        || "96".equals(unionPayBean.getResponseCode())) {
                    // At 3, two master key retries have already run, so a 96 or 97 reply fails at
                    // once instead of asking for another round.
                    if (injectMkNum == 3) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                getString(R.string.bind_dev_delay10));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(unionPayBean.getResponseCode())) {
                    // Clears the parameter flag so the next run fetches parameters again.
                    AppContext.setUpdateArgsSucc(InitializationIC.this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                            getString(R.string.init_sign_in_err_03));
                } else { // 其他错误
                    UIHelper
                            .sendMsgToHandler(handler, SIGN_IN_FAILED, "033?"
                                    + unionPayBean.getResponseCode());
                }

            } else if ("01".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?"
                        + response.responseCode);
            }

        } catch (TimeOutException e1) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e2) {
            MeA.e("Initialization failed-2", e2);
            if (1 == e2.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e3) {
            MeA.e("Initialization failed-2", e3);
            // The text includes the exception message, which prints as "null" when there is none.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e3.getMessage());
        }

    }


    /**
     * Shows the m18 face when the ld18 tag is "0" and the i21b face otherwise, and wires the back
     * button.
     */
    private void setupViews() {
        ImageView cardTitle = (ImageView) findViewById(com.jf.ocr.sdk.R.id.title);
        cardTitle.setImageResource(R.drawable.i21b_face);

        if (AppContext.getLd18tag(this).trim().equals("0")) {
            cardTitle.setImageResource(R.drawable.m18_face);
        }


        initLabel = (TextView) findViewById(R.id.initialing_label);

        backBtn = (Button) findViewById(R.id.back);

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing initing before finish stops pending messages and device callbacks from
                // continuing the chain.
                initing = false;
                InitializationIC.this.finish();
            }
        });
    }


    /**
     * 初始化成功或失败后的处理，显示文本描述，设置按钮事件，然后关闭页面
     */
    private void initResultStatus(boolean status, String hintText) {
        // Every result path ends here. It marks the run as over, shows the result layout, and then
        // closes the screen unless a failure with showLink set is shown.
        initing = false;
        setContentView(R.layout.me_initialization_result_layout);
        ImageView cardTitle = (ImageView) findViewById(com.jf.ocr.sdk.R.id.title);
        cardTitle.setImageResource(R.drawable.i21b_face);

        if (AppContext.getLd18tag(this).trim().equals("0")) {
            cardTitle.setImageResource(R.drawable.i21b_face);
        }
        backBtn = (Button) findViewById(R.id.back);

        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(hintText);

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InitializationIC.this.finish();
            }
        });

        // A failure with showLink set stays open so the text and back button can be seen.
        if (!status && showLink)
            return;
        finish();
    }

    /**
     * Closes the device on its own thread; only the success callback is handled, and it just logs.
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                AppContext.AcApi
                        .acI21bCloseDevice(new CloseDeviceListener() {

                            @Override
                            public void closeSucc() {
                                MeA.i("close the M35 bluetooth --");
                            }
                        });
            }
        }.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 音量减小键;
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量增大键;
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back behaves like the back button: it stops the chain and closes the screen.
            initing = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code REQUEST_CODE + 1 from BtSearchIC is handled; any other result is passed
        // to super with nothing else done.
        if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE + 1) {
            MeA.i("data:" + data);
            // Without result data the connect prompt is shown and the screen is closed a second
            // later.
            if (data == null) {
                initing = false;
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else {
                // A link that still does not check out after the search is treated the same way.
                if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                    initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                    closeThisDelay();
                } else {
                    MeA.i("onActivityResult...from BtSearch, sn:" + data.getStringExtra("sn"));
                    startInit();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts finish on handler 1000 ms later so the result text stays visible briefly.
     */
    private void closeThisDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InitializationIC.this.finish();
            }
        }, 1000);
    }

    /**
     * Inserts sixteen '0' characters after the first 16 characters before hex conversion, so a
     * 32-character key becomes 48 characters; a key shorter than 16 characters makes substring
     * throw StringIndexOutOfBoundsException, and a null key throws NullPointerException.
     */
    private byte[] keyProcess(String key) {
        String rawKey = key.substring(0, 16) + "0000000000000000"
                + key.substring(16, key.length());
        return MeTools.hexString2ByteArray(rawKey);
    }


    @Override
    protected void onPause() {
        try {
            new Thread();
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

}
