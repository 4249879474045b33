/*
 * Drives a Bluetooth card terminal through the QPOSService object held in AppContext.qpos. It
 * scans for devices, connects, reads the serial number, and then runs an initialisation: it
 * fetches a master key from the server, signs in with an ISO 8583 message, loads work keys into
 * the terminal, and writes the batch and trace numbers back to it. Most steps start a device call
 * whose answer arrives later in the inner MyQPOSServiceListener, so control hops between
 * AppContext.mPool tasks, a new thread and SDK callbacks. Fields such as qpos_step,
 * needUpdateMasterKey, injectMkNum, pinKey, macKey and responseBatchNo carry state across those
 * hops. Progress and failures are posted as UIHelper messages on the default EventBus and counted
 * through Tools.dataCount and Tools.figureCount.
 */
package com.rennemex.kdbib.mobile.qpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.WorkerThread;

import com.dspread.xpos.QPOSService;
import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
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
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the state of one connect-and-initialise run, so one instance is meant for one device
 * session. Nothing in this class resets injectMkNum, qpos_step or uMengValue between runs, so a
 * reused instance keeps its earlier retry count and labels.
 */
public class QpsTools extends BaseBlueTools {

    /**
     * Supplies strings, receiver registration and analytics for every step. connect is the only
     * method that checks it for null.
     */
    private Activity mContext;
    /**
     * Passed as the label argument of the Tools.dataCount failure events.
     */
    private final static String TAG = "init_err_qpos";
    /**
     * Gates the sign-in, master-key and batch-write steps in the listener callbacks. It starts
     * true and this class never assigns it again.
     */
    private boolean initing = true;
    private boolean isLinking;
    /**
     * Set in startOpenDev and read when a run finishes. Elapsed milliseconds are divided by 1000d,
     * so 3450 ms becomes 3.45 seconds before Tools.df formats it into totalTime.
     */
    private long startTime;
    private String totalTime;
    /**
     * Batch number from a successful sign-in reply. processBatchNo compares it with
     * AppContext.batchNo to choose between starting a new batch and advancing the trace number.
     */
    private String responseBatchNo;
    /**
     * Counts reloadArgs calls. buildSigninData and the work-key callback both stop retrying once
     * it reaches 3, so the two paths share one budget of three reloads.
     */
    private int injectMkNum = 0;
    /**
     * Sent to the server by updateArgs and read by processUpdateArgs. "1" signs in straight away,
     * while "0" (set only by reloadArgs) first injects the returned master key into the terminal.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Master key ciphertext from the updateArgs reply. injectMasterKey passes it through
     * keyProcess before loading it.
     */
    private String encMasterMsg;
    /**
     * First half of the sign-in switching data. processSignIn decodes it into the PIN key.
     */
    private String pinKey;
    /**
     * Second half of the sign-in switching data. processSignIn decodes it into the key saved as
     * tck.
     */
    private String macKey;
    private String prefix = "qpos";
    /**
     * Analytics text built in the constructor. Each failure handler prepends prefix and its own
     * label, so the string grows with every failure on the same instance.
     */
    private String uMengValue = "";
    /**
     * Non-null only while a scan started here may be running. stopSearchBlueTooth and
     * onStopScanBTPos both clear it.
     */
    BluetoothAdapter mAdapter;
    private boolean isSearching;
    /**
     * Read by onDevOpen: true goes straight to startInit, false reads the serial number first and
     * posts 817.
     */
    private boolean isNotBind;// 是否为不绑定流程
    /**
     * connect stores it; startInit subtracts 200 from it to decide between connect-only and full
     * initialisation.
     */
    private int requestCode;
    /**
     * The device actually being opened, set by startOpenDev and reConnect. It is persisted again
     * once its serial number is known.
     */
    private DevizeInfo choseDevice;
    /**
     * Given only by the two-argument constructor. connect and the connect-only branch of startInit
     * use it.
     */
    private DevizeInfo mDevizeInfo;

    /**
     * Attached to AppContext.qpos in startOpenDev, so the SDK results of this run reach this
     * instance.
     */
    private QPOSService.QPOSServiceListener inlistener = new MyQPOSServiceListener();
    /**
     * Both getSn and startSignIn call getQposId, so this tells onQposIdResult which of them asked
     * and what to do with the answer.
     */
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * Builds the base analytics string from customer number, SN, app version, phone model, SDK
     * level and OS release, so failure events carry the device context.
     */
    public QpsTools(Activity context, DevizeInfo devizeInfo) {
        mContext = context;
        mDevizeInfo = devizeInfo;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(context)+",手机型号: "+ Build.MODEL+",SDK:"+ Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
    }

    /**
     * Leaves mDevizeInfo null. With this constructor, connect only shows the tying_machine notice,
     * while reConnect still works from the saved device.
     */
    public QpsTools(Activity context) {
        mContext = context;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(context)+",手机型号: "+ Build.MODEL+",SDK:"+ Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
    }

    @Override
    public void connect(boolean isNotBind, int requestCode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;
        if (mDevizeInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(mDevizeInfo);
        } else if (mContext != null) {
            Tools.showNotify(mContext, mContext.getString(R.string.tying_machine));
        }
    }

    /**
     * The scan receiver currently registered, or null. Keeping the reference lets a later scan or
     * onStopScanBTPos unregister it.
     */
    private BroadcastReceiver recvBTScan = null;

    /**
     * Track key hex computed in processSignIn. It is stored with AppContext.setTck only after the
     * terminal reports UPDATE_SUCCESS.
     */
    String tck = "";

    /**
     * QPOS_STEP_GET_INIT is the starting value. onQposIdResult has no branch for it, so an ID
     * result in that state only records isKeyboard.
     */
    enum QPOS_STEP {
        QPOS_STEP_GET_INIT,
        QPOS_STEP_GET_QPOSID,
        QPOS_STEP_GET_BATCN_NO
    }

    /**
     * Unregisters the scan receiver without cancelling discovery. It runs on
     * ACTION_DISCOVERY_FINISHED and from closeDev, and the null check turns a second call into a
     * no-op.
     */
    private void onStopScanBTPos() {
        //停止搜索
        if (recvBTScan != null) {
            mContext.unregisterReceiver(recvBTScan);
            recvBTScan = null;
            mAdapter = null;
        }
    }


    @Override
    public void startSearchBlueTooth(final String type) {
        AppConfig2.logError("Qpos进入搜索方法。。。。。。。。。。。。。。");
        isSearching = true;
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancels discovery left over from an earlier search before the adapter
                    // reference is replaced.
                    stopSearchBlueTooth("A19");
                    mAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Only asks the user to turn Bluetooth on. It does not wait for the answer, so
                    // startDiscovery below may run while the adapter is still off.
                    if (!mAdapter.isEnabled()) {
                        Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        mContext.startActivity(enabler);
                    }
                    //停止搜索
                    if (recvBTScan != null) {
                        // Keeps at most one scan receiver registered per instance.
                        mContext.unregisterReceiver(recvBTScan);
                    }
                    recvBTScan = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // Devices without a name are skipped. No de-duplication is done,
                                // so a device reported more than once is posted more than once.
                                if (foundDevice != null && foundDevice.getName() != null && foundDevice.getName().startsWith(type)) {
                                    DevizeInfo devizeObj = new DevizeInfo(DevizeType.Qpos, DevizeMode.BLUETOOTH);
                                    devizeObj.setId(foundDevice.getAddress());
                                    devizeObj.setName(foundDevice.getName());

                                    EventBus.getDefault().post(devizeObj);
                                }
                            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                                onStopScanBTPos();
                            }
                        }
                    };

                    final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    mContext.registerReceiver(recvBTScan, intentFilter);
                    mAdapter.startDiscovery();
                } catch (Exception e) {
                    // Any failure while preparing the scan, including a device with no Bluetooth
                    // adapter, ends here. It is reported as E00 with message code -100.
                    uMengValue = prefix + "搜索机具失败" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_search_dev_err_id, uMengValue);

                    AppConfig2.logError("searchDevice,error:", e);
                    // 更新总漏斗
                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_search_error_id, AppContext.event_machines_a19_id);
                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_search_error_id);
                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_search_error_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E00")));
                }
            }
        });
    }

    @Override
    public void startOpenDev(final DevizeInfo devizeInfo) {

        startTime = System.currentTimeMillis();
        choseDevice = devizeInfo;
        // The listener must be in place before connecting, because the rest of the run continues
        // from its onRequestQposConnected callback.
        if (AppContext.qpos != null && inlistener != null) {
            AppContext.qpos.initListener(inlistener);
        }

        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    // Returns without waiting for the link. If AppContext.qpos is null the call
                    // throws, and the catch reports message -300 with F02.
                    openDev(devizeInfo);
                } catch (Exception e) {
                    isLinking = false;
                    AppConfig2.logError("openDev ,err:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail) + ":F02"));
                }
            }
        });
    }

    @Override
    public void stopSearchBlueTooth(String type) {
        //停止搜索
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
            mAdapter = null;
        }
    }

    @Override
    public void startInit() {
        // 标记在0~6之间时只连接设备，不执行初始化流程
        int flag = requestCode - 200;// 用作真正的标记
        AppConfig2.logError("是从交易界面发起的请求----" + flag);
        if (flag == 0 || flag == 1 || flag == 2 || flag == 3
                || flag == 4 || flag == 5 || flag == 6) {

            // Needs mDevizeInfo, which only the two-argument constructor sets. A null here throws
            // at the next log line, and onDevOpen catches that as 818 E04.
            AppContext.setDeviceInfo(false, mDevizeInfo, mContext);

            AppConfig2.logError("chooseDevice.id================" + mDevizeInfo.id);
            AppConfig2.logError("chooseDevice.name================" + mDevizeInfo.name);
            AppConfig2.logError("chooseDevice.mode================" + mDevizeInfo.devizeMode);
            AppConfig2.logError("chooseDevice.type================" + mDevizeInfo.devizeType);

            AppConfig2.logInfo("InitializationDralero---->JUST_RECONN_DEV..success");

            isLinking = false;

            AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);

            // Posting 100 here is the same completion signal that onSetParamsResult sends after a
            // full initialisation.
            totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000d);
            Tools.dataCount(mContext, "time_count2", "A19_connection_time", totalTime);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
            return;
        }

        AppConfig2.logError("startInit()--初始化");
        // 开辟子线程请求网络
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // It takes the updateArgs path on a first run or after a "03" sign-in reply
                    // cleared the flag. Otherwise it signs in with the terminal and store codes
                    // saved earlier.
                    if (!AppContext.isUpdateArgsSucc()) {// 如果updateArgs接口未调用成功，需重新请求updateArgs
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {// 如果updateArgs接口已调用成功，直接签到
                        startSignIn();
                    }
                } catch (Exception e) {
                    // updateArgs catches its own exceptions, so this mainly catches failures from
                    // startSignIn, such as a null AppContext.qpos.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E07"));
                }
            }
        });
    }

    /**
     * value.id is the Bluetooth address that the scan receiver stored.
     */
    private void openDev(DevizeInfo value) {
        AppConfig2.logError("打开设备。。。。。" + value.id);
        AppContext.qpos.connectBluetoothDevice(true, 25, value.id);
    }

    /**
     * Marks the step first so onQposIdResult treats the answer as the bind-time serial read.
     */
    private void getSn() {
        qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
        AppContext.qpos.getQposId();
    }

    /**
     * Blocking request for the master key and terminal parameters. It reports every outcome on the
     * EventBus: message 1 on success, -1 on any failure.
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(AppContext.getSn(), needUpdateMasterKey);

            AppConfig2.logInfo("debug-2-------" + requestBean.toString());
            AppConfig2.logInfo("debug-3-------" + AppContext.getSn());
            BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseBean = business.send(requestBean);


            // Terminal and store codes are saved before processUpdateArgs, because buildSigninData
            // puts them into the sign-in message.
            if ("00".equals(responseBean.responseCode)) {// "00"密钥更新成功
                // 成功调用updateArgs接口后，剩余的内容继续在processUpdateArgs()中完成
                encMasterMsg = responseBean.masterKeyValue;// 主密钥密文
                AppContext.setTerminalCode(mContext, responseBean.terminalCode);
                AppContext.setStoreCode(mContext, responseBean.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();// "如果密钥更新成功"后续流程
            } else if ("01".equals(responseBean.responseCode)) {// "01"登录失败
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseBean.responseCode)) {// "02"手机mac有误
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseBean.responseCode)) {// "03"更新信息失败
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                // Unknown codes are posted as "01?" followed by the raw code, e.g. "01?99".
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + responseBean.responseCode));
            }

        } catch (TimeOutException e) {
            // The three catches record the same counters and differ only in label and message. A
            // timeout is shown as network_not_connected.
            uMengValue = prefix + "获得主密钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);

            AppConfig2.logError("Initialization-1", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);
            AppConfig2.logError("Initialization-2", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            // errorType 1 is shown as the phone MAC error; any other value is shown as the ISO
            // 8583 MAC error.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            uMengValue = prefix + "获得主密钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);
            AppConfig2.logError("Initialization-3", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }


    /**
     * On "1" it signs in without touching the terminal's keys. On "0" it injects the master key,
     * and sign-in resumes from onReturnSetMasterKeyResult.
     */
    private void processUpdateArgs() {// 主密钥更新成功后调用（在调用updateArgs()接口成功的基础上）
        try {
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();// 调用签到(终端签到)业务
            } else {
                // 注入主密钥
                injectMasterKey();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }
    }

    // 主密钥注入
    public void injectMasterKey() {
        // Expects keyProcess to return at least 20 bytes, giving 40 hex characters. A shorter
        // result makes substring throw, which processUpdateArgs reports as E08.
        byte[] result = keyProcess(encMasterMsg);//密钥处理方法
        String masterKey = QPOSUtil.byteArray2Hex(result);
        // The first 32 hex characters are the key and the next 8 are its check value, padded with
        // eight zeros. For example, check "1A2B3C4D" is sent as "1A2B3C4D00000000".
        String key = masterKey.substring(0, 32);
        String checkValue = masterKey.substring(32, 40);
        checkValue = checkValue + "00000000";
        AppConfig2.logInfo(checkValue + "-----checkValue是什么呢？");
        // The outcome arrives in onReturnSetMasterKeyResult, which starts sign-in on success.
        AppContext.qpos.setMasterKey(key, checkValue, 0, 5);

    }


    /**
     * Marks the step so that the ID result starts buildSigninData on a new thread instead of
     * treating it as a serial read.
     */
    private void startSignIn() {
        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
        AppContext.qpos.getQposId();
    }


    // 构建签到流程的数据
    public void buildSigninData() {
        // Sends the ISO 8583 sign-in request. On success it stores the batch number and the two
        // work-key halves, then hands them to the terminal.
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            // Uses the trace and batch numbers held in AppContext, which onQposIdResult or
            // processBatchNo last set.
            extendPayBean.setTransType(TransType.SIGN_IN);  // 终端签到
 /*系统跟踪号*/        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
 /*受卡方终端号*/		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
 /*受卡方标识码*/		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
 /*消息类型*/	        unionPayBean.setMsgTypeCode("00");
 /*批次号*/			    unionPayBean.setBatchNo(AppContext.batchNo);
 /*网络管理信息码*/	    unionPayBean.setNetMngInfoCode("001");
 /*操作员号*/			unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);

            byte[] encodPackage = PosMessageEncoder.encoding(extendPayBean, null);

            // 发送数据到服务器
            BusinessTransImpl business = new BusinessTransImpl();
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(encodPackage);

            // Blocking network call. It runs on the thread started in onQposIdResult, not on the
            // SDK callback.
            ResponseTransBean responseBean = business.send(requestBean);

            if ("00".equals(responseBean.responseCode)) {
                byte[] resData = responseBean.msg8583;
                AppConfig2.logInfo("resData:" + ISO8583Utile.bytesToHexString(resData));
                unionPayBean = PosMessageDecoder.decoding(resData, null);
                // The outer code is the transport result; this inner code comes from the decoded
                // ISO 8583 reply.
                if ("00".equals(unionPayBean.getResponseCode())) {
                    responseBatchNo = unionPayBean.getBatchNo();
                    String switchData = unionPayBean.getSwitchingData();
                    AppConfig2.logInfo("switchData:" + switchData);
                    // Splits the switching data in half, for example 80 characters into 40 for the
                    // PIN key and 40 for the MAC key. With an odd length the MAC half gets the
                    // extra character.
                    int len = switchData.length() / 2;
                    pinKey = switchData.substring(0, len).toString();
                    macKey = switchData.substring(len, switchData.length());
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();// 启动processSignIn()方法完成签到
                } else if ("96".equals(unionPayBean.getResponseCode()) ||
                        "97".equals(unionPayBean.getResponseCode())) {// 重新注入密钥，最多重试3次
                    // Repeated "96" or "97" replies raise the count 0→1→2→3 through reloadArgs,
                    // and the fourth such reply posts the failure. Failed work-key loads draw on
                    // the same count.
                    if (injectMkNum == 3) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();// 重新注入密钥
                    }
                } else if ("03".equals(unionPayBean.getResponseCode())) {// "03"下次重新调用updateArgs接口
                    // Clearing the flag makes the next startInit go through updateArgs again
                    // instead of signing in directly.
                    AppContext.setUpdateArgsSucc(mContext, false);// 此标志是判断第一次进入是否走updateArgs()接口的分岔口
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    // Unknown inner codes are posted as "033?" followed by the code.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + unionPayBean.getResponseCode()));
                }
            } else if ("01".equals(responseBean.responseCode)) {// "01"登录失败
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + responseBean.responseCode));
            }

        } catch (TimeOutException e) {
            // The catches below mirror updateArgs but count work-key events and post message -2
            // instead of -1.
            uMengValue = prefix + "获得工作秘钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);

            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_work_key_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            uMengValue = prefix + "获得工作秘钥失败，MAC校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);
            AppConfig2.logError("Initialization failed-2", e);

            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_work_key_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);

            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            uMengValue = prefix + "获得工作秘钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);
            AppConfig2.logError("Initialization failed-2", e);

            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_work_key_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    //密钥不一致，重新注入密钥
    private void reloadArgs() {
        injectMkNum++;
        needUpdateMasterKey = "0";
        // Callers include SDK callbacks, so the blocking updateArgs call is moved onto the pool.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    @WorkerThread
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E09")));
        }
    }

    /**
     * Decodes both halves with keyProcess. Each must yield at least 40 hex characters: 32 for the
     * key and 8 for its check value.
     */
    protected void processSignIn() {

        byte[] byteData = keyProcess(macKey);
        String pinKeyValue = QPOSUtil.byteArray2Hex(keyProcess(pinKey));
        String macKeyValue = QPOSUtil.byteArray2Hex(byteData);
        String trackKeyValue = macKeyValue.substring(0, 32);
        String trackKeyCheckValue = macKeyValue.substring(32, 40);
        String trackKeyCheckValueInput = trackKeyCheckValue + "00000000";

        // This local pinKey shadows the field that holds the encrypted half.
        String pinKey = pinKeyValue.substring(0, 32);
        String pinKeyCheckValue = pinKeyValue.substring(32, 40);

        String pinKeyCheckValueInput = pinKeyCheckValue + "00000000";


        // Kept in the field until onRequestUpdateWorkKeyResult confirms success, and only then
        // saved through AppContext.setTck.
        tck = trackKeyValue;
        // The PIN key and its padded check value fill the first two key positions, and the key
        // from the MAC half fills the third.
        AppContext.qpos.udpateWorkKey(pinKey, pinKeyCheckValueInput, pinKey, pinKeyCheckValueInput, trackKeyValue, trackKeyCheckValueInput, 0, 5);

    }

    /**
     * A new batch from the server restarts the trace number at 000001. The same batch advances the
     * current trace by one. Either way the result is written to the terminal, whose reply arrives
     * in onSetParamsResult.
     */
    public void processBatchNo() {
        // AppContext.batchNo must be non-null here. For example, stored "000123" and reply
        // "000124" start batch 000124 with trace 000001.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            // For example, "000041" parses to 41, and 42 is passed to
            // Tools.formatSystemTrackingNo. A trace containing non-digits makes parseInt throw.
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Builds batch, trace and "000". For example, "000124" and "000001" give "000124000001000",
     * which is hex-encoded and sent with setMerchantID.
     */
    private void writeBatchNo(String batchNo) {
        String data = batchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(data.getBytes()), 5);
    }

    /**
     * Builds the same batch-trace-"000" string as writeBatchNo, from responseBatchNo and the trace
     * that processBatchNo has just advanced.
     */
    private void writeSystemNo(String systemNo) {
        String data = responseBatchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(data.getBytes()), 5);
    }

    //连接设备
    public void reConnect() {
        Tools.closeBindMachinesDialog();
        choseDevice = AppContext.getDevizeInfo(mContext, DevizeType.Qpos, DevizeMode.BLUETOOTH);
        if (choseDevice != null) {
            AppConfig2.logError("如果本地已经连接过，并初始化过，则直接连接蓝牙设备");
            Tools.bindMachinesDialogConnecting(mContext, AppContext.getSn());
            startOpenDev(choseDevice);
        }
    }

    // 设备连接成功后，不绑定流程直接初始化，否则先获取序列号
    public void onDevOpen() {
        AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNotBind) {
                        // The non-bind flow skips the serial read, so the trace and batch numbers
                        // come from AppContext as they are.
                        startInit();
                    } else {
                        getSn();
                    }
                } catch (Exception e) {
                    isLinking = false;
                    // Any exception from startInit or getSn is reported as 818 with E04.
                    EventBus.getDefault().post(UIHelper.obtainMsg(818, "POS异常，错误码:E04"));
                }
            }
        });
    }

    @Override
    public void closeDev() {
        onStopScanBTPos();
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                if (AppContext.dlController != null) {
                    AppContext.dlController.closeDevice(new CloseDeviceListener() {
                        @Override
                        public void closeSucc() {
                        }
                    });
                }
            }
        });
    }


    /**
     * Receives the SDK results that drive the run. Only the connected, no-device, QPOS ID, master
     * key, work key and set-params callbacks contain logic; the others are empty.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {
        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // Recorded for every ID result, whichever step asked for it.
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            if (qpos_step == QPOS_STEP.QPOS_STEP_GET_QPOSID) {
                AppConfig2.logInfo("绑定pos成功 A 19");
                // The serial number is characters 4 to 20 of posId, 16 characters long. A posId
                // shorter than 20 characters throws inside this callback.
                String sn = posIdTable.get("posId").substring(4, 20);
                String merchantId = posIdTable.get("merchantId");
                AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
                AppConfig2.logInfo("get the sn succ:" + sn);
                AppConfig2.logInfo(posIdTable + "--A19---qposisKeyboard++");
                AppConfig2.logInfo(merchantId + "--A19---merchantId++");
                // A missing or empty merchantId resets both numbers to "000000". Otherwise the
                // first six characters are the batch and the next six the trace, the order
                // writeBatchNo uses. For example, "000123000045000" gives batch 000123 and trace
                // 000045.
                if (merchantId == null || "".equals(merchantId)) {
                    AppContext.batchNo = "000000";
                    AppContext.systemTrackingNumber = "000000";
                } else {
                    AppContext.batchNo = merchantId.substring(0, 6);
                    AppContext.systemTrackingNumber = merchantId.substring(6, 12);
                }
                AppConfig2.logInfo("getSn --A19---" + AppContext.getSn() + "SN-a19--" + sn);

                AppContext.setSn(mContext, sn);
                // 更新devizeInfo信息，因为sn号有了
                AppContext.setDeviceInfo(false, choseDevice, mContext);
                EventBus.getDefault().post(UIHelper.obtainMsg(817));
            } else if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
                // buildSigninData blocks on the network, so it runs on its own thread instead of
                // the SDK callback.
                new Thread() {
                    @Override
                    public void run() {
                        AppConfig2.logInfo("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onRequestQposConnected() {
            AppConfig2.logInfo("---11111---onRequestQposConnected--连接蓝牙后续");
            onDevOpen();
        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestNoQposDetected() {
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_open_error_id, AppContext.event_machines_a19_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_open_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_open_error_id);
            Tools.dataCount(mContext, AppContext.event_init_err_id, "init_err_qpos", "pos异常");
            EventBus.getDefault().post(UIHelper.obtainMsg(-300, "POS异常，错误码:E03"));
        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            AppConfig2.logInfo("onRequestUpdateWorkKeyResult: " + result);
            // On success the track key is stored and processBatchNo writes the batch and trace
            // numbers, which finishes in onSetParamsResult.
            if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                AppContext.setTck(mContext, tck);
                if (initing) {
                    // 签到完成，写流水号+批次号
                    processBatchNo();
                }
            } else {
                AppConfig2.logInfo("导入工作密钥失败");
                // A rejected work key goes back through reloadArgs until injectMkNum reaches 3.
                // This also counts toward injectMkNum, and the master key is injected again before
                // the next sign-in.
                if (injectMkNum >= 3) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.bind_dev_delay10))));
                } else {
                    reloadArgs();
                }
            }

        }

        @Override
        public void onEmvICCExceptionData(String emvICCExceptionData) {

        }

        @Override
        public void onRequestIsServerConnected() {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
            AppConfig2.logInfo("onReturnSetMasterKeyResult:---A19---- " + isSuccess + ",initing: " + initing);
            if (isSuccess) {
                if (initing) {
                    startSignIn();
                }
            } else {
                uMengValue = prefix + "注入主密钥失败" + uMengValue;
                Tools.dataCount(mContext, AppContext.event_inject_master_key_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_master_key_err_id, uMengValue);
                AppConfig2.logInfo("注入主密钥失败:");
                Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_into_main_key_error_id, AppContext.event_machines_a19_id);
                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_into_main_key_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_into_main_key_error_id);
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev, ":E15#")));
            }
        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onRequestSetPin() {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }

        @Override
        public void onRequestTransactionLog(String arg0) {

        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
            if (arg0) {// 成功
                AppConfig2.logInfo("更新批次号+流水号，成功");
                AppContext.updateOrders = true;
                // 标记SDK初始化过一次
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);

                totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000d);
                Tools.dataCount(mContext, "time_count2", "A19_connection_time", totalTime);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            } else {
                uMengValue = prefix + "写入批次号失败" + uMengValue;
                Tools.dataCount(mContext, AppContext.event_inject_batch_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_batch_err_id, uMengValue);
                AppConfig2.logInfo("更新批次号+流水号，失败");

                Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_a19_id);
                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.event_machines_a19_id, AppContext.event_update_batch_number_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_update_batch_number_error_id);
                EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E14#onSetParamsResult"));
            }
        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onError(QPOSService.Error error) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String result, String atr, int atrLen) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String apduResponse, int arg2) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String error, String uuid, int cardType) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String apduResponse,
                                          int arg2) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchSendAPDUResult) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }
    }

}
