/*
 * Runs the card reader initialization. It can refresh terminal parameters from the server and can
 * load a master key into the Bluetooth reader. It then does an ISO 8583 sign-in to get PIN and MAC
 * working keys, loads those into the reader, and stores batch and trace numbers on it. Each
 * network or reader step runs on a worker thread or in a reader callback and reports by posting a
 * what-code to the handler, which starts the next step or shows the result layout. The fields
 * encMasterMsg, pinKey, macKey and responseBatchNo carry data between steps, needUpdateMasterKey
 * picks the branch after a parameter update, injectMkNum bounds master-key retries, and initing is
 * cleared on any outcome or exit so pending callbacks stop the chain.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CommonWebShow;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.landicorp.mpos.reader.BasicReaderListeners;

/**
 * 系统参数初始化:渲染结果界面
 */
public class InitializationLandi extends Activity {

    /**
     * Request code for the Bluetooth search screen; onActivityResult continues only when the
     * result comes back with this request code and result code 904831.
     */
    public static final int REQUEST_CODE = 904830;
    private TextView initLabel;
    private Button backBtn;
    private String encMasterMsg, pinKey, macKey, responseBatchNo;
    /**
     * What-codes posted to the handler: positive values move the flow forward; negative ones end
     * it with an error text in msg.obj, except SIGN_IN_FAILED_NEED_MK, which carries no text and
     * starts a retry.
     */
    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int SIGN_IN_FAILED = -2;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int OPERATE_FAILED = -100;
    private static final int OPERATE_SUCCESS = 100;

    /**
     * Counts master-key rounds, starting at 1; each SIGN_IN_FAILED_NEED_MK adds one, and once it
     * passes 3 the handler gives up, so at most two retries run through redoUpdateArgs.
     */
    private int injectMkNum = 1;
    /**
     * Set just before each failure result in the handler so initResultStatus shows the underlined
     * link; the success path leaves it false.
     */
    private boolean showLink = false;
    /**
     * Checked by the handler and by the reader success callbacks, so once it is false later
     * results are ignored and no further step starts.
     */
    private boolean initing = true; //标识一次流程开始

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);
        setupViews();

        // Both checks must pass: a live link to an M35 and a non-empty stored serial number, which
        // updateArgs passes to setData. Otherwise the user picks a device first and the flow
        // resumes in onActivityResult.
        if (MeTools.checkBtLink(MeDevizeType.M35) && !"".equals(AppContext.getSn())) { //如果与设备已经连接，直接开始初始化
            startInit();
        } else { //否则，启动蓝牙扫描界面
            Intent intent = new Intent(InitializationLandi.this, BtSearchLandi.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private void startInit() {
        // Runs off the main thread because updateArgs does a blocking network send.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) { //如果上次参数没有更新成功，本次继续
                        // With "1", processUpdateArgs skips injectMasterKey after the update and
                        // signs in directly.
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    // Only exceptions thrown synchronously here are caught; failures reported by
                    // reader callbacks arrive through their own onError.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    /**
     * 重试一次参数更新
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                // "0" makes processUpdateArgs load the master key from this update before signing
                // in again.
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * Written by startInit and redoUpdateArgs on worker threads and read in processUpdateArgs
     * after UPDATE_ARGS_SUCCESS to choose the next step.
     */
    private String needUpdateMasterKey = "1";

    /**
     * 参数更新
     */
    private void updateArgs() {
        // Blocking network call, so it must run on a worker thread; each path below, success or
        // exception, posts exactly one message to the handler.
        try {
            RequestUpdateParamBean param = new RequestUpdateParamBean();
            param.field5 = AppContext.getDevUniqueID();
            param.loginKey = AppContext.getLoginKey();
            param.macKey = AppContext.getMacKey();
            param.operatorCode = AppContext.getOperatorCode();

            param.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("debug-2" + param.toString());
            // Builds the request from the login and device values in AppContext, plus the serial
            // number and master-key flag passed to setData.
            ResponseUpdateParamBean resp = new BusinessUpdateParamsImpl().send(param);
            if ("00".equals(resp.responseCode)) {
                // Kept for injectMasterKey; the terminal and merchant codes are saved because
                // buildSigninData reads them back through AppContext for the sign-in message.
                encMasterMsg = resp.masterKeyValue;

                //保存终端机构号和商户号
                AppContext.setTerminalCode(this, resp.terminalCode);
                AppContext.setStoreCode(this, resp.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(resp.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(resp.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(resp.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            } else if ("04".equals(resp.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            } else if ("05".equals(resp.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            } else {
                // Unlisted codes show as "01?" followed by the raw code, for example "01?99".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + resp.responseCode);
            }
        } catch (TimeOutException e) {
            MeA.e("Initialization-1", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            // errorType 1 selects the phone-side MAC message; any other type selects the 8583 MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization-3", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }

    /**
     * 参数更新成功后，后续处理流程 是否下载主密钥
     */
    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // startInit leaves "1", so sign-in follows directly. redoUpdateArgs sets "0",
                    // so the new master key is loaded first and its success callback calls
                    // startSignIn.
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn(); //继续签到测试
                    } else {
                        injectMasterKey(); //注入主密钥
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();
    }

    private void startProcessSignIn() {
        // Runs processSignIn off the main thread once SIGN_IN_SUCCESS has stored pinKey and
        // macKey.
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * mac密钥导入M35p
     */
    protected void processSignIn() {
        //导入签到密钥
        byte[] macKeyByte = keyProcess(macKey);

        // The MAC key is loaded first. Only its success callback loads the PIN key, and only that
        // callback updates the batch and trace numbers, so the three reader steps run strictly in
        // sequence.
        AppContext.landiMPOS.loadMacKey((byte) 0, macKeyByte, new BasicReaderListeners.LoadMacKeyListener() {
            @Override
            public void onError(int i, String errDesc) {
                MeA.i("导入mac密钥失败:" + i + "," + errDesc);
                // These three reader codes are treated as needing a new master key and start
                // another round through the handler; any other code ends the flow with ":E10#" and
                // the code appended after the formatted text.
                if (51717 == i || 51714 == i || 36357 == i) {
                    //这几个错误码时重新下载主密钥
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + i);
                }
            }

            @Override
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                // Skips the next step if the user left or another result already ended the flow.
                if (initing) {
                    injectPinkey(); //导入pin密钥
                }
            }
        });
    }

    /**
     * pin密钥导入M35p
     */
    protected void injectPinkey() {
        //导入pin密钥
        byte[] pinKeyByte = keyProcess(pinKey);

        AppContext.landiMPOS.loadPinKey((byte) 0, pinKeyByte, new BasicReaderListeners.LoadPinKeyListener() {
            @Override
            public void onError(int i, String errDesc) {
                MeA.i("导入Pin密钥失败:" + i + "," + errDesc);
                // Same three codes and the same retry rule as the MAC key load, with ":E11#" for
                // other codes.
                if (51717 == i || 51714 == i || 36357 == i) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + i);
                }
            }

            @Override
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    processBatchNo(); //处理流水号
                }
            }
        });
    }

    /**
     * 处理流水号
     */
    public void processBatchNo() {
        //比较批次号和流水号
        if (!AppContext.batchNo.equals(responseBatchNo)) { //不一致，则 批次号更新，流水号清零（设备table）
            // The server batch differs (or is null, since equals then returns false): the trace
            // restarts at "000001", and the new batch is written before the trace, chained through
            // the callback in writeBatchNo.
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else { //一致，流水号+1
            // Same batch: the stored trace is parsed and advanced, for example "000041" becomes 42
            // before MeTools formats it; a non-numeric stored value makes parseInt throw.
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * 写入批次号信息到M35p
     */
    private void writeBatchNo(String responseBatchNo) {
        // Slot 0 takes the batch number; the trace is written only after this succeeds, so a
        // failed write leaves the trace untouched and ends the flow with ":E13#".
        AppContext.landiMPOS.setUserData(0, responseBatchNo, new BasicReaderListeners.SetUserDataListener() {
            @Override
            public void onError(int i, String errDesc) {
                MeA.i("保存批次号失败errCode:" + i + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + i);
            }

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }
        }, 6 * 1000);
    }

    /**
     * 写入流水号信息到M35p
     */
    private void writeSystemNo(String systemNo) {
        // Slot 1 takes the trace number; success here is the last step of the flow and posts
        // OPERATE_SUCCESS.
        AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener() {
            @Override
            public void onError(int i, String errDesc) {
                MeA.i("12保存流水号失败errCode:" + i + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + i);
            }

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }
        }, 6 * 1000);
    }

    /**
     * 注入主密钥到M35p
     */
    public void injectMasterKey() {
        //下载主密钥
        byte[] masterKeyByte = keyProcess(encMasterMsg);

        // Loads the encrypted master key kept by updateArgs; on success, signing in starts over by
        // reading the batch data from the reader.
        AppContext.landiMPOS.loadMasterKey((byte) 0, masterKeyByte, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onError(int i, String errDesc) {
                MeA.i("下载主密钥失败:" + i + "," + errDesc);
                // Reported as UPDATE_ARGS_FAILED, so the handler also clears the saved update flag
                // and closes the device.
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + i);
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
     * 签到 接口
     */
    private void startSignIn() {
        // Reads reader user data slot 0 and splits the string into batch number and trace number
        // before building the sign-in request.
        AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
            @Override
            public void onError(int i, String errDesc) {
                MeA.i("读取批次号失败errCode:" + i + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + i);
            }

            @Override
            public void onGetUserDataSucc(String s) {
                MeA.i("读取批次号流水号成功" + s);
                if (TextUtils.isEmpty(s)) { //if data is empty, reset to default value
                    s = "000001000001";
                }
                // Equal halves: "000001000001" gives batch "000001" and trace "000001"; with an
                // odd length the extra character goes to the trace half.
                int tmp = s.length() / 2;
                AppContext.batchNo = s.substring(0, tmp);
                AppContext.systemTrackingNumber = s.substring(tmp, s.length());

                // A new thread is needed because buildSigninData does a blocking network send.
                new Thread() {
                    @Override
                    public void run() {
                        MeA.i("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();
            }
        }, 6 * 1000);
    }

    /**
     * 构造签到数据
     */
    public void buildSigninData() {
        try {
            // The 8583 sign-in message takes the trace and batch read in startSignIn and the
            // terminal and merchant codes saved by updateArgs.
            ExtendPayBean bean = new ExtendPayBean();
            UnionPayBean upb = new UnionPayBean();

            bean.setTransType(TransType.SIGN_IN);

            upb.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 流水号
            upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
            upb.setCardAcceptorId(AppContext.getStoreCode());// 商户
            upb.setMsgTypeCode("00");
            upb.setBatchNo(AppContext.batchNo);
            upb.setNetMngInfoCode("001");//001:签到
            upb.setOperator("01 ");
            bean.setUnionPayBean(upb);

            byte[] signData = PosMessageEncoder.encoding(bean, null);

            BusinessTransImpl b = new BusinessTransImpl();
            RequestTransBean myParam = new RequestTransBean();

            myParam.field5 = AppContext.getDevUniqueID();
            myParam.loginKey = AppContext.getLoginKey();
            myParam.macKey = AppContext.getMacKey();
            myParam.operatorCode = AppContext.getOperatorCode();
            myParam.setData(signData);
            // Blocking send; this method runs on the worker thread started in startSignIn.
            ResponseTransBean resBean = b.send(myParam);
            // Two levels of response code: the outer one from the transport and the inner one from
            // the decoded 8583 message, and both must be "00" for success.
            if ("00".equals(resBean.responseCode)) {
                //返回的签到密钥信息
                byte[] resData = resBean.msg8583;
                MeA.i("resData length:" + (resData == null ? 0 : resData.length));
                UnionPayBean bean_8583 = PosMessageDecoder.decoding(resData, null);

                if ("00".equals(bean_8583.getResponseCode())) {
                    responseBatchNo = bean_8583.getBatchNo();
                    String switchData = bean_8583.getSwitchingData();
                    // Switching data is split into equal halves, PIN key first and MAC key second;
                    // each later goes through keyProcess, which needs at least 16 characters.
                    int tmp = switchData.length() / 2;
                    pinKey = switchData.substring(0, tmp).toString();
                    macKey = switchData.substring(tmp, switchData.length());

                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(bean_8583.getResponseCode()) || "96".equals(bean_8583.getResponseCode())) {
                    // injectMkNum reaches 3 only after two retries, so a third 96 or 97 ends the
                    // flow here instead of posting another retry.
                    if (3 == injectMkNum) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(bean_8583.getResponseCode())) { //此时需要重新更新参数
                    // Clears the saved flag so the next startInit runs updateArgs again instead of
                    // going straight to sign-in.
                    AppContext.setUpdateArgsSucc(this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else { //其他情况
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + bean_8583.getResponseCode());
                }
            } else if ("01".equals(resBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + resBean.responseCode);
            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization failed-2", e);
            // Unexpected errors show as "055?" followed by the exception message.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * 根据测试结果 进入不同的页面
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped once initing is false, so late results from threads or
            // reader callbacks cannot start steps or overwrite a result already shown.
            if (initing) {
                switch (msg.what) {
                    case UPDATE_ARGS_SUCCESS: //更新参数成功,继续后面处理
                        // Saved before continuing, so a later startInit skips the update and signs
                        // in directly.
                        AppContext.setUpdateArgsSucc(InitializationLandi.this, true);
                        processUpdateArgs();
                        break;
                    case SIGN_IN_SUCCESS://签到成功
                        startProcessSignIn();
                        break;
                    case SIGN_IN_FAILED_NEED_MK: //签到失败后，先下载主密钥
                        //回到前面流程需要结束重新进入
                        injectMkNum += 1;
                        // Trace: the first failure makes the counter 2 and retries, the second
                        // makes it 3 and retries, and the third makes it 4 and ends with the error
                        // text "R1".
                        if (injectMkNum > 3) {
                            // Drops any retry messages still queued before posting the final
                            // failure.
                            handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                            Message failMsg = new Message();
                            failMsg.what = SIGN_IN_FAILED;
                            failMsg.obj = "R1";
                            handler.sendMessage(failMsg);
                        } else {
                            redoUpdateArgs();
                        }
                        break;
                    case SIGN_IN_FAILED: //签到失败
                        String errCode = (String) msg.obj;
                        // Failure cases set showLink so initResultStatus shows the link to the web
                        // screen opened with type "changepwd".
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_sign_in_failed, errCode));
                        AppContext.setInitSuccess(InitializationLandi.this, false);
                        initing = false;
                        break;
                    case UPDATE_ARGS_FAILED://更新参数失败
                        String errCode2 = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.params_update_failed, errCode2));
                        //最后就是系统初始化是否成功
                        AppContext.setUpdateArgsSucc(InitializationLandi.this, false);
                        AppContext.setInitSuccess(InitializationLandi.this, false);
                        initing = false;

                        // Only this failure path records the M35 Bluetooth device info and closes
                        // the reader connection.
                        AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.M35, MeDevizeMode.BLUETOOTH), InitializationLandi.this);
                        closeDev();
                        break;
                    case OPERATE_FAILED:
                        String errCode3 = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_failed, errCode3));
                        AppContext.setInitSuccess(InitializationLandi.this, false);
                        initing = false;
                        break;
                    case OPERATE_SUCCESS:
                        initResultStatus(true, getString(R.string.init_success));
                        // Success marks the flow done, saves the init flag, and records the
                        // current device type.
                        AppContext.updateOrders = true;
                        //最后就是系统初始化是否成功
                        AppContext.setInitSuccess(InitializationLandi.this, true);

                        //系统初始化成功,表明已经连接了刷卡器
                        if (AppContext.getLd18tag(InitializationLandi.this).trim().equals("0")) {
                            // An LD18 tag of "0" records the device as LD18; any other tag records
                            // it as M35.
                            AppContext.setMeCurrDevizeType(InitializationLandi.this, MeDevizeType.LD18);
                        } else {
                            AppContext.setMeCurrDevizeType(InitializationLandi.this, MeDevizeType.M35);
                        }
                        initing = false;
                        break;
                }
            }
        }
    };

    private void setupViews() {
        //头像
        if ("M35p".equals(AppContext.getLiandiType())) {
            ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.m35_face);
        } else {
            if (AppContext.getLd18tag(this).trim().equals("0")) {
                ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.m18_face);
            } else {
                ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.m35_face);
            }
        }

        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing initing first keeps pending callbacks from starting further steps after
                // the screen closes.
                initing = false;
                InitializationLandi.this.finish();
            }
        });
    }

    /**
     * 初始化结果界面
     */
    private void initResultStatus(boolean success, String text) {
        initing = false;
        // Swaps the layout, so the view references below must be looked up again.
        setContentView(R.layout.me_initialization_result_layout);
        //头像
        if ("M35p".equals(AppContext.getLiandiType())) {
            ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.m35_face);
        } else {
            if (AppContext.getLd18tag(this).trim().equals("0")) {
                ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.m18_face);
            } else {
                ((ImageView) findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.m35_face);
            }
        }

        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(text);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InitializationLandi.this.finish();
            }
        });
        // The link appears only on failure and only when showLink was set.
        if (!success && showLink) {
            TextView changePwdLabel = (TextView) findViewById(R.id.initialing_failed_link);
            changePwdLabel.setVisibility(View.VISIBLE);
            changePwdLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            changePwdLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent changeIntent = new Intent(InitializationLandi.this, CommonWebShow.class);
                    changeIntent.putExtra("type", "changepwd");
                    startActivity(changeIntent);
                }
            });
        }
    }

    /**
     * Closes the reader on its own thread; only the success callback is handled, and it just logs.
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        MeA.i("close the M35 bluetooth --");
                    }
                });
            }
        }.start();
    }

    /**
     * 屏蔽音量键，返回键结束初始化
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed so they have no effect; the back key ends the flow the same way
        // as the back button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            initing = false;
            InitializationLandi.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code is ignored, which leaves the initial layout on screen.
        if (requestCode == REQUEST_CODE && resultCode == 904831) { //蓝牙启动后的返回
            //注意：返回data可能为null
            MeA.i("data:" + data);
            // Without data, or without a live link, the failure text is shown and the screen
            // closes after 1 second through closeThisDelay.
            if (data == null) {
                initing = false;
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else {
                if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                    initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                    closeThisDelay();
                } else {
                    //继续后续操作
                    MeA.i("onActivityResult...from BtSearch, sn:" + data.getStringExtra("sn"));
                    // The device is now linked, so the same path as a direct start in onCreate
                    // runs.
                    startInit();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void closeThisDelay() {
        // Posted on the handler's looper, so the finish runs on the main thread after the result
        // layout has been shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InitializationLandi.this.finish();
            }
        }, 1 * 1000);
    }

    /**
     * 在密钥前16位之后插入16个0，再转为字节数组
     */
    private byte[] keyProcess(String keyHex) {
        // Example: a 32-character key becomes 48 characters, with the sixteen zeros placed after
        // character 16; a null key, or one shorter than 16 characters, throws.
        String origKey = keyHex.substring(0, 16) + "0000000000000000" + keyHex.substring(16, keyHex.length());
        return MeTools.hexString2ByteArray(origKey);
    }

    @Override
    protected void onDestroy() {
        // Clears the handler reference as the activity goes away.
        handler = null;
        super.onDestroy();
    }
}
