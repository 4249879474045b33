/*
 * Shows the 应用 tab with three entries (card-to-card transfer, balance inquiry, 利息宝) and requires a
 * bound customer before any of them. Transfer and balance inquiry also pass a device gate:
 * initSuccess, which uses initDevice and the stored device count in AppContext, then the Tools
 * initialization and check tests. Balance inquiry continues in processYECX, which either connects
 * the current Bluetooth reader or opens its swipe-and-PIN screen; for N38 it goes through reqSwipe
 * instead. Device state is kept in the static AppContext and shared with the reader tool classes.
 * Reader results come back as EventBus Message objects, which onMessage handles only between
 * onStart and onStop.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用Activity
 */
public class UIApplication extends BasicActivity implements View.OnClickListener {

    /**
     * Event id passed to Tools.dataCount on each entry click, with the entry's Chinese label as
     * the value.
     */
    private String event_id = "application_page";

    private ArrayList<FindDeviceInfoBean> mDeviceList;
    private DevizeInfo devizeInfo;
    private int isHasDevice = 0;  //是否拥有设备(0,可跳转绑定;1,可初始化;-1,申请开通)
    private MobileExtraserverModel mExtraserverModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_home);
        Tools.figureCount(this, "load_application");
        // The layout must be set before initView, because initView looks up the header and entry
        // views by id.
        initView();
    }

    private void initView() {
        //标题栏
        findViewById(R.id.tv_header_left_btn).setVisibility(View.GONE);
        TextView tvHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        tvHeaderTitle.setText("应用");
        findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);

        ImageView ivCardTrans = (ImageView) findViewById(R.id.iv_card_trans);
        ImageView ivBalance = (ImageView) findViewById(R.id.iv_balance);
        ImageView ivHqb = (ImageView) findViewById(R.id.iv_hqb);
        // All three entries share this activity as their click listener, and onClick dispatches on
        // the view id.
        ivCardTrans.setOnClickListener(this);
        ivBalance.setOnClickListener(this);
        ivHqb.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case first requires Tools.checkIsBindCustomer; if that fails, nothing else runs,
        // not even the analytics call.
        switch (v.getId()) {
            case R.id.iv_card_trans:
                //卡卡转账
                if (Tools.checkIsBindCustomer(this)) {

                    Tools.dataCount(this, event_id, "application", "卡卡转账");
                    // Device setup for the stored type starts before the gate. The && chain below
                    // stops at the first false, so when initSuccess has already opened another
                    // screen, the two Tools checks are skipped.
                    AppContext.initDevice(this, AppContext.getCurrDevizeType());

                    // Both Tools checks receive the Bluetooth DevizeInfo for the current type, and
                    // the transfer screen opens only when all three checks pass.
                    if (initSuccess() && Tools.IsInitialize(this,
                            AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)) && Tools.IsCheck(this,
                            AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))) {
                        Intent cardCardTrans = new Intent(this, UIImportCodeActivity.class);
                        startActivity(cardCardTrans);
                    }
                }
                break;
            case R.id.iv_balance:
                //余额查询
                if (Tools.checkIsBindCustomer(this)) {

                    Tools.dataCount(this, event_id, "application", "余额查询");
                    Tools.figureCount(this,"click_balance_inquiry");
                    // With no current device type, no device setup is started. initDevice opens
                    // the device list only when the user's device type string is empty or "N";
                    // otherwise this tap has no further visible effect.
                    if (AppContext.getCurrDevizeType() == DevizeType.NULL) {
                        //如果没有设备
                        initDevice();
                    } else {
                        AppContext.initDevice(this, AppContext.getCurrDevizeType());
                        if (initSuccess() && Tools.IsInitialize(this,
                                AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)) && Tools.IsCheck(this,
                                AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))) {

                            // Reached only after the same three-step gate as the transfer entry.
                            processYECX();
                        }

                    }

                }
                break;
            case R.id.iv_hqb:
                //利息宝
                if (Tools.checkIsBindCustomer(this)) {

                    Tools.dataCount(this, event_id, "application", "利息宝");
                    // This entry needs no device; both extras are read by UIHQBProfit.
                    Intent intent = new Intent(this, UIHQBProfit.class);
                    intent.putExtra("from", true);
                    intent.putExtra("isNotification", false);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Network and the initialization flag are checked first, each with its own toast and early
     * return. The current device type then picks one branch. If that reader's Bluetooth link is
     * down, the matching tools object is built from the stored Bluetooth info and asked to
     * connect, and its outcome arrives later through onMessage. If the link is up, the matching
     * swipe-and-PIN screen opens with businessType 41. Types without a branch do nothing.
     */
    private void processYECX() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        if (!AppContext.isInitSuccess()) {
            Tools.toastDeviceNotInit(this);
            return;
        }

        // N38 needs AppContext.posExist, and it then asks the reader for a card through reqSwipe
        // instead of opening a screen directly. The following if/else chain has no N38 case, so
        // nothing else runs for it.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) { //N38

            if (!AppContext.posExist) {
                Tools.showToast(this, getString(R.string.connect_device_tips));  //设备未链接
                return;
            } else {
                reqSwipe();
            }
        }
        // M35 and LD18 share the Landi tools and the Landi screen; both types use the M35 link
        // status.
        if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) { //蓝牙设备

            if (!Tools.checkBtLink(DevizeType.M35)) {
                LandiTools tools = new LandiTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tools.connect(true, 202);
            } else {
                Intent intent = new Intent(this, LDSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {

            if (!Tools.checkBtLink(DevizeType.C821)) {
                CenterBtTools tool = new CenterBtTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tool.connect(true, 202);
            } else {
                Intent intent = new Intent(this, STSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {

            if (!Tools.checkBtLink(DevizeType.ME30)) {
                NewLandTools tool = new NewLandTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tool.connect(true, 202);
            } else {
                Intent intent = new Intent(this, NLSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {

            if (!Tools.checkBtLink(DevizeType.TY)) {
                TyTools tool = new TyTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tool.connect(true, 202);
            } else {
                Intent intent = new Intent(this, TYSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {

            if (!Tools.checkBtLink(DevizeType.Qpos)) {
                QpsTools swipe = new QpsTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                swipe.connect(true, 202);
            } else {
                Intent intent = new Intent(this, QPSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {

            if (!Tools.checkBtLink(DevizeType.IC)) {
                IcTools tool = new IcTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tool.connect(true, 202);
            } else {
                Intent intent = new Intent(this, ICSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {

            if (!Tools.checkBtLink(DevizeType.DL)) {
                DongLianTools tool = new DongLianTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tool.connect(true, 202);
            } else {
                Intent intent = new Intent(this, DLSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }
        } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {

            if (!Tools.checkBtLink(DevizeType.MF)) {
                MFTools tool = new MFTools(this,
                        AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                tool.connect(true, 202);
            } else {
                Intent intent = new Intent(this, MFSwipAndPIN.class);
                intent.putExtra("businessType", 41);
                startActivity(intent);
            }

        } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
            // M188 only gets a notice toast, with no connection attempt and no screen.
            Tools.showToast(this, getString(R.string.kc_warm_yecx));
        }
    }

    /**
     * Asks the reader behind AppContext.deviceDao to wait for a card, using fixed arguments, and
     * reacts in the listener. Code 0 opens N38SwipAndPIN with businessType 41. Codes -2, -3 and -4
     * show their own error toasts, and any other code is ignored. A timeout report shows the
     * standby toast, while isTimeout(false) does nothing.
     */
    public void reqSwipe() {

        AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3, new EventListener.SwiperCardListener() {
            @Override
            public void swipeCard(int i) {
                switch (i) {
                    case 0:
                        //创建intent，跳转页面。
                        Intent intent = new Intent(UIApplication.this, N38SwipAndPIN.class);
                        intent.putExtra("businessType", 41);  //业务类型
                        startActivity(intent);
                        break;
                    case -3:
                        Tools.showToast(UIApplication.this, getString(R.string.error_amount_too_large));
                        break;
                    case -2:
                        Tools.showToast(UIApplication.this, getString(R.string.device_not_active));
                        break;
                    case -4:
                        Tools.showToast(UIApplication.this, getString(R.string.keys_error));
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    Tools.showToast(UIApplication.this, getString(R.string.pos_standby));
                }
            }
        });
    }

    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        @Override
        public void onParse(DeviceInfoListBean entity) {

            Tools.closeDialog();
            if ("00".equals(entity.errCode)) {

                if (entity.getPosList() == null || entity.getPosList().isEmpty()) {
                    //设置成未绑定机具
                    A.e("设置成未绑定机具");
                    AppContext.setDeviceIsBind(UIApplication.this, false);
                    isHasDevice = 0;
                    AppContext.setDeviceAmount(UIApplication.this, 0);
                    AppContext.setInitSuccess(UIApplication.this, false);
                    AppContext.setActivityDevice(UIApplication.this, false);
                    AppContext.setCurrDevizeType(UIApplication.this, DevizeType.NULL);
                    return;
                } else {
                    mDeviceList = entity.getPosList();

                    //优先初始化本地存储的设备,如果设备未初始化，或者本地没有存相关数据，则循环全部重新赋值
                    if (TextUtils.isEmpty(AppContext.getSn()) || TextUtils.isEmpty(AppContext.getDevUniqueID())
                            || TextUtils.isEmpty(AppContext.getDevName()) || AppContext.getCurrDevizeType() == DevizeType.NULL) {
                        for (FindDeviceInfoBean data : mDeviceList) {
                            AppContext.setSn(UIApplication.this, data.getPosSn());//保存SN
                            AppContext.setCurrDevizeType(UIApplication.this, DevizeType.getDevizeTypeFromName(data.getType()));  //根据名称保存设备类型
                            devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                            devizeInfo.setName(AppContext.getDevName());
                            AppContext.setDeviceInfo(false, devizeInfo, UIApplication.this);
                            if (!TextUtils.isEmpty(data.getPosMac())) {
                                //保存设备mac和名称到本地
                                AppContext.setMachineUniqueID(UIApplication.this, data.getPosMac());
                                AppContext.setDevName(UIApplication.this,data.getPosName());
                                isHasDevice = 1;
                                return;
                            } else {
                                isHasDevice = -1; //设置成未申请、未绑定设备
                            }
                        }
                    } else {
                        //使用本地缓存的设备
                        A.e("使用本地存储的设备信息");
                        A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
                        A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
                        A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
                        A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());

                        isHasDevice = 1;
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        AppContext.setDeviceInfo(false, devizeInfo, UIApplication.this);
                        return;
                    }
                }
            }

        }
    };


    /**
     * Returns true only when the current device may be used; every false path has already shown a
     * notice or opened another screen. For N38 the method needs a connected reader and finished
     * initialization, and if initialization is not finished it opens InitializationN38. N38 never
     * reaches the count check below, because it returns in every case. Other types must pass
     * initDevice and then the count check.
     */
    private boolean initSuccess() {
        //判断设备是否初始化
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {   //N38设备
            if (!AppContext.posExist) {
                Tools.showNotify(this, getString(R.string.connect_device_tips));  //设备未链接
                return false;
            } else {
                if (AppContext.isInitSuccess()) {
                    return true;
                } else {
                    startActivity(new Intent(this, InitializationN38.class));
                    return false;
                }
            }
        } else {   //其他类型的设备是否已绑定
            if (!initDevice()) {
                return false;
            }
        }

        //验证绑定的设备数量
        if (initDevice()) {
            // Exactly one bound device returns true. A count of -1 opens the device list with
            // isShow true. A count of 0 marks the device unbound and opens the list with isShow
            // false. Any other count, for example 2, matches neither branch, so the list opens
            // without an isShow extra and false is returned.
            if (AppContext.getDeviceAmount() != 1) {   //没有或则绑定了多台
                Intent intent = new Intent();
                intent.setClass(this, UIDeviceList.class);
                if (AppContext.getDeviceAmount() == -1) {
                    intent.putExtra("isShow", true);
                } else if (AppContext.getDeviceAmount() == 0) {
                    // 设置设备未绑定
                    AppContext.setDeviceIsBind(this, false);
                    intent.putExtra("isShow", false);
                }
                startActivity(intent);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

    /**
     * The user's device types are a comma-separated string, and an empty string or "N" means none;
     * in that case the device list opens and false is returned. Otherwise the method returns true.
     * If the split gives one entry, such as "ME30", it sets AppContext.isBindOneDevice. With
     * "ME30,TY" (two entries) the flag stays as it was, since this method never clears it.
     */
    private boolean initDevice() {
        if (!TextUtils.isEmpty(AppContext.getUserDevizeType()) && !"N".equals(AppContext.getUserDevizeType())) {
            String[] ss = AppContext.getUserDevizeType().split(",");

            if (ss.length == 1) {
                //如果只绑定了一台机具
                A.i("only one device:" + ss[0]);
                AppContext.isBindOneDevice = true;
            }
            return true;
        } else {
            Intent intent = new Intent(this, UIDeviceList.class);
            startActivity(intent);
            return false;
        }
    }

//================================友盟统计====================================//
    @Override
    protected void onResume() {
        // Umeng page and session tracking. onPageStart here pairs with onPageEnd in onPause under
        // the same getLocalClassName key.
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName()); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so onMessage only receives posts made
        // while the page is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles reader results on the main thread. For the failure codes msg.obj is cast to String,
     * so whoever posts them must put a String reason there. -100 (initialization) and -2 (sign-in)
     * also clear the initialization flag, while -300 (device open) and 818 (Bluetooth connection)
     * leave it unchanged. With AppContext.isBindOneDevice set, the failure reason is shown;
     * otherwise a generic multi-device failure appears. 100 shows success, and other codes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case -300:
                String msgString= (String) msg.obj;
                if (AppContext.isBindOneDevice){
                    Tools.showFailed(this,"设备打开失败，原因："+msgString);
                }else{
                    Tools.showFailedMultiple(this);
                }
                break;
            case -100:
                AppContext.setInitSuccess(this,false);
                String msg1= (String) msg.obj;
                if (AppContext.isBindOneDevice){
                    Tools.showFailed(this,"设备初始化失败，原因："+msg1);
                }else{
                    Tools.showFailedMultiple(this);
                }
                break;
            case 100:
                Tools.showSuc(this);
                break;
            case -2:
                AppContext.setInitSuccess(this,false);
                String msg2= (String) msg.obj;
                if (AppContext.isBindOneDevice){
                    Tools.showFailed(this,"签到失败原因"+msg2);
                }else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 818:
                String msg3= (String) msg.obj;
                if (AppContext.isBindOneDevice){
                    Tools.showFailed(this,"蓝牙连接失败，原因："+msg3);
                }else {
                    Tools.showFailedMultiple(this);
                }
                break;
        }
    }

}
