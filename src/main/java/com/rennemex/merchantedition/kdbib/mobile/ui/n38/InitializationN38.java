/*
 * Runs the N38 device initialization as one chain of asynchronous steps, each started by the
 * previous step's callback or by a message to the shared handler. It checks whether the device
 * already holds a master key and asks the server for parameters. It then either checks that key's
 * KVC or clears all keys and injects the encrypted master key from the server. Next it reads the
 * batch and trace numbers from the terminal, sends an ISO 8583 sign-in, injects the returned MAC
 * and PIN keys, and writes the new batch and trace numbers back. Blocking network calls run on new
 * threads, and the initing flag stops the chain once the page is closed or a result is shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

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
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

/**
 * N38 机型初始化页面：密钥初始化，以及签到前的准备工作：获取参数（与管理端进行交互）
 */
public class InitializationN38 extends Activity {

    /**
     * Message codes for the handler: each positive value advances the chain or ends it in success,
     * and its negative counterpart ends it with a failure screen.
     */
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;
    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;
    /**
     * Views bound from the progress layout; initResultStatus rebinds them after replacing the
     * layout.
     */
    private TextView initLabel;
    private Button backBtn;
    /**
     * Set by the failure cases before initResultStatus runs, so the failure screen shows the
     * underlined link.
     */
    private boolean showLink = false;
    /**
     * True while the chain may continue. The back button, back key, handler end states and
     * initResultStatus clear it, and callbacks and queued messages check it and stop.
     */
    private boolean initing = true;
    /**
     * String flag sent to the server with the SN. "1" means a master key exists and its KVC must
     * be checked; "0" means the key is cleared and injected.
     */
    private String needUpdateMasterKey = "0";
    /**
     * Master key value from the last successful parameter update. It is compared with the device
     * KVC when the flag is "1" and injected as the encrypted master key when it is "0".
     */
    private String encMasterMsg;
    /**
     * The two halves of the sign-in switching data, set by buildSigninData and injected by
     * processSignIn and injectPinkey.
     */
    private String pinKey;
    private String macKey;
    /**
     * Batch number from the sign-in response, compared with AppContext.batchNo in processBatchNo.
     */
    private String responseBatchNo;

    /**
     * Created while the Activity is constructed on the main thread, so handleMessage runs on the
     * UI thread even though worker threads and device callbacks post to it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 如果此时页面被关闭,则不处理Handler消息
            if (!initing) {
                return;
            }
            // Success cases move to the next step. Each final case shows the result and clears
            // initing, so only the first final message is shown and later ones are dropped.
            switch (msg.what) {
                // 参数更新成功.
                case UPDATE_ARGS_SUCCESS:
                    // The server accepted the parameter request; next the master key is checked or
                    // injected.
                    processUpdateArgs();
                    break;
                // 签到.
                case SIGN_IN_SUCCESS:
                    // Sign-in returned keys; next the MAC key is injected.
                    processSignIn();
                    break;
                // 签到更新成功
                case OPERATE_SUCCESS:
                    initResultStatus(true, getString(R.string.init_success));
                    // Success also marks the device type as N38 and flags orders for refresh.
                    AppContext.updateOrders = true;
                    AppContext.setInitSuccess(InitializationN38.this, true);
                    AppContext.setMeCurrDevizeType(InitializationN38.this, MeDevizeType.N38);
                    initing = false;
                    break;
                // 参数更新失败.
                case UPDATE_ARGS_FAILED:
                    String message1 = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.params_update_failed, message1));
                    AppContext.setInitSuccess(InitializationN38.this, false);
                    initing = false;
                    break;
                // 签到失败.
                case SIGN_IN_FAILED:
                    String message2 = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.init_sign_in_failed, message2));
                    AppContext.setInitSuccess(InitializationN38.this, false);
                    initing = false;
                    break;
                // 签到更新失败
                case OPERATE_FAILED:
                    String message3 = (String) msg.obj;
                    // OPERATE_FAILED can arrive with no text, for example from the parse failure
                    // in startSignIn, so null is replaced with an empty string before formatting.
                    if (message3 == null) {
                        message3 = "";
                    }
                    initResultStatus(false, getString(R.string.init_sign_in_failed, message3));
                    AppContext.setInitSuccess(InitializationN38.this, false);
                    showLink = true;
                    initing = false;
                    break;
                default:
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before startInit, because its failure paths can reach
        // initResultStatus through the handler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);
        setupViews();
        startInit();
    }

    /**
     * 开始初始化
     */
    private void startInit() {
        // The no-POS case and the empty-SN case both send the same failure and close the page a
        // second later; only a connected POS with a stored SN starts the key-state query.
        if (AppContext.posExist) {
            if (initing) {
                if (!TextUtils.isEmpty(AppContext.getSn())) {
                    initUpdateFlag();
                } else {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.connect_device_tips));
                    closeThisDelay();
                }
            }
        } else {
            UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                    getString(R.string.connect_device_tips));
            closeThisDelay();
        }

    }

    private void closeThisDelay() {
        // A local copy is checked and used, so onDestroy nulling the field between the check and
        // postDelayed cannot cause a null dereference.
        Handler h = handler;
        if (h == null) {
            return;
        }
        // The one-second delay leaves the failure text visible before the page finishes. The
        // delayed finish does not check initing.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                InitializationN38.this.finish();
            }
        }, 1000);
    }

    /**
     * 查询主密钥状态，确定是否需要更新主密钥，然后请求更新参数
     */
    private void initUpdateFlag() {
        // Queries key state for slot (1, 1). The answer only sets needUpdateMasterKey; the server
        // request is always sent next unless initing was cleared.
        AppContext.deviceDao.queryKeyStateListener(1, 1,
                new EventListener.KeyStateListener() {

                    @Override
                    public void isTimeout(boolean isTimeout) {
                        if (isTimeout) {
                            UIHelper.sendMsgToHandler(handler,
                                    OPERATE_FAILED,
                                    getString(R.string.device_out));
                            closeThisDelay();
                        }
                    }

                    @Override
                    public void isKeyExist(final int type, final int index, final boolean isExist) {
                        if (type == 1 && index == 1) {// 查询主密钥状态
                            if (isExist) {// 主密钥存在，校验主密钥是否匹配
                                needUpdateMasterKey = "1";
                            } else {// 没有主密钥，注入主密钥
                                needUpdateMasterKey = "0";
                            }
                        } else {
                            // Any answer for a slot other than (1, 1) is treated like an existing
                            // key, so the KVC check path is taken.
                            needUpdateMasterKey = "1";
                        }
                        // updateArgs makes a blocking network call, so it runs on a new thread
                        // instead of the device callback.
                        new Thread() {
                            public void run() {
                                if (initing) {
                                    updateArgs(); //发送到服务器更新参数
                                }
                            }

                        }.start();
                    }

                });
    }

    // 向服务器请求更新参数（主密钥、终端号、商户号）
    private void updateArgs() {
        // Runs on a worker thread: the first time from initUpdateFlag, and again from
        // processUpdateArgs after a KVC mismatch. Each outcome is reported to the handler as
        // exactly one UPDATE_ARGS message.
        try {
            RequestUpdateParamBean reqBean = new RequestUpdateParamBean();
            reqBean.field5 = AppContext.getDevUniqueID();
            reqBean.loginKey = AppContext.getLoginKey();
            reqBean.macKey = AppContext.getMacKey();
            reqBean.operatorCode = AppContext.getOperatorCode();
            // The flag is sent with the SN so the server knows whether the device is being checked
            // or newly injected.
            reqBean.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("debug-2" + reqBean.toString());
            BusinessUpdateParamsImpl bus = new BusinessUpdateParamsImpl();
            // Blocking call that returns the response or throws TimeOutException or
            // MacCheckException, both handled below.
            ResponseUpdateParamBean rep = bus.send(reqBean);
            // 更新参数成功
            if ("00".equals(rep.responseCode)) {
                encMasterMsg = rep.masterKeyValue;
                // Terminal and store codes are stored here because buildSigninData reads them
                // later for the sign-in message.
                AppContext.setTerminalCode(this, rep.terminalCode);
                AppContext.setStoreCode(this, rep.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
                // 登陆过期
            } else if ("01".equals(rep.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.login_overdue));
                // mac校验失败
            } else if ("02".equals(rep.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("03".equals(rep.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(rep.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(rep.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_03));
            } else {
                // Unknown codes are shown raw: a response code of "07" gives the text "N00#07".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        "N00#" + rep.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException macE) {
            MeA.e("Initialization-2", macE);
            // errorType 1 selects the phone MAC message; any other type selects the 8583 MAC
            // message.
            if (1 == macE.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // Any other exception, including a null response, ends in the fixed ":N01" text.
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N01");
        }

    }

    /**
     * 校验或注入主密钥
     */
    private void processUpdateArgs() {
        // needUpdateMasterKey 为 "1" 时先校验主密钥 KVC，否则直接注入主密钥
        if ("1".equals(needUpdateMasterKey)) {
            // Runs on the UI thread from the handler. The KVC of key (1, 1) is compared
            // case-insensitively with the server value. A match goes on to sign-in. A mismatch
            // sets the flag to "0" and sends the parameter request again, so the next
            // UPDATE_ARGS_SUCCESS takes the injection branch and the check cannot repeat.
            AppContext.deviceDao.getKeyKVCListener(1, 1, new EventListener.KVCListener() {
                @Override
                public void isTimeout(boolean timeout) {
                    if (timeout) {
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                                getString(R.string.device_out));
                        closeThisDelay();
                    }
                }

                @Override
                public void getKVC(String kvc) {
                    // A null KVC sends no message, and the chain does not advance from here.
                    if (kvc != null) {
                        MeA.i("debug-4"
                                + kvc.equalsIgnoreCase(encMasterMsg));
                        if (initing) {
                            if (!kvc.equalsIgnoreCase(encMasterMsg)) {
                                needUpdateMasterKey = "0";

                                MeA.i("重新发送更新参数请求，更新主密钥");
                                new Thread() {

                                    public void run() {
                                        updateArgs(); // 发送到服务器去更新主密钥
                                    }

                                }.start();
                            } else {
                                startSignIn();
                            }
                        }
                    }
                }
            });
        } else {
            // Flag "0": no key exists, or the KVC check failed, so all keys are cleared and the
            // server key is injected.
            injectMasterKey();
        }
    }

    /**
     * 签到：注入 mac 密钥
     */
    protected void processSignIn() {
        // Injects macKey into the device with the fixed slot arguments shown. Result 0 chains to
        // the PIN key injection; -1, -4 and -3 each fail sign-in with their own code; any other
        // result is ignored.
        AppContext.deviceDao.injectKeyListener(1, 1, 3, 3, macKey, new EventListener.KeyListener() {
            @Override
            public void injectKeyResult(int i) {
                if (initing) {
                    Message msg = new Message();
                    switch (i) {
                        case -1:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N02");
                            break;
                        case -4:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N03");
                            break;
                        case 0:
                            injectPinkey();    //注入密钥成功，则开始注入pinkey
                            break;
                        case -3:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N05");
                            break;
                        default:
                            break;
                    }
                }

            }

            @Override
            public void isTimeout(final boolean b) {
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.device_out));
                    closeThisDelay();
                }
            }

        });

    }

    /**
     * 更新pinkey
     */
    protected void injectPinkey() {
        // Same pattern as processSignIn for pinKey. Result 0 goes on to the batch and trace write,
        // and the failure codes N06 to N08 mirror N02, N03 and N05.
        AppContext.deviceDao.injectKeyListener(1,1,2,2,pinKey,new EventListener.KeyListener(){
            @Override
            public void injectKeyResult(int i) {
                if(initing){
                    Message msg=new Message();
                    switch (i) {
                        case -1:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N06");
                            break;
                        case -4:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N07");
                            break;
                        case 0:
                            processBatchNo();
                            break;
                        case -3:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N08");
                            break;
                        default:
                            break;
                    }
                }
            }
            @Override
            public void isTimeout(final boolean b) {
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.device_out));
                    closeThisDelay();
                }
            }

        });
    }
    /**
     * 批次号相关
     */

        public void processBatchNo(){
            //获取到批次，系统跟踪号
        MeA.i("debug-12"+responseBatchNo+","+ responseBatchNo);
        // The same batch as the server's continues the trace number, e.g. batch "000123" with
        // trace "000041" gives 41 + 1 = 42, passed to formatSystemTrackingNo. A new batch resets
        // the trace to "000001" and adopts the server batch.
        if(AppContext.batchNo.equals(responseBatchNo)){
            String num= MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
            AppContext.systemTrackingNumber=num;
        }else{
            AppContext.systemTrackingNumber="000001";
            AppContext.batchNo= responseBatchNo;
        }
        //将系统跟踪号和批次号写到pos中
    String batchNoAndTrackingNumber = AppContext.batchNo+AppContext.systemTrackingNumber;
        AppContext.deviceDao.writeDataToTerminal(0, batchNoAndTrackingNumber, new EventListener.WriteDataListener() {
            public void writeBytes(int length) {
                // Only a length of -1 counts as a write failure; any other value completes the
                // initialization.
                if (length != -1) {
                    MeA.i( " write system tracking number and batch number to pos successfully ! ");
                    UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":N09"));
                }
            }

            @Override
            public void isTimeout(boolean isTimeout) {
                // This timeout reports failure but does not schedule closing the page.
                if (isTimeout) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_device_out));
                }
            }
        });

    }
    /**
     * 主密钥注入
     */
    public void injectMasterKey() {
        // 清除密钥，再注入主密钥
        AppContext.deviceDao.cleanAllKeys(new EventListener.ClearAllKeysListener() {
            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.device_out));
                    closeThisDelay();
                }
            }

            @Override
            public void isCleared(final boolean b) {
                // Injection happens only after all keys are cleared. A failed clear or a failed
                // injection is reported as UPDATE_ARGS_FAILED (":N12" or ":N11"), so it uses the
                // parameter-update failure text.
                if (b) {
                    AppContext.deviceDao.injectEncryptMasterKey(1, encMasterMsg, new EventListener.MasterKeyListener() {
                        @Override
                        public void injectMkResult(final int result, final boolean b) {
                            if (initing) {
                                // Success requires both result 1 and the flag true; any other pair
                                // fails with ":N11".
                                if (result == 1 && b) {
                                    startSignIn(); // 主密钥注入成功
                                } else {
                                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N11");
                                }
                            }
                        }

                        @Override
                        public void isTimeout(final boolean b) {
                            if (b) {
                                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                                closeThisDelay();
                            }
                        }
                    });
                } else {
                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N12");
                }
            }
        });
    }

    /**
     * 读取批次号+系统追踪号
     */
    private void startSignIn() {
        // Reads the stored batch and trace string from the terminal with the arguments (0, 6). On
        // a good read it parses the values into AppContext and starts the sign-in request on a new
        // thread.
        AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() { //从设备中读取数据

            @Override
            public void readData(int code, String data) {
                // A nonzero code or null data sends no message, so the chain stops here without a
                // result screen.
                if (code == 0 && data != null) {
                    // The first 6 characters are taken as the batch number and the remainder as
                    // the tracking number. Data shorter than 6 characters or a non-numeric
                    // remainder is reported as a failure.
                    try {
                        // Example: "000123000042" gives batch "000123" and trace 42, formatted by
                        // MeTools. Data of exactly 6 characters leaves an empty remainder, which
                        // parseInt rejects.
                        AppContext.batchNo = data.substring(0, 6);
                        AppContext.systemTrackingNumber =MeTools.formatSystemTrackingNo(Integer.parseInt(data.substring(6,data.length())));
                    } catch (RuntimeException e) {
                        MeA.e("read batch err:", e);
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
                        return;
                    }
                    // The sign-in request is a blocking network call, so it runs on a new thread.
                    new Thread() {
                        public void run() {
                            MeA.i("debug-6");
                            if (initing) {
                                buildSigninData(); //拼装签到请求数据并发送
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void isTimeout(boolean time) {
                if (time) {
                    UIHelper.sendMsgToHandler(handler,
                            OPERATE_FAILED,
                            getString(R.string.device_out));
                    closeThisDelay();
                }
            }

        });
    }

    /**
     * 拼装签到数据
     */
    public void buildSigninData() { //签到数据并向服务器发送
        // Builds the sign-in request (trace number, terminal and store codes, batch number, fixed
        // type, network and operator codes), encodes it to ISO 8583 bytes and sends it wrapped in
        // a RequestTransBean. Each outcome is reported as exactly one SIGN_IN message.
        try {
            ExtendPayBean sendExtendPayBean = new ExtendPayBean();
            UnionPayBean sendUnionPayBean = new UnionPayBean();
            sendExtendPayBean.setTransType(TransType.SIGN_IN);
            // 系统跟踪号
            sendUnionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            sendUnionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            // 商户编号
            sendUnionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            sendUnionPayBean.setMsgTypeCode("00"); //报文类型
            // The batch and trace numbers come from the values startSignIn just read from the
            // terminal.
            sendUnionPayBean.setBatchNo(AppContext.batchNo); //批次号
            sendUnionPayBean.setNetMngInfoCode("001"); //网络管理信息码
            sendUnionPayBean.setOperator("01 "); //操作员号
            sendExtendPayBean.setUnionPayBean(sendUnionPayBean);
            byte[] reqData = PosMessageEncoder.encoding(sendExtendPayBean,  //将数据打包成报文
                    null);
            // 发送签到数据
          BusinessTransImpl businessTrans = new BusinessTransImpl();
            RequestTransBean reqBean = new RequestTransBean();
            reqBean.field5 = AppContext.getDevUniqueID(); //设备号
            reqBean.loginKey = AppContext.getLoginKey(); //登录密钥
            reqBean.macKey = AppContext.getMacKey(); //mac密钥
            reqBean.operatorCode = AppContext.getOperatorCode(); //操作员号
            reqBean.setData(reqData);
            MeA.i("debug-7"+ reqBean.toString());
            ResponseTransBean repBean =  businessTrans.send(reqBean);
            MeA.i("debug-8"+ repBean.toString());

            // Two levels of response code: the outer code is the server's, and only when it is
            // "00" is the inner ISO 8583 response decoded and checked.
            if ("00".equals(repBean.responseCode)) {
                byte[] resData = repBean.msg8583;
                UnionPayBean umPayBean = PosMessageDecoder.decoding(resData, null);
                MeA.i("debug-9,responseCode:"+umPayBean.getResponseCode());
                // 签到请求返回00
                if ("00".equals(umPayBean.getResponseCode())) {
                    // 获取批次号和密钥
                    responseBatchNo = umPayBean.getBatchNo();
                    String switchData = umPayBean.getSwitchingData();
                    //前半部分为pinkey，后半部分为mackey
                    int keyLen = switchData.length()/2;
                    pinKey = switchData.substring(0,keyLen).toString();
                    macKey = switchData.substring(keyLen,switchData.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else {
                    // Response codes 97 and 96 share one message.
                    if ("97".equals(umPayBean.getResponseCode()) ||
                            "96".equals(umPayBean.getResponseCode())) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                getString(R.string.bind_dev_delay10));
                    } else if ("03".equals(umPayBean.getResponseCode())) {
                        // On code 03 the stored SN is cleared before reporting the failure.
                        AppContext.setSn(this, "");
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                getString(R.string.init_sign_in_err_03));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                ":N13#" + umPayBean.getResponseCode());
                    }
                }
            } else if ("01".equals(repBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.login_overdue));
            } else {
                // Other outer codes are shown raw, e.g. "05" gives ":N14#05".
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        ":N14#" + repBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException macE) {
            // MAC errors are mapped as in updateArgs: type 1 selects the phone message, any other
            // type the 8583 message.
            if (1 == macE.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N15");
        }

    }

    private void setupViews() {
        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);
        // Leaving during initialization clears initing first, so pending device callbacks and
        // queued messages do nothing after finish.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initing = false;
                InitializationN38.this.finish();
            }
        });
    }

    private void initResultStatus(boolean success, String text) {
        initing = false;
        // The layout is replaced, so the button and label must be found again; the old references
        // belong to the removed view tree.
        setContentView(R.layout.me_initialization_result_layout);

        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(text);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InitializationN38.this.finish();
            }
        });

        // The link appears only on failure and only if showLink was set before this call; it opens
        // CommonWebShow with type "changepwd".
        if (!success) {
            if (showLink) {
                TextView link = (TextView) findViewById(R.id.initialing_failed_link);
                link.setVisibility(View.VISIBLE);
                link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                link.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(InitializationN38.this,
                                CommonWebShow.class);
                        intent.putExtra("type", "changepwd");
                        startActivity(intent);
                    }

                });
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed, so they do nothing on this page.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // Back behaves like the back button: it stops the chain, then finishes.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            initing = false;
            InitializationN38.this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Nulling the handler makes any later closeThisDelay return without scheduling a finish.
        handler = null;
        super.onDestroy();
    }
}
