/*
 * Drives a Bluetooth card reader through the shared AppContext.bTbbposCaller: it scans for
 * devices, opens a connection, reads the reader's serial number and registers the terminal with
 * the server. Each step is handed to AppContext.mPool, and results come back only through
 * EventBus, either as DevizeInfo objects for found devices or as UIHelper messages whose integer
 * codes the listeners interpret. Once connect or startOpenDev has opened the link, isNotBind
 * decides between reading the serial number (getSN) and running server initialization (startInit,
 * which queues initialize). The flags isSearching and isLinking decide whether stopSearchBlueTooth
 * stops a scan and whether startOpenDev disconnects first. Failure paths record analytics through
 * Tools.dataCount and Tools.figureCount, prepending a label to the shared uMengValue text.
 */
package com.rennemex.kdbib.mobile.bbpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds connection state for one Activity, while the reader handle is reached through
 * AppContext.bTbbposCaller, so every instance drives the same caller object.
 */
public class BBTools extends BaseBlueTools {
    public static final int REQUEST_CODE = 83474;

    /**
     * Passed as the key in the first two Tools.dataCount records of each failure path and in the
     * stop-search record, so those records share one label.
     */
    private static final String TAG = "init_err_bbpos";
    private Activity mContext;
    /**
     * Set by connect and read in openDev's connect callback: true goes straight to startInit,
     * false reads the serial number through getSN first.
     */
    private boolean isNotBind;
    /**
     * True from startSearchBlueTooth until the scan errors, times out or throws, or until
     * stopSearchBlueTooth runs; a successful device-list callback leaves it set.
     */
    private boolean isSearching = false;
    /**
     * Set on the pool thread just before openDev and cleared by a getSN outcome, by the onDevOpen
     * reconnect path, or by an exception escaping openDev; startOpenDev disconnects first while it
     * is still set.
     */
    private boolean isLinking = false;
    /**
     * Chooses the onDevOpen path: 200 to 205 only record the device, and any other value,
     * including the default 0, runs initialization.
     */
    private int requestCode;
    /**
     * Only the DevizeInfo constructor assigns it, so with the other constructors connect finds it
     * null and only shows a notice.
     */
    private DevizeInfo mDevizeInfo;
    /**
     * Cleared by initialize once the server has replied, whether the result code was success or
     * not; an exception in initialize leaves it true.
     */
    private boolean initing = true;

    /**
     * Stamped in startOpenDev; onDevOpen and initialize subtract it from the current time to
     * report the connection time in seconds.
     */
    private long startTime;
    private String totalTime;
    private String prefix = "bbpos";
    /**
     * Device summary attached to the failure records. Each failure assigns prefix plus label plus
     * the current value, so labels pile up at the front: after a scan timeout and then an open
     * failure, the text starts with the open label, then the timeout label, then the summary.
     */
    private String uMengValue = "";

    /**
     * Builds the summary once at construction from customer number, SN, app version, phone model,
     * SDK level and OS release, so an SN that getSN stores later does not appear in it.
     */
    public BBTools(Activity mContext) {
        this.mContext = mContext;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ","
                + "版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: " + (android.os.Build.MODEL) + ",SDK:"
                + android.os.Build.VERSION.SDK_INT + ",版本号:"
                + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Same as the first constructor but presets requestCode, which connect overwrites anyway.
     */
    public BBTools(Activity mContext, int requestCode) {
        this.mContext = mContext;
        this.requestCode = requestCode;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ","
                + "版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: " + (android.os.Build.MODEL) + ",SDK:"
                + android.os.Build.VERSION.SDK_INT + ",版本号:"
                + android.os.Build.VERSION.RELEASE;
    }

    /**
     * The only constructor that supplies a target device, and connect needs one to start opening.
     */
    public BBTools(Activity mContext, DevizeInfo mDevizeInfo) {
        this.mContext = mContext;
        this.mDevizeInfo = mDevizeInfo;
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ","
                + "版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: " + (android.os.Build.MODEL) + ",SDK:"
                + android.os.Build.VERSION.SDK_INT + ",版本号:"
                + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Stores the bind mode and request code for the later callbacks. With a device it shows the
     * connecting indicator and starts startOpenDev; without one it shows the tying_machine notice
     * and stops there.
     */
    @Override
    public void connect(boolean isNotBind, int requestCode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;
        A.e("mDevizeInfo========" + mDevizeInfo);
        if (mDevizeInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(mDevizeInfo);
        } else {
            if (mContext != null) {
                Tools.showNotify(mContext, mContext.getString(R.string.tying_machine));
            }
        }
    }

    /**
     * Starts a scan on the pool thread. Found devices arrive through the list-refresh callback and
     * failures through the error or timeout callbacks, and all of them reach the UI only through
     * EventBus.
     */
    @Override
    public void startSearchBlueTooth(final String deviceName) {
        isSearching = true;
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppContext.bTbbposCaller
                            .searchDevice(
                                    new onBTv2DeviceListRefreshCallback() {
                                        @Override
                                        public void callback(int resultCode, List<BluetoothDevice> devices) {
                                            // A refresh with resultCode 0 posts every listed
                                            // device as a new DevizeInfo of type M188 over
                                            // Bluetooth, with the name as name and the MAC address
                                            // as id; a nonzero code posts nothing. A device listed
                                            // again in a later refresh is posted again.
                                            A.i("searchDevice -- SUCC" + devices.toString());
                                            if ((resultCode == 0)) {
                                                for (int i = 0; i < devices.size(); i++) {
                                                    DevizeInfo info = new DevizeInfo(DevizeType.M188, DevizeMode.BLUETOOTH);
                                                    info.name = devices.get(i).getName();
                                                    info.id = devices.get(i).getAddress();
                                                    EventBus.getDefault().post(info);
                                                }
                                            }
                                        }
                                    },
                                    new onErrorCallback() {
                                        @Override
                                        public void callback(int error, WisePadController.Error err, String message) {
                                            // Any scan error ends the search, and the three
                                            // Tools.figureCount records are written before the
                                            // error type is examined.
                                            isSearching = false;
                                            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                                                    AppContext.event_search_timeout_error_id, AppContext.event_machines_m188_id);
                                            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                                                    AppContext.event_machines_m188_id, AppContext.event_search_timeout_error_id);
                                            Tools.figureCount(mContext, AppContext.event_version_id,
                                                    Tools.getUmengAppCode(mContext),
                                                    AppContext.event_search_timeout_error_id);
                                            // Eight Error values each get their own label: three
                                            // dataCount records under the search-error and
                                            // init-error events, then a -100 message carrying the
                                            // label. Any other Error value stops after the
                                            // figureCount records and posts nothing, so listeners
                                            // receive no failure message.
                                            if (err == WisePadController.Error.TIMEOUT) {
                                                uMengValue = prefix + "搜索超时，V10设备没有回复" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10设备没有回复"));
                                            } else if (err == WisePadController.Error.UNKNOWN) {
                                                uMengValue = prefix + "搜索超时，V10未知错误" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10未知错误"));
                                            } else if (err == WisePadController.Error.DEVICE_BUSY) {
                                                uMengValue = prefix + "搜索超时，V10装置忙碌" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10装置忙碌"));
                                            } else if (err == WisePadController.Error.COMM_ERROR) {
                                                uMengValue = prefix + "搜索超时，V10通讯错误" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10通讯错误"));
                                            } else if (err == WisePadController.Error.FAIL_TO_START_BTV4) {
                                                uMengValue = prefix + "搜索超时，V10开启蓝牙失败" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10开启蓝牙失败"));
                                            } else if (err == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
                                                uMengValue = prefix + "搜索超时，V10蓝牙未连接" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext), AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10蓝牙未连接"));
                                            } else if (err == WisePadController.Error.BTV4_ALREADY_STARTED) {
                                                uMengValue = prefix + "搜索超时，V10蓝牙已经开启" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10蓝牙已经开启"));
                                            } else if (err == WisePadController.Error.BTV4_NOT_SUPPORTED) {
                                                uMengValue = prefix + "搜索超时，V10设备不支持" + uMengValue;
                                                Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                        AppContext.event_search_dev_err_id, uMengValue);
                                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10设备不支持"));
                                            }
                                        }
                                    },
                                    new onBTv2ScanTimeoutCallback() {
                                        @Override
                                        public void callback(int timeout) {
                                            // Scan timeout clears isSearching and is reported like
                                            // the error branches, ending with a -100 message.
                                            isSearching = false;
                                            uMengValue = prefix + "搜索设备超时" + uMengValue;
                                            Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                                            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                                    AppContext.event_search_dev_err_id, uMengValue);
                                            EventBus.getDefault().post(UIHelper.obtainMsg(-100,"搜索设备超时"));
                                        }
                                    }
                            );
                } catch (Exception e) {
                    // An exception from the searchDevice call itself, for example when
                    // bTbbposCaller is null, is reported with the error_call_dev text and the F00
                    // suffix.
                    isSearching = false;
                    uMengValue = prefix + "搜索设备异常" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                            AppContext.event_search_dev_err_id, uMengValue);
                    A.e("searchDevice,error:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev, ":F00")));
                }
            }
        });
    }

    /**
     * Stops the scan only while one is marked as running. If stopScanBTv2 throws, -300 is posted
     * with F01, and the flag is still cleared afterwards.
     */
    @Override
    public void stopSearchBlueTooth(String deviceName) {
        if (isSearching) {
            A.i("停止搜索..");
            try {
                AppContext.bTbbposCaller.stopScanBTv2();
            } catch (Exception e) {
                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, "停止搜索设备异常");
                A.e("stopDev ,err:", e);
                EventBus.getDefault().post(UIHelper.obtainMsg(-300,mContext.getString(R.string.error_call_dev, ":F01")));
            }
            isSearching = false;
            A.i("停止搜索888");
        }
    }

    /**
     * Times the whole connection from here, disconnects a link still marked as in progress, then
     * opens the chosen device on the pool.
     */
    @Override
    public void startOpenDev(final DevizeInfo di) {
        startTime = System.currentTimeMillis();
        // closeDev also queues its disconnect onto the pool, so the disconnect and the following
        // openDev run as separate pool tasks, and this method does not wait for either.
        if (isLinking) {
            closeDev();
        }
        A.i("start open device..." + di.name + ",address:" + di.id);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before openDev so that a second startOpenDev arriving meanwhile
                    // disconnects first.
                    isLinking = true;
                    openDev(di);
                } catch (Exception e) {
                    // Reached only by exceptions that escape openDev, that is those raised before
                    // its own try block, for example getRemoteDevice rejecting a malformed address
                    // with IllegalArgumentException; the UI gets -300 with bt_conn_fail and F02.
                    isLinking = false;
                    A.e("openDev ,err:", e);
                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                            AppContext.event_open_exc_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(mContext, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id, AppContext.event_open_exc_id);
                    Tools.figureCount(mContext, AppContext.event_version_id,
                            Tools.getUmengAppCode(mContext), AppContext.event_open_exc_id);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-300,mContext.getString(R.string.bt_conn_fail)
                                    + ":F02"));
                }
            }
        });
    }


    /**
     * 关闭设备
     */
    @Override
    public void closeDev() {
        // Disconnects on the pool thread and does nothing when no caller exists; isLinking is left
        // as it is.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                A.i("bTbbposCaller.stop()..");
                if (AppContext.bTbbposCaller != null) {
                    AppContext.bTbbposCaller.disconnectBTv2();
                }
            }
        });
    }

    /**
     * 在异步线程调用
     * 打开设备
     */
    @WorkerThread
    private void openDev(final DevizeInfo chooseDevice) {
        // Resolves the MAC address stored in chooseDevice.id into a BluetoothDevice outside the
        // try, so a failure here propagates to startOpenDev's catch.
        BluetoothDevice info = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(chooseDevice.id);
        try {
            A.i("打开设备。。");
            // connectBTv2 takes the connect callback, the device and an error callback, and its
            // results arrive only through those callbacks.
            AppContext.bTbbposCaller.connectBTv2(
                    new onBTv2ConnectedCallback() {
                        @Override
                        public void callback(int errorCode) {
                            // errorCode 0 means connected; any other code records the open-error
                            // analytics and posts -300 with the V01 label.
                            if ((errorCode == 0)) {
                                A.i("connectBTv2---succ");
                                if (isNotBind) {
                                    startInit();
                                } else {
                                    getSN(chooseDevice);
                                }
                            } else {
                                uMengValue = prefix + "打开设备异常" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                A.e("connectBTv2---fail");
                                Tools.figureCount(mContext,
                                        AppContext.event_machines_step_1_id,
                                        AppContext.event_open_exc_id,
                                        AppContext.event_machines_m188_id);
                                Tools.figureCount(mContext,
                                        AppContext.event_machines_type_id,
                                        AppContext.event_machines_m188_id,
                                        AppContext.event_open_exc_id);
                                Tools.figureCount(mContext,
                                        AppContext.event_version_id,
                                        Tools.getUmengAppCode(mContext),
                                        AppContext.event_open_exc_id);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-300,"V01设备异常"));
                            }
                        }
                    }, info,
                    new onErrorCallback() {
                        @Override
                        public void callback(int errorCode, WisePadController.Error error,
                                             String message) {
                            // Error callback for the connection attempt: the open-error
                            // figureCount records are written for every error before its type is
                            // checked.
                            A.i("connectBTv4----" + message);
                            Tools.figureCount(mContext,
                                    AppContext.event_machines_step_1_id,
                                    AppContext.event_open_error_id,
                                    AppContext.event_machines_m188_id);
                            Tools.figureCount(mContext,
                                    AppContext.event_machines_type_id,
                                    AppContext.event_machines_m188_id,
                                    AppContext.event_open_error_id);
                            Tools.figureCount(mContext,
                                    AppContext.event_version_id,
                                    Tools.getUmengAppCode(mContext),
                                    AppContext.event_open_error_id);
                            // Handles the same eight Error values as the scan handler, using
                            // open-error labels; each posts -100, and other values post nothing.
                            if (error == WisePadController.Error.TIMEOUT) {
                                uMengValue = prefix + "打开设备异常，V10设备没有回复" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10设备没有回复"));
                            } else if (error == WisePadController.Error.UNKNOWN) {
                                uMengValue = prefix + "打开设备异常，V10未知错误" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10未知错误"));
                            } else if (error == WisePadController.Error.DEVICE_BUSY) {
                                uMengValue = prefix + "打开设备异常，V10装置忙碌" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10装置忙碌"));
                            } else if (error == WisePadController.Error.COMM_ERROR) {
                                uMengValue = prefix + "打开设备异常，V10通讯错误" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10通讯错误"));
                            } else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
                                uMengValue = prefix + "打开设备异常，V10开启蓝牙失败" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10开启蓝牙失败"));
                            } else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
                                uMengValue = prefix + "打开设备异常，V10蓝牙未连接" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10蓝牙未连接"));
                            } else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
                                uMengValue = prefix + "打开设备异常，V10蓝牙已经开启" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10蓝牙已经开启"));
                            } else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
                                uMengValue = prefix + "打开设备异常，V10设备不支持" + uMengValue;
                                Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                                Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                        AppContext.event_open_dev_err_id, uMengValue);
                                EventBus.getDefault().post(UIHelper.obtainMsg(-100,"V10设备不支持"));
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception thrown directly by connectBTv2 is reported as the V02 case and posts
            // -300.
            A.e("open err");
            uMengValue = prefix + "打开设备异常，V02设备异常" + uMengValue;
            Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                    AppContext.event_open_dev_err_id, uMengValue);
            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                    AppContext.event_open_error_id,
                    AppContext.event_machines_m188_id);
            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                    AppContext.event_machines_m188_id,
                    AppContext.event_open_error_id);
            Tools.figureCount(mContext, AppContext.event_version_id,
                    Tools.getUmengAppCode(mContext),
                    AppContext.event_open_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-300,"V02设备异常"));
        }
    }

    /**
     * 异步线程获取SN
     */

    @WorkerThread
    private void getSN(final DevizeInfo chooseDevice) {
        // Asks the reader for its info table; the serial number is taken from the emvKsn entry.
        AppContext.bTbbposCaller
                .getDeviceInfo(new onReturnDeviceInfoCallback() {
                    @Override
                    public void callback(int errorCode, Hashtable<String, String> deviceInfo) {
                        if ((errorCode == 0)) {
                            String sn = deviceInfo.get("emvKsn");
                            A.i("getDeviceInfo--SUCEE--SN:" + sn);
                            // An empty or missing emvKsn posts nothing and leaves isLinking set,
                            // so the next startOpenDev disconnects before reopening.
                            if (!TextUtils.isEmpty(sn)) {

                                // Keeps only the first 14 characters as the stored serial number;
                                // a 20-character KSN, for instance, is cut to its leading 14.
                                sn = sn.substring(0, 14);

                                // The serial number and the device are saved to AppContext before
                                // 817 is posted, so listeners reacting to that message find them
                                // already stored.
                                AppContext.setSn(mContext, sn);
                                AppContext.setDeviceInfo(false, chooseDevice, mContext);

                                A.i("Initialization BBPOS---->BtSearch..");
                                EventBus.getDefault().post(UIHelper.obtainMsg(817));

                                isLinking = false;
                            }
                        } else {
                            // A nonzero errorCode records the get-SN analytics, posts 818 with the
                            // error_call_dev text carrying the V05 label, and ends the linking
                            // state.
                            uMengValue = prefix + "获得SN失败" + uMengValue;
                            Tools.dataCount(mContext, AppContext.event_get_sn_err_id, TAG, uMengValue);
                            Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                    AppContext.event_get_sn_err_id, uMengValue);
                            Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                                    AppContext.event_get_sn_error_id,
                                    AppContext.event_machines_m188_id);
                            Tools.figureCount(mContext, AppContext.event_machines_type_id,
                                    AppContext.event_machines_m188_id,
                                    AppContext.event_get_sn_error_id);
                            Tools.figureCount(mContext, AppContext.event_version_id,
                                    Tools.getUmengAppCode(mContext),
                                    AppContext.event_get_sn_error_id);
                            EventBus.getDefault().post(UIHelper.obtainMsg(818,
                                    mContext.getString(R.string.error_call_dev, ":V05设备异常")));
                            isLinking = false;
                        }
                    }
                }, null);
    }

    /**
     * 在主线程接受
     * 打开设备回调
     */
    @MainThread
    private void onDevOpen() {
        // request codes 200..205 only reconnect the device, all others run initialization
        switch (requestCode - 200) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Reconnect path for request codes 200 to 205 (requestCode 203 gives case 3): it
                // saves mDevizeInfo as the current device, ends linking, marks the type M188 and
                // posts 100 without contacting the server.
                AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
                A.i("Initializationbpos-bt---->JUST_RECONN_DEV..success");
                isLinking = false;
                AppContext.setCurrDevizeType(mContext, DevizeType.M188);
                // Elapsed seconds since startOpenDev: 3250 ms becomes 3.25 before Tools.df formats
                // it for the time_count1 record.
                totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                Tools.dataCount(mContext, "time_count1", "M188_connection_time", totalTime);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
                break;
            default:
                // Any other request code, such as 206 giving 6 or the unset 0 giving -200, goes on
                // to server initialization.
                startInit();
                break;
        }
    }

    /**
     * 在主线程回调
     * bbpos初始化
     */
    @Override
    @MainThread
    public void startInit() {
        // Only queues initialize on the pool, so the network call never runs on the calling
        // thread.
        initialize();
    }

    private void initialize() {
        // The Thread object serves only as a Runnable here: the pool calls its run method, and
        // start is never called.
        AppContext.mPool.execute(new Thread() {
            @Override
            public void run() {
                try {
                    // Request parameters are the serial number, customer number, operator code,
                    // unique device id and login key, all read from AppContext when the task runs,
                    // so the SN is whatever was stored last, for example by getSN.
                    Map<String, String> myParams = new HashMap<>();
                    myParams.put("s", AppContext.getSn());
                    myParams.put("c", AppContext.getCustomerNo());
                    myParams.put("oc", AppContext.getOperatorCode());
                    myParams.put("pm", AppContext.getDevUniqueID());
                    myParams.put("lk", AppContext.getLoginKey());

                    // Posts the form to the bb/si path under A.LEFU_MES and parses the reply into
                    // a BBPOSInitializationResult; a network or parse failure throws into the
                    // catch below.
                    String result = Caller.doPost1(myParams, "", A.LEFU_MES
                            + "bb/si");
                    A.i("--BBpos参数更新初始化--" + result);
                    BBPOSInitializationResult initResult = LefuTMsgParser
                            .parseBBPOSInitializationResult(result);

                    A.i("-初始化成功返回resultCode--OPERATE_SUCCESS---" + initResult.resultCode);
                    // Only result code "00" counts as success, and calling equals on the literal
                    // also treats a null code as failure. Success stores shopNo as the store code
                    // and posCati as the terminal code, sets the init and order-refresh flags,
                    // marks the type M188, records the elapsed time and posts 100.
                    if ("00".equals(initResult.resultCode)) {
                        AppContext.setStoreCode(mContext, initResult.shopNo);
                        AppContext.setTerminalCode(mContext, initResult.posCati);
                        AppContext.setInitSuccess(mContext, true);
                        AppContext.updateOrders = true;
                        AppContext.setCurrDevizeType(mContext, DevizeType.M188);
                        totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                        Tools.dataCount(mContext, "time_count1", "M188_connection_time", totalTime);
                        EventBus.getDefault().post(UIHelper.obtainMsg(100));
                    } else {
                        // A rejected initialization records the init-failure analytics and posts
                        // -100 with the server's resultMsg, so the user sees the server's own
                        // text.
                        uMengValue = prefix + "初始化失败" + uMengValue;
                        Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                                AppContext.event_init_err_id, uMengValue);
                        Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                                AppContext.event_open_error_id,
                                AppContext.event_machines_m188_id);
                        Tools.figureCount(mContext, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id,
                                AppContext.event_open_error_id);
                        Tools.figureCount(mContext, AppContext.event_version_id,
                                Tools.getUmengAppCode(mContext),
                                AppContext.event_open_error_id);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, initResult.resultMsg));
                    }
                    initing = false;
                } catch (Exception e) {
                    // Any exception here, including a null parse result being dereferenced,
                    // records the init-exception analytics and posts -100 with the exception
                    // message, which getMessage may return as null.
                    uMengValue = prefix + "初始化异常" + uMengValue;
                    Tools.dataCount(mContext, AppContext.event_search_dev_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
                            AppContext.event_init_exc_id, uMengValue);
                    Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
                            AppContext.event_open_exc_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(mContext, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_open_exc_id);
                    Tools.figureCount(mContext, AppContext.event_version_id,
                            Tools.getUmengAppCode(mContext),
                            AppContext.event_open_exc_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100, e.getMessage()));
                }
            }
        });
    }
}
