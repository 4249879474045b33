/*
 * Runs a one-shot initialization of an N38 card reader. It asks the reader whether its master key
 * exists and sends a parameter-update request. It then either checks the reader's key check value
 * or clears the reader and injects a new encrypted master key, signs in with an ISO 8583 message,
 * injects the returned MAC and PIN keys, and writes the batch and trace numbers back to the
 * reader. Reader calls answer through callbacks and network calls run on plain threads; each stage
 * hands over by sending a message code to the static handler, which starts the next stage or shows
 * the final dialog. All state is held in static fields shared by every stage, and the initing flag
 * gates the flow: the handler acts only while it is true, and each of its success and failure
 * cases clears it.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

/**
 * 1.判断主密钥是否存在，
 * 1.1.主密钥存在，发送更新参数接口，获取加密了的主密钥，判KVC是否和原有的一样,一样-》pinkey,和mackey
 * 1.2.主密钥不存在，发送更新交易接口，主流程，获取加密了的主密钥-》pinkey,和mackey
 * 1.3.KVC一样，直接拿到pin和mak；KVC不一样，发送更新交易接口，拿去加密的主密钥-》pinkey,和mackey
 */
@Deprecated
public class N38Tools {
    /**
     * 修改激活主操作成功标志
     **/
    private static final int OPERATE_SUCCESS = 100;
    /**
     * Each stage has a positive success code and its negation as the failure code (100/-100, 1/-1,
     * 2/-2), so all six handler cases stay distinct.
     */
    private static final int OPERATE_FAILED = -OPERATE_SUCCESS;

    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int UPDATE_ARGS_FAILED = -UPDATE_ARGS_SUCCESS;

    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -SIGN_IN_SUCCESS;

    /**
     * Holds masterKeyValue from the latest successful parameter update; the same field is compared
     * with the reader's key check value in processUpdateArgs and injected as the encrypted master
     * key in injectMasterKey.
     */
    private static String encMasterMsg;
    /**
     * Batch number returned by the sign-in response, compared with the reader's stored batch in
     * processBatchNo.
     */
    private static String responseBatchNo;

    /**
     * Sent to the server with each parameter update and read again in processUpdateArgs to choose
     * between the check-value path ("1") and the inject path ("0").
     */
    private static String needUpdateMasterKey = "0";
    /**
     * Set when a run starts and cleared by every terminal handler case; callbacks and worker
     * threads check it so late results after a finished run do nothing.
     */
    private static boolean initing;
    /**
     * The two halves of the switching data from the sign-in response, injected into the reader in
     * processSignIn and injectPinkey.
     */
    private static String macKey;
    private static String pinKey;
    /**
     * Set on every failure case; the code shown here does not read it.
     */
    private static boolean showLink;
    /**
     * Activity used for string resources and dialogs; it stays referenced by this static field
     * after the run ends.
     */
    private static Activity mContext;

    /**
     * Entry point. It must run on a thread with a looper, because showConnecting creates a Handler
     * on the calling thread.
     */
    public static void init(Activity context) {
        mContext = context;
        A.e("进入n38初始化界面");
        showConnecting();
        startInit();
    }

    /**
     * 开始初始化，后台更新参数
     */
    private static void startInit() {
        // Without a connected reader or a stored serial number the run fails at once and never
        // reaches the reader or the network.
        A.e("AppContext.posExist=============" + AppContext.posExist);
        if (AppContext.posExist) {
            // initing is set before any asynchronous step, because each later stage and the
            // handler drop their work while it is false.
            initing = true;
            if (initing) {
                if (!TextUtils.isEmpty(AppContext.getSn())) {
                    A.e("开始初始化");
                    initUpdateFlag();
                } else {
                    // Same failure path as a missing reader: the serial number is sent in the
                    // update request, so an empty one is rejected here.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.connect_device_tips));
                    closeThisDelay();
                }
            }
        } else {
            UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.connect_device_tips));
            closeThisDelay();
        }

    }

    /**
     * 读取主密钥是否存在，设置是否需要更新的标志----异步操作，回调中再执行更新操作
     */
    private static void initUpdateFlag() {
        // The result arrives in the listener below; updateArgs starts only from inside isKeyExist,
        // so the flag is always set before the request is built.
        A.e("读取刷卡器主密钥是否存在，设置更新标志 刷卡器接口是异步操作，需要同步执行");
        AppContext.deviceDao.queryKeyStateListener(1, 1, new EventListener.KeyStateListener() {
            @Override
            public void isTimeout(boolean b) {
                // A reader timeout ends the run with the device-out message; closeThisDelay only
                // logs after a delay.
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                    N38Tools.closeThisDelay();
                }
            }

            @Override
            public void isKeyExist(int i, int i1, boolean b) {
                // Only a reply for the queried indexes (1, 1) is trusted: an existing key gives
                // "1" and a missing key gives "0". A reply for any other indexes is treated as
                // "1", which leads to the check-value comparison.
                if (i == 1 && i1 == 1) {
                    if (b) {
                        needUpdateMasterKey = "1";
                    } else {
                        needUpdateMasterKey = "0";
                    }
                } else {
                    needUpdateMasterKey = "1";
                }

                // The network request runs on its own thread so the callback thread is not
                // blocked; the result comes back through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        if (initing) {
                            updateArgs();
                        }
                    }
                }.start();

            }
        });
    }

    /**
     * 开始更新参数
     */
    private static void updateArgs() {
        // Blocking network call, run only off the handler thread. On response code "00" it stores
        // the key value and the server's terminal and shop codes, then posts UPDATE_ARGS_SUCCESS.
        // Every other code and every exception posts UPDATE_ARGS_FAILED with a text that the
        // handler puts into the failure dialog.
        A.e("更新操作");
        try {

            RequestUpdateParamBean request = new RequestUpdateParamBean();

            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            // The current needUpdateMasterKey value goes with the serial number, so a second call
            // after the flag is reset to "0" asks the server for a different reply.
            request.setData(AppContext.getSn(), needUpdateMasterKey);

            A.i("debug-2" + request.toString());

            BusinessUpdateParamsImpl businessUpdateParams = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean response = businessUpdateParams.send(request);

            if ("00".equals(response.responseCode)) {
                // Stored before the success message is posted, so processUpdateArgs always sees
                // the value from this response.
                encMasterMsg = response.masterKeyValue;
                AppContext.setTerminalCode(mContext, response.terminalCode);
                AppContext.setStoreCode(mContext, response.shopCode);//更新参数里面接受到的
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.login_overdue));
            } else if ("02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_phone_mac));
            } else if ("03".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_01));
            } else if ("04".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_02));
            } else if ("05".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_03));
            } else {
                // Codes without their own text are shown raw, for example code "07" becomes
                // "N00#07".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "N00#" + response.responseCode);
            }

        } catch (TimeOutException e1) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            A.e("Initialization-2", e);
            // errorType 1 is shown as the phone MAC error; every other type gets the generic 8583
            // MAC text.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_phone_mac));
            } else {//未处理的异常
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e3) {
            // Any other failure, including a null response, falls back to the fixed ":N01" text.
            A.e("fatal err:", e3);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N01");
        }

    }

    /**
     * 更新参数后，根据需要更新主密钥否，区别处理流程
     */
    private static void processUpdateArgs() {

        // With "1", the update reply holds a value to compare with the reader's check value. With
        // "0", the reply is an encrypted master key to inject.
        if ("1".equals(needUpdateMasterKey)) {

            AppContext.deviceDao.getKeyKVCListener(1, 1, new EventListener.KVCListener() {
                @Override
                public void isTimeout(boolean b) {
                    if (b) {
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                        N38Tools.closeThisDelay();
                    }
                }

                @Override
                public void getKVC(String s) {
                    // A null check value leaves the run waiting, because no message is sent from
                    // this branch.
                    if (s != null) {
                        A.i("debug-4" + s.equalsIgnoreCase(encMasterMsg));
                        if (initing) {
                            // The comparison ignores case. On a mismatch the flag becomes "0" and
                            // updateArgs runs again, so the next UPDATE_ARGS_SUCCESS goes through
                            // injectMasterKey. On a match the existing key is kept and sign-in
                            // starts directly.
                            if (!s.equalsIgnoreCase(encMasterMsg)) {
                                needUpdateMasterKey = "0";
                                A.i("重新发送更新参数请求，更新主密钥");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        updateArgs();
                                    }
                                }.start();
                            } else {
                                // 修改成功，去获取批次号和系统流水号
                                startSignIn();
                            }

                        }
                    }
                }
            });
        } else {
            // Also reached on the second pass after a check-value mismatch, because the flag was
            // reset to "0" before updateArgs was called again.
            injectMasterKey();
        }
    }

    /**
     * 获取批次号和系统流水号
     */
    private static void startSignIn() {
        //从本地获取批次号和系统跟踪号
        AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
            @Override
            public void readData(int i, String s) {
                // Only result code 0 with a non-null string continues; for example "000123000045"
                // gives batch "000123" and trace number 45 before formatting.
                if (i == 0 && s != null) {
                    // The first six characters are the batch number and the rest is the trace
                    // number; a string shorter than six characters or a non-numeric tail is
                    // reported as a failure.
                    try {
                        AppContext.batchNo = s.substring(0, 6);
                        AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(s.substring(6, s.length())));
                    } catch (RuntimeException e) {
                        A.e("read batch err:", e);
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
                        return;
                    }
                    // 开始签到

                    new Thread() {
                        @Override
                        public void run() {
                            A.i("debug-6");
                            // The sign-in request is blocking network work, so it runs on a new
                            // thread and only if the run has not already ended.
                            if (initing) {
                                buildSigninData();
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void isTimeout(boolean b) {
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                    N38Tools.closeThisDelay();
                }

            }
        });
    }

    /**
     * 签到报文
     */
    public static void buildSigninData() {

        // Builds an ISO 8583 sign-in message from the batch and trace numbers read from the reader
        // and the terminal and shop codes saved by updateArgs, wraps it in a transaction request,
        // and decodes the reply. Success posts SIGN_IN_SUCCESS after splitting the returned keys;
        // every failure posts SIGN_IN_FAILED.
        try {
            // The transaction type goes on the extend bean and the ISO fields on the union bean,
            // which is then attached before encoding.
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            // 设置交易类型
            extendPayBean.setTransType(TransType.SIGN_IN);

            // 设置系统跟踪号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // 设置设备终端标识号和店铺编号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // 设置消息类型
            unionPayBean.setMsgTypeCode("00");
            // 设置批次号
            unionPayBean.setBatchNo(AppContext.batchNo);
            // 设置网络管理信息码
            unionPayBean.setNetMngInfoCode("001");
            // The literal includes a trailing space and is passed as shown.
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            // 组装为byte字节对象
            byte[] decodeByte = PosMessageEncoder.encoding(extendPayBean, null);


            // The encoded message is wrapped with the same device ID, login key, MAC key and
            // operator code that the parameter update uses.
            BusinessTransImpl busi = new BusinessTransImpl();
            RequestTransBean request = new RequestTransBean();

            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            request.setData(decodeByte);

            A.i("debug-7" + request.toString());
            ResponseTransBean response = busi.send(request);

            A.i("debug-8" + response.toString());
            // Two result codes are checked: the transport reply code here, and the ISO 8583
            // response code inside msg8583 below.
            if ("00".equals(response.responseCode)) {
                byte[] resData = response.msg8583;

                A.i("resData:" + ISO8583Utile.bytesToHexString(resData));

                // 解析8583报文
                UnionPayBean resBean = PosMessageDecoder.decoding(resData, null);
                A.i("debug-9,responseCode:" + resBean.getResponseCode());
                // Only an inner "00" yields keys; responseBatchNo is kept for processBatchNo.
                if ("00".equals(resBean.getResponseCode())) {
                    responseBatchNo = resBean.getBatchNo();

                    String switchData = resBean.getSwitchingData();

                    A.i("switchData length:" + switchData.length());
                    // The switching data is split at its midpoint, first half PIN key and second
                    // half MAC key; for 64 characters each key gets 32, and for an odd length of
                    // 65 the MAC key gets the extra character (32 and 33).
                    int mid = switchData.length() / 2;
                    pinKey = switchData.substring(0, mid).toString();
                    macKey = switchData.substring(mid, switchData.length());

                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else {
                    // Inner codes 96 and 97 share one retry-later message.
                    if ("97".equals(resBean.getResponseCode()) || "96".equals(resBean.getResponseCode())) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.bind_dev_delay10));
                    } else if ("03".equals(resBean.getResponseCode())) {
                        // Inner code 03 clears the stored serial number, so the next startInit
                        // fails at the empty serial number check until the reader is bound again.
                        AppContext.setSn(mContext, "");
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.init_sign_in_err_03));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N13#" + resBean.getResponseCode());
                    }
                }
            } else if ("01".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.login_overdue));
            } else {
                // Transport codes other than 00 and 01 are shown raw, for example ":N14#05".
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N14#" + response.responseCode);
            }

        } catch (TimeOutException e1) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // Same MAC error mapping as updateArgs, reported through the sign-in failure code.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_phone_mac));
            } else {//未处理的异常
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e3) {
            A.e("fatal err:", e3);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N15");
        }

    }

    /**
     * Clears every key on the reader before injecting encMasterMsg into index 1. Only a cleared
     * reader and an injection result of (1, true) continue to startSignIn; other results post a
     * parameter-update failure.
     */
    public static void injectMasterKey() {
        // The injection is nested in the clear callback so it cannot start before clearing
        // completes.
        AppContext.deviceDao.cleanAllKeys(new EventListener.ClearAllKeysListener() {
            @Override
            public void isTimeout(boolean b) {
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                    N38Tools.closeThisDelay();
                }
            }

            @Override
            public void isCleared(boolean b) {
                if (b) {
                    // Both reader timeouts inside this chain end the run the same way as the other
                    // reader calls.
                    AppContext.deviceDao.injectEncryptMasterKey(1, encMasterMsg, new EventListener.MasterKeyListener() {
                        @Override
                        public void isTimeout(boolean b) {
                            if (b) {
                                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                                N38Tools.closeThisDelay();
                            }
                        }

                        @Override
                        public void injectMkResult(int i, boolean b) {
                            if (initing) {
                                // The result is ignored if the run already ended, so a late
                                // injection cannot restart sign-in.
                                if (i == 1 && b) {
                                    startSignIn();
                                } else {
                                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N11");
                                }
                            }
                        }
                    });
                } else {
                    // Distinct codes N11 and N12 tell an injection failure apart from a clearing
                    // failure in the dialog.
                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N12");
                }
            }
        });
    }

    /**
     * 主密钥修改成功后，注入macKey
     */
    protected static void processSignIn() {
        // Runs on the handler thread after sign-in succeeds. It injects the MAC key and, on result
        // 0, chains to the PIN key.
        AppContext.deviceDao.injectKeyListener(1, 1, 3, 3, macKey, new EventListener.KeyListener() {
            @Override
            public void injectKeyResult(int i) {
                if (initing) {
                    Message message = new Message();
                    // Results -4, -1 and -3 each map to their own failure text. Any other non-zero
                    // result sends nothing, and the run stays waiting.
                    switch (i) {
                        case -4:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N03");
                            break;
                        case 0:
                            injectPinkey();
                            break;
                        case -1:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N02");
                            break;
                        case -3:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N05");
                            break;
                    }
                }
            }

            @Override
            public void isTimeout(boolean b) {
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                    N38Tools.closeThisDelay();
                }
            }
        });
    }

    protected static void injectPinkey() {
        // Same pattern as processSignIn, with the PIN key and its own codes N06 to N08; result 0
        // moves on to saving the batch and trace numbers.
        AppContext.deviceDao.injectKeyListener(1, 1, 2, 2, pinKey, new EventListener.KeyListener() {
            @Override
            public void injectKeyResult(int i) {
                if (initing) {
                    Message message = new Message();
                    switch (i) {
                        case -4:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N07");
                            break;
                        case 0:
                            processBatchNo();
                            break;
                        case -1:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N06");
                            break;
                        case -3:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N08");
                            break;
                    }
                }
            }

            @Override
            public void isTimeout(boolean b) {
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
                    N38Tools.closeThisDelay();
                }
            }
        });
    }

    /**
     * Works out the next batch and trace numbers from the sign-in reply and writes them to the
     * reader as one string. A write result other than -1 completes the run with OPERATE_SUCCESS.
     */
    public static void processBatchNo() {
        A.i("debug-12" + responseBatchNo + "," + responseBatchNo);
        // AppContext.batchNo was set in startSignIn, so the equals call has a value to compare.
        if (AppContext.batchNo.equals(responseBatchNo)) {//批次号一样,流水号累加
            // With a matching batch the trace number is bumped, for example "000045" parses to 45
            // and becomes 46 before formatting.
            int systemTrackNo = Integer.parseInt(AppContext.systemTrackingNumber) + 1;

            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(systemTrackNo);

        } else {//不一样清零
            // A new batch from the server restarts the trace numbering at 000001 and adopts that
            // batch.
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        }

        // Batch followed by trace, the same layout startSignIn splits with substring(0, 6) on the
        // next run.
        String nobuffers = AppContext.batchNo + AppContext.systemTrackingNumber;
        AppContext.deviceDao.writeDataToTerminal(0, nobuffers, new EventListener.WriteDataListener() {
            @Override
            public void writeBytes(int i) {
                // Only -1 is treated as a write failure.
                if (i != -1) {
                    A.i(" write system tracking number and batch number to pos successfully ! ");
                    UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":N09"));
                }

            }

            @Override
            public void isTimeout(boolean b) {
                // Unlike the other reader timeouts, this one does not call closeThisDelay.
                if (b) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_device_out));
                }

            }
        });

    }

    /**
     * Built when the class is first loaded, so it is bound to that thread's looper; worker threads
     * and reader callbacks reach the UI only through it.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Messages arriving after initing is cleared are dropped, which also drops any later
            // failures from callbacks of an ended run.
            if (initing) {
                switch (msg.what) {
                    // Starts the next stage here instead of on the network thread, so the reader
                    // calls in processUpdateArgs begin on the handler's thread.
                    case UPDATE_ARGS_SUCCESS:
                        processUpdateArgs();
                        break;
                    // msg.obj carries the text sent with the failure code and is formatted into
                    // the dialog message.
                    case UPDATE_ARGS_FAILED:
                        showLink = true;
                        String error = (String) msg.obj;
                        showFailed(mContext.getString(R.string.params_update_failed, error));
                        initing = false;
                        break;
                    case SIGN_IN_SUCCESS:
                        processSignIn();
                        break;
                    case SIGN_IN_FAILED:
                        String err = (String) msg.obj;
                        showLink = true;
                        showFailed(mContext.getString(R.string.init_sign_in_failed, err));
                        initing = false;
                        break;
                    // Saves the success state, including the N38 device type, only after the batch
                    // and trace numbers are written to the reader.
                    case OPERATE_SUCCESS:
                        showSuc();
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(mContext, true);
                        AppContext.setCurrDevizeType(mContext, DevizeType.N38);
                        initing = false;
                        break;
                    case OPERATE_FAILED:
                        String errMsg = (String) msg.obj;
                        // Some senders, such as a batch read that cannot be parsed, pass no text,
                        // so null is replaced with an empty string before formatting.
                        if (errMsg == null) {
                            errMsg = "";
                        }
                        showFailed(mContext.getString(R.string.init_sign_in_failed, errMsg));
                        showLink = true;
                        initing = false;
                        break;
                    default:
                        break;
                }
            }
        }

        ;
    };

    /**
     * Posts a task that only logs, one second later on the handler's thread; it changes no state
     * and closes no dialog.
     */
    private static void closeThisDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                A.e("关掉设备连接");
            }
        }, 1000);
    }

    /**
     * 修改失败
     */
    private static void showFailed(String msg) {
        // Each dialog method closes the current bind dialog first, so only one connecting, failure
        // or success dialog is shown at a time.
        Tools.closeBindMachinesDialog();
        Tools.bindMachinesDialogCut(mContext, AppContext.getSn(), msg);
    }

    /**
     * 修改成功
     */
    private static void showSuc() {
        // Shows the device name, not the serial number that the failure dialog uses.
        Tools.closeBindMachinesDialog();
        Tools.bindMachinesDialogSuc(mContext, AppContext.getDevName());
    }

    /**
     * 正在连接
     */
    private static void showConnecting() {
        // The dialog is posted to the calling thread's looper rather than shown inline, so it
        // appears after init returns to that looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Tools.closeBindMachinesDialog();
                Tools.bindMachinesDialogConnecting(mContext, AppContext.getDevName());
            }
        });

    }
}
