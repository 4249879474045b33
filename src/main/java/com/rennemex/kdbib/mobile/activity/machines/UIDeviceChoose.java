/*
 * Lets the user find a nearby Bluetooth card reader of the model named in AppContext.choseDevice,
 * then open, bind and initialize it. prepareSearch closes any reader that is still linked and
 * loads the SDK for the chosen model. startSearch then creates the matching BaseBlueTools helper,
 * and each device it finds arrives as a DevizeInfo event that is added to the list. Tapping a row
 * opens that device, and progress comes back as EventBus Message codes that onMessage chains
 * together: serial read (817), server binding (500 or -500), timed init retries, and init success
 * (100). After init success the device details are uploaded, UIBindList is opened and this screen
 * finishes.
 */
package com.rennemex.kdbib.mobile.activity.machines;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.AdptDeviceChoose;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.service.DevStatcSrvc;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.DeviceBindBean;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.CloseDeviceListener;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements PtrHandler so the pull-down gesture on mPtrFrame is handled here and starts a fresh
 * scan.
 */
public class UIDeviceChoose extends BaseActivity implements PtrHandler {
    /**
     * Request code handed to MPermissionUtils for the location request; the system result is
     * routed back to it through onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_LOCATION = 1;
    /**
     * mAaOut fades from transparent to opaque and mAaIn does the reverse; the instance initializer
     * gives both 500 ms and fill-after, so the notice keeps its final alpha.
     */
    private AlphaAnimation mAaOut = new AlphaAnimation(0.0F, 1.0F);
    private AlphaAnimation mAaIn = new AlphaAnimation(1.0F, 0.0F);
    @BindView(R.id.tv_notice_info)
    TextView mTvNoticeInfo;
    @BindView(R.id.tv_device_no_get_notice)
    TextView mTvNotice;
    @BindView(R.id.rv_list_view)
    RecyclerView mRcListView;
    @BindView(R.id.ptr_list_view)
    PtrClassicFrameLayout mPtrFrame;
    /**
     * Rebuilt by mFindObserver from the stored device type and name each time a bound-device list
     * is processed.
     */
    DevizeInfo devizeInfo;
    private AdptDeviceChoose mAdapter;
    /**
     * The list entry tapped last; linkingDevice sets its mode and type, and the result cases read
     * its id, name, type and mode.
     */
    private DevizeInfo choseDevice;
    /**
     * Row disabled by the previous tap; it is re-enabled when another row is tapped, so at most
     * one row is locked by tapping.
     */
    private View mVPrevListHolder;
    /**
     * Row of the current tap; it stays disabled while opening, binding or init runs, and the
     * failure cases re-enable it.
     */
    private View mVListHolder;
    /**
     * View holder of the tapped row; most result cases hide and stop its loading indicator.
     */
    private AdptDeviceChoose.ViewHolder holder;
    /**
     * Model-specific Bluetooth helper that startSearch creates anew on each search; it is used to
     * open, close and init the device, and destroy clears it.
     */
    private BaseBlueTools mBaseTools;
    /**
     * Tracks the no-device toggle; it starts false, which matches initViews fading the notice out.
     */
    private boolean isChecked;
    /******服务器******/
    private MobileExtraserverModel mMesModel;
    /**
     * 绑定成功后的倒计时，统一在界面销毁时取消
     */
    private CountDownTimer mTimer;
    /**
     * Read from the launching intent's "deviceInfo" extra in initViews.
     */
    private FindDeviceInfoBean mDeviceInfo;
    /**
     * Set from the bind response's isActivitySn and passed to UIBindList as the "IsVip" extra.
     */
    private boolean IsVip;
    /**
     * 绑定设备结果返回
     */
    private SimpleObserver<DeviceBindBean> mBindObserver = new SimpleObserver<DeviceBindBean>() {
        // A network or parse failure is posted as -500 with the exception message, so onMessage
        // shows it like a server refusal.
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-500, e.getMessage()));
        }

        @Override
        public void onParse(DeviceBindBean response) {

            Tools.closeDialog();
            // Success needs both error fields empty and then success equal to "true"; every other
            // outcome ends as a -500 message.
            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                    // Only the exact value "Y" makes IsVip true; any other value, including null,
                    // gives false.
                    IsVip = "Y".equals(response.isActivitySn);
                    if (IsVip) {
                        AppContext.setActivityDevice(UIDeviceChoose.this, true);
                    } else {
                        AppContext.setActivityDevice(UIDeviceChoose.this, false);
                    }
                    AppContext.setDeviceIsBind(UIDeviceChoose.this, true);
                    // AppContext.choseDevice here is the model-name string, not this activity's
                    // choseDevice field.
                    AppContext.setUserDevizeType(UIDeviceChoose.this, AppContext.choseDevice);
                    AppContext.setTyTag(UIDeviceChoose.this, AppContext.choseDevice);
                    AppContext.initDevice(UIDeviceChoose.this, AppContext.getCurrDevizeType());
                    /*** 发送绑定成功的消息 ***/
                    EventBus.getDefault().post(UIHelper.obtainMsg(500));
                } else {
                    // The reason stays empty when the server sends none, so the failure text then
                    // shows only its prefix.
                    String reason = "";
                    if (!TextUtils.isEmpty(response.reason)) {
                        reason = response.reason;
                        AppConfig2.logInfo("绑定失败原因--" + reason);
                    }
                    EventBus.getDefault().post(UIHelper.obtainMsg(-500, reason));
                }

            } else {
                AppConfig2.logError("response.errCode--" + response.errCode + "--response.errMsg--" + response.errMsg);
                // Fallback text used when an error code is set but errMsg is empty.
                String errMsg = "系统异常!";
                if (!TextUtils.isEmpty(response.errMsg)) {
                    errMsg = response.errMsg;
                }
                /**绑定设备返回**/
                EventBus.getDefault().post(UIHelper.obtainMsg(-500, errMsg));
            }
        }
    };
    /**
     * Used only after init success (message 100); a successful upload opens UIBindList with IsVip
     * and closes this screen, while a failure is only logged.
     */
    private SimpleObserver<BaseResponseBean> mUploadObserver = new SimpleObserver<BaseResponseBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            AppConfig2.logError("上传设备信息失败");
        }

        @Override
        public void onParse(BaseResponseBean response) {
            AppConfig2.logError("上传设备信息成功");
            Tools.closeDialog();
            Intent bindIntent = new Intent(UIDeviceChoose.this, UIBindList.class);
            bindIntent.putExtra("IsVip", IsVip);
            startActivity(bindIntent);
            finish();

        }
    };
    /**
     * Refreshes the locally stored binding from the server's device list, requested after a
     * successful bind.
     */
    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        @Override
        public void onParse(DeviceInfoListBean response) {
            AppConfig2.logError("onResume-----closeDialog");
            Tools.closeDialog();
            // Any errCode other than "00" leaves the stored state untouched; only the dialog is
            // closed.
            if ("00".equals(response.errCode)) {
                if (response.getPosList() != null && !response.getPosList().isEmpty()) {
                    AppContext.setDeviceIsBind(UIDeviceChoose.this, true);
                    AppConfig2.logError("mDevicelist========" + response.getPosList().size());
                    // The cached values are kept only when SN, unique ID, name and type are all
                    // present; if any one is missing, they are rebuilt from the list.
                    if (TextUtils.isEmpty(AppContext.getSn()) || TextUtils.isEmpty(AppContext.getMachineUniqueID()) ||
                            TextUtils.isEmpty(AppContext.getDevName())
                            || AppContext.getCurrDevizeType() == DevizeType.NULL) {
                        // Worked example: for [A with no posMac, B with posMac], A sets SN and
                        // type, then amount -1, then continues; B overwrites SN and type, stores
                        // its MAC and name, sets amount 1 and stops the loop.
                        for (FindDeviceInfoBean bean : response.getPosList()) {

                            // A visited bean with "Y" sets the activity flag, but nothing in this
                            // loop clears it.
                            if ("Y".equals(bean.getIsActivitySn())) {
                                AppContext.setActivityDevice(UIDeviceChoose.this, true);
                            }
                            AppContext.setSn(UIDeviceChoose.this, bean.getPosSn());
                            AppContext.setCurrDevizeType(UIDeviceChoose.this, DevizeType.getDevizeTypeFromName(bean.getType()));
                            AppConfig2.logError("bean.getUuid()======" + bean.getPosMac());
                            AppConfig2.logError("bean.getPosName()=======" + bean.getPosName());
                            // If every bean lacks a posMac, SN and type end up as the last bean's
                            // and the device amount stays -1.
                            if (TextUtils.isEmpty(bean.getPosMac())) {
                                AppContext.setDeviceAmount(UIDeviceChoose.this, -1);
                                continue;
                            } else {
                                AppContext.setMachineUniqueID(UIDeviceChoose.this, bean.getPosMac());
                                AppContext.setDevName(UIDeviceChoose.this, bean.getPosName());
                                devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                                devizeInfo.setName(AppContext.getDevName());
                                AppContext.setDeviceInfo(false, devizeInfo, UIDeviceChoose.this);
                                AppContext.setDeviceAmount(UIDeviceChoose.this, 1);
                                // Stops at the first bean that has a MAC, so later beans do not
                                // overwrite the stored device.
                                break;
                            }
                        }
                        AppConfig2.logError("getSn()＝＝＝＝＝＝＝" + AppContext.getSn() +
                                " MachineUniqueID: " + AppContext.getMachineUniqueID() +
                                " DevName:" + AppContext.getDevName() +
                                " CurrDevizeType: " + AppContext.getCurrDevizeType());
                    } else {
                        // All cached fields are present, so the device info is rebuilt from the
                        // stored type and name.
                        AppContext.setDeviceAmount(UIDeviceChoose.this, 1);
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        AppContext.setDeviceInfo(false, devizeInfo, UIDeviceChoose.this);
                    }
                } else {
                    // An empty or null list means nothing is bound: the bind, init and activity
                    // flags are cleared and the amount is set to 0.
                    AppConfig2.logError("设置成未绑定机具");
                    AppContext.setDeviceIsBind(UIDeviceChoose.this, false);
                    AppContext.setDeviceAmount(UIDeviceChoose.this, 0);
                    AppContext.setInitSuccess(UIDeviceChoose.this, false);
                    AppContext.setActivityDevice(UIDeviceChoose.this, false);
                }
            }
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so onEvent and onMessage receive posts only
        // while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews() {
        setTitle(R.string.device_choice);
        mDeviceInfo = (FindDeviceInfoBean) getIntent().getSerializableExtra("deviceInfo");
        mMesModel = MobileExtraserverModel.getInstance();

        // Runs before any scan, so the old reader is closed and the chosen model's SDK is loaded
        // before startSearch uses it.
        prepareSearch();
        /**显示正在搜索的提示*/
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText(getString(R.string.machines_searching));
        // From API 23 the scan waits for fine-location permission; if it is denied, only a notice
        // is shown and no search starts here.
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
            MPermissionUtils.requestPermissionsResult(UIDeviceChoose.this, MY_PERMISSIONS_REQUEST_CALL_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new MPermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            startSearch();

                        }

                        @Override
                        public void onPermissionDenied() {
                            Tools.showNotify(UIDeviceChoose.this, "定位未授权");
                        }
                    });
        } else {
            startSearch();
        }
        // Wires pull-to-refresh to this activity, and the header's last-update time is keyed on
        // this object.
        mPtrFrame.setPtrHandler(UIDeviceChoose.this);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mAdapter = new AdptDeviceChoose(UIDeviceChoose.this);
        mRcListView.setLayoutManager(new LinearLayoutManager(this));
        mRcListView.setAdapter(mAdapter);
        /**动画使用*/
        mTvNotice.startAnimation(mAaIn);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

        // Allows a pull only when the list content is scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Clears old results first so devices are not listed twice; startSearch then builds a new
        // helper and scans again.
        mAdapter.clear();
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText(getString(R.string.machines_searching));
        startSearch();
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_device_choose;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets MPermissionUtils call the granted or denied listener that initViews
        // registered.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @OnClick({R.id.cb_no_device})
    public void onClick(View v) {

        // The base class handling runs first, then the no-device toggle is handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cb_no_device:
                // Example: first click, isChecked is false, so mAaOut fades the notice in and
                // isChecked becomes true; the next click fades it out again.
                if (isChecked) {
                    mTvNotice.startAnimation(mAaIn);
                } else {
                    mTvNotice.startAnimation(mAaOut);
                }
                isChecked = !isChecked;
                break;


            default:
                break;
        }

    }

    /**
     * 机具列表选择：
     * 1、未绑定：打开设备后去绑定
     * 2、已绑定：关闭当前设备后重新打开选中的设备
     */
    public void onItemClick(int position) {
        // Ends any running pull-refresh indicator before the device is opened.
        mPtrFrame.refreshComplete();
        choseDevice = mAdapter.getDevizeInfo(position);
        if (mVPrevListHolder != null) {
            mVPrevListHolder.setEnabled(true);
        }
        // The tapped row is disabled so it can't be tapped again while its request is running.
        mVListHolder = mRcListView.getLayoutManager().findViewByPosition(position);
        mVListHolder.setEnabled(false);
        holder = (AdptDeviceChoose.ViewHolder) mRcListView.getChildViewHolder(mVListHolder);
        AppConfig2.logError(choseDevice.getName() + "---" + choseDevice.getId() + "---" + AppContext.isDeviceIsBind());

        // When nothing is bound, linkingDevice opens the device for binding; when a device is
        // bound, the current device is closed and the chosen one is reopened. Both paths continue
        // when message 817 arrives.
        if (!AppContext.isDeviceIsBind()) {
            AppConfig2.logError("去绑定");
            linkingDevice();
        } else {
            AppConfig2.logError("去初始化前打开设备---" + choseDevice.devizeType);
            mBaseTools.closeDev();
            mBaseTools.startOpenDev(choseDevice);
        }
        // Remembered so the next tap can re-enable this row.
        mVPrevListHolder = mVListHolder;
    }

    private void linkingDevice() {
        // The mode is always Bluetooth. The type comes from the model name, for example "TY711"
        // gives TY; names not in the switch keep the type the adapter supplied.
        choseDevice.setDevizeMode(DevizeMode.BLUETOOTH);
        switch (AppContext.choseDevice) {
            case "M35":
            case "M35P":
            case "M35p":
                choseDevice.setDevizeType(DevizeType.M35);
                break;
            case "LD18":
            case "M18":
                choseDevice.setDevizeType(DevizeType.LD18);
                break;
            case "C821":
            case "C821e":
            case "C821E":
                choseDevice.setDevizeType(DevizeType.C821);
                break;
            case "I21B":
            case "M7":
                choseDevice.setDevizeType(DevizeType.IC);
                break;
            case "P27":
                choseDevice.setDevizeType(DevizeType.DL);
                break;
            case "A19":
                choseDevice.setDevizeType(DevizeType.Qpos);
                break;
            case "TY633":
            case "TY633V2.0":
            case "TY711":
            case "TYhestia711":
                choseDevice.setDevizeType(DevizeType.TY);
                break;
            case "MF":
            case "MF60":
                choseDevice.setDevizeType(DevizeType.MF);
                break;
            default:
                break;
        }
        AppConfig2.logError("打开" + AppContext.choseDevice);
        mBaseTools.startOpenDev(choseDevice);
    }

    private void bindDevice(String posSn, String customerNo) {
        // With no network, only a notice is shown: no dialog opens and no request is sent.
        if (!Tools.isNetAvail(getApplicationContext())) {
            Tools.showNetUnavailable(this);

            return;
        }
        // Both SN and customer number are required. The result comes back through mBindObserver as
        // message 500 or -500.
        if (!TextUtils.isEmpty(posSn) && !TextUtils.isEmpty(customerNo)) {
            Tools.showDialog(this);
            CustomerAppModel.getInstance().bindDevice(posSn, customerNo, mBindObserver);
        } else {
            Tools.closeDialog();
            Tools.showNotify(getApplicationContext(), "获取数据失败");
        }
    }

    private void prepareSearch() {

        AppConfig2.logError("搜索设备前准备工作");

        // This branch runs when the current type is M35 or LD18 with an M35 link, or whenever
        // there is an LD18 link.
        if ((AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) &&
                Tools.checkBtLink(DevizeType.M35) ||
                Tools.checkBtLink(DevizeType.LD18)) {

            // Only the first branch whose condition matches closes anything; this one closes the
            // reader through landiMPOS.
            AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    AppConfig2.logInfo("close the M35 bluetooth .");
                }
            });

        } else if (AppContext.getCurrDevizeType() == DevizeType.C821 && Tools.checkBtLink(DevizeType.C821)) {

            // A linked C821 is stopped through the shared controller.
            AppContext.controller.stop();
            AppConfig2.logInfo("close the C821 bluetooth .");

        } else if (AppContext.getCurrDevizeType() == DevizeType.ME30 &&
                AppContext.posExist) {

            // ME30 is closed only when posExist is set; a non-zero return code is logged with its
            // mapped message.
            AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                @Override
                public void result(int returnCode) {

                    if (returnCode == 0) {
                        AppConfig2.logInfo("close the ME30 bluetooth .");
                    } else {
                        AppConfig2.logInfo("close the ME30 bluetooth failed eventId:"
                                + AppContext.msgCodeMap.getByCode(returnCode, CodeType.NL));
                    }
                }
            });

        } else if (AppContext.getCurrDevizeType() == DevizeType.TY &&
                AppContext.lfMposApi != null) {

            // TY close results are ignored, because both callbacks are empty.
            AppContext.lfMposApi.TYMposCloseDevice(new com.cylalix.lfmposlib.listener.CloseDeviceListener() {

                @Override
                public void closeSucc() {
                }

                @Override
                public void onError(int arg0, String arg1) {

                }
            });

        } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos && AppContext.qpos != null) {

            // A Qpos reader is disconnected only when its handle exists.
            AppContext.qpos.disconnectBT();

        } else if (AppContext.getCurrDevizeType() == DevizeType.IC && AppContext.AcApi != null) {

            AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }
            });
        } else if (AppContext.getCurrDevizeType() == DevizeType.DL && AppContext.dlController != null) {

            AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {

                @Override
                public void closeSucc() {
                }

            });
        } else if (AppContext.getCurrDevizeType() == DevizeType.MF && AppContext.mfapi != null) {
            // For MF, nothing is closed; the type is only logged.
            AppConfig2.logInfo("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());

        }

        // The second chain loads the SDK for the chosen model. "NULL" means no model was chosen,
        // so no unsupported notice is shown for it.
        AppConfig2.logInfo("chooseDev" + AppContext.choseDevice);
        // This accepts the same model names that linkingDevice maps. Both lists
        // need to be kept in step with startSearch.
        if ("M35".equals(AppContext.choseDevice) ||
                "M35P".equals(AppContext.choseDevice) ||
                "M35p".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.M35);

        } else if ("M18".equals(AppContext.choseDevice) ||
                "LD18".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.LD18);

        } else if ("N38".equals(AppContext.choseDevice)) {

            // N38 and M188 are initialized here, but startSearch has no branch for them and shows
            // the unsupported notice.
            AppContext.initDevice(this, DevizeType.N38);

        } else if ("C821".equals(AppContext.choseDevice) ||
                "C821e".equals(AppContext.choseDevice) ||
                "C821E".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.C821);

        } else if ("ME30".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.ME30);

        } else if ("M188".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.M188);

        } else if ("TY633".equals(AppContext.choseDevice) ||
                "TY633V2.0".equals(AppContext.choseDevice) ||
                "TY711".equals(AppContext.choseDevice) ||
                "TYhestia711".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.TY);

        } else if ("A19".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.Qpos);

        } else if ("I21B".equals(AppContext.choseDevice)
                || "M7".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.IC);

        } else if ("P27".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.DL);

        } else if ("MF60".equals(AppContext.choseDevice) ||
                "MF".equals(AppContext.choseDevice)) {

            AppContext.initDevice(this, DevizeType.MF);
        } else if (!"NULL".equals(AppContext.choseDevice)) {

            Tools.showNotify(getApplicationContext(), "不支持此机具");

        }

    }

    private void startSearch() {

        AppConfig2.logError("开始搜索设备");

        // Picks the helper class and the search key from the model name; for example, "C821e"
        // gives CenterBtTools searching for "C821".
        if ("M35".equals(AppContext.choseDevice) ||
                "M35P".equals(AppContext.choseDevice) ||
                "M35p".equals(AppContext.choseDevice)) {

            mBaseTools = new LandiTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("M35");

        } else if ("M18".equals(AppContext.choseDevice) || "LD18".equals(AppContext.choseDevice)) {

            mBaseTools = new LandiTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("LD18");

        } else if ("C821".equals(AppContext.choseDevice) ||
                "C821e".equals(AppContext.choseDevice) ||
                "C821E".equals(AppContext.choseDevice)) {

            mBaseTools = new CenterBtTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("C821");

        } else if ("ME30".equals(AppContext.choseDevice)) {

            mBaseTools = new NewLandTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("ME30");

        } else if ("TY633".equals(AppContext.choseDevice) ||
                "TY633V2.0".equals(AppContext.choseDevice)) {

            // The TY633 names and the TY711 names share TyTools but search under different keys,
            // "TY" and "TY711".
            mBaseTools = new TyTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("TY");

        } else if ("TY711".equals(AppContext.choseDevice) ||
                "TYhestia711".equals(AppContext.choseDevice)) {

            mBaseTools = new TyTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("TY711");

        } else if ("A19".equals(AppContext.choseDevice)) {

            // A19 uses QpsTools with the search key "MPOS".
            mBaseTools = new QpsTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("MPOS");

        } else if ("I21B".equals(AppContext.choseDevice) ||
                "M7".equals(AppContext.choseDevice)) {

            mBaseTools = new IcTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("AC");

        } else if ("P27".equals(AppContext.choseDevice)) {

            mBaseTools = new DongLianTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("P27");

        } else if ("MF60".equals(AppContext.choseDevice) ||
                "MF".equals(AppContext.choseDevice)) {
            mBaseTools = new MFTools(UIDeviceChoose.this);
            mBaseTools.startSearchBlueTooth("MF60");
        } else if (!"NULL".equals(AppContext.choseDevice)) {

            // For an unsupported model, mBaseTools keeps its previous value, which is null on the
            // first search.
            Tools.showNotify(getApplicationContext(), "不支持此机具");

        }
    }

    /********************************************
     * **************** 消息接受 */

    /**
     * 处理搜索到的设备消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DevizeInfo deviceInfo) {
        // Each found device is appended to the list; message 200 later reports whether any were
        // found.
        mAdapter.addDevize(deviceInfo);
    }

    /**
     * 各种状态显示已经状态更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        // Codes come from the bind observer and the device helpers; failure codes re-enable the
        // tapped row so the user can retry.
        switch (msg.what) {

            // Init parameters were updated: only the flag is stored, and the UI is unchanged.
            case 1:
                //更新参数成功的处理
                AppContext.setUpdateArgsSucc(UIDeviceChoose.this, true);
                break;
            case -1: //更新参数失败的处理
                // Parameter update failed: the device info is stored with the flag true and a
                // DevizeInfo that holds only type and mode, and the failure reason is shown.
                mVListHolder.setEnabled(true);
                AppContext.setUpdateArgsSucc(UIDeviceChoose.this, false);
                AppContext.setDeviceInfo(true, new DevizeInfo(choseDevice.getDevizeType(),
                        choseDevice.getDevizeMode()), UIDeviceChoose.this);
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("设备初始化失败，原因：" + msg.obj);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case 100: //初始化成功
                AppConfig2.logInfo("初始化成功返回");
                /**上传设备信息到服务器**/
                if (!Tools.isNetAvail(getApplicationContext())) {
                    Tools.showNetUnavailable(this);
                    // Returns before the status text and the timer are touched, so the countdown
                    // keeps retrying init.
                    return;
                }
                // The dialog is closed in mUploadObserver.onParse, which also leaves this screen.
                Tools.showDialog(this);
                AppConfig2.logError("上传信息--" + choseDevice.getName());
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(), choseDevice.getId(), choseDevice.getName(), mUploadObserver);

                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("机具初始化成功");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                // Cancelling here stops further startInit retries once init has succeeded.
                if (mTimer != null) {
                    /***取消倒计时*/
                    mTimer.cancel();
                    mTimer = null;
                }
                break;
            case 200:

                // Scan finished: the text depends on whether any device was added, and the pull
                // indicator is then ended.
                if (mAdapter.mDataList.size() > 0) {
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("搜索设备完成");
                } else {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("未发现设备，请下拉重试");
                }
                mPtrFrame.refreshComplete();
                break;
            // Binding is in progress: only the text and the indicator change.
            case 300:
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("正在绑定设备");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case 500:
                //绑定设备成功的消息处理,获取用户绑定的设备
                AppContext.setDeviceIsBind(UIDeviceChoose.this, true);
                // Stores the chosen device's id and name as the bound machine ID and name, then
                // starts DevStatcSrvc.
                AppContext.setUserDevizeType(UIDeviceChoose.this, AppContext.choseDevice);
                AppContext.setMachineUniqueID(UIDeviceChoose.this, choseDevice.getId());
                AppContext.setDevName(UIDeviceChoose.this, choseDevice.getName());
                startService(new Intent(UIDeviceChoose.this, DevStatcSrvc.class));

                /**设置绑定成功后显示的信息**/
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText(R.string.machines_bind_success);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();

                // Refreshes the binding through mFindObserver and uploads the device through
                // mbindUploadObserver, which only logs; the countdown started next then drives
                // init retries.
                mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(), choseDevice.getId(), choseDevice.getName(), mbindUploadObserver);
                /**开始倒计时*/

                mTimer.start();

                break;
            case -500:
                /***绑定设备返回**/
                mVListHolder.setEnabled(true);

                // The reason may be an empty string when the server gave none.
                String bindFailReason = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("绑定设备失败，原因：" + bindFailReason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();

                break;
            case 817:
                /**已获取sn：已绑定则初始化设备，否则去绑定设备**/
                mTvNoticeInfo.setTextColor(Color.BLACK);
                // The serial number is read: a bound device goes straight to init, otherwise it is
                // bound first with the stored SN and customer number.
                if (AppContext.isDeviceIsBind()) {
                    mTvNoticeInfo.setText("正在初始化设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    // Init results come back as 100, -100, -1 or -2.
                    mBaseTools.startInit();
                } else {
                    mTvNoticeInfo.setText("正在绑定设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    AppConfig2.logInfo("获取sn成功，去绑定机具");
                    bindDevice(AppContext.getSn(), AppContext.getCustomerNo());
                }
                break;
            case 818:
                // Opening the device failed: the row is re-enabled and the reason is shown.
                mVListHolder.setEnabled(true);
                String openFailReason = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("打开设备失败，原因：" + openFailReason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case -100:
                // Init failed: the init flag is cleared and the reason is shown in red.
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(UIDeviceChoose.this, false);
                String initFailReason = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("设备初始化失败，原因：" + initFailReason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case -300:
                // Only the row is re-enabled; the status text stays as it was.
                mVListHolder.setEnabled(true);
                break;
            case -2:
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(UIDeviceChoose.this, false);
                String signInFailReason = (String) msg.obj;
                AppConfig2.logError("返回初签到失败原因" + signInFailReason);
                // The failure text is shown only when the reason is non-null and does not contain
                // the bind_dev_delay10 text; otherwise the countdown's own text stays.
                if (signInFailReason != null &&
                        !signInFailReason.contains(getString(R.string.bind_dev_delay10))) {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("设备初始化失败，原因：" + msg.obj);
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                }
                break;

            default:
                break;

        }

    }

    @Override
    public void destroy() {
        // The timer is cancelled so its ticks don't call startInit after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mBaseTools != null) {
            // Stops the scan using the model name, then drops the helper.
            mBaseTools.stopSearchBlueTooth(AppContext.choseDevice);
        }
        mBaseTools = null;
    }

    /**
     * The result of the post-bind upload is only logged; navigation happens only through
     * mUploadObserver after init succeeds.
     */
    private SimpleObserver<BaseResponseBean> mbindUploadObserver = new SimpleObserver<BaseResponseBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            AppConfig2.logError("上传设备信息失败");
        }

        @Override
        public void onParse(BaseResponseBean response) {
            AppConfig2.logError("上传设备信息成功");
        }
    };

    /**
     * 绑定成功后的倒计时，每10秒重试一次初始化，统一在界面销毁时取消
     */
    {
        // Instance initializer: it runs for each new activity before the constructor body. mTimer
        // has no field initializer, so the timer built here is kept.
        mAaOut.setDuration(500);
        mAaOut.setFillAfter(true);
        mAaIn.setDuration(500);
        mAaIn.setFillAfter(true);
        // Counts down 51 seconds with one tick per second and is started by message 500.
        mTimer = new CountDownTimer(51 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 41500 ms left gives 41.
                long seconds = millisUntilFinished / 1000;
                AppConfig2.logInfo("秒数---" + seconds);

                mTvNoticeInfo.setText(getString(R.string.machines_bind_success1, seconds));
                // Retries init whenever the whole seconds left end in 1, for example 41, 31, 21,
                // 11 and 1.
                if (seconds % 10 == 1) {
                    mBaseTools.startInit();
                }

            }

            @Override
            public void onFinish() {
                // When the countdown ends, the text depends on whether any retry set the
                // init-success flag.
                if (!AppContext.isInitSuccess()) {
                    mTvNoticeInfo.setText("终端初始化失败，请点击重试");
                } else {
                    mTvNoticeInfo.setText(getString(R.string.machines_bind_success));
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        //页面开始统计
        MobclickAgent.onPageStart(getLocalClassName());

        // Analytics page timing is opened here and closed in onPause, named by the activity's
        // local class name.
        MobclickAgent.onResume(this);


    }

    @Override
    protected void onPause() {
        super.onPause();
        //页面结束统计
        MobclickAgent.onPageEnd(getLocalClassName());

        // Ends the page timing that onResume started.
        MobclickAgent.onPause(this);


    }
}
