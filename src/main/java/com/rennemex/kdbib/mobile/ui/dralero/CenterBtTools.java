/*
 * Connects a Bluetooth card terminal and binds it for payments, reporting each outcome to the UI
 * as an EventBus message with a numeric code and recording failures in analytics. connect searches
 * for the stored device and opens it. On the connected state the flow goes either to startInit or
 * to reading the terminal SN, depending on isNotBind. For a bind, startInit runs a chain:
 * updateArgs downloads parameters, injectMasterKey loads the master key when needUpdateMasterKey
 * is "0", startSignIn reads the stored batch and trace numbers, buildSigninData sends an ISO 8583
 * sign-in, processSignIn loads the returned working keys, and processBatchNo with
 * writeBatchNoSysNo stores the new numbers before posting 100. The steps hand data to each other
 * through this object's fields and AppContext statics, so they depend on this order, and server
 * codes 96/97 or certain device errors restart the chain through reloadArgs at most three times.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.dralero.command.MPOSVersion;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.A;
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

import org.greenrobot.eventbus.EventBus;

/**
 * 升腾 C821 蓝牙机具连接与初始化逻辑
 */
public class CenterBtTools extends BaseBlueTools{

    /**
     * Tag passed to every Tools.dataCount failure record below; the A log calls do not use it.
     */
    private static final String TAG = "init_err_ct";
    /**
     * Used for string resources and analytics calls; strings are also read from pool and callback
     * threads.
     */
    private Activity mContext;
    /**
     * mDeviceInfo is the device that search looks for and that the reconnect path in startInit
     * saves; choseDevice is whatever startOpenDev last opened, and getSn saves it once the SN is
     * read.
     */
    private DevizeInfo mDeviceInfo,choseDevice;
    private boolean isSearching;
    /**
     * Read when the device reports it is connected: true goes straight to startInit, false reads
     * the SN instead.
     */
    private boolean isNotBind;
    /**
     * startInit subtracts 200 from this to choose between the reconnect path and the full bind
     * flow.
     */
    private int requestCode;
    /**
     * Set in startOpenDev and used as the base for the elapsed connection time that is reported on
     * success.
     */
    private long startTime;
    private String totalTime;
    /**
     * Set true when openDev starts and false on an open failure, an SN failure or the reconnect
     * path.
     */
    private boolean isLinking;//正在连接外置设备
    /**
     * Put in front of each failure description added to uMengValue.
     */
    private String prefix = "dl";
    private String uMengValue = "";//后缀
    /**
     * Gate checked after master key injection, after reading the batch data and after working key
     * injection; when it is false the chain stops at that step without posting anything.
     */
    private boolean initing=true;
    /**
     * responseBatchNo, pinKey and macKey come from the sign-in response in buildSigninData;
     * encMasterMsg comes from updateArgs. Each is used by a later step, so that step needs the
     * earlier one to have succeeded first.
     */
    private String responseBatchNo,pinKey,macKey,encMasterMsg;
    /**
     * Sent to the server by updateArgs and read by processUpdateArgs: "1" goes straight to
     * sign-in, while "0", which only reloadArgs sets, injects the master key first.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Incremented only in reloadArgs; both retry checks compare it with 3, so at most three
     * reloads run for one instance.
     */
    private int injectMkNum = 0;//注入主密钥次数
    /**
     * Set after the master key is loaded; a later working key failure is sent to analytics only
     * when this is true.
     */
    private boolean isInjectMasterkey = false;

    /**
     * uMengValue starts as a description of the customer, SN, app version, phone model and OS
     * level. Each failure path puts prefix and a message in front of the current value. Messages
     * therefore pile up across failures in the same instance. This constructor leaves mDeviceInfo
     * null, so search finds nothing to open.
     */
    public CenterBtTools(Activity context){
        this.mContext = context;
        uMengValue = AppContext.getCustomerNo()+",SN:"+AppContext.getSn()
                +",版本: "+ Tools.getUmengAppVersion(mContext)
                +",手机型号: "+ Build.MODEL +",SDK:"
                + Build.VERSION.SDK_INT
                +",版本号:"
                + Build.VERSION.RELEASE;
    }

    /**
     * Same as the other constructor, but it also sets the target device that search matches by
     * address and that the reconnect path in startInit saves.
     */
    public CenterBtTools(Activity context , DevizeInfo mDevInfo) {
        this.mContext = context;
        this.mDeviceInfo = mDevInfo;
        uMengValue = AppContext.getCustomerNo()+",SN:"+AppContext.getSn()
                +",版本: "+ Tools.getUmengAppVersion(mContext)
                +",手机型号: "+ Build.MODEL +",SDK:"
                + Build.VERSION.SDK_INT
                +",版本号:"
                + Build.VERSION.RELEASE;
    }

    /**
     * Stores the flags that openDev and startInit read later; search runs on the pool, so this
     * returns before any device is found.
     */
    @Override
    public void connect(boolean isNotBind,int requestCode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;
        A.e("devizeInfo========="+mDeviceInfo);
        search();
    }

    /**
     * Lists nearby devices for a picker rather than opening one. Each device found whose name
     * starts with type is posted on EventBus as a new C821 Bluetooth DevizeInfo, and the end of
     * the scan is posted as message 200.
     */
    @Override
    public void startSearchBlueTooth(String type) {
        A.e("C821进入搜索方法。。。。。。。。。。。。");
        AppContext.mPool.execute(new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.controller.discovery(6,
                            new BluetoothController.BluetoothSearchListener() {
                                // Called once per device the scan reports.
                                @Override
                                public void onSearchDevice(MposDevice device) {
                                    // A device with no address or name is skipped, because the
                                    // name is matched against type and the address becomes the
                                    // DevizeInfo id.
                                    if (device == null
                                            || TextUtils.isEmpty(device.getAddress())
                                            || TextUtils.isEmpty(device.getName())) {
                                        return;
                                    }
                                    A.i("dralero search bt:" + device.getName()
                                            + "address:" + device.getAddress());
                                    // Prefix match: with type "AB", a device named "AB12" is
                                    // posted but "XAB12" is not.
                                    if (device.getName().startsWith(type)) {
                                        DevizeInfo newDevice = new DevizeInfo(
                                                DevizeType.C821, DevizeMode.BLUETOOTH);
                                        newDevice.setId(device.getAddress());
                                        newDevice.setName(device.getName());
                                        EventBus.getDefault().post(newDevice);
                                    }
                                }

                                // Posts 200 so the UI can tell that the scan is over, whether or
                                // not anything matched.
                                @Override
                                public void onStopSearch() {
                                    EventBus.getDefault().post(UIHelper.obtainMsg(200));
                                }
                            });
                } catch (Exception e) {//搜索设备异常
                    // The new failure text goes in front of the existing value, so any earlier
                    // failure text is still included.
                    uMengValue = prefix + "搜索机具失败" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_search_dev_err_id, uMengValue);
                    A.e("searchDevice,error:", e);
                    // The three figureCount calls record the same failure under a step key, the
                    // device type and the app version code.
                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_search_error_id, AppContext.getUserDevizeType());
                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_search_error_id);
                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_search_error_id);
                }
            }
        });
    }

    /**
     * Runs once the device is connected and isNotBind is true. It either just records a
     * reconnected device or starts the full bind flow on the pool.
     */
    @Override
    public void startInit() {
        // requestCode 200 to 206 gives 0 to 6 here and takes the short path; for example, 203
        // gives 3, while 100 gives -100 and runs the bind flow.
        int result = requestCode - 200;
        A.e("是从交易界面发起的请求----"+result);
        if (result == 0 || result == 1 || result == 2
                || result == 3 || result == 4 || result == 5
                || result == 6) {
            // The short path saves mDeviceInfo and the device type without touching keys or batch
            // numbers, then reports success as message 100, the same code the full bind flow ends
            // with.
            AppContext.setDeviceInfo(false, mDeviceInfo, mContext);
            A.i(
                    "InitializationDralero---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.C821);
            // Elapsed time since startOpenDev in seconds; for example, 3450 ms becomes 3.45 before
            // Tools.df formats it.
            totalTime = Tools.df.format(
                    (System.currentTimeMillis() - startTime) / 1000.0);
            Tools.dataCount(mContext, "time_count1", "C821_connection_time",
                    totalTime);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        } else {
            /*****************绑定流程*******************/
            AppContext.mPool.execute(new Runnable() {
                // Runs the bind flow on the pool because updateArgs and buildSigninData make
                // blocking network calls.
                @Override
                public void run() {
                    try {
                        // With no successful parameter update on record, the full download runs;
                        // otherwise sign-in starts at once, reusing the master key already on the
                        // device.
                        if (!AppContext.isUpdateArgsSucc()) {// 还未更新密钥下载,
                            // Reset to "1" because an earlier reloadArgs may have left "0"; with
                            // "1", processUpdateArgs goes straight to sign-in without injecting a
                            // master key.
                            needUpdateMasterKey = "1";
                            updateArgs();
                        } else {
                            startSignIn();
                        }
                    } catch (Exception e) {
                        // Catches exceptions thrown directly from either branch. The later
                        // callback steps report their own failures.
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(-100, ":E07"));
                    }
                }
            });
        }
    }

    /**
     * Marks the start of the timing reported on success and remembers the device for getSn. The
     * connect attempt itself runs on the pool.
     */
    @Override
    public void startOpenDev(DevizeInfo di) {
        startTime = System.currentTimeMillis();
        choseDevice = di;
        A.i("开始打开设备..." + di.name + ",address:" + di.id);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before openDev so that a catch below or a later failure state can clear
                    // it.
                    isLinking = true;
                    openDev(di);
                } catch (Exception e) {
                    // Only exceptions thrown while setting up the connection reach here; failures
                    // the device reports later arrive as state changes in openDev.
                    isLinking = false;
                    uMengValue = prefix + "打开机具异常" + uMengValue;
                    Tools.dataCount(mContext,
                            AppContext.event_open_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(mContext,
                            Tools.getUmengAppVersion(mContext),
                            AppContext.event_open_dev_err_id, uMengValue);
                    A.e("openDev ,err:", e);
                    Tools.figureCount(mContext,
                            AppContext.event_machines_step_1_id,
                            AppContext.event_open_exc_id,
                            AppContext.getUserDevizeType());
                    Tools.figureCount(mContext,
                            AppContext.event_machines_type_id,
                            AppContext.getUserDevizeType(),
                            AppContext.event_open_exc_id);
                    Tools.figureCount(mContext, AppContext.event_version_id,
                            Tools.getUmengAppCode(mContext), AppContext.event_open_exc_id);
                    // Message -300 with the F02 suffix marks a connection that could not be
                    // started at all.
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-300,
                                    mContext.getString(R.string.bt_conn_fail)+":F02"));
                }
            }
        });
    }

    /**
     * The listener may be called several times for one connection. Only states 0, 3 and 4 cause
     * action; as the log lines show, they are none, connected and disconnected.
     */
    private void openDev(DevizeInfo di) {
        A.i("升腾实例对象"+AppContext.controller);
        AppContext.controller.connect(di.getId(), new BluetoothController.BluetoothStateListener() {
            @Override
            public void onStateChange(int state) {
                A.i("conn state:" + state);
                A.e("BluetoothController.STATE_CONNECTED=======3");
                A.e("BluetoothController.STATE_CONNECTING=======2");
                A.e("BluetoothController.STATE_NONE=======0");
                A.e("BluetoothController.STATE_DISCONNECT=======4");
                // State 0 (none) is reported to the user as no device found, using the same -300
                // message as a disconnect.
                if (state == 0) {
                    uMengValue = prefix + "打开设备失败,没有发现设备" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext,
                            Tools.getUmengAppVersion(mContext),
                            AppContext.event_open_dev_err_id, uMengValue);
                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_open_error_id, AppContext.getUserDevizeType());
                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_open_error_id);
                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_open_error_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.search_bt_none)));
                }else {
                    // State 2 (connecting) and any other value fall to default and are ignored
                    // while the next change is awaited.
                    switch (state) {
                        // On connect, a first-time connection goes to startInit, and any other
                        // connection reads the terminal SN, whose result arrives later as message
                        // 817 or 818.
                        case 3:// 已连接
                            if (isNotBind) {//第一次连接设备而已
                                startInit();
                            } else {
                                try {// 获取sn
                                    // getSn only starts an asynchronous request, so this catch
                                    // sees only exceptions thrown while sending it. Errors the
                                    // device returns come back through onError in getSn.
                                    getSn();
                                } catch (Exception e) {// 获取sn异常
                                    isLinking = false;
                                    uMengValue = prefix + "POS异常，错误码:E04" + uMengValue;
                                    Tools.dataCount(mContext, AppContext.event_get_sn_err_id, TAG, uMengValue);
                                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_sn_err_id, uMengValue);
                                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_sn_error_id, AppContext.getUserDevizeType());
                                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_sn_error_id);
                                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_sn_error_id);
                                    // Message 818 carries the E04 text so the UI can show why the
                                    // SN step failed.
                                    EventBus.getDefault().post(UIHelper.obtainMsg(818, "POS异常，错误码:E04"));
                                }
                            }
                            break;
                        // A disconnect during opening is reported like state 0, with the same -300
                        // message.
                        case 4:// 已断开
                            uMengValue = prefix + "打开设备失败,设备已断开连接" + uMengValue;
                            Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_open_dev_err_id, uMengValue);
                            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_open_error_id,
                                    AppContext.getUserDevizeType());
                            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_open_error_id);
                            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_open_error_id);
                            EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.search_bt_none)));
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reads the device version record and takes the SN from it. On success it saves the SN and the
     * opened device in AppContext and posts 817; on any failure it posts 818 with a reason.
     */
    private void getSn() {
        AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {
            @Override
            public void onGetMPOSVersionSuc(MPOSVersion t) {
                // Raw identifier string from the device; the SN is cut from its start below.
                String cmpossn = t.getCMPOSSN();
                A.i("get the cmpossn:" + cmpossn);
                String sub_sn = "";
                try {
                    // The SN is the first 13 characters of the device string. If it starts with
                    // "22", it is the first 16 instead. A string shorter than needed throws and is
                    // handled by the catch below, which reports the error and saves no SN.
                    sub_sn = cmpossn.substring(0, 13);
                    if ("22".equals(sub_sn.substring(0, 2))) {
                        sub_sn = cmpossn.substring(0, 16);
                    }
                    A.i("get the sn succ:" + sub_sn);
                } catch (Exception e) {
                    uMengValue = prefix + "sn号错误" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_get_sn_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_sn_err_id, uMengValue);
                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_sn_error_id, AppContext.getUserDevizeType());
                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_sn_error_id);
                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_sn_error_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(818, "sn号错误"));
                    // The return means neither the SN nor choseDevice is stored after a bad
                    // string.
                    return;
                }

                /********保存到 AppContext 中*********/
                AppContext.setSn(mContext, sub_sn);

                // choseDevice is the device from the latest startOpenDev, not mDeviceInfo.
                AppContext.setDeviceInfo(false, choseDevice, mContext);
                // 817 tells the UI the SN was read and saved.
                EventBus.getDefault().post(UIHelper.obtainMsg(817));
            }
            // Failures the device reports keep their code and text in both the analytics entry and
            // the 818 message.
            @Override
            public void onError(int errCode, String errDesc) {
                A.i("get sn ,errCode:" + errCode + ",:errDesc"
                        + errDesc);
                uMengValue = prefix + "获得SN失败，原因" + errCode + errDesc + uMengValue;
                Tools.dataCount(mContext, AppContext.event_get_sn_err_id, TAG,
                        uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                        uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                        AppContext.event_get_sn_err_id, uMengValue);
                Tools.figureCount(mContext,AppContext.event_machines_step_1_id,
                        AppContext.event_get_sn_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(mContext, AppContext.event_machines_type_id,
                        AppContext.getUserDevizeType(), AppContext.event_get_sn_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id,
                        Tools.getUmengAppCode(mContext), AppContext.event_get_sn_error_id);
                EventBus.getDefault().post(UIHelper.obtainMsg(818, "打开设备失败，原因：" + errDesc));
                // Cleared only after the message is posted.
                isLinking = false;
            }
        });
    }

    /**************************************绑定 流程*****************************************/

    /*===============================更新参数====================================*/
    private void updateArgs() {
        // Blocking parameter download, called on a pool thread from startInit and reloadArgs. Each
        // outcome posts exactly one EventBus message, and only response "00" continues the chain.
        try {
            RequestUpdateParamBean request = new RequestUpdateParamBean();
            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            // Sends the stored SN with needUpdateMasterKey, so the server sees whether this pass
            // wants a master key, as it does after reloadArgs.
            request.setData(AppContext.getSn(), needUpdateMasterKey);
            A.i("debug-2-------" + request.toString());
            A.i("debug-3-------" + AppContext.getSn());
            // Blocks until the server answers; a timeout or a MAC check failure is thrown and
            // handled by the catches below.
            ResponseUpdateParamBean result = new BusinessUpdateParamsImpl()
                    .send(request);
            if ("00".equals(result.responseCode)) {
                // Kept for injectMasterKey, which converts this hex string to bytes; it is only
                // set on a "00" response.
                this.encMasterMsg = result.masterKeyValue;
                // Terminal and merchant codes saved here are read back by buildSigninData into the
                // sign-in message.
                AppContext.setTerminalCode(mContext, result.terminalCode);
                AppContext.setStoreCode(mContext, result.shopCode);// 保存商户号，终端号
                // Message 1 reports parameters downloaded as a progress step before sign-in
                // continues on this thread.
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();
            } else if ("01".equals(result.responseCode)) {// 登录超时
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -1,
                                mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(result.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(
                                -1,
                                mContext.getString(
                                        R.string.error_request,
                                        mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(result.responseCode)) {
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -1,
                                mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(result.responseCode)) {
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -1,
                                mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(result.responseCode)) {
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -1,
                                mContext.getString(R.string.params_update_failed_03)));
            } else {
                // Unrecognized codes are shown raw with a "01?" prefix; for example, "99" is shown
                // as "01?99".
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, "01?" + result.responseCode));
            }
        } catch (TimeOutException e) {
            uMengValue = prefix + "获得主密钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);
            A.e("Initialization-1", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-1,
                            mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) { // mac校验错误
            uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);
            A.e("Initialization-2", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            // errorType 1 is reported with the phone MAC message; any other value with the ISO
            // 8583 MAC message.
            if (1 == e.errorType){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            }
            else{
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            uMengValue = prefix + "获得主密钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);
            A.e("Initialization-3", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }

    /**
     * 如果 needUpdateMasterKey为1:则进入签到流程
     * 否则:进入导入主密钥
     */
    private void processUpdateArgs() {
        // Called only after a successful parameter download, so encMasterMsg is set when the
        // inject branch runs.
        try {
            if ("1".equals(needUpdateMasterKey)) {//不需要导入主密钥
                startSignIn();
            } else {
                // Reached only after reloadArgs has set the flag to "0"; sign-in then resumes from
                // the injection callback instead.
                injectMasterKey();
            }
        } catch (Exception e) {
            // Only exceptions thrown while starting the next step land here; failures the device
            // reports later use their own messages.
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }
    }

    /**************************************导入 主密钥 开始****************************************/
    public void injectMasterKey() {
        // Needs encMasterMsg from a successful updateArgs. On success the chain continues to
        // startSignIn; on failure it stops with an E15 message that carries the device's code and
        // text.
        AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg), new MPOSControllerCallback() {
            @Override
            public void onDisperseTMKSuc() {
                // Recorded so that a later working key failure in processSignIn is also sent to
                // analytics.
                isInjectMasterkey = true;
                // When initing is false, the key is still loaded but sign-in is not started.
                if (initing) {
                    startSignIn();
                }
                A.i("下载主密钥成功");
            }

            @Override
            public void onError(int errCode, String errDesc) {
                // The chain ends here, so the user has to start binding again.
                uMengValue = prefix + "注入主密钥失败" + errCode + "  " + errDesc + uMengValue;
                Tools.dataCount(mContext, AppContext.event_inject_master_key_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_master_key_err_id, uMengValue);

                A.i("下载主密钥失败:" + errCode + "," + errDesc);
                Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_into_main_key_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_into_main_key_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_into_main_key_error_id);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev,
                                        ":E15#") + errCode + "#" + errDesc));
            }
        });
    }

    /**
     * Reads the batch and trace numbers stored on the device by an earlier writeBatchNoSysNo, as
     * one string with the batch first and the trace second.
     */
    private void startSignIn() {
        AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
            @Override
            public void onGetDataOneSuc(String data) {
                A.i("读取批次号流水号成功" + data);
                if (TextUtils.isEmpty(data)) {// 如果尚未设置批次号与流水号，则默认它们的号码为000001
                    data = "000001000001";
                }
                // The string is split in half; for example, "000123000045" gives batch "000123"
                // and trace "000045". An odd length puts the extra character in the trace.
                int pos = data.length() / 2;
                AppContext.batchNo = data.substring(0, pos);
                AppContext.systemTrackingNumber = data.substring(pos, data.length());
                // A new thread is used because buildSigninData blocks on the network and should
                // not run inside the device callback.
                new Thread() {
                    @Override
                    public void run() {
                        A.i("debug-6");
                        //仅在初始化流程中继续签到
                        if (!initing) return;
                        buildSigninData();
                    }
                }.start();
            }
            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue = prefix + "获得批次流水失败" + errCode + " " + errDesc + uMengValue;
                Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);

                A.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_get_serial_number_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_serial_number_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_serial_number_error_id);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev,
                                        ":E16#") + errCode + "#" + errDesc));
            }
        });
    }

    /*===============================签到====================================*/

    public void buildSigninData() {
        // Builds and sends the sign-in message, decodes the reply and splits out the working keys.
        // Depending on the reply it goes on to key loading, retries through reloadArgs, or posts a
        // -2 failure message.
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            // Marks the message as a sign-in so the encoder builds that message type.
            extendPayBean.setTransType(TransType.SIGN_IN);
            // The trace and batch numbers come from startSignIn, and the terminal and merchant
            // codes from updateArgs, so both steps must have run.
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 流水号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号码
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号码
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");// 001
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);

            // The encoded bytes become the payload of the transport request below.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, null);

            BusinessTransImpl business = new BusinessTransImpl();
            RequestTransBean request1 = new RequestTransBean();
            request1.field5 = AppContext.getDevUniqueID();
            request1.loginKey = AppContext.getLoginKey();
            request1.macKey = AppContext.getMacKey();
            request1.operatorCode = AppContext.getOperatorCode();
            request1.setData(data8583);// 设置8583数据
            // Blocking call; the outer responseCode is the transport result, and the ISO 8583
            // reply inside it has its own response code checked next.
            ResponseTransBean result = business.send(request1);
            if ("00".equals(result.responseCode)) {// 签到成功流程
                byte[] resData = result.msg8583;
                A.i("resData length:" + (resData == null ? 0 : resData.length));
                UnionPayBean upop = PosMessageDecoder.decoding(resData, null);
                // Inner code "00" means the host accepted the sign-in.
                if ("00".equals(upop.getResponseCode())) {
                    // Kept for processBatchNo, which compares it with the local batch number.
                    responseBatchNo = upop.getBatchNo();
                    String switchData = upop.getSwitchingData();
                    A.i("switchData received");
                    // The switching data holds both keys end to end: the first half becomes pinKey
                    // and the second half macKey, so 64 characters would give 32 each.
                    int pos = switchData.length() / 2;
                    pinKey = switchData.substring(0, pos).toString();
                    macKey = switchData.substring(pos, switchData.length());
                    // Message 2 reports the sign-in as a progress step; key loading follows on
                    // this same thread.
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                } else if ("97".equals(upop.getResponseCode())
                        || "96".equals(upop.getResponseCode())) {
                    // 此处需要再次调用更新参数接口
                    if (injectMkNum == 3) {
                        // 重试已达3次，提示稍后再尝试绑定
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(
                                        -2,
                                        mContext.getString(
                                                R.string.init_sign_in_failed,
                                                mContext.getString(R.string.bind_dev_delay10))));
                    } else {// 重新更新参数，重新做绑定流程
                        // Reached with injectMkNum at 0, 1 or 2, so at most three reloads come
                        // from this branch; the next sign-in result is handled again here.
                        reloadArgs();
                    }
                } else if ("03".equals(upop.getResponseCode())) {
                    // Clearing the flag makes the next startInit run the full parameter download
                    // instead of going straight to sign-in.
                    AppContext.setUpdateArgsSucc(mContext,false);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(
                                    -2,
                                    mContext.getString(
                                            R.string.init_sign_in_failed,
                                            mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    // Unrecognized inner codes are shown raw after "033?".
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2, "033?" + upop.getResponseCode()));
                }
            } else if ("01".equals(result.responseCode)) {// 登录超时
                EventBus.getDefault()
                    .post(
                        UIHelper.obtainMsg(
                                -2,
                                mContext.getString(R.string.init_sign_in_failed,
                                    mContext.getString(R.string.login_overdue))));
            } else {
                // Transport codes other than "00" and "01" are shown raw after "04f?".
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2, "04f?" + result.responseCode));
            }
        } catch (TimeOutException e) {// 获得工作密钥超时
            // The timeout and MAC failures here are logged under the batch/serial-number analytics
            // keys, with a work key step counter.
            uMengValue = prefix + "获得工作秘钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);
            Tools.figureCount(mContext, AppContext.event_machines_step_3_id, AppContext.event_get_work_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(
                            -2,
                            mContext.getString(
                                    R.string.init_sign_in_failed,
                                    mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) { // mac校验错误
            uMengValue = prefix + "获得工作秘钥失败，MAC校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);
            A.e("Initialization failed-2", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_get_work_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            // As in updateArgs, errorType 1 means a phone-side MAC mismatch and anything else an
            // ISO 8583 MAC error; both are wrapped in the sign-in failed text.
            if (1 == e.errorType) // 手机和服务器参数不符合
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(
                                -2,
                                mContext.getString(
                                        R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_phone_mac))));
            else
                // iso8583 数据校验错误
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(
                                -2,
                                mContext.getString(
                                        R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_msg_8583_mac))));
        } catch (Exception e) {
            // Covers decoding failures too, such as a null switching data string, and shows the
            // exception message after "055?".
            uMengValue = prefix + "获得工作秘钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);
            A.e("Initialization failed-2", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_2_id,
                    AppContext.event_get_work_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.getUserDevizeType(), AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    /**
     * 重新下载参数流程
     *
     * */
    private void reloadArgs() {
        // The counter rises before the retry starts, so the checks of injectMkNum see this
        // attempt.
        injectMkNum++;
        // "0" makes processUpdateArgs inject the new master key before signing in again.
        needUpdateMasterKey = "0";
        // Runs on the pool and returns at once, so the calling callback or thread ends while the
        // chain restarts from the parameter download.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    /**
     * Runs on the thread that called buildSigninData. A synchronous exception while starting key
     * loading, for example from converting the hex key strings, is reported as E09.
     */
    @WorkerThread
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev,
                            ":E09")));
        }
    }

    /**
     * Loads the working keys from buildSigninData into the device. Success moves on to updating
     * the batch numbers; failure either restarts through reloadArgs or ends with a -2 message.
     */
    protected void processSignIn() {
        // Both keys were hex strings from the sign-in reply and must be converted to bytes for the
        // device call.
        byte[] mac_key = StringUtil.hexStr2Bytes(macKey);
        byte[] pin_key = StringUtil.hexStr2Bytes(pinKey);
        AppContext.controller.disperseWKey(0, null, mac_key, pin_key, new MPOSControllerCallback() {
            @Override
            public void onDisperseWKSuc() {
                A.i("导入工作密钥成功");
                // When initing is false, the keys stay loaded but the batch numbers are not
                // updated and no success is posted.
                if (!initing) return;
                processBatchNo();
            }
            @Override
            public void onError(int errCode, String errDesc) {
                A.i("导入工作密钥失败:" + errCode + "," + errDesc);
                // These device error codes trigger a new parameter download and master key
                // injection instead of failing, while injectMkNum is below 3. Each one goes through
                // reloadArgs and is counted in injectMkNum.
                if ((1 == errCode || 3 == errCode || 4 == errCode || 7 == errCode) && injectMkNum < 3) {
                    reloadArgs();
                    return;
                }
                // Analytics records this failure only after a master key injection in this
                // instance; the user always gets the message below.
                if (isInjectMasterkey) {
                    uMengValue = prefix + "注入工作秘钥失败 " + errCode + " " + errDesc + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_mac_key_err_id, uMengValue);
                    Tools.figureCount(mContext, AppContext.event_machines_step_2_id,
                            AppContext.event_into_work_key_error_id, AppContext.getUserDevizeType());
                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(),
                            AppContext.event_into_work_key_error_id);
                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext),
                            AppContext.event_into_work_key_error_id);
                }
                // The E10 message carries the device's code and text inside the sign-in failed
                // text.
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2, mContext
                                .getString(R.string.init_sign_in_failed, mContext
                                        .getString(
                                                R.string.error_call_dev,
                                                ":E10#") + errCode + "#" + errDesc)));
            }
        });
    }

    /**更新批次号和流水号
     */
    public void processBatchNo() {
        // Runs after the working keys are loaded, and sets the numbers used by later transactions.
        // For example, local batch "000123" and reply batch "000124" give trace "000001" and batch
        // "000124".
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            // 如果本地的批次号和服务器的批次号不一样,则流水号重置为1
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else{
            // With the same batch the trace moves on by one; for example, "000045" parses to 45
            // and becomes 46 before formatting. The stored trace must be all digits, or parseInt
            // throws.
            int serial = Integer.parseInt(AppContext.systemTrackingNumber) + 1;
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(serial);
        }
        // Writes batch then trace as one string, which startSignIn splits in half, so both parts
        // need the same length to be read back correctly.
        writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
    }

    /**
     * 保存批次号流水号
     */
    private void writeBatchNoSysNo(String value) {
        // Last step of the bind flow: storing the numbers on the device is what marks
        // initialization a success.
        AppContext.controller.setUserDefinedDataOne(value, new MPOSControllerCallback() {
            @Override
            public void onSetDataOneSuc() {
                A.i("更新批次号+流水号，成功");
                // On success the app marks initialization done and the device type set, reports
                // the elapsed time, and posts 100.
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext,
                        DevizeType.C821);

                totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                Tools.dataCount(mContext, "time_count1", "C821_connection_time", totalTime);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue = prefix + "写入批次流水失败" + errCode + " " + errDesc + uMengValue;
                Tools.dataCount(mContext, AppContext.event_inject_batch_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_batch_err_id, uMengValue);

                A.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                Tools.figureCount(mContext, AppContext.event_machines_step_2_id,
                        AppContext.event_update_batch_number_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(mContext, AppContext.event_machines_type_id,
                        AppContext.getUserDevizeType(), AppContext.event_update_batch_number_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id,
                        Tools.getUmengAppCode(mContext), AppContext.event_update_batch_number_error_id);
                EventBus.getDefault().post(
                                UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev,
                                                ":E13#") + errCode + "#" + errDesc));

            }
        });
    }

    @Override
    public void stopSearchBlueTooth(String deviceName) {
    }

    /**
     * Stops the controller on the pool so the caller does not block.
     */
    @Override
    public void closeDev() {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.controller.stop();
            }
        });
    }

    /**
     * Started by connect. It looks for the saved device by address and opens it when found; if the
     * scan ends without a match, nothing is posted.
     */
    private void search() {
        A.e("进入搜索方法。。。。。。。。。。。。");
        AppContext.mPool.execute(new Thread() {
            @Override
            public void run() {
                try {
                    // The scan reports each device to the listener below, which checks its address
                    // against mDeviceInfo.
                    AppContext.controller.discovery(1,
                            new BluetoothController.BluetoothSearchListener() {
                                @Override
                                public void onSearchDevice(MposDevice mposDevice) {
                                    // mDeviceInfo is opened only when the device found is it (same
                                    // address). Nothing happens when mDeviceInfo is null.
                                    if (mDeviceInfo != null
                                            && TextUtils.equals(mposDevice.getAddress(), mDeviceInfo.id)){
                                        // The connecting indicator is shown before opening starts.
                                        Tools.showConnecting(mContext);
                                        // Each matching report calls startOpenDev, which resets
                                        // startTime and starts another connect attempt.
                                        startOpenDev(mDeviceInfo);
                                    }
                                }

                                // The end of this scan is not reported, unlike in
                                // startSearchBlueTooth.
                                @Override
                                public void onStopSearch() {}
                            });
                } catch (Exception e) {//搜索设备异常
                    uMengValue = prefix + "搜索机具失败" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_search_dev_err_id, uMengValue);
                    A.e("searchDevice,error:", e);
                    Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_search_error_id, AppContext.getUserDevizeType());
                    Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_search_error_id);
                    Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_search_error_id);
                }
            }
        });
    }
}
