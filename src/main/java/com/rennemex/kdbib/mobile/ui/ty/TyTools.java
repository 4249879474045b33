/*
 * Drives a Bluetooth card terminal through AppContext.lfMposApi: it searches for devices, opens
 * one, reads its serial number, and runs a setup chain. The chain downloads parameters from the
 * server, injects the master key, signs in, loads the PIN and MAC keys, and stores the batch and
 * trace numbers on the device. Blocking server calls run on AppContext.mPool. Device steps chain
 * through listener callbacks, where each success calls the next step. Every result, success or
 * failure, is posted on EventBus as a UIHelper message for the UI. The steps share state through
 * fields: the keys, the batch number from the sign-in reply, the reload counter injectMkNum and
 * the isTryUpdate flag.
 */
package com.rennemex.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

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
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Per-connection state machine for one device. The fields are written by earlier steps of the
 * setup chain and read by later ones, so the chain must run in order on a single instance.
 */
public class TyTools extends BaseBlueTools {

    private static final String TAG = "init_err_ty";
    private Activity mContext;
    private DevizeInfo mDevizeInfo;
    private int requestCode;
    private boolean isNotBind;
    private boolean isSearching;
    private boolean isLinking = false;
    /**
     * Prepended, together with a step description, to uMengValue whenever a failure is reported
     * through Tools.UMengDataCount.
     */
    private String prefix="ty";
    /**
     * Built in the constructors from the customer number, SN, app version, phone model and OS
     * version. Each reported failure prepends prefix plus a description to the current value, so
     * after two failures on one instance it holds both descriptions ahead of the device summary.
     */
    private String uMengValue="";
    /**
     * Master key value from a "00" parameter response, set by updateArgs or tryArgs and passed
     * through keyProcess in injectMasterKey.
     */
    private String encMasterMsg;
    /**
     * First half of the switching data from a successful sign-in reply. buildSigninData sets it
     * before injectPinkey reads it.
     */
    private String pinKey;
    /**
     * Second half of the sign-in switching data. buildSigninData sets it before processSignIn
     * loads it into the device.
     */
    private String macKey;
    /**
     * Becomes true once tryArgs gets a "00" response. injectMasterKey uses it to allow a single
     * parameter retry after a failed master key load. Nothing in this class resets it, so a later
     * failure on the same instance reports E15 straight away.
     */
    private boolean isTryUpdate;
    /**
     * Counts passes through the parameter download. It starts at 1 and each reloadArgs call adds
     * one. The checks "< 3" in the key-load handlers and "== 3" in buildSigninData therefore allow
     * at most two reloads (1 → 2 → 3).
     */
    private int injectMkNum = 1;
    /**
     * Set when opening starts. startInit and writeSystemNo turn the elapsed time into seconds for
     * the connection-time count.
     */
    private long startTime;
    private String totalTime;
    /**
     * Batch number from the sign-in reply. processBatchNo compares it with AppContext.batchNo to
     * decide whether the trace number restarts.
     */
    private String responseBatchNo;
    /**
     * Sent with the parameter request through setData, and read by processUpdateArgs: "1" skips
     * the master key injection and goes straight to sign-in. reloadArgs sets it back to "0".
     */
    private String needUpdateMasterKey="0";
    /**
     * Gates only the analytics reports in the MAC and PIN key-load error handlers. The error
     * message is posted either way.
     */
    private boolean isInjectMasterkey=false;
    /**
     * Leaves mDevizeInfo null, so connect only shows the tying_machine notice. Searching works
     * without a device.
     */
    public TyTools(Activity context){
        this.mContext = context;
        uMengValue=AppContext.getCustomerNo()+",SN:"+AppContext.getSn()+",版本: "+ Tools.getUmengAppVersion(mContext)+",手机型号: "+Build.MODEL+",SDK:"+Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
    }
    /**
     * Stores the chosen device, which connect opens and the quick path of startInit records
     * through AppContext.setDeviceInfo.
     */
    public TyTools(Activity context, DevizeInfo mDevizeInfo){
        this.mContext = context;
        this.mDevizeInfo = mDevizeInfo;
        uMengValue=AppContext.getCustomerNo()+",SN:"+AppContext.getSn()+",版本: "+ Tools.getUmengAppVersion(mContext)+",手机型号: "+Build.MODEL+",SDK:"+Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
    }

    /**
     * Does nothing when Tools.checkBluetooth fails. Otherwise it keeps isNotBind and requestCode,
     * which openDev and startInit read later, and then starts opening on the pool.
     */
    @Override
    public void connect(final boolean isNotBind,final int requestCode){
        if(Tools.checkBluetooth()) {
            this.isNotBind = isNotBind;
            this.requestCode = requestCode;

            AppConfig2.logError("mDevizeInfo===========" + mDevizeInfo);
            // Without a device, nothing is opened and no EventBus message is posted. The user only
            // sees a notice.
            if (mDevizeInfo != null){
                Tools.showConnecting(mContext);
                startOpenDev(mDevizeInfo);
            }else{
                if(mContext!=null)
                    Tools.showNotify(mContext, mContext.getString(R.string.tying_machine));
            }
        }
    }

    /**
     * Runs the search on the pool. Each discovered device whose name starts with the given type is
     * posted as a DevizeInfo. Completion posts message 200, and a thrown exception posts -100 with
     * E00.
     */
    @Override
    public void startSearchBlueTooth(final String type){
        if(Tools.checkBluetooth()){
            isSearching=true;
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppContext.lfMposApi.TYMposStartSearchDev(new DeviceSearchListener() {
                            @Override
                            public void discoverOneDevice(DeviceInfo devInfo) {
                                // Devices that report no name are skipped. The prefix test is
                                // case-sensitive String.startsWith, so with type "AB" a device
                                // named "AB-12" is posted and one named "ab-12" is not.
                                if(devInfo!=null&&devInfo.getName()!=null) {
                                    AppConfig2.logInfo(devInfo.getName());
                                    if(devInfo.getName().startsWith(type)){
                                        DevizeInfo info = new DevizeInfo(DevizeType.TY, DevizeMode.BLUETOOTH);
                                        info.id = devInfo.getIdentifier();
                                        info.name = devInfo.getName();
                                        EventBus.getDefault().post(info);
                                    }
                                }
                            }
                            // Clears isSearching here, so a stopSearchBlueTooth call after the
                            // search has finished does nothing.
                            @Override
                            public void discoverComplete() {
                                isSearching=false;
                                EventBus.getDefault().post(UIHelper.obtainMsg(200));
                            }
                        }, false, true, 6000L);
                    } catch (Exception e) {
                        // This covers a failure to start the search; discovery errors reported
                        // through the listener are not seen here. isSearching is cleared so a
                        // later stop call does not queue a stop.
                        uMengValue=prefix+"搜索机具失败"+uMengValue;
                        Tools.UMengDataCount(mContext,TAG, uMengValue, AppContext.event_search_dev_err_id);
                        Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_search_error_id,AppContext.event_machines_ty633_id);
                        isSearching=false;
                        AppConfig2.logError("searchDevice,error:", e);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100,  mContext.getString(R.string.error_call_dev,":E00")));
                    }
                }
            });
        }

    }
    /**
     * Only acts while a search started here is still marked as running. The stop itself runs on
     * the pool, and any exception from it posts -300 with E01.
     */
    @Override
    public void stopSearchBlueTooth(String type){
        if(isSearching) {
            AppConfig2.logInfo("停止搜索..");
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppContext.lfMposApi.TYMposStopSearchDev();
                    } catch (Exception e) {
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, "停止搜索异常");
                        AppConfig2.logError("stopDev ,err:", e);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300,  mContext.getString(R.string.error_call_dev,":E01")));
                    }
                }
            });
            // Cleared right after the stop is queued, not after it finishes. A new search can
            // therefore be started before the device has actually stopped.
            isSearching = false;
            AppConfig2.logInfo("停止搜索888");
        }
    }

    /**
     * Records startTime before the pool task runs, so the connection time reported later includes
     * the time spent waiting on the pool. Exceptions thrown while starting the open post -300 with
     * E02.
     */
    @Override
    public void startOpenDev(final DevizeInfo di){
        if(!Tools.checkBluetooth()) return;
        startTime = System.currentTimeMillis();

        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the open call and cleared on every failure path, after the SN
                    // read, and on the quick path of startInit.
                    isLinking = true;
                    openDev( di);
                } catch (Exception e) {
                    isLinking = false;
                    AppConfig2.logError("openDev ,err:", e);
                    uMengValue=prefix+"打开机具异常"+uMengValue;
                    Tools.UMengDataCount(mContext,TAG, uMengValue,  AppContext.event_open_dev_err_id);
                    Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_open_exc_id,AppContext.event_machines_ty633_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300,  mContext.getString(R.string.bt_conn_fail)+":E02"));
                }
            }
        });
    }

    /**
     * Copies the id and name into the library's DeviceInfo and opens the device. Errors reported
     * through the listener post -300 with E03, which is separate from the E02 thrown-exception
     * path in startOpenDev.
     */
    private void openDev(final DevizeInfo di){
        DeviceInfo devInfo = new DeviceInfo();
        devInfo.setIdentifier(di.id);
        devInfo.setName(di.name);
        AppConfig2.logInfo("open device..."+di.getName());
        AppContext.lfMposApi.TYMposOpenDevice(devInfo, new OpenDeviceListener() {
            @Override
            public void openSucc() {
                AppConfig2.logInfo("open device success");
                // With isNotBind true the device goes on to setup (startInit). Otherwise only its
                // serial number is read, for binding.
                if(isNotBind)
                    startInit();
                else
                    getSN(di);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue=prefix+"打开机具失败"+errCode+" "+errDesc+uMengValue;
                Tools.UMengDataCount(mContext,TAG,uMengValue, AppContext.event_open_dev_err_id);
                Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_open_error_id,AppContext.event_machines_ty633_id);
                isLinking = false;
                EventBus.getDefault().post(UIHelper.obtainMsg(-300,  mContext.getString(R.string.bt_conn_fail)+":E03"));

            }
        });
    }

    /**
     * Subtracts 200 from requestCode. Values 0 to 5 take the quick path: the device is recorded,
     * the connection time is counted and 100 is posted, with no key setup. Any other value runs
     * the full parameter download on the pool.
     */
    @Override
    public void startInit() {
        // For example, requestCode 203 gives 3 and reconnects only. requestCode 210 gives 10, and
        // so does 190, which gives -10; both run full setup.
        int reqType = this.requestCode - 200;
        if (reqType == 0 || reqType == 1 || reqType == 2 || reqType == 3 || reqType == 4 || reqType == 5) {
            AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
            AppConfig2.logInfo("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.TY);
            // Elapsed milliseconds are divided by 1000.0 before Tools.df formats them. For
            // example, 3450 ms becomes 3.45.
            totalTime=Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
            Tools.dataCount(mContext,"time_count1","TY633_connection_time",totalTime);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        } else {
            //初始化
            AppConfig2.logError("初始化");
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateArgs();
                    } catch (Exception e) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100,  mContext.getString(R.string.error_call_dev,":E07")));
                    }
                }
            });
        }
    }

    /**
     * Reads user data index 1 with a 6000 timeout and stores the result as the SN before recording
     * the device. Success posts 817, and failure posts 818 with the device code and description
     * after E05.
     */
    private void getSN(final DevizeInfo chooseDevice) {
        AppContext.lfMposApi.TYMposGetUserData(1, new GetUserDataListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue=prefix+"获得SN失败"+errCode+" "+errDesc+uMengValue;
                Tools.UMengDataCount(mContext,TAG, uMengValue,AppContext.event_get_sn_err_id);
                Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_sn_error_id,AppContext.event_machines_ty633_id);
                AppConfig2.logInfo("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                isLinking = false;
                EventBus.getDefault().post(UIHelper.obtainMsg(818,  mContext.getString(R.string.error_call_dev,":E05#"+errCode+"#"+errDesc)));
            }

            @Override
            public void onGetUserDataSucc(String userData) {
                AppConfig2.logInfo("获取sn succ:" + userData);
                AppContext.setSn(mContext, userData);
                AppContext.setDeviceInfo(false, chooseDevice, mContext);
                EventBus.getDefault().post(UIHelper.obtainMsg(817));
                isLinking = false;
            }
        },6000);

    }
    /** 更新参数(上送设备号和密钥) */
    private void updateArgs() {
        // Blocking server call, so it must run on a worker thread. Both startInit and reloadArgs
        // call it from the pool. Every exception is caught here, so callers only see the outcome
        // as EventBus messages.
        try {
            RequestUpdateParamBean bean = new RequestUpdateParamBean();
            bean.field5 = AppContext.getDevUniqueID();
            bean.loginKey = AppContext.getLoginKey();
            bean.macKey = AppContext.getMacKey();
            bean.operatorCode = AppContext.getOperatorCode();
            // needUpdateMasterKey travels with the SN in the request. Its value also decides the
            // next step in processUpdateArgs.
            bean.setData(AppContext.getSn(),needUpdateMasterKey);
            AppConfig2.logInfo("debug-2"+bean.toString());
            ResponseUpdateParamBean response = new BusinessUpdateParamsImpl().send(bean);
            // Only "00" continues the chain: it keeps the master key and the terminal and store
            // codes, posts 1, and starts the key steps. Codes "01" to "05" post their own messages
            // with -1. Any other code is posted as "01?" followed by that code.
            if ("00".equals(response.responseCode)) {

                //终端好和商户号的保存
                encMasterMsg=response.masterKeyValue;
                AppConfig2.logInfo("encMasterMsg-TY-- received");
                AppContext.setTerminalCode(mContext, response.terminalCode);
                AppContext.setStoreCode(mContext, response.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();

            } else if ("01".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + response.responseCode));
            }
        } catch (TimeOutException e) {
            // TimeOutException is caught before the general Exception, so a timeout shows the
            // network message rather than the D071 text.
            uMengValue=prefix+"获得主密钥超时"+uMengValue;
            Tools.UMengDataCount(mContext,TAG, uMengValue, AppContext.event_get_master_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization-1", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            uMengValue=prefix+"获得主密钥,mac校验错"+uMengValue;
            Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_get_master_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization-2", e);
            // errorType 1 selects the phone MAC message. Any other type selects the ISO 8583 MAC
            // message.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            uMengValue=prefix+"获得主密钥异常"+uMengValue;
            Tools.UMengDataCount(mContext,TAG, uMengValue, AppContext.event_get_master_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization-3", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + e.getMessage()));
        }
    }

    /**
     * Second attempt at the parameter download, reached only from the master key load error while
     * isTryUpdate is false. The response handling matches updateArgs, except that on "00" it
     * neither stores the terminal and store codes nor posts 1.
     */
    private void tryArgs() {
        AppConfig2.logInfo("--第一次失败---开始尝试-----");
        try {
            RequestUpdateParamBean bean = new RequestUpdateParamBean();
            bean.field5 = AppContext.getDevUniqueID();
            bean.loginKey = AppContext.getLoginKey();
            bean.macKey = AppContext.getMacKey();
            bean.operatorCode = AppContext.getOperatorCode();
            bean.setData(AppContext.getSn(),needUpdateMasterKey);
            AppConfig2.logInfo("debug-2"+bean.toString());
            // Same request as updateArgs, but sent with the extra true argument of
            // BusinessUpdateParamsImpl.send.
            ResponseUpdateParamBean response = new BusinessUpdateParamsImpl().send(bean,true);
            if ("00".equals(response.responseCode)) {

                //终端好和商户号的保存
                encMasterMsg=response.masterKeyValue;
                AppConfig2.logInfo("encMasterMsg-TY-try- received");
                // Set before the second injection, so a second master key failure ends with E15
                // instead of calling tryArgs again.
                isTryUpdate=true;
                injectMasterKey();
            } else if ("01".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + response.responseCode));
            }
        } catch (TimeOutException e) {
            uMengValue=prefix+"获得主密钥超时"+uMengValue;
            Tools.UMengDataCount(mContext,TAG, uMengValue, AppContext.event_get_master_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization-1", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            uMengValue=prefix+"获得主密钥,mac校验错"+uMengValue;
            Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_get_master_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            uMengValue=prefix+"获得主密钥异常"+uMengValue;
            Tools.UMengDataCount(mContext,TAG, uMengValue, AppContext.event_get_master_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization-3", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + e.getMessage()));
        }
    }
    /**
     * Chooses the step after a successful parameter download. "1" goes directly to reading the
     * batch and trace numbers; any other value injects the master key first, and its success leads
     * to the same sign-in.
     */
    @WorkerThread
    private void processUpdateArgs() {
        try {
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100,  mContext.getString(R.string.error_call_dev,":E08")));
        }
    }
    /**
     * Wraps processSignIn so that an exception thrown while starting the MAC key load posts -100
     * with E09 instead of escaping buildSigninData's catch blocks.
     */
    @WorkerThread
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100,  mContext.getString(R.string.error_call_dev,":E09")));
        }
    }
    /**
     * Loads the MAC key from the sign-in reply into slot 0. Success continues with the PIN key,
     * and selected device errors restart the whole download through reloadArgs.
     */
    @WorkerThread
    protected void processSignIn(){
        byte[] bs = keyProcess(macKey);
        AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, bs,
                new LoadMacKeyListener() {

                    @Override
                    public void onLoadMacKeySucc() {
                        AppConfig2.logInfo("导入mac密钥成功");
                        injectPinkey();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppConfig2.logInfo("导入mac密钥失败:" + errCode + "," + errDesc);
                        // These device error codes restart the whole parameter download and
                        // sign-in until the reload limit is reached. Every other case ends setup with E10.
                        if ((51717 == errCode || 51714 == errCode||36357 == errCode ||52 == errCode) && injectMkNum < 3) {
                            // Reloading increments injectMkNum, so after two reloads these same
                            // error codes fall through to the E10 report.
                            reloadArgs();
                        } else {
                            if (isInjectMasterkey) {
                                uMengValue=prefix+"注入mac秘钥失败 " + errCode + " " + errDesc + uMengValue;
                                Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_inject_mac_key_err_id);
                                Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_into_work_key_error_id,AppContext.event_machines_ty633_id);
                            }
                            EventBus.getDefault()
                                    .post(UIHelper.obtainMsg(
                                            -100,
                                             mContext.getString(R.string.error_call_dev,":E10"
                                                    + errCode + "#" + errDesc)));
                        }
                    }
                });
    }
    /**
     * Second key load in the sign-in chain. It loads pinKey into slot 0 and, on success, continues
     * to processBatchNo, which writes the batch and trace numbers.
     */
    protected void injectPinkey() {
        byte[] bs = keyProcess(pinKey);
        AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, bs,
                new LoadPinKeyListener() {

                    @Override
                    public void onLoadPinKeySucc() {
                        AppConfig2.logInfo("导入Pin密钥成功");
                        // The PIN key is loaded only after the MAC key load has succeeded, and the
                        // batch and trace writes happen only after both loads succeed.
                        processBatchNo();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppConfig2.logInfo("导入Pin密钥失败:" + errCode + "," + errDesc);
                         // The same codes as the MAC key load lead to a restart here, within the
                         // same reload limit. Every other case ends setup with E11.
                         if ((51717 == errCode || 51714 == errCode ||36357 == errCode ||52 == errCode) && injectMkNum < 3) {
                             reloadArgs();
                         } else {
                             if (isInjectMasterkey) {
                                 uMengValue=prefix+"注入pin秘钥失败" + errCode + " " + errDesc + uMengValue;
                                 Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_inject_pin_mac_err_id);
                                 Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_into_work_key_error_id,AppContext.event_machines_ty633_id);
                             }
                             EventBus.getDefault().post(
                                     UIHelper.obtainMsg(
                                             -100,
                                              mContext.getString(R.string.error_call_dev,":E11"
                                                     + errCode + "#" + errDesc)));
                         }
                    }
                });
    }

    /**
     * 保存批次号流水号的。
     */
    public void processBatchNo() {
        // Relies on AppContext.batchNo having been set by startSignIn earlier in the chain. A new
        // batch from the server restarts the trace at "000001" and writes the batch first. The
        // same batch advances the trace by one and writes only the trace.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {

            // For example, a stored trace of "000045" parses to 45 and is formatted again from 46.
            // A non-numeric stored value makes Integer.parseInt throw NumberFormatException.
            AppContext.systemTrackingNumber = Tools
                    .formatSystemTrackingNo((Integer.parseInt(AppContext.systemTrackingNumber) + 1));
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Writes the batch number to user data index 0 with a 6000 timeout. Only its success leads to
     * the trace write, so a failed batch write (E14) leaves the trace unwritten.
     */
    private void writeBatchNo(final String batchNo) {
        AppContext.lfMposApi.TYMposSetUserData(0, batchNo, new SetUserDataListener() {
                    @Override
                    public void onSetUserDataSucc() {
                        AppConfig2.logInfo("保存批次号成功");
                        // Chains the trace write using the trace that processBatchNo has just
                        // reset to "000001".
                        writeSystemNo(AppContext.systemTrackingNumber);
                    }

                    @Override
                    public void onError(int errCode, String errDsc) {
                        uMengValue=prefix+"写入批次号失败"+errCode+" "+errDsc+uMengValue;
                        Tools.UMengDataCount(mContext,TAG, uMengValue, AppContext.event_inject_batch_err_id);
                        Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_update_serial_number_error_id,AppContext.event_machines_ty633_id);
                        EventBus.getDefault()
                                .post(UIHelper.obtainMsg(
                                        -100,
                                         mContext.getString(R.string.error_call_dev,":E14#")
                                                + errCode + "#" + errDsc));

                    }
                },6000);
    }

    /**
     * Final step of full setup. It writes the trace to user data index 1, and on success marks
     * setup done, sets the device type, records the connection time and posts 100. Failure posts
     * -100 with E13.
     */
    private void writeSystemNo(final String serialNo) {
        AppContext.lfMposApi.TYMposSetUserData(1, serialNo,new SetUserDataListener() {
                    @Override
                    public void onSetUserDataSucc() {
                        AppConfig2.logInfo("1保存流水号成功");
                        // These flags are set only after both device writes have succeeded. An
                        // earlier failure leaves setup not marked as successful.
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(mContext, true);
                        AppContext.setCurrDevizeType(mContext, DevizeType.TY);
                        totalTime=Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
                        Tools.dataCount(mContext,"time_count1","TY633_connection_time",totalTime);
                        EventBus.getDefault().post(UIHelper.obtainMsg(100));

                    }

                    @Override
                    public void onError(int errCode, String errDsc) {
                        uMengValue=prefix+"写入流水号失败"+errCode+" "+errDsc+uMengValue;
                        Tools.UMengDataCount(mContext, TAG, uMengValue,  AppContext.event_inject_serial_no_err_id);
                        Tools.UMengFigureCount(mContext, AppContext.event_machines_step_2_id,AppContext.event_get_batch_number_error_id,AppContext.event_machines_ty633_id);
                        AppConfig2.logInfo("保存批次号失败errCode:" + errCode
                                + ",errDesc:" + errDsc);
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(
                                        -100,
                                         mContext.getString(R.string.error_call_dev,":E13#")
                                                + errCode + "#" + errDsc));
                    }
                },6000);

    }



    /**
     * Loads the master key from the parameter response into slot 0. Success moves on to reading
     * the batch and trace numbers. The first failure retries the parameter download through
     * tryArgs, and a failure after that retry posts -1 with E15.
     */
    public void injectMasterKey() {
        byte[] bs = keyProcess(encMasterMsg);
        AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0, bs, new LoadMasterKeyListener() {

            @Override
            public void onLoadMasterKeySucc() {
                // Sign-in is started before the log line, so the read of the batch and trace
                // numbers is already requested when the success is logged.
                startSignIn();
                AppConfig2.logInfo("注入主密钥成功，POS RETURN :");
            }

            @Override
            public void onError(int errCode,String errDesc) {
                uMengValue=prefix+"注入主密钥失败"+errCode+"  "+errDesc+uMengValue;
                Tools.UMengDataCount(mContext, TAG, uMengValue,  AppContext.event_inject_master_key_err_id);
                Tools.UMengFigureCount(mContext, AppContext.event_machines_step_2_id,AppContext.event_into_main_key_error_id,AppContext.event_machines_ty633_id);
                AppConfig2.logInfo("下载主密钥失败:" + errCode + "," +errDesc + "---"+isTryUpdate);
                // Each failure is reported to analytics before this branch, including the failure
                // that triggers the retry.
                if(!isTryUpdate)
                    tryArgs();
                else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1,  mContext.getString(R.string.error_call_dev,":E15#") + errCode + "#" + errDesc));
                }
            }
        });

    }
    /**
     * 1.读取批次号流水号 获取密钥 保存批次号和流水号
     *
     */
    @WorkerThread
    private void startSignIn() {
        // Reads user data index 0 with a 6000 timeout, splits it into the batch and trace numbers
        // in AppContext, and then sends the sign-in. A read failure posts -1 with E16.
        AppContext.lfMposApi.TYMposGetUserData(0,new GetUserDataListener() {

            @Override
            public void onGetUserDataSucc(String data) {

                String userData="";

                AppConfig2.logInfo("读取批次号流水号成功"+data);
                // An empty or null read falls back to batch "000001" and trace "000001".
                if (TextUtils.isEmpty(data)){
                    userData="000001" + "000001";
                }else{
                    userData= data;
                }
                // The stored value is taken as batch followed by trace, split at the midpoint. For
                // example, "000123000045" gives batch "000123" and trace "000045". An odd length
                // such as 11 gives a 5-character batch and a 6-character trace.
                int midPos = userData.length() / 2;
                AppContext.batchNo = userData.substring(0, midPos);
                AppContext.systemTrackingNumber = userData.substring(midPos,userData.length());
                AppConfig2.logInfo("debug-6");
                buildSigninData();
            }
            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue=prefix+"获得批次流水失败"+errCode+" "+errDesc+uMengValue;
                Tools.UMengDataCount(mContext,TAG, uMengValue,   AppContext.event_get_batch_serial_no_err_id);
                Tools.UMengFigureCount(mContext, AppContext.event_machines_step_2_id,AppContext.event_update_batch_number_error_id,AppContext.event_machines_ty633_id);
                AppConfig2.logInfo("读取批次号失败errCode:" + errCode
                        + ",errDesc:" + errDesc);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(
                                -1,
                                 mContext.getString(R.string.error_call_dev,":E16#")
                                        + errCode + "#" + errDesc));
            }
        },6000);

    }

    /** 上送签到报文 */
    public void buildSigninData() {
        // Builds an ISO 8583 sign-in message from the stored terminal, store, batch and trace
        // values and sends it to the server. A double "00" reply yields the PIN and MAC keys and
        // starts the key loads. Replies "96" and "97" trigger a limited reload, and everything
        // else posts -2.
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // Message type "00" and network management code "001" are the values this sign-in
            // request sends. Their meaning is set by the ISO 8583 encoder.
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            // 操作员代码
            unionPayBean.setOperator("01 ");

            extendPayBean.setUnionPayBean(unionPayBean);
            // The null second argument is passed as given to PosMessageEncoder.encoding.
            byte[] package8583 = PosMessageEncoder.encoding(extendPayBean, null);
            BusinessTransImpl businessTrans = new BusinessTransImpl();
            RequestTransBean reqData = new RequestTransBean();
            reqData.field5 = AppContext.getDevUniqueID();
            reqData.loginKey = AppContext.getLoginKey();
            reqData.macKey = AppContext.getMacKey();
            reqData.operatorCode = AppContext.getOperatorCode();
            reqData.setData(package8583);
            // Blocking network call, so this method must stay on a worker thread. It is reached
            // from listener callbacks in the setup chain.
            ResponseTransBean resBean = businessTrans.send(reqData);
            // The outer code is the server's transport result. The inner code, read after decoding
            // msg8583, is the ISO 8583 response code.
            if ("00".equals(resBean.responseCode)) {
                byte[] resData = resBean.msg8583;
                AppConfig2.logInfo("resData:" + ISO8583Utile.bytesToHexString(resData));
                UnionPayBean unionPay = PosMessageDecoder.decoding(resData,
                        null);
                if ("00".equals(unionPay.getResponseCode())) {
                    responseBatchNo = unionPay.getBatchNo();
                    String switchData = unionPay.getSwitchingData();


                    AppConfig2.logInfo("switchData received, TY  liu shui -----" + responseBatchNo);
                    // The switching data is split at its midpoint: the first half becomes the PIN
                    // key and the second half the MAC key. For example, 32 characters give 16
                    // each.
                    int midPos = switchData.length() / 2;
                    pinKey = switchData.substring(0, midPos);
                    macKey = switchData.substring(midPos, switchData.length());
                    AppConfig2.logInfo("---pinkey--------mackey----- received");
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                }  else if("97".equals(unionPay.getResponseCode())||"96".equals(unionPay.getResponseCode())) {
                    // injectMkNum starts at 1, and each reloadArgs call adds one. After two
                    // reloads, a third 96 or 97 reply stops and reports the error instead of
                    // looping. The key-load error paths check the same counter before calling
                    // reloadArgs.
                    if (injectMkNum == 3) {
                        EventBus.getDefault()
                                .post(UIHelper.obtainMsg(
                                        -2,
                                         mContext.getString(R.string.init_sign_in_failed,
                                                 mContext.getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();
                    }
                } else if ("03".equals(unionPay.getResponseCode())) {
                    // Clears the saved parameter-update success flag before reporting the "03"
                    // reply.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault()
                            .post(UIHelper.obtainMsg(
                                    -2,
                                     mContext.getString(
                                             R.string.init_sign_in_failed,
                                             mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    // Unlisted ISO 8583 response codes are shown as "033?" followed by the code.
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,"033?" +unionPay.getResponseCode()));
                }
            } else if ("01".equals(resBean.responseCode)) {
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -2,
                                 mContext.getString(R.string.init_sign_in_failed,
                                         mContext.getString(R.string.login_overdue))));
            } else {

                // Transport codes other than "00" and "01" are shown as "04f?" followed by the
                // code.
                EventBus.getDefault().post(UIHelper.obtainMsg(
                        -2, "04f?"+resBean.responseCode));
            }
        } catch (TimeOutException e) {
            // Server timeout during sign-in. It posts -2 like the other sign-in failures, but this
            // path writes nothing to the log.
            uMengValue=prefix+"获得工作秘钥超时"+uMengValue;
            Tools.UMengDataCount(mContext, TAG,uMengValue,  AppContext.event_get_work_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_work_key_error_id,AppContext.event_machines_ty633_id);
            EventBus.getDefault()
                    .post(UIHelper.obtainMsg(
                            -2,
                             mContext.getString(R.string.init_sign_in_failed,
                                     mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            uMengValue=prefix+"获得工作秘钥失败，MAC校验错"+uMengValue;
            Tools.UMengDataCount(mContext,TAG, uMengValue,   AppContext.event_get_work_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_work_key_error_id,AppContext.event_machines_ty633_id);
            AppConfig2.logError("Initialization failed-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -2,
                                 mContext.getString(
                                         R.string.init_sign_in_failed,
                                         mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(
                                -2,
                                 mContext.getString(
                                         R.string.init_sign_in_failed,
                                         mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            uMengValue=prefix+"获得工作秘钥异常"+uMengValue;
            Tools.UMengDataCount(mContext,TAG, uMengValue,  AppContext.event_get_work_key_err_id);
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_get_work_key_error_id,AppContext.event_machines_ty633_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2,
                            ("055?"+e.getMessage())));
        }
    }
    /**
     * Starts a fresh pass through the whole download, key injection and sign-in chain. It counts
     * the pass first, so the limit checks in the callers see the new value.
     */
    @WorkerThread
    private void reloadArgs() {
        injectMkNum++;
        // Forces the next pass through processUpdateArgs to inject the master key again before
        // signing in.
        needUpdateMasterKey = "0";
        // updateArgs makes a blocking server call, so it is queued on the pool rather than run in
        // the device callback.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    /**
     * Queues the close on the pool. Both callbacks are empty, so neither success nor failure of
     * the close is reported.
     */
    @Override
    public void closeDev(){
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                AppContext.lfMposApi
                        .TYMposCloseDevice(new CloseDeviceListener() {
                            @Override
                            public void closeSucc() {
                            }

                            @Override
                            public void onError(int errCode, String errDsc) {
                            }
                        });
            }
        });

    }
}
