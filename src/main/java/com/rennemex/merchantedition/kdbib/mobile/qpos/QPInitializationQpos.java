/*
 * Runs terminal initialization and sign-in against a Bluetooth QPOS reader. It first asks the
 * server for parameters: terminal and shop codes plus an encrypted master key. It then reads the
 * batch and trace numbers stored on the device, sends an ISO 8583 sign-in, loads the returned PIN
 * and MAC work keys into the device, and writes the batch and trace numbers back. Blocking network
 * calls run on short-lived threads, device calls answer through MyQPOSServiceListener, and both
 * report by message code to the handler, which starts the next step only while initing is true.
 * When sign-in asks for a new master key, parameters are fetched again with needUpdateMasterKey
 * "0", the key is injected and sign-in is retried, at most twice.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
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
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * <pre>
 * 描    述： QPOS初始化签到程序
 * </pre>
 */
public class QPInitializationQpos extends Activity {
    /**
     * 初始化操作请求码
     */
    public final static int REQUEST_CODE = 904830;
    /**
     * Message codes carried in Message.what from worker threads and device callbacks to the
     * handler. Positive values report a step that succeeded and negative ones a failure. Every
     * failure except SIGN_IN_FAILED_NEED_MK ends on the result screen.
     */
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;
    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    /**
     * Counts master-key attempts, starting at 1. The handler increments it on each
     * SIGN_IN_FAILED_NEED_MK and redoes the parameter update only while the new value is at most
     * 3. buildSigninData gives up when it sees 3.
     */
    private int injectMkNum = 1;
    private Button backBtn;// 返回初始化界面
    private TextView initLabel;
    private boolean showLink = false;
    /**
     * Set to QPOS_STEP_GET_BATCN_NO by startSignIn and never reset. onQposIdResult starts the
     * sign-in request only in that step, so a device ID result that arrives earlier only refreshes
     * the batch and trace numbers.
     */
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
    /**
     * True while initialization runs. The back key, the back button and every final result clear
     * it. After that the handler drops all messages and device callbacks no longer start new
     * steps.
     */
    private boolean initing = true;
    /**
     * Sent to the server with the parameter request, and also picks the route afterwards. "1" goes
     * straight to sign-in. "0", set by redoUpdateArgs, first injects the returned master key into
     * the device.
     */
    private String needUpdateMasterKey = "1";// 是否需要更新主密钥
    /**
     * Filled only on parameter response code "00" and consumed by injectMasterKey.
     */
    private String encMasterMsg;// 主密钥
    /**
     * macKey and pinKey are the two halves of the sign-in reply's switching data, consumed by
     * processSignIn.
     */
    private String macKey;
    private String pinKey;
    /**
     * processBatchNo compares it with the batch read from the device to choose between starting a
     * new batch and advancing the trace number.
     */
    private String responseBatchNo;// 响应批次号
    /**
     * One listener instance, registered with the shared AppContext.qpos in onCreate and again in
     * every onResume.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

    /**
     * Only QPOS_STEP_GET_BATCN_NO is ever tested; it marks that the next device ID result should
     * start sign-in.
     */
    enum QPOS_STEP {
        QPOS_STEP_GET_INIT,QPOS_STEP_GET_QPOSID,QPOS_STEP_GET_BATCN_NO,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);
        setupViews();
        MeA.i("A19初始化开始");
        // Registered before any device call, so the answers to getQposId and to key loading reach
        // this activity.
        AppContext.qpos.initListener(listener);
        // If there is no live Bluetooth link or the serial number is empty, the search screen runs
        // first and onActivityResult starts initialization when it returns. Otherwise
        // initialization starts at once.
        if (!MeTools.checkBtLink(MeDevizeType.Qpos) || "".equals(AppContext.getSn())) {
            Intent intent = new Intent(QPInitializationQpos.this, QPBtSearchQpos.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            startInit();
        }
    }

    /*
     * 开始初始化操作
     */
    private void startInit() {
        // Runs on a worker thread because updateArgs and sign-in block on the network. When an
        // earlier parameter update is recorded as successful, that step is skipped and the flow
        // goes straight to reading the device's batch number.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";// 启动更新参数
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    // Any unexpected exception ends the run on the failure screen with code E07.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E07"));
                }
            }

        }.start();
    }

    /**
     * Called by the handler after the server asks for a new master key. The "0" flag makes the
     * next UPDATE_ARGS_SUCCESS lead to injectMasterKey, and only after that to a new sign-in.
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                needUpdateMasterKey = "0";// 重试更新参数
                updateArgs();
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on resume sends callbacks from the shared AppContext.qpos here after
        // another screen, such as the Bluetooth search started in onCreate, has been on top.
        AppContext.qpos.initListener(listener);
    }
    /**
     * 向服务器请求更新参数
     */
    private void updateArgs() {
        // Blocking request run on a worker thread, and every outcome goes to the handler. Only
        // response code "00" reports UPDATE_ARGS_SUCCESS, after it keeps the master key and saves
        // the terminal and shop codes that buildSigninData later reads back.
        try {
            RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
            requestBean.field5 = AppContext.getDevUniqueID();// 设置唯一机器码
            requestBean.loginKey = AppContext.getLoginKey();// 设置 loginKey
            requestBean.macKey = AppContext.getMacKey();// 设置 macKey
            requestBean.operatorCode = AppContext.getOperatorCode();// 设置操作员号
            // The request body is the device serial number together with the master-key flag.
            requestBean.setData(AppContext.getSn(), needUpdateMasterKey);// 更新参数需要上送的内容
            BusinessUpdateParamsImpl handle = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseBean = handle.send(requestBean);// 更新参数操作
            if ("00".equals(responseBean.responseCode)) {
                encMasterMsg = responseBean.masterKeyValue;// 获取主密钥
                AppContext.setTerminalCode(this, responseBean.terminalCode);// 保存终端号
                AppContext.setStoreCode(this, responseBean.shopCode);// 保存商户号
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request,
                        getString(R.string.error_phone_mac)));// MAC校验错误
            } else if ("03".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            } else {
                // An unknown code is shown with the "01?" prefix; for example, code "99" gives
                // "01?99".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // errorType 1 shows error_phone_mac; any other type shows error_msg_8583_mac.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }
    /*
     * 处理更新参数返回数据
     */
    private void processUpdateArgs() {
        // Called from the handler on the UI thread, so it moves to a worker thread before touching
        // the device. With flag "1", sign-in begins at once. Otherwise the master key is loaded,
        // and onReturnSetMasterKeyResult starts sign-in once the device confirms it.
        new Thread() {

            @Override
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {// 如果没有更改主密钥，将主密钥注入
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();
    }
    /**
     * 启动处理签到
     */
    private void startProcessSignIn() {
        // Moves work-key loading off the UI thread after SIGN_IN_SUCCESS. Exceptions, such as a
        // key too short for keyProcess, end the run with code E09.
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }
    /**
     * MAC work key kept between processSignIn and the device's work-key answer. It is stored
     * through AppContext.setTck only when that update succeeds.
     */
    String tck = "";
    protected void processSignIn() {
       // Each key from the server is padded by keyProcess and turned back into hex. The first 32
       // characters become the work key and the next 8 its check value. For a 24-character key K,
       // the padded form is K's first 16 characters, sixteen zeros, then K's last 8, so the check
       // value is K's last 8 characters.
       byte[] bytes_pik = keyProcess(macKey) ;
        byte[] bytes_pck = keyProcess(pinKey) ;
        String strPINKey = QPOSUtil.byteArray2Hex(bytes_pck);
        String strMACKey = QPOSUtil.byteArray2Hex(bytes_pik);
        String workMacKey = strMACKey.substring(0,32);
        String macKeyCheck = strMACKey.substring(32,40);
        String workPinKey = strPINKey.substring(0,32);
        String pinKeyCheck = strPINKey.substring(32,40);
        tck = workMacKey;
        // The PIN key and its check value fill both of the first two key pairs and the MAC key
        // comes last. Each check value is extended with eight zeros, and the device answers in
        // onRequestUpdateWorkKeyResult.
        AppContext.qpos.udpateWorkKey(workPinKey,pinKeyCheck + "00000000",
                workPinKey,pinKeyCheck + "00000000", workMacKey,macKeyCheck + "00000000", 0, 5);
    }

    /**
     * Runs after the work keys are loaded. A batch that differs from the device's starts a new
     * batch with trace "000001". The same batch advances the trace; for example, stored "000041"
     * is parsed to 41 and 42 is formatted. Either result is written to the device as its merchant
     * ID, and the run ends in success only when onSetParamsResult, the one sender of
     * OPERATE_SUCCESS, reports success.
     */
    public void processBatchNo(){
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        }else{
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }
/**
 * 写入批次号
 */
    private void writeBatchNo(String batchNo){
        // Builds batch (6) + trace (6) + "000"; for example, batch "000123" with trace "000001"
        // gives "000123000001000". Its bytes are sent as hex, and this 6+6 layout is what
        // onQposIdResult slices when it reads merchantId.
        String string_merchant = batchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(string_merchant.getBytes()), 5);
    }
    /**
     * 写入流水号
     */
    private void writeSystemNo(String systemNo){
        // Same layout as writeBatchNo. It is only reached when responseBatchNo equals
        // AppContext.batchNo, so only the incremented trace part changes.
        String string_merchant = responseBatchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(string_merchant.getBytes()), 5);
    }
    /*
     * 注入主密钥到设备
     */
    public void injectMasterKey() {
        // Same padding and slicing as processSignIn: the first 32 hex characters are loaded as the
        // master key and the next 8, extended with eight zeros, as its check value. The device
        // answers in onReturnSetMasterKeyResult.
        byte[] bEncMaterMsg = keyProcess(encMasterMsg) ;
        String strEncMasterKey = QPOSUtil.byteArray2Hex(bEncMaterMsg);
        String key = strEncMasterKey.substring(0,32);
        MeA.i("-----key是什么呢？");
        String checkValue = strEncMasterKey.substring(32,40) + "00000000";
        MeA.i(checkValue + "-----checkValue是什么呢？");
        AppContext.qpos.setMasterKey(key,checkValue,0,5);
    }
    /*
     * 开始签到操作
     */
    private void startSignIn() {
        // Sign-in first needs the device's stored batch and trace numbers, so the step is marked
        // and the device ID is requested. onQposIdResult then calls buildSigninData. It is also
        // reached after a master key is injected.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
        AppContext.qpos.getQposId();
    }

    /**
     * 生成签到文，发送给服务器
     */
    public void buildSigninData() {
        // Blocking, and runs on the thread started in onQposIdResult. The message uses the batch
        // and trace numbers just read from the device and the terminal and shop codes saved by
        // updateArgs. Two codes are checked in turn: the transport's responseCode, then the one
        // inside the decoded reply.
        try {

            ExtendPayBean bean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            bean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            bean.setUnionPayBean(unionPayBean);
            byte[] isoData = PosMessageEncoder.encoding(bean, null);

            BusinessTransImpl business = new BusinessTransImpl();
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();// 设置唯一机器码
            requestBean.loginKey = AppContext.getLoginKey();// 设置 loginKey
            requestBean.macKey = AppContext.getMacKey();// 设置 macKey
            requestBean.operatorCode = AppContext.getOperatorCode();// 设置操作员号
            requestBean.setData(isoData);// 签到需要上送的内容
            ResponseTransBean responseBean = business.send(requestBean);// 签到操作
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean unionPyBeanRe = PosMessageDecoder.decoding(responseBean.msg8583, null);
                if ("00".equals(unionPyBeanRe.getResponseCode())) {

                    // 拆分PIN密钥和MAC密钥
                    responseBatchNo = unionPyBeanRe.getBatchNo();
                    // The switching data holds the PIN key and then the MAC key in equal halves.
                    // For 48 characters halfLen is 24, giving characters 0-24 and 24-48. An odd
                    // length leaves the extra character in macKey.
                    String rsMsg = unionPyBeanRe.getSwitchingData();
                    int halfLen = rsMsg.length() / 2;
                    pinKey = rsMsg.substring(0,halfLen).toString();
                    macKey = rsMsg.substring(halfLen,rsMsg.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(unionPyBeanRe.getResponseCode()) || "96".equals(unionPyBeanRe.getResponseCode())) {// 需要更换主秘钥
                    // Codes 96 and 97 ask for a new master key. With injectMkNum at 3, two
                    // re-injections have already run and the run stops. Otherwise the handler
                    // counts up and redoes the parameter update.
                    if (injectMkNum == 3) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                    } else {// 重新更新密钥再签到
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(unionPyBeanRe.getResponseCode())) {
                    // Clears the saved update flag, so the next startInit fetches parameters again
                    // instead of signing in directly.
                    AppContext.setUpdateArgsSucc(this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + unionPyBeanRe.getResponseCode());
                }
            } else if ("01".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Unexpected errors show "055?" plus the exception message. The prefixes "033?" and
            // "04f?" mark unknown inner and outer response codes.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }
    /**
     * 展示界面默认参数设置
     */
    private void setupViews() {
        if ("A19".equals(AppContext.getQposType())) {
            ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.qpos_a14);
        } else {
            ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.qpos_a14);
        }

        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);
        // Clearing initing before finishing makes the handler ignore results that still arrive
        // from worker threads or the device.
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initing = false;// 标注为初始化过程完成
                finish();
            }
        });
    }

    /*
     * 展示初始化结果图标和文字
     */
    private void initResultStatus(boolean isSuccess, String info) {
        // setContentView replaces the whole view tree, so the title image, label and back button
        // must be looked up again. The new back button only finishes, because initing is already
        // false.
        initing = false;
        setContentView(R.layout.me_initialization_result_layout);
        if ("A19".equals(AppContext.getQposType())) {
            ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.qpos_a14);
        } else {
            ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.qpos_a14);
        }
        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(info);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!isSuccess) {
            if (showLink) {

            }
        }
    }

    /**
     * 关闭蓝牙连接
     */
    private void closeDev() {
        // Disconnects the reader on a worker thread. It is called only after a failed parameter
        // update.
        new Thread() {
            @Override
            public void run() {
                AppContext.qpos.disconnectBT();
            }
        }.start();
    }

    /**
     * QPOS服务监听程序
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posId) {
            AppContext.qposisKeyboard = posId.get("isKeyboard");
            // The merchant ID holds the batch number in characters 0-6 and the trace number in
            // 6-12, as written by writeBatchNo. When it is missing or empty, both numbers become
            // "000000".
            String merchantIdL = posId.get("merchantId");
            if(merchantIdL == null||"".equals(merchantIdL)){
                AppContext.batchNo="000000";
                AppContext.systemTrackingNumber="000000";
            }else{
                AppContext.batchNo=merchantIdL.substring(0,6);
                AppContext.systemTrackingNumber=merchantIdL.substring(6,12);
            }
            AppContext.qposisKeyboard = posId.get("isKeyboard");
            // A new thread is used because buildSigninData blocks on the network, and initing is
            // checked again inside it.
            if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
                new Thread() {
                    @Override
                    public void run() {
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }


        @Override
        public void onReturnReversalData(String tlv) {
        }

        @Override
        public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> returnValue) {
            // Success here is the only source of OPERATE_SUCCESS, which marks initialization done.
            // Failure ends the run with code E14#.
            if (isSuccess) {
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") +
                        "onSetParamsResult");
            }
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
        }

        @Override
        public void onRequestTime() {
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
        }

        @Override
        public void onRequestSetPin() {
        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String result) {
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {
        }

        @Override
        public void onRequestFinalConfirm() {
        }

        @Override
        public void onBluetoothBondFailed() {
        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override
        public void onBluetoothBonding() {
        }

        @Override
        public void onBluetoothBonded() {
        }

        @Override
        public void onBluetoothBondTimeout() {
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {
        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onRequestIsServerConnected() {
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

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
        public void onReturniccCashBack(Hashtable<String, String> result) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            // On success the MAC work key is saved and, while initialization runs, the batch and
            // trace numbers are updated on the device. On failure a master-key retry is requested,
            // so the handler's counter also limits this path and the run fails with "R1" once the
            // counter passes 3.
            if(result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS){
                AppContext.setTck(QPInitializationQpos.this,tck);
                if (initing) {
                    processBatchNo();
                }
            }else{
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
            }

        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {
        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        }

        @Override
        public void onPinKey_TDES_Result(String result) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
        }

        @Override
        public void onCbcMacResult(String macResult) {

        }

        @Override
        public void onError(QPOSService.Error arg0) {
        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
            // After a successful master-key load, sign-in restarts from reading the device ID. A
            // failure ends the run as a parameter-update failure with code E15#12.
            MeA.i("onReturnSetMasterKeyResult:---A19---- " + isSuccess + ",initing: " + initing);
            if (isSuccess) {
                if (initing) {
                    startSignIn();
                }
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_call_dev, ":E15#") + "12");
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed with no action. Back stops initialization the same way as the
        // back button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            initing = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 904831 from the search screen started with REQUEST_CODE starts
        // initialization.
        if (requestCode == REQUEST_CODE && resultCode == 904831) {
            startInit();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * 初始化完成后close当前界面
     */
    private void closeThisDelay() {
        // Finishes the activity one second after the call, posted through the same handler.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Created on the UI thread and receives every step result. All messages are ignored once
     * initing is false, so the first final result decides what the screen shows.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (initing) {
                switch (msg.what) {
                    case OPERATE_SUCCESS:
                        initResultStatus(true, getString(R.string.init_success));
                        // Records initialization as done and this reader as the current device
                        // type.
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(QPInitializationQpos.this, true);
                        AppContext.setMeCurrDevizeType(QPInitializationQpos.this, MeDevizeType.Qpos);
                        initing = false;
                        break;
                    case OPERATE_FAILED:
                        String failInfo = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_failed, failInfo));
                        AppContext.setInitSuccess(QPInitializationQpos.this, false);
                        initing = false;
                        break;
                    case UPDATE_ARGS_SUCCESS:
                        MeA.i("参数更新成功了！！");
                        // Saved, so a later startInit skips the parameter update and signs in
                        // directly.
                        AppContext.setUpdateArgsSucc(QPInitializationQpos.this, true);
                        processUpdateArgs();// 签到或将主密钥注入设备
                        break;
                    case UPDATE_ARGS_FAILED:
                        String updateInfo = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.params_update_failed, updateInfo));
                        // Failure clears the saved update and init flags, records a Bluetooth QPOS
                        // device and drops the connection.
                        AppContext.setUpdateArgsSucc(QPInitializationQpos.this, false);
                        AppContext.setInitSuccess(QPInitializationQpos.this, false);
                        initing = false;
                        AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.Qpos, MeDevizeMode.BLUETOOTH), QPInitializationQpos.this);
                        closeDev();// 断开设备连接
                        break;
                    case SIGN_IN_SUCCESS:// 签到成功
                        // Key loading moves off the UI thread.
                        startProcessSignIn();
                        break;
                    case SIGN_IN_FAILED:
                        String signInfo = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_sign_in_failed, signInfo));
                        AppContext.setInitSuccess(QPInitializationQpos.this, false);
                        initing = false;
                        break;
                    case SIGN_IN_FAILED_NEED_MK:// 重新更新主密钥
                        // The counter grows before the check. From 1, a first request gives 2 and
                        // a second gives 3, and both redo the update. A third gives 4, which
                        // removes pending retry messages and sends SIGN_IN_FAILED with "R1"
                        // instead.
                        injectMkNum++;
                        if (injectMkNum > 3) {// 当重新更新三次以上时不在重新更新
                            handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                            Message msg_ = new Message();
                            msg_.what = SIGN_IN_FAILED;
                            msg_.obj = "R1";
                            handler.sendMessage(msg_);
                        } else {
                            redoUpdateArgs();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private byte[] keyProcess(String key) {
        // Inserts sixteen '0' characters after the first 16; for example, a 24-character key
        // becomes 40 characters. Callers slice the hex of the result at 0-32 and 32-40, so a key
        // needs at least 24 characters, and one shorter than 16 makes substring throw.
        String keyString = key.substring(0,16) + "0000000000000000" + key.substring(16,key.length());
        return MeTools.hexString2ByteArray(keyString);
    }


    @Override
    protected void onDestroy() {
        // Background threads read this field when they send, so sends made after destruction pass
        // null to UIHelper.
        handler = null;
        super.onDestroy();
    }
}
