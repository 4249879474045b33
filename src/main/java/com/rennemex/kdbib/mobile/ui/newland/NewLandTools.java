/*
 * Drives a Bluetooth POS terminal through search, open, and then one of three paths: a plain
 * reconnect, a bind that reads the terminal's serial number, or a full initialization.
 * Initialization fetches parameters and an encrypted master key from the server, optionally
 * injects that key, and reads the batch and trace numbers from user-data slot 1. It then sends an
 * ISO 8583 sign-in whose reply carries PIN and MAC work keys, loads those keys into the terminal,
 * and writes the updated batch and trace back. Steps chain through SDK listener callbacks and
 * AppContext.mPool tasks, sharing instance fields such as requestCode, encMasterMsg, pinKey and
 * macKey, plus the static injectMkNum counter. Every outcome is posted as an EventBus message
 * built by UIHelper.obtainMsg, and failures are also recorded through Tools.dataCount and
 * Tools.figureCount.
 */
package com.rennemex.kdbib.mobile.ui.newland;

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
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;
import com.newland.mtype.util.ISOUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * NewLandTools针对新大陆终端的开关机,等操作
 *
 */
public class NewLandTools extends BaseBlueTools {
    /**
     * Activity used for resource strings, notices and analytics calls; the constructors set it and
     * every error path reads it, so it must not be null when a failure is reported.
     */
    private Activity mContext = null;

    /**
     * True from the start of a search until the SDK reports stop or error, the search call throws,
     * or stopSearchBlueTooth runs; stopSearchBlueTooth only calls the SDK while this is set.
     */
    private boolean isSearching;


    /**
     * Set by connect and read in the open callback: true continues into startInit, false into
     * getSn for binding.
     */
    private boolean isNotBind;
    /**
     * Set by connect; startInit subtracts 200 and treats results 0 to 6 as reconnect only,
     * anything else as full initialization.
     */
    private int requestCode;
    /**
     * Hex master key taken from a successful update-parameters reply; injectMasterKey converts it
     * to bytes, so it must be filled by updateArgs before injection runs.
     */
    private String encMasterMsg;
    /**
     * Sent to the server with the serial number and read by processUpdateArgs: "1" goes straight
     * to sign-in, any other value (reloadArgs sets "0") injects encMasterMsg first; startInit
     * resets it to "1" before each parameter request.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Compared with 3 in two places, the sign-in reply handler and the work-key import callback,
     * and both places route below-limit cases to reloadArgs.
     */
    private static int injectMkNum = 1;
    /**
     * Device opened by connect; only the two-argument constructor sets it, so an instance built
     * with the one-argument constructor shows a notice instead of opening anything.
     */
    private DevizeInfo mDevizeInfo;
    /**
     * Elapsed seconds since startTime, formatted by Tools.df and reported under
     * "ME30_connection_time" at the end of both reconnect and full initialization.
     */
    private String totalTime;
    /**
     * Taken in startOpenDev, so the reported time covers opening the device plus whichever
     * follow-up path runs.
     */
    private long startTime;
    /**
     * Raised when the open task starts; cleared on open failure, on either bind result and on
     * reconnect completion.
     */
    private boolean isLinking=false;
    /**
     * Tag passed with every analytics record this class writes.
     */
    private static String TAG="init_err_nl";
    /**
     * Batch number from the sign-in reply; processBatchNo compares it with the batch read from the
     * terminal to decide whether the trace restarts.
     */
    private String responseBatchNo;
    /**
     * Prepended to every failure text built into uMengValue.
     */
    private String prefix="nl";
    /**
     * Device context text built in the constructors; each failure assigns prefix plus step text
     * plus the current value, so within one instance later reports also carry the texts of earlier
     * failures.
     */
    private String uMengValue="";
    /**
     * Becomes true only after a successful master-key injection; processSignIn records work-key
     * failures in analytics only while it is true.
     */
    private boolean isInjectMasterkey=false;
    /**
     * First half of the sign-in reply's switching data as hex; processSignIn converts it to bytes
     * for the track-key argument.
     */
    private String pinKey;
    /**
     * Second half of the switching data as hex; processSignIn passes it as the first key argument
     * of disperseWKey.
     */
    private String macKey;
    /**
     * Builds the device context text from customer number, serial, app version, phone model, SDK
     * level and release; mDevizeInfo stays null, so connect will not open a device.
     */
    public NewLandTools(Activity mContext){
        this.mContext=mContext;
        uMengValue = AppContext.getCustomerNo()+",SN:"+ AppContext.getSn()+",版本: "+ Tools.getUmengAppVersion(mContext)+",手机型号: "+ Build.MODEL
                +",SDK:"+Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
    }
    /**
     * Same context text as the other constructor, plus the device that connect will open.
     */
    public NewLandTools(Activity mContext, DevizeInfo mDevizeInfo){
        this.mContext=mContext;
        this.mDevizeInfo=mDevizeInfo;
        uMengValue = AppContext.getCustomerNo()+",SN:"+ AppContext.getSn()+",版本: "+ Tools.getUmengAppVersion(mContext)+",手机型号: "+ Build.MODEL
                +",SDK:"+Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
    }


    /**
     * Starts a 10-second SDK scan. Result code 0 delivers one device, code 1 means the scan
     * stopped and posts 200, and any other code posts -100 with D00 and the mapped SDK text. Every
     * matching report is posted with no de-duplication, so a device seen twice is posted twice.
     */
    @Override
    @MainThread
    public void startSearchBlueTooth(final String type) {
        isSearching = true;
        try {
            // Exceptions thrown while starting the scan land in the catch below, which clears
            // isSearching, records analytics and posts D01.
            AppContext.newLandPos.searchDev(new DeviceSearchListener() {
                @Override
                public void discoverOneDevice(DeviceInfo deviceInfo, int resultCode) {
                    // Devices without an address or Bluetooth name are dropped silently, since
                    // both become the DevizeInfo id and name.
                    if (resultCode == 0){
                        // 发现一个设备
                        if(deviceInfo!=null&&! TextUtils.isEmpty(deviceInfo.address)&&! TextUtils.isEmpty(deviceInfo.bluetoothName)){
                            A.i("newland search bt:"+ deviceInfo.bluetoothName+"address:"+ deviceInfo.address);
                            // Case-sensitive prefix match on the Bluetooth name; an empty type
                            // matches every named device. Each match is posted as a
                            // DevizeType.ME30 device over Bluetooth, with its address as the id.
                            if(deviceInfo.bluetoothName.startsWith(type)){
                                DevizeInfo di = new DevizeInfo(DevizeType.ME30,DevizeMode.BLUETOOTH);
                                di.id = deviceInfo.address;//设备id
                                di.name = deviceInfo.bluetoothName;
                                EventBus.getDefault().post(di);
                            }
                        }

                    } else if (resultCode == 1){
                        // 搜索已停止
                        isSearching = false;
                        // Posted only when the SDK reports the scan finished, so listeners can
                        // tell a normal end apart from an error.
                        EventBus.getDefault().post(UIHelper.obtainMsg(200));
                    }else {
                        isSearching = false;
                        // 搜索蓝牙过程中发生错误
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100,
                                mContext.getString(R.string.error_call_dev,":D00") + AppContext.msgCodeMap.getByCode(resultCode, CodeType.NL)));
                    }
                }
            }, 10*1000);// 搜索时间10秒
        }catch (Exception e){
            //搜索蓝牙失败
            uMengValue= prefix+"搜索机具失败"+uMengValue;
            // The three dataCount calls record the same text under the step event id, the shared
            // init-error id and an app-version key; the figureCount calls below count the step by
            // step, device model and version code. The same pattern repeats in every failure
            // branch of this class.
            Tools.dataCount(mContext,AppContext.event_search_dev_err_id,TAG,uMengValue);//搜索蓝牙异常ID
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_search_dev_err_id,uMengValue);//按照版本的错误统计;
            isSearching = false;
            A.e("searchDevice,error:", e);
            //步骤 ：搜索蓝牙错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_search_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_search_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_search_error_id);
            EventBus.getDefault().post(UIHelper
                    .obtainMsg(-100, mContext.getString(R.string.error_call_dev,":D01")));
        }


    }

    /**
     * Does nothing unless a search is running. The flag is cleared even when the SDK stop throws,
     * so a second call will not try to stop again.
     */
    @Override
    @MainThread
    public void stopSearchBlueTooth(String type) {
        // Skips the SDK call entirely if the search already ended through the scan callback.
        if (isSearching) {
            A.i("停止搜索..");
            try {
                AppContext.newLandPos.stopSearchDev(0);

            }catch (Exception e){
                Tools.dataCount(mContext,AppContext.event_init_err_id,TAG,"停止搜索蓝牙异常");
             A.e("stopDev ,err:",e);
                EventBus.getDefault().post(UIHelper
                        .obtainMsg(-300, mContext.getString(R.string.error_call_dev,":D02")));
            }
            // Cleared after the try block, so it is reset on both success and exception.
            isSearching = false;
              A.i("停止搜索888");
        }
    }

    /**
     * Stores the routing flags that openDev reads later, then shows the connecting notice and
     * opens the stored device. With no device it only shows the tying notice, and nothing is
     * posted to EventBus.
     */
    @Override
    @MainThread
    public void connect(boolean isNotBind, int requestCode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;
        A.e("mDevizeInfo==============="+mDevizeInfo);
        if(this.mDevizeInfo!=null){
            Tools.showConnecting(mContext);
            startOpenDev(this.mDevizeInfo);
        }else {
            if (mContext!=null){
                Tools.showNotify(mContext,mContext.getString(R.string.tying_machine));
            }
        }
    }

    /**
     * Runs openDev on AppContext.mPool. The catch only sees exceptions thrown synchronously while
     * starting the open and reports them as D3; results delivered through the listener are handled
     * inside openDev.
     */
    @Override
    public void startOpenDev(final DevizeInfo di) {
        startTime=System.currentTimeMillis();
        A.i("start open device..."+di.name+",address:"+di.id);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the open starts, so anything reading the flag sees a link in
                    // progress while the SDK works.
                    isLinking = true;
                    openDev(di);
                } catch (Exception e) {
                    isLinking = false;
                    A.e("openDev ,err:", e);
                    //打开蓝牙失败
                    uMengValue= prefix+"打开机具异常"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_open_dev_err_id,TAG,uMengValue);
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_open_dev_err_id,uMengValue);//按照版本的错误统计;
                    //步骤 1 ：打开蓝牙异常数 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_open_exc_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_open_exc_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_open_exc_id);
                    EventBus.getDefault().post(UIHelper
                            .obtainMsg(-300,
                                mContext.getString(R.string.bt_conn_fail)+":D3"));//打开机具异常
                }
            }
        });
    }

    /**
     * Wraps the stored name and address in the SDK's DeviceInfo and opens it. Code 0 continues the
     * flow; code 1001 is reported with the search_bt_none text; any other code is reported as D4
     * with the mapped SDK text. Both failure branches post -300 and clear isLinking.
     */
    @WorkerThread
    private void openDev(final DevizeInfo di) {
        DeviceInfo devInfo = new DeviceInfo(di.name, di.id);
        AppContext.newLandPos.openDevice(devInfo, new OpenDeviceListener() {
            @Override
            public void result(int errCode) {
                A.e("eventId==========="+errCode);
                if (0 == errCode){


                    // isLinking is not cleared here; the follow-up step clears it on success or
                    // failure.
                    if(isNotBind){
                        startInit();//如果是初始化
                    }else{
                        getSn(di);//如果是绑定
                    }
                }else if(errCode==1001){
                    uMengValue= prefix+"打开机具失败,没有发现设备"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_open_dev_err_id,TAG,uMengValue);
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_open_dev_err_id,uMengValue);//按照版本的错误统计;
                    //步骤 ：1打开蓝牙失败数 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_open_error_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_open_error_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_open_error_id);
                    EventBus.getDefault().post(UIHelper
                            .obtainMsg(-300, mContext.getString(R.string.search_bt_none)));//没有发现设备
                    isLinking = false;
                }else{
                    //打开蓝牙失败
                    uMengValue= prefix+"打开机具异常"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_open_dev_err_id,TAG,uMengValue);
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_open_dev_err_id,uMengValue);//按照版本的错误统计;
                    //步骤 ：1打开蓝牙失败数 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_open_error_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_open_error_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_open_error_id);
                    EventBus.getDefault().post(UIHelper
                            .obtainMsg(-300, "D4:"+AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                    isLinking = false;
                }
            }
        });
    }

    /**
     * Reads the terminal's detail info. On success the CSN becomes the app serial number and the
     * device is saved as current, then 817 is posted; on failure 818 is posted with D06 and the
     * mapped code.
     */
    @WorkerThread
    private void getSn(final DevizeInfo di) {
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo posDetailInfo, int errCode) {
                if (0 == errCode){//获取设备信息成功
                    String sn = posDetailInfo.getCSN();
                    // The serial number is stored before the device info, and updateArgs later
                    // sends AppContext.getSn() to the server during initialization.
                    AppContext.setSn(mContext, sn);
                    AppContext.setDeviceInfo(false,di, mContext);
                    isLinking = false;
                    EventBus.getDefault().post(UIHelper.obtainMsg(817));

                }else {
                    uMengValue= prefix+"获得SN失败"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_get_sn_err_id, TAG,uMengValue);
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_sn_err_id,uMengValue);//按照版本的错误统计;
                    //弹出获取sn失败
                    A.i("get sn ,errCode:" + errCode);
                    //步骤 ：1获取SN失败 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_sn_error_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_sn_error_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_sn_error_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(818, mContext.getString(R.string.error_call_dev,":D06") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                    isLinking = false;
                }
            }
        });
    }


    /**
     * For requestCode 200 to 206 (for example 203 gives case 3), this only saves the device, sets
     * the current type, records the connection time and posts 100. Any other code runs the full
     * initialization on the pool, either requesting parameters when AppContext.isUpdateArgsSucc()
     * is false or going straight to sign-in.
     */
    @Override
    @MainThread
    public void startInit() {
        switch (requestCode - 200) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
                A.i("InitializationNewLand---->JUST_RECONN_DEV..success");
                AppContext.setCurrDevizeType(mContext, DevizeType.ME30);
                isLinking = false;
                // Milliseconds divided by 1000.0 give seconds, for example 2350 ms becomes 2.35
                // before Tools.df formats it.
                totalTime = Tools
                        .df
                        .format(
                                (System.currentTimeMillis() - startTime) / 1000.0);
                Tools.dataCount(mContext, "time_count1", "ME30_connection_time", totalTime);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
                break;
            default:
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Restarts the master-key request count for this initialization run.
                            injectMkNum = 1;

                            // If parameters were already updated successfully, the master-key
                            // request is skipped and sign-in reads the batch from the terminal
                            // directly.
                            if (!AppContext.isUpdateArgsSucc()) {
                                needUpdateMasterKey = "1";
                                updateArgs();
                            } else {
                                startSignIn();
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev,":D08")));
                        }
                    }
                });
        }
    }

    /**
     * Sends the serial number and needUpdateMasterKey, along with the login credentials, through
     * BusinessUpdateParamsImpl. Reply code "00" keeps the master key, stores the terminal and
     * store codes, posts 1 and continues. Codes "01" to "05" post their own texts and any other
     * code posts "01?" plus the code. Every failure in this method posts -1.
     */
    @WorkerThread
    private void updateArgs(){
        ResponseUpdateParamBean responseUpdateParamBean;
        try{
            //构建请求报文头
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();

            // The serial number must already be set, by a bind or an earlier run, because it is
            // sent here as the device identity.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            A.e("sn------------"+AppContext.getSn());
            A.i("debug-2"+requestUpdateParamBean.toString());
            //调用商业逻辑发送
            BusinessUpdateParamsImpl businessUpdateParams = new BusinessUpdateParamsImpl();
            responseUpdateParamBean = businessUpdateParams.send(requestUpdateParamBean);

            // The terminal and store codes saved in this branch become fields 41 and 42 of the
            // sign-in message, so this step must succeed before buildSigninData runs.
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                A.e("主秘钥------------");
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(
                                1));
                // Runs on the same worker thread and chooses between direct sign-in and key
                // injection.
                processUpdateArgs();
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request,mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if("04".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            }else if("05".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            }
            else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + responseUpdateParamBean.responseCode));
            }
        }catch(TimeOutException exception){
            uMengValue=prefix+"获得主密钥超时"+uMengValue;
            Tools.dataCount(mContext,AppContext.event_get_master_key_err_id,TAG,uMengValue);//获取主密钥超时ID
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_master_key_err_id,uMengValue);//按照版本的错误统计;
            A.e("Initialization-1", exception);
            //步骤：  2获取主密钥错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        }catch (MacCheckException exception) {
            uMengValue=prefix+"获得主密钥,mac校验错"+uMengValue;
            Tools.dataCount(mContext,AppContext.event_get_master_key_err_id,TAG,uMengValue);//获取主密钥异常ID
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_master_key_err_id,uMengValue);//按照版本的错误统计;
            //步骤：  2获取主密钥错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_main_key_error_id);
            A.e("Initialization-2", exception);
            // errorType 1 selects the phone-MAC text; any other type selects the 8583 MAC text.
            if (1 == exception.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception exception) {
            uMengValue=prefix+"获得主密钥异常"+uMengValue;
            Tools.dataCount(mContext,AppContext.event_get_master_key_err_id,TAG,uMengValue);//获取主密钥异常ID
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_master_key_err_id,uMengValue);//按照版本的错误统计;
            A.e("Initialization-3", exception);
            //步骤：  2获取主密钥错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_main_key_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_main_key_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_main_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + exception.getMessage()));
        }
    }
    /**
     * Reads user-data slot 1, which writeBatchNoSysNo fills on the previous successful run with
     * the batch followed by the trace. A read error posts -100 with D15 and stops initialization.
     */
    @WorkerThread
    private void startSignIn(){
        AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
            @Override
            public void result(String userData, int errCode) {
                if(0==errCode){
                    A.i("读取批次号流水号成功"+userData);
                    // TextUtils.isEmpty covers both null and "", so a fresh terminal starts from
                    // the default value.
                    if(TextUtils.isEmpty(userData)){
                           userData="000001000001";
                    }
                    // The string is split at half its length. For example, "000001000001" (12
                    // characters) gives batch "000001" and trace "000001"; with an odd length the
                    // trace gets the extra character.
                    AppContext.batchNo=userData.substring(0,userData.length()/2);
                    AppContext.systemTrackingNumber=userData.substring(userData.length()/2,userData.length());
                    A.i("debug-6");
                    buildSigninData();
                }else{
                    //读取批次流水号失败
                    uMengValue=prefix+"获得批次流水失败"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_get_batch_serial_no_err_id,TAG,uMengValue);//获取批次流水号异常
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_batch_serial_no_err_id,uMengValue);//按照版本的错误统计;
                    A.i("读取批次号失败errCode:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                  // 步骤 ：更新批次号错误数 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_update_batch_number_error_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_update_batch_number_error_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_update_batch_number_error_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,
                            mContext.getString(R.string.error_call_dev,":D15") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                }
            }
        });
    }
    /**
     * 构建签到数据
     *
     */
    @WorkerThread
    public void buildSigninData() {

        // Builds the sign-in request with trace, terminal code, store code, batch and the fixed
        // field 60 and 63 values, encodes it, and sends it through BusinessTransImpl with the
        // login credentials. Two response codes are checked: resBean.responseCode from the
        // transport and the response code inside the decoded 8583 reply. All failures post -2.
        ResponseTransBean resBean;
        try {
            //构建请求8583报文
            ExtendPayBean bean8583 = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            //签到交易
            bean8583.setTransType(TransType.SIGN_IN);

             /*2.域11-系统跟踪号*/
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            /*3.域41-受卡机终端标识码*/
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            /*4.域42-受卡方标识码*/
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            /*5.域60-自定义*/
            unionPayBean.setMsgTypeCode("00");
            /*6.域60-自定义*/
            unionPayBean.setBatchNo(AppContext.batchNo);
            /*7.域60-自定义*/
            unionPayBean.setNetMngInfoCode("001");
            /*8.域63-自定义*/
            unionPayBean.setOperator("01 ");

            // The union-pay fields go into the transaction bean, which also carries
            // TransType.SIGN_IN, and the encoder takes them from there.
            bean8583.setUnionPayBean(unionPayBean);

            byte[] msg = PosMessageEncoder.encoding(bean8583, null);
            //调用商业逻辑发送
            BusinessTransImpl businessTrans = new BusinessTransImpl();
            //构建请求报文头
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(msg);
            resBean = businessTrans.send(requestTransBean);
            // Outer "00" means the transport returned a message to decode; "01" posts the
            // login-overdue text and any other code posts "04f?" plus the code.
            if ("00".equals(resBean.responseCode)) {
                byte[] resData = resBean.msg8583;
                A.i("resData:"+ ISO8583Utile.bytesToHexString(resData));
                UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(resData, null);
                // Inner "00" continues; 96 or 97 may trigger a master-key reload; "03" has its own
                // text; any other code posts "033?" plus the code.
                if ("00".equals(unionPayBean2.getResponseCode())) {
                    // Kept for processBatchNo, which compares it with the batch read from the
                    // terminal.
                    responseBatchNo = unionPayBean2.getBatchNo();
                    String switchingData = unionPayBean2.getSwitchingData();
                    // The switching data is split at half its length; for example, 64 hex
                    // characters give 32 to pinKey and 32 to macKey.
                    pinKey = switchingData.substring(0, switchingData.length() / 2);
                    macKey = switchingData.substring(switchingData.length() / 2,
                            switchingData.length());
                    A.e("pinKey-----");
                    A.e("macKey-----");
                    // Progress message 2 is posted before the keys are loaded, so listeners see it
                    // even if the import then fails.
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(
                                    2));
                    startProcessSignIn();
                } else if("97".equals(unionPayBean2.getResponseCode())||"96".equals(unionPayBean2.getResponseCode())){
                    // injectMkNum is static, so the retry count survives across instances. It
                    // is set to 1 when initialization starts and reloadArgs increments it, so once
                    // it reaches 3 a 96/97 reply stops retrying and reports an error instead of
                    // requesting the master key again.
                    if (injectMkNum >= 3) {
                        // Posted when the reload limit is reached, and ends the flow.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.bind_dev_delay10)));
                    }else{
                        // reloadArgs switches needUpdateMasterKey to "0", so the repeated request
                        // ends in key injection rather than a direct sign-in.
                        reloadArgs();//重新请求主密钥
                    }
                }else if ("03".equals(unionPayBean2.getResponseCode())) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_err_03)));
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + unionPayBean2.getResponseCode()));
                }
            } else  if ("01".equals(resBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.login_overdue)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + resBean.responseCode));
            }
        } catch (TimeOutException exception) {
            uMengValue=prefix+"获得工作秘钥超时"+uMengValue;
            Tools.dataCount(mContext,AppContext.event_get_work_key_err_id,TAG,uMengValue);//获取工作秘钥异常
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_work_key_err_id,uMengValue);//按照版本的错误统计;
            A.e("Initialization failed-22", exception);
            //步骤：工作秘钥错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_work_key_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException exception) {
            uMengValue=prefix+"获得工作秘钥失败，MAC校验错"+uMengValue;
            Tools.dataCount(mContext,AppContext.event_get_work_key_err_id,TAG,uMengValue);//获取工作秘钥异常
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_work_key_err_id,uMengValue);//按照版本的错误统计;
            A.e("Initialization failed-2", exception);
            //步骤： 3下载工作秘钥错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_work_key_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_work_key_error_id);
            // As in updateArgs, errorType 1 selects the phone-MAC text and any other type the 8583
            // MAC text.
            if (1 == exception.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2,mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2,mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception exception) {
            uMengValue=prefix+"获得工作秘钥异常"+uMengValue;
            Tools.dataCount(mContext,AppContext.event_get_work_key_err_id,TAG,uMengValue);//获取工作秘钥异常
            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_work_key_err_id,uMengValue);//按照版本的错误统计;
            A.e("Initialization failed-2", exception);
            //步骤：  3下载工作秘钥错误数 机具：ME30
            Tools.figureCount(mContext,AppContext.event_machines_step_1_id,AppContext.event_get_work_key_error_id,AppContext.event_machines_me30_id);
            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_get_work_key_error_id);
            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_get_work_key_error_id);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2,
                    "055?" + exception.getMessage()));//获取工作秘钥异常
           }


    }

    /**
     * Decides the step after a successful parameter update; synchronous exceptions from either
     * branch post -100 with D09.
     */
    @WorkerThread
    private void processUpdateArgs() {
        try {
            //走参数流程
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();//注入主密钥
            }
        } catch (Exception e) {
            EventBus.getDefault()
                    .post(
                            UIHelper.obtainMsg(
                                    -100, mContext.getString(R.string.error_call_dev,":D09")));
        }
    }

    /**
     * 注入主密钥
     */
    public void injectMasterKey(){
        // ISOUtils.hex2byte turns the hex master key into bytes; encMasterMsg must hold the value
        // from the latest "00" parameter reply.
        byte[] byteMasterKey = ISOUtils.hex2byte(encMasterMsg);
        //加密机密钥索引为1
        AppContext.newLandPos.disperseTMK(byteMasterKey, 1, new DisperseTMKListener() {
            @Override
            public void result(int errCode) {
                // On success the flag enables work-key failure analytics, and sign-in continues in
                // the callback.
                if(0==errCode){
                    isInjectMasterkey=true;
                    startSignIn();
                    A.i("下载主密钥成功");
                }else{
                    uMengValue=prefix+"注入主密钥失败"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_inject_master_key_err_id,TAG,uMengValue);
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_master_key_err_id,uMengValue);//按照版本的错误统计;
                    A.i("下载主密钥失败:"+AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    //步骤：  2注入主密钥失败数 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_2_id,AppContext.event_into_main_key_error_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_into_main_key_error_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_into_main_key_error_id);
                    // Injection failure posts -1 with D14 and the mapped SDK code, and ends
                    // initialization.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev,":D14") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));

                }
            }
        });

    }

    /**
     * Closes the device on the pool; errors reported by the SDK are only logged and no event is
     * posted, so callers get no result message.
     */
    @Override
    @MainThread
    public void closeDev() {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void result(int errCode) {
                        if (0 != errCode) {
                            A.i("newLand closeDevice err, :" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                        }
                    }
                });
            }
        });
    }

    /**
     * Catches exceptions thrown while starting the key import, such as during hex conversion, and
     * posts -100 with D10.
     */
    @WorkerThread
    private void startProcessSignIn(){
        try{
            processSignIn();
        }catch (Exception e){
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev,":D10")));
        }
    }

    /**
     * 过程签到
     */
    @WorkerThread
    protected void processSignIn() {


        // Both keys are converted from hex; macKey goes first and pinKey second into disperseWKey.
        byte[] byteMacKey = ISOUtils.hex2byte(macKey);
        byte[] byteTrackKey = ISOUtils.hex2byte(pinKey);
        //加密机密钥索引为1
        AppContext.newLandPos.disperseWKey(byteMacKey, byteTrackKey, 1, 3, 2, new DisperseWKeyListener() {
            @Override
            public void result(int errCode) {
                // Success moves on to reconciling the batch and trace numbers.
                if (0==errCode){
                    A.i("导入工作密钥成功");
                    processBatchNo();
                }else {
                    A.i("导入工作密钥失败:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    // 2001 and 2002 from the work-key import lead to a fresh master-key request
                    // and injection rather than a failure message, until the reload limit is
                    // reached. All other cases end the flow with error D11.
                    if((2002==errCode||2001==errCode) && injectMkNum < 3){
                        reloadArgs();
                    }else{
                        // Analytics are recorded only if this instance injected a master key, but
                        // the D11 error is posted in either case.
                        if(isInjectMasterkey){
                            uMengValue=prefix+"注入工作秘钥异常"+uMengValue;
                            Tools.dataCount(mContext,AppContext.event_inject_mac_key_err_id,TAG,uMengValue);
                            Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                            Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_mac_key_err_id,uMengValue);//按照版本的错误统计;
                            //步骤：   3注入工作密钥失败数 机具：ME30
                            Tools.figureCount(mContext,AppContext.event_machines_step_2_id,AppContext.event_into_work_key_error_id,AppContext.event_machines_me30_id);
                            Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_into_work_key_error_id);
                            Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_into_work_key_error_id);
                        }
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.error_call_dev,":D11") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                    }
                }
            }
        });
    }
    /**
     * 检测批次号 流水号
     */
    @WorkerThread
    public void processBatchNo() {
        // A different reply batch resets the trace to "000001" and adopts the reply batch. An
        // equal batch increments the trace: "000041" parses to 41 and 42 goes to
        // Tools.formatSystemTrackingNo. AppContext.batchNo must be non-null, which startSignIn
        // ensures, and a trace with non-digit characters makes Integer.parseInt throw.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            //两个批次号不同
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
        }
        //写入机具
        writeBatchNoSysNo(AppContext.batchNo+AppContext.systemTrackingNumber);
    }
    /**
     * Writes batch plus trace to slot 1, the slot startSignIn reads, so the next initialization
     * starts from these values. Success sets updateOrders, marks init success, sets the current
     * type, records the connection time and posts 100; failure posts -100 with D12.
     */
    @WorkerThread
    private void writeBatchNoSysNo(String updata){
        AppContext.newLandPos.saveUserData(1, updata, new SaveUserDataListener() {
            @Override
            public void result(int errCode) {
                // Only this branch marks initialization as successful, so every earlier failure
                // leaves the init flag as it was.
                if(0==errCode){
                    A.i("更新批次号+流水号，成功");
                    AppContext.updateOrders=true;
                    AppContext.setInitSuccess(mContext, true);
                    AppContext.setCurrDevizeType(mContext, DevizeType.ME30);
                    totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                    Tools.dataCount(mContext, "time_count1", "ME30_connection_time", totalTime);
                    EventBus.getDefault().post(UIHelper.obtainMsg(100));
                }else{
                    uMengValue=prefix+"写入批次号失败"+uMengValue;
                    Tools.dataCount(mContext,AppContext.event_inject_batch_err_id,TAG,uMengValue);//写入批次号异常
                    Tools.dataCount(mContext,AppContext.event_init_err_id, TAG,uMengValue);//激活体具的错误统计
                    Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_batch_err_id,uMengValue);//按照版本的错误统计;
                    A.i("12保存流水号失败errCode:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    //步骤：  2注入批次号失败数 机具：ME30
                    Tools.figureCount(mContext,AppContext.event_machines_step_2_id,AppContext.event_update_batch_number_error_id,AppContext.event_machines_me30_id);
                    Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_me30_id,AppContext.event_update_batch_number_error_id);
                    Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_update_batch_number_error_id);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,
                            mContext.getString(R.string.error_call_dev,":D12") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                }
            }
        });
    }
    /**
     * Counts one more master-key request, switches needUpdateMasterKey to "0" so that
     * processUpdateArgs injects the new key, and reruns updateArgs on the pool. The work is handed
     * to the pool because the caller may be an SDK listener callback.
     */
    @WorkerThread
    private void reloadArgs() {
        injectMkNum++;
        needUpdateMasterKey = "0";
        AppContext.mPool.execute(new Runnable() {//重新请求主密钥
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

}
