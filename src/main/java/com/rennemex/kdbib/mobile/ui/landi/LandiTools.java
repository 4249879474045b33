package com.rennemex.kdbib.mobile.ui.landi;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.UiThread;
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
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * 联迪类机具工具类(包括LD18,M35)
 */
public class LandiTools extends BaseBlueTools {
    /**
     * Set by startSearchBlueTooth and cleared by discoverComplete or stopSearchBlueTooth;
     * stopSearchBlueTooth only asks the SDK to stop while this is true.
     */
    private boolean isSearching;//是否正在搜索设备
    /**
     * Guards startOpenDev against repeated taps; it is set inside the open runnable and cleared by
     * openFail, the open exception handler, both getSN callbacks and startInit.
     */
    private boolean isLinking;//正在连接中
    /**
     * Milliseconds at the latest startOpenDev call; the reconnect branch of startInit and the
     * success path of writeSystemNo subtract it to report the connection time.
     */
    private long startTime;
    /**
     * Elapsed seconds formatted by Tools.df, for example 2500 ms / 1000d = 2.5 before formatting,
     * and sent as the Landi_connection_time count.
     */
    private String totalTime;
    /**
     * Taken from the decoded sign-in response in buildSigninData and compared with
     * AppContext.batchNo in processBatchNo to decide whether the trace number restarts.
     */
    private String responseBatchNo;//签到返回的批次号
    /**
     * Master key value from a "00" updateArgs response; only injectMasterKey reads it, through
     * keyProcess.
     */
    private String encMasterMsg;//加密的主密钥
    /**
     * Supplied by connect; when true, a successful open skips the serial-number read and goes
     * straight to startInit.
     */
    private boolean isNotBind;//是否已绑定机具
    /**
     * Second half of the sign-in switching data, loaded into the reader by processSignIn.
     */
    private String macKey;
    /**
     * First half of the sign-in switching data, loaded into the reader by injectPinkey after the
     * MAC key succeeds.
     */
    private String pinKey;
    /**
     * Used for string resources, analytics calls and the AppContext preference setters throughout
     * the chain.
     */
    private final Activity mContext;
    /**
     * Supplied by connect; startInit treats values 200 through 206 as reconnect-only, and the
     * default 0 selects the full initialisation.
     */
    private int requestCode;
    /**
     * Label passed as the second argument of every Tools.dataCount failure record in this class.
     */
    private static final String TAG = "init_err_ld";//联迪机具初始化tag
    /**
     * Prepended to every failure description that is added to uMengValue.
     */
    private String prefix = "ld";
    /**
     * Customer number, SN, app version and phone details, built in the constructor; each failure
     * prepends prefix and a step description, so the string grows with every failure recorded by
     * the same instance.
     */
    private String uMengValue = "";
    /**
     * Only the two-argument constructor sets this; connect opens a device only when it is
     * non-null.
     */
    private DevizeInfo devizeInfo;
    /**
     * "1" on the first parameter update and "0" after reloadArgs; it is sent to the server through
     * setData and decides in processUpdateArgs whether the master key is injected before sign-in.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Only reloadArgs increments it, and nothing in this class resets it, so the limit applies for
     * the life of the instance.
     */
    private int injectMkNum = 0;//重新注入主密钥的次数
    /**
     * Becomes true once a master key load succeeds; MAC and PIN load failures are counted in
     * analytics only when it is true.
     */
    private boolean isInjectMasterkey = false;//是否注入主密钥

    /**
     * Leaves devizeInfo null, so connect on this instance shows the tying_machine notice instead
     * of opening a device; search and stop still work.
     */
    public LandiTools(Activity eventContext) {
        mContext = eventContext;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(mContext)
                + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
    }

    /**
     * Keeps the device that connect opens; the reconnect branch of startInit also saves this same
     * object through setDeviceInfo.
     */
    public LandiTools(Activity eventContext, DevizeInfo mDevizeInfo) {
        mContext = eventContext;
        devizeInfo = mDevizeInfo;

        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(mContext)
                + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
    }

    /**
     * Runs a 10000 ms SDK search and posts one DevizeInfo for each discovered device whose name
     * starts with type, then posts message 200 when the search ends.
     */
    @UiThread
    @Override
    public void startSearchBlueTooth(final String type) {
        isSearching = true;

        try {
            // The listener callbacks come from the SDK, so device events and the completion event
            // arrive through EventBus, never as a return value.
            AppContext.landiMPOS.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
                @Override
                public void discoverOneDevice(DeviceInfo info) {
                    // A null device report is ignored and no event is posted for it.
                    if (info == null) {
                        return;
                    }

                    // Devices without a name are skipped; every named device is logged before the
                    // prefix filter.
                    if (info.getName() != null) {
                        AppConfig2.logInfo(info.getName());

                        // The prefix match is case-sensitive, so with type "LD18" a name beginning
                        // "ld18" is not posted.
                        if (info.getName().startsWith(type)) {
                            // The model defaults to M35 and is switched to LD18 when the requested
                            // type starts with "LD"; the choice follows the type argument, not the
                            // rest of the found name.
                            DevizeInfo mDevizeInfo = new DevizeInfo(DevizeType.M35, DevizeMode.BLUETOOTH);


                            if (type.startsWith("LD")) {//判断是LD18还是M35
                                mDevizeInfo.setDevizeType(DevizeType.LD18);
                            }
                            mDevizeInfo.setId(info.getIdentifier());
                            mDevizeInfo.setName(info.getName());

                            // Subscribers receive the DevizeInfo object itself and can later pass
                            // it back to startOpenDev or the two-argument constructor.
                            EventBus.getDefault().post(mDevizeInfo);
                        }
                    }

                }

                @Override
                public void discoverComplete() {
                    // Clearing the flag here means a later stopSearchBlueTooth call does nothing
                    // once the search has ended on its own.
                    isSearching = false;

                    EventBus.getDefault().post(UIHelper.obtainMsg(200));
                }
            }, false, true, 10000L);//搜索10s
        } catch (Exception e) {
            // Failure recording used throughout: uMengValue gets prefix plus a step description in
            // front, three dataCount calls log it under the step's event, the general init error
            // event and the app version, then three figureCount calls count the step error by
            // step, by device type and by version code. Here no UI message is posted.
            uMengValue = prefix + "搜索机具失败" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_search_dev_err_id, uMengValue);

            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_search_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_search_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_search_error_id);
        }

    }


    /**
     * Schedules the SDK stop on the pool and clears isSearching right after scheduling, before the
     * stop has actually run.
     */
    @UiThread
    @Override
    public void stopSearchBlueTooth(String tag) {
        if (isSearching) {
            AppConfig2.logInfo("停止搜索..");

            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppContext.landiMPOS.stopSearchDev();//停止搜索
                    } catch (Exception e) {
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, "停止搜索机具异常");
                        AppConfig2.logError("stopDev ,err:", e);
                        // A failed stop posts message -300 with the E01 suffix in the
                        // error_call_dev string.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.error_call_dev, ":E01")));
                    }
                }
            });

            isSearching = false;
            AppConfig2.logInfo("停止搜索888");
        }
    }

    /**
     * 连接设备，第一步
     */
    @UiThread
    @Override
    public void startOpenDev(final DevizeInfo chooseDevice) {
        // Records the start time used later for the connection duration report.
        startTime = System.currentTimeMillis();
        //防止多次点击
        if (!isLinking) {

            AppConfig2.logError("chooseDevice==========" + chooseDevice.toString());
            // Stores "0" in the LD18 tag for names starting with "LD18" and "1" otherwise;
            // writeSystemNo reads it back to set the current device type.
            if (chooseDevice.getName().startsWith("LD18")) {
                AppContext.setLd18tag(mContext, "0");
                stopSearchBlueTooth("LD18");

            } else {
                AppContext.setLd18tag(mContext, "1");
                stopSearchBlueTooth("M35");
            }

            AppConfig2.logInfo("click device:" + chooseDevice.getName() + ",mac:" + chooseDevice.getId());

            // The open runs on the pool; any exception thrown while openDev starts clears
            // isLinking, is recorded and posts -300 with E02.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        isLinking = true;
                        AppConfig2.logInfo("打开设备！");
                        openDev(chooseDevice);
                    } catch (Exception e) {
                        isLinking = false;
                        AppConfig2.logError("openDev ,err:", e);
                        uMengValue = prefix + "打开机具异常" + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_open_dev_err_id, uMengValue);

                        Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_open_exc_id, AppContext.getUserDevizeType());
                        Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_open_exc_id);
                        Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_open_exc_id);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail1, ":E02")));
                    }
                }
            });
        }
    }

    /**
     * 连接设备，第二步
     */
    @UiThread
    private void openDev(final DevizeInfo di) {

        // Builds the SDK device descriptor for the Bluetooth channel from the chosen device's id
        // and name.
        DeviceInfo info = new DeviceInfo();
        info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        info.setIdentifier(di.getId());
        info.setName(di.getName());

        AppConfig2.logInfo("open device..." + info.getName());

        // The result arrives through the listener: openSucc continues the chain and openFail ends
        // it.
        AppContext.landiMPOS.openDevice(info, new BasicReaderListeners.OpenDeviceListener() {
            @Override
            public void openSucc() {
                AppConfig2.logInfo("open device success");

                // When the device is already bound, initialisation starts at once; otherwise only
                // the serial number is read, and initialisation does not continue from here.
                if (isNotBind) {
                    //不需要获取SN
                    startInit();
                } else {
                    //首次需要获取SN
                    getSN(di);
                }

            }

            @Override
            public void openFail() {
                // A failed open is recorded like the other failures, clears isLinking so the user
                // can tap again, and posts -300 with E03.
                uMengValue = prefix + "打开机具失败" + uMengValue;
                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_open_dev_err_id, uMengValue);

                isLinking = false;
                AppConfig2.logInfo("open device failed");
                Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_open_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_open_error_id);
                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_open_error_id);
                EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail1, ":E03")));
            }
        });
    }

    /**
     * 获取SN号
     */
    private void getSN(final DevizeInfo chooseDevice) {
        // Reads user-data slot 1 on the pool with a 6000 timeout argument; success stores it as
        // the SN, saves the device with setDeviceInfo(false, ...), posts 817 and clears isLinking,
        // and failure posts 818 with E05# and the error code.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.landiMPOS.getUserData(1,
                        new BasicReaderListeners.GetUserDataListener() {

                            @Override
                            public void onGetUserDataSucc(String sn) {
                                AppConfig2.logInfo("获取sn succ:" + sn);
                                AppContext.setSn(mContext, sn);

                                AppContext.setDeviceInfo(false, chooseDevice, mContext);
                                EventBus.getDefault().post(UIHelper.obtainMsg(817));
                                isLinking = false;
                            }

                            @Override
                            public void onError(int errCode, String errDesc) {
                                uMengValue = prefix + "获得SN失败" + errCode + " " + errDesc + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_get_sn_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_sn_err_id, uMengValue);

                                AppConfig2.logInfo("获取 sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                                Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_sn_error_id, AppContext.getUserDevizeType());
                                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_sn_error_id);
                                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_sn_error_id);

                                isLinking = false;
                                EventBus.getDefault().post(UIHelper.obtainMsg(818, mContext.getString(R.string.error_call_dev, ":E05#" + errCode)));
                            }

                        }, 6000);
            }
        });
    }

    /**
     * rtn = requestCode - 200, so codes 200 through 206 take the reconnect branch: for example 203
     * gives 3. A code of 0, when connect never gave one, gives -200 and takes the full branch.
     */
    @Override
    public void startInit() {
        //重新连接
        int rtn = requestCode - 200;
        if (rtn == 0 ||
                rtn == 1 ||
                rtn == 2 ||
                rtn == 3 ||
                rtn == 4 ||
                rtn == 5 ||
                rtn == 6) {
            // The reconnect branch only saves the device, sets the type to M35, reports the
            // elapsed time and posts 100; it contacts neither the server nor the key loaders.
            AppContext.setDeviceInfo(false, devizeInfo, mContext);

            AppConfig2.logInfo("InitializationNewLand---->JUST_RECONN_DEV..success");
            AppContext.setCurrDevizeType(mContext, DevizeType.M35);

            isLinking = false;
            totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000d);
            Tools.dataCount(mContext, "time_count1", "Landi_connection_time", totalTime);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        } else {
            // The full branch clears isLinking before the pool work starts, so the guard in
            // startOpenDev no longer blocks while initialisation continues.
            isLinking = false;

            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.e("参数更新---" + AppContext.isUpdateArgsSucc());
                        // When the last parameter update is not recorded as successful,
                        // needUpdateMasterKey is forced back to "1" before updateArgs; otherwise
                        // sign-in starts directly from the batch numbers on the reader.
                        if (!AppContext.isUpdateArgsSucc()) {
                            needUpdateMasterKey = "1";
                            Logger.e("更新参数---" + AppContext.isUpdateArgsSucc());
                            updateArgs();
                        } else {
                            startSignIn();
                        }

                    } catch (Exception e) {
                        // An exception escaping the chosen step posts -100 with E07.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E07"));
                    }

                }
            });
        }
    }

    /**
     * 获取主密钥
     */
    @WorkerThread
    private void updateArgs() {
        // BusinessUpdateParamsImpl.send returns its response directly, so this runs the network
        // call on the calling thread; callers run it from the pool.
        try {
            // 包装请求参数
            RequestUpdateParamBean requestPart = new RequestUpdateParamBean();
            requestPart.field5 = AppContext.getDevUniqueID();
            requestPart.loginKey = AppContext.getLoginKey();
            requestPart.macKey = AppContext.getMacKey();
            requestPart.operatorCode = AppContext.getOperatorCode();
            // Passing needUpdateMasterKey lets the server see "1" on the first update and "0" on a
            // reload from reloadArgs.
            requestPart.setData(AppContext.getSn(),needUpdateMasterKey);

            AppConfig2.logInfo("debug-2" + requestPart.toString());
            ResponseUpdateParamBean responsePart = new BusinessUpdateParamsImpl().send(requestPart);
            // Only "00" continues the chain: the master key value, terminal code and shop code are
            // stored first, because buildSigninData reads the two codes back from AppContext.
            if ("00".equals(responsePart.responseCode)) {
                encMasterMsg = responsePart.masterKeyValue;
                Logger.e("终端号--" + responsePart.terminalCode);
                AppContext.setTerminalCode(mContext, responsePart.terminalCode);
                AppContext.setStoreCode(mContext, responsePart.shopCode);

                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();
            } else if ("01".equals(responsePart.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responsePart.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request,mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responsePart.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            }else if ("04".equals(responsePart.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            }else if ("05".equals(responsePart.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + responsePart.responseCode));
            }
        } catch (TimeOutException e) {
            // A timeout is recorded and posts -1 with the network_not_connected string.
            uMengValue = prefix + "获得主密钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);

            AppConfig2.logError("Initialization-1", e);

            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);

            AppConfig2.logError("Initialization-2", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            // errorType 1 selects the error_phone_mac string and any other value selects
            // error_msg_8583_mac.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            // Any other exception, including one thrown by the later chain steps that run on this
            // thread, is recorded and posts -1 with E071.
            uMengValue = prefix + "获得主密钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_master_key_err_id, uMengValue);

            AppConfig2.logError("Initialization-3", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_main_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }

    @WorkerThread
    private void processUpdateArgs() {
        try {
            // With "1", the value set by startInit, the master key just received is not loaded and
            // sign-in starts at once; only the "0" set by reloadArgs injects the master key before
            // sign-in.
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();// 主密钥注入
            }

        } catch (Exception e) {
            // An exception here posts -100 with E08.
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }
    }

    /**
     * 注入 主密钥
     */
    @WorkerThread
    public void injectMasterKey() {
        // keyProcess turns the stored master key text into bytes, which are loaded into key index
        // 0 on the reader.
        byte[] encBytes = keyProcess(encMasterMsg);
        //主密钥索引
        AppContext.landiMPOS.loadMasterKey((byte) 0x00, encBytes,
                new BasicReaderListeners.LoadMasterKeyListener() {
                    @Override
                    public void onLoadMasterKeySucc() {
                        // After a successful load the chain restarts at startSignIn, so the batch
                        // and trace numbers are read again before the new sign-in.
                        isInjectMasterkey = true;
                        startSignIn();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "注入主密钥失败" + errCode + "  " + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_inject_master_key_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_master_key_err_id, uMengValue);
                        AppConfig2.logInfo("下载主密钥失败:" + errCode + "," + errDesc);
                        Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_into_main_key_error_id, AppContext.getUserDevizeType());
                        Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_into_main_key_error_id);
                        Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_into_main_key_error_id);
                        // The error code is appended after the formatted error_call_dev string,
                        // which receives only the E15# suffix.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev, ":E15#") + errCode));
                    }
                });
    }

    /**
     * 读取批次号
     */
    @WorkerThread
    private void startSignIn() {
        // User-data slot 0 holds the batch number and trace number side by side; this reads it
        // with a 6000 timeout argument.
        AppContext.landiMPOS.getUserData(0,
                new BasicReaderListeners.GetUserDataListener() {

                    @Override
                    public void onGetUserDataSucc(String userData) {
                        AppConfig2.logInfo("读取批次号流水号成功" + userData);
                        if (TextUtils.isEmpty(userData)) {
                            // An empty slot falls back to the default batch and trace pair, so the
                            // sign-in can still be built.
                            userData = "000001000001";
                        }
                        // The value splits at half its length: "000001000001" has 12 characters,
                        // so step is 6, batchNo is "000001" and the trace is "000001". An odd
                        // length such as 13 puts the extra character in the trace part.
                        int step = userData.length() / 2;
                        AppContext.batchNo = userData.substring(0, step);
                        AppContext.systemTrackingNumber = userData.substring(step, userData.length());

                        AppConfig2.logInfo("debug-6");
                        // Sign-in is built and sent from inside this callback, so its network call
                        // runs on the thread that delivers the SDK callback.
                        buildSigninData();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppConfig2.logInfo("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                        uMengValue = prefix + "获得批次流水失败" + errCode + " " + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);

                        Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_batch_number_error_id, AppContext.getUserDevizeType());
                        Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_batch_number_error_id);
                        Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_batch_number_error_id);
                        // A failed read posts -100 with E16# followed by the error description.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E16#") + errDesc));
                    }

                }, 6000);
    }


    /**
     * 签到
     */
    @WorkerThread
    public void buildSigninData() {
        // Builds an ISO 8583 sign-in from the trace number, the terminal and shop codes saved by
        // updateArgs and the batch number read by startSignIn, sends it, and on success keeps the
        // returned working keys.
        try {
            // 包装报文参数
            ExtendPayBean data = new ExtendPayBean();
            UnionPayBean body = new UnionPayBean();
            data.setTransType(TransType.SIGN_IN);
            body.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            body.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            body.setCardAcceptorId(AppContext.getStoreCode());
            // The message type code, network management code and operator value are fixed for
            // every sign-in.
            body.setMsgTypeCode("00");

            body.setBatchNo(AppContext.batchNo);
            body.setNetMngInfoCode("001");
            body.setOperator("01 ");
            data.setUnionPayBean(body);

            // The encoder is called with null as its second argument, the same as the decoder
            // below.
            byte[] reqData = PosMessageEncoder.encoding(data, null);

            // 请求报文最终格式
            BusinessTransImpl business = new BusinessTransImpl();
            // 包装请求参数
            RequestTransBean requestPart = new RequestTransBean();
            requestPart.field5 = AppContext.getDevUniqueID();
            requestPart.loginKey = AppContext.getLoginKey();
            requestPart.macKey = AppContext.getMacKey();
            requestPart.operatorCode = AppContext.getOperatorCode();
            requestPart.setData(reqData);

            // 发送报文
            ResponseTransBean responsePart = business.send(requestPart);
            // The outer "00" only means the request went through; the decoded inner response code
            // decides what happens next.
            if ("00".equals(responsePart.responseCode)) {

                byte[] resData = responsePart.msg8583;
                AppConfig2.logInfo("resData:" + ISO8583Utile.bytesToHexString(resData));
                UnionPayBean resBody = PosMessageDecoder.decoding(resData, null);

                if ("00".equals(resBody.getResponseCode())) {
                    responseBatchNo = resBody.getBatchNo();
                    String switchingData = resBody.getSwitchingData();

                    AppConfig2.logInfo("switchData:" + switchingData);

                    // The switching data splits in half: for 32 characters, pinKey gets the first
                    // 16 and macKey the last 16.
                    int step = switchingData.length() / 2;//工作密钥
                    pinKey = switchingData.substring(0, step);
                    macKey = switchingData.substring(step, switchingData.length());
                    // Message 2 is posted before the keys are loaded, so it marks a successful
                    // sign-in reply, not a finished initialisation.
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                } else if ("97".equals(resBody.getResponseCode()) || "96".equals(resBody.getResponseCode())) {

                    // Inner codes 97 and 96 fetch and inject the master key again; after three
                    // reloads the bind_dev_delay10 failure is posted here instead.
                    if (injectMkNum == 3) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();// 重新下载主密钥
                    }
                } else if ("03".equals(resBody.getResponseCode())) {
                    // Inner code "03" clears the update-success flag, so the next startInit goes
                    // back through updateArgs with needUpdateMasterKey "1".
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    // Any other inner code posts -2 with "033?" and the code.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + resBody.getResponseCode()));
                }
            } else if ("01".equals(responsePart.responseCode)) {
                // Outer "01" posts the login_overdue failure; any other outer code posts -2 with
                // "04f?" and the code.
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + responsePart.responseCode));
            }

        } catch (TimeOutException e) {
            // A timeout is recorded under the batch and serial event ids and the work-key figure
            // ids, then posts network_not_connected wrapped in init_sign_in_failed.
            uMengValue = prefix + "获得工作秘钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);

            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_work_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            uMengValue = prefix + "获得工作秘钥失败，MAC校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_get_batch_serial_no_err_id, uMengValue);

            AppConfig2.logError("Initialization failed-2", e);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_work_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            // As in updateArgs, errorType 1 chooses error_phone_mac and any other value chooses
            // error_msg_8583_mac, both wrapped in init_sign_in_failed.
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
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_get_work_key_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_get_work_key_error_id);
            // Other exceptions post -2 with "055?" and the exception message, which may be null.
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    /**
     * 开始处理 签到
     */
    @WorkerThread
    private void startProcessSignIn() {
        try {
            // Exceptions thrown while starting the key loads post -100 with E09; failures reported
            // through the SDK listeners are handled in those listeners instead.
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E09")));
        }
    }

    /**
     * 签到,导入 工作密钥
     */
    @WorkerThread
    protected void processSignIn() {

        // 导入MAC密钥到联迪机具
        byte[] macKeyBuffer = keyProcess(macKey);

        // 导入 MAC密钥
        AppContext.landiMPOS.loadMacKey((byte) 0x00, macKeyBuffer,
                new BasicReaderListeners.LoadMacKeyListener() {
                    // The MAC key is loaded into key index 0 first, and only its success callback
                    // starts injectPinkey, so the PIN key never loads before the MAC key.
                    @Override
                    public void onLoadMacKeySucc() {
                        AppConfig2.logInfo("导入mac密钥成功");
                        injectPinkey();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppConfig2.logInfo("导入mac密钥失败:" + errCode + "," + errDesc);

                        // These three error codes send the flow back through reloadArgs to fetch
                        // and inject the master key again, the same path as sign-in codes 96 and
                        // 97.
                        if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                            reloadArgs();

                        } else {
                            // Failures are counted only when a master key was injected in this
                            // run; the failure is posted with E10# and the code either way.
                            if (isInjectMasterkey) {
                                uMengValue = prefix + "注入mac秘钥失败 " + errCode + " " + errDesc + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_mac_key_err_id, uMengValue);
                                Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_into_work_key_error_id, AppContext.getUserDevizeType());
                                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_into_work_key_error_id);
                                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_into_work_key_error_id);
                            }

                            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.error_call_dev, ":E10#") + errCode)));
                        }
                    }

                });
    }

    /**
     * 导入 PIN密钥到联迪机具 ,注入工作密钥并签到
     */
    @WorkerThread
    protected void injectPinkey() {

        // 解析返回的 服务器返回的密钥，准备导入到联迪机具
        byte[] pinKeyBuffer = keyProcess(pinKey);


        // 导入 PIN密钥
        AppContext.landiMPOS.loadPinKey((byte) 0x00, pinKeyBuffer,
                new BasicReaderListeners.LoadPinKeyListener() {
                    // The PIN key also uses key index 0; its success is the last key step and
                    // moves on to storing the batch and trace numbers.
                    @Override
                    public void onLoadPinKeySucc() {
                        AppConfig2.logInfo("导入Pin密钥成功");
                        processBatchNo();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppConfig2.logInfo("导入Pin密钥失败:" + errCode + "," + errDesc);
                        // The same three codes reload the master key; any other code posts E11#
                        // with the code and description, and is counted under the MAC key event
                        // ids only after a master key injection.
                        if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                            reloadArgs();
                        } else {
                            if (isInjectMasterkey) {
                                uMengValue = prefix + "注入pin秘钥失败" + errCode + " " + errDesc + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_mac_key_err_id, uMengValue);
                                Tools.figureCount(mContext, AppContext.event_machines_step_1_id, AppContext.event_into_work_key_error_id, AppContext.getUserDevizeType());
                                Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_into_work_key_error_id);
                                Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_into_work_key_error_id);
                            }

                            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.error_call_dev, ":E11#") + errCode + "#" + errDesc)));
                        }
                    }

                });
    }

    //重新更新密钥参数
    @WorkerThread
    private void reloadArgs() {
        // Every reload counts toward the limit of 3 checked in buildSigninData, including reloads
        // triggered by the key-load error codes below. Once the limit is reached, no reload starts.
        if (injectMkNum >= 3) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.bind_dev_delay10))));
            return;
        }
        // The counter goes up before the update starts, so a reload that later fails still counts
        // toward the limit.
        injectMkNum++;

        // "0" makes processUpdateArgs inject the new master key before sign-in and tells the
        // server this is a reload.
        needUpdateMasterKey = "0";
        // updateArgs runs on the pool, so the SDK callback that called reloadArgs returns at once.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    /**
     * 流水号 处理
     */
    public void processBatchNo() {
        // If the server's batch differs, for example stored "000001" and returned "000002", the
        // trace restarts at "000001" and both values are written. If they match, a trace of
        // "000005" is parsed to 5, incremented to 6, formatted by Tools.formatSystemTrackingNo and
        // written alone.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * 写入批次号
     */
    private void writeBatchNo(String responseBatchNo) {

        // Writes the batch to user-data slot 0, and on success writes the trace through
        // writeSystemNo, so a batch change always updates both slots in that order.
        AppContext.landiMPOS.setUserData(0, responseBatchNo,
                new BasicReaderListeners.SetUserDataListener() {

                    @Override
                    public void onSetUserDataSucc() {
                        AppConfig2.logInfo("保存批次号成功");
                        writeSystemNo(AppContext.systemTrackingNumber);
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "写入批次号失败" + errCode + " " + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_inject_batch_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_batch_err_id, uMengValue);

                        AppConfig2.logInfo("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                        Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_update_batch_number_error_id, AppContext.getUserDevizeType());
                        Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_update_batch_number_error_id);
                        Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_update_batch_number_error_id);
                        // A failed batch write stops before the trace is written and posts -100
                        // with E13#, the code and the description.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E13#") + errCode + "#" + errDesc));
                    }

                }, 6000);

    }

    /**
     * 写入流水号
     */
    private void writeSystemNo(String systemTrackingNumber) {
        // Writes the trace to user-data slot 1; its success callback is the final step of a full
        // initialisation.
        AppContext.landiMPOS.setUserData(1, systemTrackingNumber,
                new BasicReaderListeners.SetUserDataListener() {

                    @Override
                    public void onSetUserDataSucc() {
                        AppConfig2.logInfo("1保存流水号成功");
                        // Orders are flagged for refresh and the init success flag is saved before
                        // the type and time are recorded.
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(mContext, true);

                        // An LD18 tag of "0", stored by startOpenDev, sets the current type to
                        // LD18; any other value sets M35.
                        if (AppContext.getLd18tag(mContext).trim().equals("0")) {
                            AppContext.setCurrDevizeType(mContext, DevizeType.LD18);
                        } else {
                            AppContext.setCurrDevizeType(mContext, DevizeType.M35);
                        }

                        totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000d);
                        Tools.dataCount(mContext, "time_count1", "Landi_connection_time", totalTime);

                        // Message 100 is also what the reconnect branch of startInit posts, so
                        // subscribers see one success code for both paths.
                        EventBus.getDefault().post(UIHelper.obtainMsg(100));
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "写入流水号失败" + errCode + " " + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_inject_serial_no_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_inject_serial_no_err_id, uMengValue);

                        AppConfig2.logInfo("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                        Tools.figureCount(mContext, AppContext.event_machines_step_2_id, AppContext.event_update_serial_number_error_id, AppContext.getUserDevizeType());
                        Tools.figureCount(mContext, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_update_serial_number_error_id);
                        Tools.figureCount(mContext, AppContext.event_version_id, Tools.getUmengAppCode(mContext), AppContext.event_update_serial_number_error_id);
                        // A failed trace write posts -100 with E14#, the code and the description;
                        // the batch may already have been written.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E14#") + errCode + "#" + errDesc));
                    }

                }, 6000);
    }

    @Override
    public void closeDev() {
        // The close runs on the pool, and only its success is logged; no UI message is posted for
        // either outcome.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        AppConfig2.logInfo("close the M35 bluetooth --");
                    }
                });
            }
        });
    }

    @Override
    public void connect(boolean isNotBind, int requestCode) {
        // Both values are stored before opening because openSucc reads isNotBind and startInit
        // reads requestCode later in the chain.
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;

        // With a device known, the connecting UI is shown and the open starts; without one, only
        // the tying_machine notice appears and nothing is opened.
        if (devizeInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(devizeInfo);
        } else if (mContext != null) {
            Tools.showNotify(mContext, mContext.getString(R.string.tying_machine));
        }
    }
}
