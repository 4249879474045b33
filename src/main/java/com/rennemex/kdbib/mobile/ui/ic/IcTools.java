/*
 * Connects to a card-reader terminal over Bluetooth through AppContext.AcApi and takes it from
 * discovery to a signed-in, ready state, reporting progress to the UI as EventBus messages.
 * startSearchBlueTooth posts matching devices, and connect or startOpenDev opens one. On success,
 * getSn either stores the serial, or startInit runs the setup chain: updateArgs fetches parameters
 * and an encrypted master key, buildSigninData sends the sign-in message, the MAC and PIN keys
 * from its reply are loaded in that order, and processBatchNo writes batch and trace numbers back
 * to the device. Steps run on AppContext.mPool or inside device listener callbacks, so they are
 * chained by callbacks rather than return values. Fields such as needUpdateMasterKey, injectMkNum,
 * isTryUpdate and totalError carry retry state from one callback to the next.
 */
package com.rennemex.kdbib.mobile.ui.ic;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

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
import com.dornenex.pos.DeviceInfo;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.SetUserDataListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds one run's state in instance fields. injectMkNum, isTryUpdate, isInjectMasterkey and
 * totalError only ever grow or turn true in this class, so a second run on the same instance
 * starts with the first run's counts and flags.
 */
public class IcTools extends BaseBlueTools {

    /**
     * This Activity resolves the resource strings used in the posted messages, and it is passed to
     * every AppContext and Tools call that takes a context.
     */
    private final Activity mContext;
    /**
     * This is the device given to the two-argument constructor. connect opens it, and the short
     * reconnect path in startInit saves it as the current device. It is null after the
     * one-argument constructor, and then connect only shows a notice.
     */
    private DevizeInfo mDeviceInfo;
    /**
     * This is the device last passed to startOpenDev. getSn saves this one, not mDeviceInfo,
     * together with the serial it reads.
     */
    private DevizeInfo choseDevice;
    /**
     * buildSigninData sets this to the first half of the sign-in reply's switching data, and
     * injectPinkey loads it after the MAC key has loaded.
     */
    private String pinKey;
    /**
     * buildSigninData sets this to the second half of the switching data, and processSignIn loads
     * it before the PIN key.
     */
    private String macKey;
    /**
     * Each success listener checks this before it moves on to the next step. It starts true and no
     * method in this class changes it.
     */
    private boolean initing = true; //是否正在初始化
    private String encMasterMsg;
    /**
     * This flag is sent with the SN in every parameter update request. While it is "1", a "00"
     * reply goes straight to sign-in. reloadArgs switches it to "0", and after that a "00" reply
     * loads the new master key first.
     */
    private String needUpdateMasterKey = "1";//是否需要参数更新
    private boolean isSearching;//是否正在搜索设备
    private boolean isLinking;//是否正在连接设备
    /**
     * connect sets this. When true, a successful open runs startInit; when false, it runs getSn,
     * which only reads and stores the serial.
     */
    private boolean isNotBind;
    /**
     * processBatchNo compares this with AppContext.batchNo to decide between starting a new batch
     * and moving the trace number forward.
     */
    private String responseBatchNo;//签到返回的批次号
    /**
     * Each reloadArgs call increments this. reloadArgsOrFail stops reloading once it has reached
     * 3.
     */
    private int injectMkNum = 0;//注入主密钥次数
    /**
     * connect stores this code. startInit subtracts 200 from it, so codes 200 to 206 take the
     * short reconnect path and any other code runs the full parameter update.
     */
    private int requestCode;
    /**
     * The MAC and PIN key load failures append each new description to this, followed by a comma.
     * After one failure described as X it reads "E3:X,". A repeated X is not added again.
     * reloadArgsOrFail shows the whole text when it stops reloading.
     */
    private StringBuffer totalError = new StringBuffer("E3:");// 所有失败
    /**
     * startOpenDev sets this. Both success endings subtract it from the current time to get the
     * connection time.
     */
    private long startTime;
    /**
     * This is the elapsed time in seconds, formatted by Tools.df. For example, 4350 ms becomes
     * 4.35 before formatting.
     */
    private String totalTime;
    /**
     * The constructor builds this device and app description. Each failure handler puts prefix and
     * a step label in front of it, so labels pile up. After an open failure and then an SN failure
     * it reads "ic", SN label, "ic", open label, then the original text.
     */
    private String uMengValue = "";
    private String prefix = "ic";
    /**
     * The MAC and PIN load error handlers report to Tools only while this is true. Until then,
     * those errors only extend totalError and trigger a reload.
     */
    private boolean isInjectMasterkey = false;// 主密钥是否注入成功
    /**
     * This turns true only when tryArgs gets a "00" reply. A master key load failure after that
     * ends the chain with E15 instead of calling tryArgs again.
     */
    private boolean isTryUpdate;//是否进行过try

    private static final String TAG = "init_err_ic";// 初始化错误name

    /**
     * Builds the base uMengValue from the customer number, SN, app version, phone model, SDK level
     * and OS release. No device is set here, so connect shows only the notice until startOpenDev
     * is called with a device.
     */
    public IcTools(Activity context) {
        this.mContext = context;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: "
                + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
                + Build.VERSION.RELEASE;
    }

    /**
     * Builds the same description text as the other constructor and also keeps the device that
     * connect will open and that startInit's reconnect path saves.
     */
    public IcTools(Activity context, DevizeInfo deviceInfo) {
        this.mContext = context;
        this.mDeviceInfo = deviceInfo;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: "
                + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
                + Build.VERSION.RELEASE;

    }


    @Override
    public void connect(boolean isNotBind, int requestCode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;
        A.e("mDeviceInfo============" + mDeviceInfo);
        if (mDeviceInfo != null) {
            // Shows the connecting indicator before the open is handed to the pool. Its outcome
            // then arrives only as EventBus messages.
            Tools.showConnecting(mContext);
            startOpenDev(mDeviceInfo);
        } else {
            if (mContext != null) {
                Tools.showNotify(mContext, mContext.getString(R.string.tying_machine));
            }
        }
    }

    /**
     * Runs the SDK search on AppContext.mPool with a 6000 ms limit. It posts a DevizeInfo of type
     * IC and mode BLUETOOTH for each found device whose name starts with type, and message 200
     * when discovery completes. With type "AB", a device named "AB12" is posted and one named "XY"
     * is dropped.
     */
    @Override
    public void startSearchBlueTooth(final String type) {
        A.e("I21B进入搜索方法。。。。。。。。。。。。。");
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    AppContext.AcApi.acI21bStartSearchDev(
                            new DeviceSearchListener() {
                                @Override
                                public void discoverOneDevice(DeviceInfo deviceInfo) {
                                    A.e("搜索到的设备--" + deviceInfo.getIdentifier() + "---" + deviceInfo.getName());
                                    // A device without a name is skipped, because the prefix test
                                    // calls startsWith on the name.
                                    if (deviceInfo != null && deviceInfo.getName() != null) {
                                        A.i(deviceInfo.getName());
                                        if (deviceInfo.getName().startsWith(type)) {
                                            // Copies only the SDK identifier and name into the
                                            // app's own device object. That object is what the UI
                                            // receives and later hands back to startOpenDev.
                                            DevizeInfo devizeInfo = new DevizeInfo(DevizeType.IC, DevizeMode.BLUETOOTH);
                                            devizeInfo.setId(deviceInfo.getIdentifier());
                                            devizeInfo.setName(deviceInfo.getName());
                                            EventBus.getDefault().post(
                                                    devizeInfo);
                                        }
                                    }
                                }

                                @Override
                                public void discoverComplete() {
                                    EventBus.getDefault().post(
                                            UIHelper.obtainMsg(200));
                                }
                            }, false, true, 6000L);
                } catch (Exception e) {
                    // If the search cannot be started, the failure is only counted under search,
                    // init and version keys. No EventBus message is posted from this handler.
                    uMengValue = prefix + "搜索机具异常" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_search_dev_err_id,
                            TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                            AppContext.event_search_dev_err_id, uMengValue);
                    A.e("searchDevice,error:", e);
                    Tools.figureCount(mContext,
                            AppContext.event_machines_step_1_id,
                            AppContext.event_search_error_id,
                            AppContext.event_machines_i21b_id);
                    Tools.figureCount(mContext,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_i21b_id,
                            AppContext.event_search_error_id);
                    // 设备型号+定位+版本
                    Tools.figureCount(mContext, AppContext.event_version_id,
                            Tools.getUmengAppCode(mContext),
                            AppContext.event_search_error_id);

                }

            }
        });

    }

    @Override
    @MainThread
    public void stopSearchBlueTooth(String type) {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppContext.AcApi.acI21bStopSearchDev();
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * 打开连接
     *
     * @param device
     */
    @Override
    public void startOpenDev(DevizeInfo device) {
        // Starts the clock here, so the connection time includes the open, the optional setup
        // chain and the final write.
        startTime = System.currentTimeMillis();

        this.choseDevice = device;
        // Copies the stored id and name into the SDK's DeviceInfo type, which acI21bOpenDevice
        // takes.
        final DeviceInfo info = new DeviceInfo();
        info.setIdentifier(device.getId());
        info.setName(device.getName());
        A.i("开始打开设备..." + device.name + ",address:" + device.id);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The failure paths and the reconnect success in startInit set isLinking back
                    // to false.
                    isLinking = true;
                    IcTools.this.openDev(info);
                } catch (Exception e) {
                    // This catches only exceptions thrown while starting the open. Listener errors
                    // are handled in openDev's onError. It posts -300 with the connect-failed text
                    // and F02.
                    isLinking = false;
                    A.e("openDev ,err:", e);
                    uMengValue = prefix + "打开机具异常" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                            AppContext.event_open_dev_err_id, uMengValue);
                    Tools.figureCount(mContext,
                            AppContext.event_machines_step_1_id,
                            AppContext.event_open_exc_id,
                            AppContext.event_machines_i21b_id);
                    Tools.figureCount(mContext,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_i21b_id,
                            AppContext.event_open_exc_id);
                    // 设备型号+定位+版本
                    Tools.figureCount(mContext, AppContext.event_version_id,
                            Tools.getUmengAppCode(mContext),
                            AppContext.event_open_exc_id);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail) + ":F02"));
                }
            }
        });
    }

    /**
     * Asks the SDK to open the device, and the listener continues the chain. openSucc picks
     * startInit or getSn from isNotBind. onError counts the failure and posts 818 with the
     * connect-failed text, the SDK code and the description.
     */
    private void openDev(DeviceInfo device) {
        A.i("open device..." + device.getName() + "-------" + device.identifier);
        AppContext.AcApi.acI21bOpenDevice(device,
                new OpenDeviceListener() {

                    @Override
                    public void openSucc() {
                        try {
                            // An exception thrown while starting either next step is turned into
                            // 818 with E04 instead of escaping the SDK callback.
                            if (isNotBind) {
                                startInit();
                            } else {
                                getSn();
                            }
                        } catch (Exception e) {
                            isLinking = false;
                            EventBus.getDefault().post(UIHelper.obtainMsg(818, "POS异常，错误码:E04"));
                        }
                    }

                    @Override
                    public void onError(final int errCode, final String errDesc) {
                        // Puts this step's label, code and description in front of uMengValue. For
                        // example, code 5 with description "busy" adds "ic", the label, "5 busy",
                        // then the earlier text.
                        uMengValue = prefix + "打开机具失败" + errCode + " "
                                + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_open_dev_err_id,
                                TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_open_dev_err_id,
                                TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                AppContext.event_open_dev_err_id, uMengValue);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_step_1_id,
                                AppContext.event_open_error_id,
                                AppContext.event_machines_i21b_id);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_type_id,
                                AppContext.event_machines_i21b_id,
                                AppContext.event_open_error_id);
                        // 设备型号+定位+版本
                        Tools.figureCount(mContext, AppContext.event_version_id,
                                Tools.getUmengAppCode(mContext),
                                AppContext.event_open_error_id);
                        isLinking = false;
                        A.i("open device failed");
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(818, mContext.getString(R.string.bt_conn_fail) + errCode + ":" + errDesc));
                    }
                });
    }

    private void getSn() {
        // Reads user data index 1 with a 6000 ms limit and stores the result as the SN. On success
        // it saves choseDevice as the current device and posts 817. On error it posts 818 with the
        // SDK description.
        AppContext.AcApi.acI21bGetUserData(1, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String userData) {
                A.i("get the sn succ:" + userData);
                AppContext.setSn(mContext, userData);
                AppContext.setDeviceInfo(false, choseDevice, mContext);

                EventBus.getDefault().post(UIHelper.obtainMsg(817));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue = prefix + "获得SN失败" + errCode + " " + errDesc
                        + uMengValue;
                Tools.dataCount(mContext, AppContext.event_get_sn_err_id,
                        TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                        uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                        AppContext.event_get_sn_err_id, uMengValue);
                A.i("get sn ,errCode:" + errCode + ",:errDesc"
                        + errDesc);
                Tools.figureCount(mContext,
                        AppContext.event_machines_step_1_id,
                        AppContext.event_get_sn_error_id,
                        AppContext.event_machines_i21b_id);
                Tools.figureCount(mContext,
                        AppContext.event_machines_type_id,
                        AppContext.event_machines_i21b_id,
                        AppContext.event_get_sn_error_id);
                // 设备型号+定位+版本
                Tools.figureCount(mContext, AppContext.event_version_id,
                        Tools.getUmengAppCode(mContext),
                        AppContext.event_get_sn_error_id);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(818,
                                "打开设备失败，原因：" + errDesc));
                isLinking = false;
            }
        }, 6000);
    }

    @Override
    public void startInit() {
        // Maps the request code onto 0 to 6. For example, 203 gives 3 and takes the reconnect
        // path, while 207 gives 7 and runs the full parameter update and sign-in on the pool.
        int requestPos = requestCode - 200;
        A.e("是从交易界面发起的请求----" + requestPos);
        if (requestPos == 0 || requestPos == 1
                || requestPos == 2 || requestPos == 3
                || requestPos == 4 || requestPos == 5
                || requestPos == 6) {
            // Saves mDeviceInfo, not choseDevice, as the current device. No keys are loaded and no
            // network request is made on this path.
            AppContext.setDeviceInfo(false, mDeviceInfo, mContext);
            A.e("chooseDevice.id================" + mDeviceInfo.id);
            A.e("chooseDevice.name================" + mDeviceInfo.name);
            A.e("chooseDevice.mode================" + mDeviceInfo.devizeMode);
            A.e("chooseDevice.type================" + mDeviceInfo.devizeType);

            A.i("InitializationDralero---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.IC);
            // Logs the connection time for the reconnect path in the same way as writeSystemNo
            // does for the full path.
            totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
            Tools.dataCount(mContext, "time_count2", "I21B_connection_time", totalTime);

            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        } else {
            // The full path is moved to the pool because updateArgs blocks on a network request.
            // Any exception that escapes updateArgs posts -100 with E07.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateArgs();
                    } catch (Exception e) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E07"));
                    }
                }
            });
        }
    }

    /**
     * Sends the parameter update request synchronously and branches on its reply code. "00" stores
     * the encrypted master key, terminal code and shop code, posts 1 and continues in
     * processUpdateArgs. "01" to "05" each post -1 with a fixed message. Any other code posts -1
     * with "01?" and the code, for example "01?99".
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            // needUpdateMasterKey goes out with the SN. On the first run it is "1", and after any
            // reloadArgs it is "0".
            requestBean.setData(AppContext.getSn(), needUpdateMasterKey);
            A.i("debug-2-------" + requestBean.toString());
            A.i("debug-3-------" + AppContext.getSn());
            BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseBean = business.send(requestBean);
            A.e("参数更新返回---" + responseBean.responseCode);
            if ("00".equals(responseBean.responseCode)) {//如果请求参数更新成功
                // encMasterMsg must be set before processUpdateArgs, because injectMasterKey reads
                // it from the field.
                encMasterMsg = responseBean.masterKeyValue;//拿到主密钥密文
                AppContext.setTerminalCode(mContext, responseBean.terminalCode);
                AppContext.setStoreCode(mContext, responseBean.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                A.e("参数更新成功");
                processUpdateArgs();
            } else if ("01".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext
                                .getString(R.string.params_update_failed_01)));
            } else if ("04".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext
                                .getString(R.string.params_update_failed_02)));
            } else if ("05".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext
                                .getString(R.string.params_update_failed_03)));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, "01?" + responseBean.responseCode));
            }
        } catch (TimeOutException ce) {
            // A network timeout is reported to the user as no network connection, after the
            // master-key error counts.
            uMengValue = prefix + "获得主密钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG,
                    uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                    uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_get_master_key_err_id, uMengValue);
            A.e("Initialization-1", ce);
            // I21B设备型号+定位+现象
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_main_key_error_id,
                    AppContext.event_machines_i21b_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_i21b_id,
                    AppContext.event_get_main_key_error_id);
            // 设备型号+定位+版本
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException me) {
            uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG,
                    uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                    uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_get_master_key_err_id, uMengValue);
            A.e("Initialization-2", me);
            // I21B设备型号+定位+现象
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_main_key_error_id,
                    AppContext.event_machines_i21b_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_i21b_id,
                    AppContext.event_get_main_key_error_id);
            // 设备型号+定位+版本
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_get_main_key_error_id);
            // MacCheckException carries an errorType. Type 1 shows the phone MAC message, and any
            // other type shows the ISO 8583 MAC message.
            if (1 == me.errorType) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception ce2) {
            uMengValue = prefix + "获得主密钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_master_key_err_id, TAG,
                    uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                    uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_get_master_key_err_id, uMengValue);
            A.e("Initialization-3", ce2);
            // I21B设备型号+定位+现象
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_main_key_error_id,
                    AppContext.event_machines_i21b_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_i21b_id,
                    AppContext.event_get_main_key_error_id);
            // 设备型号+定位+版本
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_get_main_key_error_id);
            // Any other failure posts -1 with E071, with no exception detail.
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }

    /**
     * Chooses the next step after a "00" reply. When needUpdateMasterKey is "1" it goes straight
     * to sign-in. When it is "0" it loads the new master key first, and that load's success
     * handler then starts sign-in.
     */
    private void processUpdateArgs() {
        try {
            if ("1".equals(needUpdateMasterKey)) {//如果需要签到
                startSignIn();
            } else {
                this.injectMasterKey();
            }
        } catch (Exception e) {
            // An exception thrown while starting either step posts -100 with E08.
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }
    }

    /**
     * Runs encMasterMsg through keyProcess and loads the result with acI21bLoadMasterKey. On
     * success it marks isInjectMasterkey and starts sign-in. The first failure calls tryArgs for a
     * fresh key. A failure after tryArgs has succeeded posts -1 with E15, the code and the
     * description.
     */
    public void injectMasterKey() {
        byte[] encryptedMasterKey = keyProcess(encMasterMsg);
        AppContext.AcApi.acI21bLoadMasterKey((byte) 0, encryptedMasterKey,
                new LoadMasterKeyListener() {
                    @Override
                    public void onLoadMasterKeySucc() {
                        isInjectMasterkey = true;
                        A.e("注入主秘钥成功");
                        if (initing) {
                            startSignIn();
                        }
                    }

                    @Override
                    public void onError(final int errCode, final String errDesc) {
                        uMengValue = prefix + "注入主密钥失败" + errCode + "  "
                                + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_inject_master_key_err_id,
                                TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                                uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                AppContext.event_inject_master_key_err_id,
                                uMengValue);
                        A.i("下载主密钥失败:" + errCode + "," + errDesc);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_step_2_id,
                                AppContext.event_into_main_key_error_id,
                                AppContext.event_machines_i21b_id);
                        Tools.figureCount(mContext, AppContext.event_machines_type_id,
                                AppContext.event_machines_i21b_id,
                                AppContext.event_into_main_key_error_id);
                        Tools.figureCount(mContext, AppContext.event_version_id,
                                Tools.getUmengAppCode(mContext),
                                AppContext.event_into_main_key_error_id);
                        // tryArgs runs synchronously inside this error callback, and on a "00"
                        // reply it calls injectMasterKey again. This gives at most one extra
                        // attempt, because isTryUpdate is then true.
                        if (!isTryUpdate) {
                            tryArgs();
                        } else {
                            EventBus.getDefault().post(
                                    UIHelper.obtainMsg(-1,
                                            mContext.getString(R.string.error_call_dev, ":E15#") + errCode + "#" + errDesc));
                        }
                    }
                });
    }

    private void startSignIn() {
        A.e("开始签到--获取批次流水");
        // Reads user data index 0 with a 6000 ms limit and splits it into batch number and trace
        // number. The signing request then goes to the pool because it blocks on the network.
        AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener() {//获得批次号流水
            @Override
            public void onGetUserDataSucc(String userData) {
                A.i("读取批次号流水号成功" + userData);
                // With nothing stored, the default "000001000001" splits into batch "000001" and
                // trace "000001".
                if (TextUtils.isEmpty(userData)) {
                    userData = "000001000001";
                }
                // The first half becomes the batch number and the rest becomes the trace number.
                // For an odd length such as 11, halfLen is 5, so the trace part gets 6 characters.
                int halfLen = userData.length() / 2;
                AppContext.batchNo = userData.substring(0, halfLen);
                AppContext.systemTrackingNumber = userData
                        .substring(halfLen, userData.length());
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        A.i("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                });
            }

            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue = prefix + "获得批次流水失败" + errCode + " " + errDesc
                        + uMengValue;
                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                        AppContext.event_get_batch_serial_no_err_id, uMengValue);
                A.i("读取批次号失败errCode:" + errCode + ",errDesc:"
                        + errDesc);
                Tools.figureCount(mContext,
                        AppContext.event_machines_step_1_id,
                        AppContext.event_get_batch_number_error_id,
                        AppContext.event_machines_i21b_id);
                Tools.figureCount(mContext,
                        AppContext.event_machines_type_id,
                        AppContext.event_machines_i21b_id,
                        AppContext.event_get_batch_number_error_id);
                // 设备型号+定位+版本
                Tools.figureCount(mContext, AppContext.event_version_id,
                        Tools.getUmengAppCode(mContext),
                        AppContext.event_get_batch_number_error_id);
                // A read failure posts -100 with E16, the code and the description, and the chain
                // stops.
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E16#") + errCode + "#" + errDesc));
            }
        }, 6000);
    }

    /**
     * Builds an ISO 8583 sign-in message from the stored trace, terminal, store and batch values
     * and sends it wrapped in a trans request. It checks two reply codes: the outer responseCode
     * of the request and the decoded message's own response code. Only "00" at both levels yields
     * the working keys.
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");

            extendPayBean.setUnionPayBean(unionPayBean);

            // The encoded bytes go into the request through setData, together with the same
            // session fields that updateArgs sends.
            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, null);
            BusinessTransImpl business = new BusinessTransImpl();
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(msg8583);
            ResponseTransBean resp = business.send(requestBean);
            // The outer "00" means a message came back to decode. Outer "01" posts -2 with the
            // login-expired text, and other codes post -2 with "04f?" and the code.
            if ("00".equals(resp.responseCode)) {
                byte[] resData = resp.msg8583;
                A.i("resData length:" + (resData == null ? 0 : resData.length));
                UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(resData, null);
                // For the inner code, "00" takes the keys, "96" or "97" reload the master key
                // through reloadArgsOrFail, "03" clears the update-success flag, and anything else
                // posts -2 with "033?" and the code.
                if ("00".equals(unionPayBean2.getResponseCode())) {
                    // Keeps the batch number from the host so that processBatchNo can compare it
                    // with the one read from the device.
                    responseBatchNo = unionPayBean2.getBatchNo();
                    String switchData = unionPayBean2.getSwitchingData();
                    // 工作密钥密文不写入日志，只记录长度
                    A.i("switchData length:" + (switchData == null ? 0 : switchData.length()));
                    // Splits the switching data in half. With 32 characters, characters 0 to 15
                    // become pinKey and 16 to 31 become macKey. If the field is null, the length
                    // call throws, and the generic catch below posts "055?".
                    int halfLen = switchData.length() / 2;
                    pinKey = switchData.substring(0, halfLen).toString();
                    macKey = switchData.substring(halfLen, switchData.length());

                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(2));

                    // Posts progress 2 before loading the keys. startProcessSignIn hands the load
                    // to the pool.
                    this.startProcessSignIn();
                } else if ("97".equals(unionPayBean2.getResponseCode())
                        || "96".equals(unionPayBean2.getResponseCode())) {
                    // 重新更新下载主密钥
                    reloadArgsOrFail();
                } else if ("03".equals(unionPayBean2.getResponseCode())) {
                    // Clears the stored update-success flag before reporting failure -2 with the
                    // 03 text.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,
                                    mContext.getString(R.string.init_sign_in_failed,
                                            mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2, "033?" + unionPayBean2.getResponseCode()));
                }
            } else if ("01".equals(resp.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2, "04f?" + resp.responseCode));
            }

        } catch (TimeOutException te) {
            // A timeout is counted under the batch and work-key keys, and the user sees sign-in
            // failed with no network connection.
            uMengValue = prefix + "获得工作秘钥超时" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_get_batch_serial_no_err_id, uMengValue);
            // I21B设备型号+定位+现象
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_work_key_error_id,
                    AppContext.event_machines_i21b_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_i21b_id,
                    AppContext.event_get_work_key_error_id);
            // 设备型号+定位+版本
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2,
                            mContext.getString(R.string.init_sign_in_failed,
                                    mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException me) {
            uMengValue = prefix + "获得工作秘钥失败，MAC校验错" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_get_batch_serial_no_err_id, uMengValue);
            A.e("Initialization failed-2", me);
            // I21B设备型号+定位+现象
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_work_key_error_id,
                    AppContext.event_machines_i21b_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_i21b_id,
                    AppContext.event_get_work_key_error_id);
            // 设备型号+定位+版本
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_get_work_key_error_id);
            // Uses the same errorType split as updateArgs, wrapped in the sign-in-failed text and
            // posted with -2.
            if (1 == me.errorType) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception ce) {
            // Any other exception, including a failure to decode the reply, posts -2 with "055?"
            // and the exception message.
            uMengValue = prefix + "获得工作秘钥异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_get_batch_serial_no_err_id, uMengValue);
            A.e("Initialization failed-2", ce);
            // I21B设备型号+定位+现象
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_work_key_error_id,
                    AppContext.event_machines_i21b_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_i21b_id,
                    AppContext.event_get_work_key_error_id);
            // 设备型号+定位+版本
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2, "055?" + ce.getMessage()));
        }
    }

    /**
     * Every reloadArgs call increments injectMkNum, so a failure after three reloads ends the flow
     * with the collected key-load errors instead of reloading again.
     */
    private void reloadArgsOrFail() {
        if (injectMkNum >= 3) {
            // Stops with -2 and the collected totalError text once three reloads have run, instead
            // of asking the server again.
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2,
                            mContext.getString(R.string.init_sign_in_failed, totalError
                                    .toString())));
        } else {
            reloadArgs();
        }
    }

    /**
     * Counts the reload, sets needUpdateMasterKey to "0" and reruns updateArgs on the pool. A "00"
     * reply then goes through processUpdateArgs into injectMasterKey before sign-in is repeated.
     * The limit check is left to reloadArgsOrFail.
     */
    private void reloadArgs() {
        injectMkNum++;
        needUpdateMasterKey = "0"; // 不需要更新参数，只需要更新主密钥
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    @WorkerThread
    private void startProcessSignIn() {
        // Moves the MAC key load onto the pool. An exception thrown while starting it posts -100
        // with E09.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E09")));
                }
            }
        });
    }

    /**
     * Runs macKey through keyProcess and loads it. On success it goes on to the PIN key. On
     * failure it reports only if the master key was injected in this run, records the description
     * once in totalError, and asks reloadArgsOrFail for another master key round.
     */
    protected void processSignIn() {

        byte[] encryptedMacKey = keyProcess(this.macKey);
        AppContext.AcApi.acI21bLoadMacKey((byte) 0, encryptedMacKey,
                new LoadMacKeyListener() {

                    @Override
                    public void onLoadMacKeySucc() {
                        A.i("导入mac密钥成功");
                        if (initing) {
                            injectPinkey();
                        }
                    }

                    @Override
                    public void onError(final int errCode, final String errDesc) {
                        if (isInjectMasterkey) {
                            uMengValue = prefix + "注入mac秘钥失败 " + errCode + " "
                                    + errDesc + uMengValue;
                            Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id,
                                    TAG, uMengValue);
                            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                                    uMengValue);
                            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                    AppContext.event_inject_mac_key_err_id, uMengValue);
                            A.i("导入工作密钥失败:" + errCode + "," + errDesc);
                            Tools.figureCount(mContext,
                                    AppContext.event_machines_step_1_id,
                                    AppContext.event_into_work_key_error_id,
                                    AppContext.event_machines_i21b_id);
                            Tools.figureCount(mContext,
                                    AppContext.event_machines_type_id,
                                    AppContext.event_machines_i21b_id,
                                    AppContext.event_into_work_key_error_id);
                            // 设备型号+定位+版本
                            Tools.figureCount(mContext, AppContext.event_version_id,
                                    Tools.getUmengAppCode(mContext),
                                    AppContext.event_into_work_key_error_id);
                        }
                        // A description already in totalError is not added again. Two failures
                        // described as X leave "E3:X," instead of "E3:X,X,".
                        if (!totalError.toString().contains(errDesc)) {
                            totalError.append(errDesc).append(",");
                        }
                        reloadArgsOrFail();
                    }
                });
    }

    /**
     * Runs pinKey through keyProcess and loads it after the MAC key. On success it moves to
     * processBatchNo. On failure it reports only if the master key was injected, records the
     * description in totalError, and calls reloadArgs.
     */
    protected void injectPinkey() {
        byte[] encrypted = keyProcess(this.pinKey);
        AppContext.AcApi.acI21bLoadPinKey((byte) 0, encrypted,
                new LoadPinKeyListener() {

                    @Override
                    public void onLoadPinKeySucc() {
                        A.i("导入Pin密钥成功");
                        if (initing) {
                            processBatchNo();
                        }
                    }


                    @Override
                    public void onError(final int errCode, final String errDesc) {
                        if (isInjectMasterkey) {
                            uMengValue = prefix + "注入pin秘钥失败" + errCode + " "
                                    + errDesc + uMengValue;
                            Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id,
                                    TAG, uMengValue);
                            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                                    uMengValue);
                            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                    AppContext.event_inject_mac_key_err_id, uMengValue);
                            A.i("导入工作密钥失败:" + errCode + "," + errDesc);
                            Tools.figureCount(mContext,
                                    AppContext.event_machines_step_2_id,
                                    AppContext.event_into_work_key_error_id,
                                    AppContext.event_machines_i21b_id);
                            Tools.figureCount(mContext,
                                    AppContext.event_machines_type_id,
                                    AppContext.event_machines_i21b_id,
                                    AppContext.event_into_work_key_error_id);
                            // 设备型号+定位+版本
                            Tools.figureCount(mContext, AppContext.event_version_id,
                                    Tools.getUmengAppCode(mContext),
                                    AppContext.event_into_work_key_error_id);
                        }
                        if (!totalError.toString().contains(errDesc)) {
                            totalError.append(errDesc).append(",");
                        }
                        reloadArgs();
                    }
                });
    }

    /**
     * Writes the batch and trace numbers back to the device. If the host's batch differs from the
     * stored one, the trace resets to "000001" and the new batch is written first. Otherwise the
     * trace moves up by one. For example, "000041" parses to 41 and becomes the formatted value of
     * 42.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            // writeBatchNo's success handler writes the trace number in turn, so both writes
            // finish before message 100 is posted.
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = Tools
                    .formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Stores the batch number under user data index 0 with a 6000 ms limit, then chains into
     * writeSystemNo. A failure posts -100 with E13, the code and the description.
     */
    private void writeBatchNo(String batchNo) {
        AppContext.AcApi.acI21bSetUserData(0, batchNo,
                new SetUserDataListener() {

                    @Override
                    public void onSetUserDataSucc() {
                        A.i("保存批次号成功");
                        writeSystemNo(AppContext.systemTrackingNumber);
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "写入批次号失败" + errCode + " "
                                + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_inject_batch_err_id,
                                TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                                uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                AppContext.event_inject_batch_err_id, uMengValue);
                        A.i("12保存流水号失败errCode:" + errCode + ",errDesc:"
                                + errDesc);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_step_2_id,
                                AppContext.event_update_batch_number_error_id,
                                AppContext.event_machines_i21b_id);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_type_id,
                                AppContext.event_machines_i21b_id,
                                AppContext.event_update_batch_number_error_id);
                        // 设备型号+定位+版本
                        Tools.figureCount(mContext, AppContext.event_version_id,
                                Tools.getUmengAppCode(mContext),
                                AppContext.event_update_batch_number_error_id);
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E13#") + errCode + "#" + errDesc));
                    }
                }, 6000);
    }

    private void writeSystemNo(String systemNo) {
        // Stores the trace number under user data index 1 with a 6000 ms limit. Success ends the
        // full setup: it sets updateOrders and the init-success flag, saves the IC device type,
        // logs the connection time and posts 100.
        AppContext.AcApi.acI21bSetUserData(1, systemNo,
                new SetUserDataListener() {

                    @Override
                    public void onSetUserDataSucc() {
                        A.i("更新批次号+流水号，成功");
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(mContext, true);
                        //保存机具类型
                        AppContext.setCurrDevizeType(mContext, DevizeType.IC);
                        totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                        Tools.dataCount(mContext, "time_count2", "I21B_connection_time", totalTime);

                        EventBus.getDefault().post(UIHelper.obtainMsg(100));
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "写入流水号失败" + errCode + " "
                                + errDesc + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_inject_serial_no_err_id,
                                TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
                                uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                AppContext.event_inject_serial_no_err_id, uMengValue);
                        A.i("12保存流水号失败errCode:" + errCode + ",errDesc:"
                                + errDesc);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_step_2_id,
                                AppContext.event_update_batch_number_error_id,
                                AppContext.event_machines_i21b_id);
                        Tools.figureCount(mContext,
                                AppContext.event_machines_type_id,
                                AppContext.event_machines_i21b_id,
                                AppContext.event_update_batch_number_error_id);
                        // 设备型号+定位+版本
                        Tools.figureCount(mContext, AppContext.event_version_id,
                                Tools.getUmengAppCode(mContext),
                                AppContext.event_update_batch_number_error_id);
                        // A failure posts -100 with E14, the code and the description. The batch
                        // number written just before is not rolled back.
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E14#") + errCode + "#" + errDesc));
                    }
                }, 6000);
    }


    @Override
    public void closeDev() {
        // Closes the device on the pool. Only a success callback is supplied, and it just logs.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {

                    @Override
                    public void closeSucc() {
                        A.i("close the IC bluetooth --");
                    }
                });
            }
        });
    }

    /**
     * Makes the one extra master key request after the first load failure, using send(requestBean,
     * true). On "00" it stores the key, sets isTryUpdate and calls injectMasterKey again, but does
     * not post 1 or update the terminal and shop codes. The other reply codes map to the same
     * messages as in updateArgs.
     */
    private void tryArgs() {
        A.i("--第一次失败---开始尝试-----");
        try {
            RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(AppContext.getSn(), needUpdateMasterKey);
            A.i("debug-2" + requestBean.toString());
            BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseBean = business.send(requestBean, true);
            if ("00".equals(responseBean.responseCode)) {//如果请求参数更新成功
                encMasterMsg = responseBean.masterKeyValue;
                // 主密钥密文不写入日志，只记录长度
                A.i("encMasterMsg-TY-try-length:" + (encMasterMsg == null ? 0 : encMasterMsg.length()));
                isTryUpdate = true;
                injectMasterKey();
            } else if ("01".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext
                                .getString(R.string.params_update_failed_01)));
            } else if ("04".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext
                                .getString(R.string.params_update_failed_02)));
            } else if ("05".equals(responseBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext
                                .getString(R.string.params_update_failed_03)));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, "01?" + responseBean.responseCode));
            }
        } catch (TimeOutException ce) {
            // In this path errors are counted through Tools.UMengDataCount and UMengFigureCount
            // rather than the dataCount and figureCount calls used elsewhere.
            uMengValue = prefix + "获得主密钥超时" + uMengValue;
            Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_get_master_key_err_id);
            // 设备型号+定位+现象
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_main_key_error_id,
                    AppContext.event_machines_ty633_id);
            A.e("Initialization-1", ce);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException me) {
            uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;
            Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_get_master_key_err_id);
            // 设备型号+定位+现象
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_main_key_error_id,
                    AppContext.event_machines_ty633_id);
            A.e("Initialization-2", me);
            if (1 == me.errorType) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception ce2) {
            uMengValue = prefix + "获得主密钥异常" + uMengValue;
            Tools.UMengDataCount(mContext, TAG, uMengValue, AppContext.event_get_master_key_err_id);
            // 设备型号+定位+现象
            Tools.UMengFigureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_get_main_key_error_id,
                    AppContext.event_machines_ty633_id);
            A.e("Initialization-3", ce2);
            // Ends with -1 and D071 plus the exception message. A null message gives ":D071null".
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + ce2.getMessage()));
        }
    }
}
