/*
 * Drives the screen that finds a Bluetooth card terminal of type M188 and binds or initializes it.
 * A Bluetooth scan started in initViews (or by pull-to-refresh) posts each found DevizeInfo into
 * the list and ends with a Message of code 200. Tapping a row records the device, its row view and
 * ViewHolder, then opens the device (if not yet bound) or initializes it. BBTools and the server
 * observers report progress as EventBus Messages whose what code onMessage switches on to update
 * the notice text and the tapped row's loading icon. Bind success (500) starts a 51-second timer
 * that re-runs init; init success (100) uploads device info, whose reply opens UIBindList and
 * finishes the page.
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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.AdptDeviceChoose;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.bbpos.BBTools;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.service.DevStatcSrvc;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.DeviceBindBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * desc : 激活机具界面
 */
public class UIDeviceChooseForM188 extends BaseActivity implements PtrHandler {

    /**
     * Assigned directly by UIDeviceChooseForM188_ViewBinding from the same package, so this and
     * the other bound fields must not be private.
     */
    @BindView(R.id.tv_notice_info)
    TextView                   mTvNoticeInfo;
    @BindView(R.id.rv_list_view)
    RecyclerView               mRcListView;
    @BindView(R.id.ptr_list_view)
    PtrClassicFrameLayout      mPtrFrame;
    @BindView(R.id.tv_device_no_get_notice)
    TextView                   mTvNotice;
    /**
     * Row view of the device being worked on; onItemClick disables it and the failure codes in
     * onMessage re-enable it so the user can retry.
     */
    private View                                    mVListHolder;
    /**
     * Row picked before the current one, re-enabled on the next tap so only the newest row stays
     * disabled.
     */
    private View                                    mVPrevListHolder;
    private AdptDeviceChoose                        mAdapter;
    /**
     * Fades a view from invisible to fully visible over 500 ms; fillAfter keeps the final alpha
     * once it ends.
     */
    private AlphaAnimation                          mAaOut    = new AlphaAnimation(0f, 1f);
    /**
     * Reverse fade, from fully visible to invisible over 500 ms, also keeping its end state.
     */
    private AlphaAnimation                          mAaIn     = new AlphaAnimation(1f, 0f);
    /**
     * Full turn about the view's own center, one second per turn, repeating without end because
     * the repeat count is -1.
     */
    private RotateAnimation                         mRaImage  = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * True while the "no device" hint is shown; flipped on each click of cb_no_device.
     */
    private boolean                                 isChecked;
    /**
     * Set only in startSearch when the chosen type is "M188", so it stays null for any other type
     * and before the first search.
     */
    private BaseBlueTools                           mBaseTools;
    private FindDeviceInfoBean                      mDeviceInfo;
    /**
     * Device tapped in onItemClick; onMessage reads its id and name when saving and uploading.
     */
    private DevizeInfo                              choseDevice;
    private CountDownTimer                          mTimer;
    private MobileExtraserverModel                  mMesModel;
    private SimpleObserver<DeviceBindBean>          mBindObserver;
    private SimpleObserver<BaseResponseBean>        mUploadObserver;
    private SimpleObserver<BaseResponseBean>        mbindUploadObserver;
    /**
     * ViewHolder of the tapped row; most onMessage cases hide and stop its loading icon, so they
     * expect onItemClick to have run.
     */
    private AdptDeviceChoose.ViewHolder             holder;
    /**
     * Filled from the bind reply's isActivitySn flag and passed as the "IsVip" extra to
     * UIBindList.
     */
    private boolean                                 IsVip;

    /**
     * Builds the animations, the timer and the three observers; none of them touches a view until
     * they run later, after initViews has bound the views.
     */
    public UIDeviceChooseForM188() {
        mAaOut.setDuration(500);
        mAaOut.setFillAfter(true);
        mAaIn.setDuration(500);
        mAaIn.setFillAfter(true);
        mRaImage.setDuration(1000);
        mRaImage.setRepeatCount(-1);
        //绑定成功后启动此计时器
        mTimer = new CountDownTimer(51000, 1000) {// 51秒倒计时

            @Override
            public void onTick(long millisUntilFinished) {
                //倒计时期间每10秒重新初始化一次机器
                long leftTime = millisUntilFinished / 1000;
                A.i("秒数---" + leftTime);
                mTvNoticeInfo.setText(getString(R.string.machines_bind_success1, leftTime));
                // Matches left times ending in 1, e.g. 41, 31, 21, 11 and 1, so init is retried
                // about every ten seconds while the timer runs.
                if (leftTime % 10 == 1) {
                    mBaseTools.startInit();
                }

            }

            @Override
            public void onFinish() {
                // At the end only a failure text is shown, and only if the init-success flag is
                // still false.
                if (!AppContext.isInitSuccess()) {
                    mTvNoticeInfo.setText("终端初始化失败，请点击重试");
                }

            }
        };

        // Handles the server reply to bindDevice and turns it into a 500 or -500 Message for
        // onMessage.
        mBindObserver = new SimpleObserver<DeviceBindBean>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A network or parse failure is shown through the same -500 path as a rejected
                // bind.
                EventBus.getDefault().post(UIHelper.obtainMsg(-500, getString(R.string.error_final_server)));
            }

            @Override
            public void onParse(DeviceBindBean obj) {
                Tools.closeDialog();
                // Any error code or error message means failure; errMsg is shown when present,
                // otherwise the generic system-error text.
                if (!TextUtils.isEmpty(obj.errCode) || !TextUtils.isEmpty(obj.errMsg)) {
                    String error = "系统异常!";
                    if (!TextUtils.isEmpty(obj.errMsg)) {
                        error = obj.errMsg;
                    }
                    EventBus.getDefault().post(UIHelper.obtainMsg(-500, error));
                } else {
                    // Success must be exactly the string "true"; anything else posts -500 with the
                    // server's reason, which may be an empty string.
                    if (TextUtils.isEmpty(obj.success) || !obj.success.equals("true")) {
                        String reason = "";
                        if (!TextUtils.isEmpty(obj.reason)) {
                            reason = obj.reason;
                            A.i("绑定失败原因--" + reason);
                        }
                        EventBus.getDefault().post(UIHelper.obtainMsg(-500, reason));
                    } else {
                        // Only "Y" counts as an activity device; any other value, null included,
                        // stores false.
                        IsVip = "Y".equals(obj.isActivitySn);
                        if (IsVip) {
                            AppContext.setActivityDevice(UIDeviceChooseForM188.this,true);
                        } else {
                            AppContext.setActivityDevice(UIDeviceChooseForM188.this,false);
                        }
                        Tools.showNotify(getApplicationContext(), getString(R.string.bind_device_tips_2));

                        AppContext.setDeviceIsBind(UIDeviceChooseForM188.this, true);
                        AppContext.setUserDevizeType(UIDeviceChooseForM188.this, AppContext.choseDevice);
                        // Stores the bind state and type, initializes for the current device type,
                        // then posts 500 so onMessage saves the device and starts the timer.
                        AppContext.initDevice(UIDeviceChooseForM188.this, AppContext.getCurrDevizeType());
                        EventBus.getDefault().post(UIHelper.obtainMsg(500));
                    }
                }
            }
        };
        // Used after init succeeds (case 100); a reply opens the bind list and closes this page,
        // while an error only logs and leaves the page open.
        mUploadObserver = new SimpleObserver<BaseResponseBean>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                A.e("上传设备信息失败");

            }

            @Override
            public void onParse(BaseResponseBean obj) {
                A.e("上传设备信息成功");
                // Closes the dialog shown in case 100 before leaving the page.
                Tools.closeDialog();

                Intent intent = new Intent(UIDeviceChooseForM188.this, UIBindList.class);
                intent.putExtra("IsVip", IsVip);
                UIDeviceChooseForM188.this.startActivity(intent);
                UIDeviceChooseForM188.this.finish();

            }
        };
        /*上传设备信息，不关闭当前页*/
        mbindUploadObserver = new SimpleObserver<BaseResponseBean>() {
            // Used right after binding; failures are only logged because the timer-driven init
            // continues either way.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                A.e("上传设备信息失败");

            }

            // The page stays open here; init success later uploads again through mUploadObserver.
            @Override
            public void onParse(BaseResponseBean obj) {
                A.e("上传设备信息成功");
            }
        };
    }

    /**
     * Toggles the "no device" hint with a fade; isChecked true means it is visible, so it fades
     * out.
     */
    @OnClick({R.id.cb_no_device})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.cb_no_device) {
            if (isChecked)
                mTvNotice.startAnimation(mAaIn);
            else
                mTvNotice.startAnimation(mAaOut);
            isChecked = !isChecked;
        }

    }

    /**
     * Registering in onStart and unregistering in onStop means scan results and status Messages
     * are handled only while the page is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the passed device info, prepares the device type and starts the scan, after asking for
     * fine location on Android 6.0 and later where such permissions are granted at run time.
     */
    @Override
    public void initViews() {
        setTitle(R.string.device_choice);

        //获取激活信息，待用
        Intent intent = getIntent();
        mDeviceInfo = (FindDeviceInfoBean) intent.getSerializableExtra("deviceInfo");

        mMesModel = MobileExtraserverModel.getInstance();
        prepareSearch();

        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText("正在搜索设备...");
        // Below API 23 the permission is granted at install, so the scan starts at once.
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23)
            MPermissionUtils.requestPermissionsResult(UIDeviceChooseForM188.this, 1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new MPermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    startSearch();
                }

                @Override
                public void onPermissionDenied() {
                    Tools.showNotify(UIDeviceChooseForM188.this, "定位未授权");
                }
            });
        else
            startSearch();

        mPtrFrame.setPtrHandler(this);
        mPtrFrame.setLastUpdateTimeRelateObject(this);

        mAdapter = new AdptDeviceChoose(this);
        mRcListView.setLayoutManager(new LinearLayoutManager(this));

        mRcListView.setAdapter(mAdapter);

        // Fades the hint out at start, matching isChecked being false.
        mTvNotice.startAnimation(mAaIn);

    }

    /**
     * Drops an existing M188 Bluetooth connection before a new search, then sets up the chosen
     * type; the value "NULL" is passed over silently and any other type gets an unsupported
     * notice.
     */
    private void prepareSearch() {
        A.e("搜索设备前准备工作");
        if (AppContext.getCurrDevizeType() == DevizeType.M188 && AppContext.btBbposConnectState && null != AppContext.bTbbposCaller)
            AppContext.bTbbposCaller.disconnectBTv2();
        A.i("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
        A.i("chooseDev" + AppContext.choseDevice);
        if ("M188".equals(AppContext.choseDevice))
            AppContext.initDevice(this, DevizeType.M188);
        else if (!"NULL".equals(AppContext.choseDevice))
            Tools.showNotify(getApplicationContext(), "不支持此机具");
    }

    /**
     * Makes a new BBTools on each call, so a refresh replaces the earlier instance after
     * onRefreshBegin stops its scan.
     */
    private void startSearch() {
        A.e("开始搜索设备");
        if ("M188".equals(AppContext.choseDevice)) {
            mBaseTools = new BBTools(this);
            mBaseTools.startSearchBlueTooth("M188");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to MPermissionUtils so the listener given in initViews gets its granted
        // or denied call.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only when the list is scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    /**
     * Stops any running scan and starts a new one; the list's earlier entries are not cleared
     * here.
     */
    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText("正在搜索设备...");
        if (mBaseTools != null) {
            mBaseTools.stopSearchBlueTooth(AppContext.choseDevice);
        }
        startSearch();

    }

    /**
     * Cancels the bind timer so it no longer re-runs init, and stops the scan.
     */
    @Override
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mBaseTools != null) {
            mBaseTools.stopSearchBlueTooth(AppContext.choseDevice);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_device_choose;
    }

    /**
     * Each DevizeInfo posted by the scan is added to the list through the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DevizeInfo info) {//搜索到蓝牙设备回调
        mAdapter.addDevize(info);

    }

    /**
     * Status codes from the device tools and the bind observer, handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 200://扫描停止
                // Scan finished; the text depends on whether any device was found, and the
                // pull-to-refresh spinner is stopped either way.
                if (mAdapter.mDataList.size() > 0) {
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("搜索设备完成");
                } else {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("未发现设备，请下拉重试");
                }
                mPtrFrame.refreshComplete();

                break;
            case 300://正在绑定。。。
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("正在绑定设备");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;

            case 100://终端初始化回调
                A.i("初始化成功返回");
                // With no network the upload is skipped and the timer keeps running, so init is
                // retried.
                if (!Tools.isNetAvail(getApplicationContext())) {
                    Tools.showNetUnavailable(UIDeviceChooseForM188.this);
                    break;
                }
                Tools.showDialog(UIDeviceChooseForM188.this);
                // Uploads the terminal's id and name; the reply is handled by mUploadObserver,
                // which leaves the page.
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(), choseDevice.getId(), choseDevice.getName(), mUploadObserver);
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("机具初始化成功");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                // Cancels and drops the timer so onTick stops re-running init once it has
                // succeeded.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                break;

            // Init failed: the row is enabled again for a retry and the init-success flag is
            // cleared.
            case -100://终端初始化失败
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(UIDeviceChooseForM188.this, false);
                String initFailReason = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("设备初始化失败，原因：" + initFailReason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();

                break;

            // Saves bind state, device type, terminal id and name, starts DevStatcSrvc, uploads
            // the device info without leaving the page, then starts the 51-second init timer.
            case 500:    //绑定成功
                AppContext.setDeviceIsBind(UIDeviceChooseForM188.this, true);
                AppContext.setUserDevizeType(UIDeviceChooseForM188.this, AppContext.choseDevice);
                AppContext.setMachineUniqueID(UIDeviceChooseForM188.this, choseDevice.getId());//终端唯一id
                AppContext.setDevName(UIDeviceChooseForM188.this, choseDevice.getName()); // 设备名
                startService(new Intent(UIDeviceChooseForM188.this, DevStatcSrvc.class));
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText(R.string.machines_bind_success);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                /*绑定成功后上传终端信息*/
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(), choseDevice.getId(), choseDevice.getName(), mbindUploadObserver);
                mTimer.start();
                break;

            // Bind failed: the row is enabled again and the opened device is closed, so a new tap
            // must open it again.
            case -500://绑定设备失败
                mVListHolder.setEnabled(true);
                String error = (String) msg.obj;

                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("绑定设备失败，原因：" + error);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                mBaseTools.closeDev();
                break;

            // Device opened: a bound device goes straight to init, an unbound one is first bound
            // on the server with the SN and customer number.
            case 817://打开设备成功 Message
                mTvNoticeInfo.setTextColor(Color.BLACK);
                if (AppContext.isDeviceIsBind()) {
                    mTvNoticeInfo.setText("正在初始化设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    mBaseTools.startInit();

                } else {
                    mTvNoticeInfo.setText("正在绑定设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    A.i("获取sn成功，去绑定机具");
                    bindDevice(AppContext.getSn(), AppContext.getCustomerNo());
                }
                break;


            // Marks the args update as failed and stores a DevizeInfo made of only the chosen
            // device's type and mode.
            case -1://更新args失败
                mVListHolder.setEnabled(true);
                AppContext.setUpdateArgsSucc(UIDeviceChooseForM188.this, false); // 更新失败or还未更新
                AppContext.setDeviceInfo(true, new DevizeInfo(choseDevice.getDevizeType(), choseDevice
                        .getDevizeMode()), UIDeviceChooseForM188.this);
                break;
            case 1:    //更新args成功
                AppContext.setUpdateArgsSucc(UIDeviceChooseForM188.this, true); // 更新成功

                break;
            case 818://打开设备失败
                mVListHolder.setEnabled(true);

                String errorMessage = (String) msg.obj;
                Tools.showNotify(UIDeviceChooseForM188.this, AppContext.choseDevice + " : " + errorMessage);
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("打开设备失败，原因：" + errorMessage);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;

            // The row is enabled and the init flag cleared in every case, but the failure text
            // appears only when the reason is not null and lacks the bind_dev_delay10 text.
            case -2://初签到失败，原因含延迟提示时不显示设备初始化失败
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(UIDeviceChooseForM188.this, false);
                String signInFailReason = (String) msg.obj;
                A.e("返回初签到失败原因" + signInFailReason);
                if (null != signInFailReason && !signInFailReason.contains(getString(R.string.bind_dev_delay10))) {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("设备初始化失败，原因：" + msg.obj);
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();


                }
                break;

            // Only re-enables the row for another tap.
            case -300:
                mVListHolder.setEnabled(true);
                break;

            default:
                break;

        }

    }

    /**
     * Takes the adapter position of the tapped row, remembers that device and its row, then binds
     * it if no device is bound yet or re-initializes otherwise; it relies on a search having set
     * mBaseTools.
     */
    public void onItemClick(int position) {
        // Ends any pull-to-refresh spinner so it does not overlap the work on the chosen device.
        mPtrFrame.refreshComplete();
        choseDevice = mAdapter.getDevizeInfo(position);
        if (mVPrevListHolder != null)
            mVPrevListHolder.setEnabled(true);
        mVListHolder = mRcListView.getLayoutManager().findViewByPosition(position);
        mVListHolder.setEnabled(false);
        holder = (AdptDeviceChoose.ViewHolder) mRcListView.getChildViewHolder(mVListHolder);
        A.e(choseDevice.getName() + "---" + choseDevice.getId() + "---" + AppContext.isDeviceIsBind());
        if (!AppContext.isDeviceIsBind()) {
            A.e("去绑定");
            linkingDevice();
        } else {
            A.e("去初始化");
            mBaseTools.startInit();
        }
        // Kept so the next tap can re-enable this row.
        mVPrevListHolder = mVListHolder;
    }

    /**
     * 连接设备
     */
    private void linkingDevice() {
        // Sets Bluetooth mode and, for "M188" only, the M188 type before opening; any other chosen
        // type opens nothing.
        choseDevice.setDevizeMode(DevizeMode.BLUETOOTH);
        A.e("打开" + AppContext.choseDevice);
        switch (AppContext.choseDevice) {
            case "M188":
                choseDevice.setDevizeType(DevizeType.M188);
                mBaseTools.startOpenDev(choseDevice);
                break;
        }
    }

    /**
     * 绑定机具
     *
     * @param sn   sn
     * @param name 客户号
     */

    private void bindDevice(String sn, String name) {
        // Offline shows a notice and sends nothing; an empty SN or customer number closes any open
        // dialog and reports that data could not be fetched; otherwise the dialog shown here is
        // closed by mBindObserver when a reply is parsed.
        if (!Tools.isNetAvail(getApplicationContext())) {
            Tools.showNetUnavailable(this);
        } else {
            if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(name)) {
                Tools.closeDialog();
                Tools.showNotify(getApplicationContext(), "获取数据失败");
            } else {
                Tools.showDialog(this);
                CustomerAppModel.getInstance().bindDevice(sn, name, mBindObserver);
            }
        }

    }


}
