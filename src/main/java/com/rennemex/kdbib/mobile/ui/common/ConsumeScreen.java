/*
 * Amount-entry screen for a card payment: the user types an amount, sees the card fee, the
 * settlement fee and the amount to be received, and then starts a swipe on the bound card reader.
 * On resume it checks location, reloads the bound device list, the consumption categories and the
 * optional info row, while initViews loads the product type or the fee configuration that every
 * later calculation reads from swipData. AmountTextWatcher trims invalid input, re-decides which
 * T0/T1 settlement options the remaining quotas allow, and calls processData to compute the fees.
 * The go button checks the amount range, quotas, device state and, for non-T0 payments, a stored
 * location, and then startSwipe either asks the reader to connect or posts REQ_SUCCESS to the
 * handler, which opens the swipe screen for the current device type. The sending flag is one guard
 * shared by the network requests and the swipe flow, so each observer, dialog button and timeout
 * path clears it when it finishes.
 */
package com.rennemex.kdbib.mobile.ui.common;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennemex.kdb.mobile.dialog.CommonDialog;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseKeyboardActivity;
import com.rennemex.kdbib.mobile.bbpos.BBTools;
import com.rennemex.kdbib.mobile.bbpos.BTbbposNewSwipAndPIN;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.qpos.QPNewSwipAndPIN;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.ui.UIWeb;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.dralero.STNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.ic.ICNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.landi.LDNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.mf.MFNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.ui.n38.N38NewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsNew;
import com.rennemex.kdbib.mobile.ui.ty.TYNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ChoiceView;
import com.rennemex.kdbib.mobile.widget.TypeSpinner;
import com.rennemex.kdbib.okhttp.responseBean.ConsumeCategoryBean;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.JumpInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.ProductTypeBean;
import com.rennemex.kdbib.okhttp.responseBean.ScrollerEntity;
import com.rennemex.kdbib.okhttp.responseBean.SwipInfoShowBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.utils.ArithUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeScreen extends BaseKeyboardActivity implements View.OnClickListener, ChoiceView.OnSelectListener {
    /**
     * Shared request models: mCaModel serves the fee and optional-info requests, mMesModel the
     * device, product-type and category requests.
     */
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    private MobileExtraserverModel mMesModel = MobileExtraserverModel.getInstance();
    /**
     * Busy guard shared by the fee and product-type requests and the swipe flow. While it is true,
     * getProductTypeData and getSwipCardData refuse with a notice and startConsume does nothing;
     * the observers, the handler, the dialog buttons and the device timeout callbacks set it back
     * to false.
     */
    private boolean sending = false;
    private EditText mEtResult;
    private View mBtGoSwip;
    private TextView mTvSwipFee;
    private TextView mTvSettlementFee;
    private TextView mTvExpectedArrivalDate;
    private LinearLayout settleDate;
    private TextView mTvReceivableAmount;
    /**
     * Fee configuration from the last successful fee request. It stays null until that response
     * arrives, so until then the text watcher computes nothing and the go button only reports a
     * network problem.
     */
    private SwipInfoShowBean.Obj swipData;
    private CheckBox mCbSettleDateT0, mCbSettleDateT1;
    private RelativeLayout mRlSettleDateT0, mRlSettleDateT1;
    /**
     * Display strings for the two settlement options, taken from the fee response; t1SettleDay is
     * also the text of the confirmation dialog shown before a non-T0 payment.
     */
    private String t0SettleDay, t1SettleDay;
    private TextView mTvSettleDateT0, mTvSettleDateT1, mTvSettleRemainT0, mTvSettleRemainT1;
    /**
     * Remaining T0 and T1 quotas parsed from the fee response; showSettleDate and the text watcher
     * compare the typed amount against them.
     */
    private double t0Limit, t1Limit;
    /**
     * isT0SettleStyle decides whether processData charges a settlement fee, the two Clickable
     * flags gate the option click handlers, and the two LimitAmount flags must have at least one
     * true for the go button to proceed in the quota-checked mode.
     */
    private boolean isT0SettleStyle, t0DateClickable, t1DateClickable, hasT0LimitAmount, hasT1LimitAmount;
    private View mIvHintClose;
    /**
     * Raw text of the amount field as of the last change; the option click handlers pass it to
     * processData so they can recompute without reading the field again.
     */
    private String acc;
    /**
     * Tracks whether the amount was last at or below limitAmount; processData flips it only on a
     * crossing, so the hint line is hidden once per downward crossing.
     */
    private boolean topFlag;
    private View mVConsumeLine;
    private boolean isShowing = false;
    /**
     * Set by processSucc when the swipe screen is opened; onResume then clears the amount. Nothing
     * sets it back to false, so every later resume clears the field as well.
     */
    private boolean resetAmount = false;
    private LinearLayout chooseDate;
    /**
     * Last computed card fee in yuan, including the service-rate part; processData subtracts it
     * from the amount.
     */
    private double swipFee = 0;
    /**
     * settFee is the last computed settlement fee, also subtracted in processData; limitMin is the
     * lower bound of one payment from the fee response, checked by the go button.
     */
    private double settFee = 0, limitMin;
    private String event_id = "swipcard_pay_page";

    /**
     * Message codes for the handler: REQ_SUCCESS opens the swipe screen, REQ_FIALED shows the
     * String carried in obj.
     */
    private static final int REQ_SUCCESS = 100;
    private static final int REQ_FIALED = -100;

    private View mVline;
    private TextView mTvTypeName;
    private TextView mVFinish;
    private TypeSpinner mSinglechooser;
    private ChoiceView mSinglePicker;
    private PopupWindow mSingleWindow;
    private TextView zsName;
    private RelativeLayout zsrzRal;
    private String settleWeek;
    /**
     * Last location type reported by the Baidu listener; it is sent with statistics and prefixed
     * to locMsgErr when the AMap location fails.
     */
    private int locationCode = 1000000;//百度定位 code
    /**
     * Error text appended after "#" to the location error dialog; the AMap listener rebuilds it as
     * "<locationCode>-<AMap error code>".
     */
    private String locMsgErr = "999#";
    /**
     * Customer, device and phone summary built in initViews and attached to the permission and
     * location statistics events.
     */
    private String uMengValue = "";
    /**
     * Location error dialog, created on first use in showLocErrDialog and dismissed through
     * closeLocErrDialog.
     */
    private RigntsHintDialog dialog;
    /**
     * Kept so that locate and onDestroy can unregister this screen's listener from the shared
     * AppContext.locClient.
     */
    private BDLocationListener bdLocationListener;

    /**
     * Created during construction on the main thread, so it runs handleMessage there even when
     * reqSwipCard's callbacks post from other threads. Any message first closes the progress
     * dialog; REQ_SUCCESS clears the guard and opens the swipe screen, and REQ_FIALED clears the
     * guard and shows the message in obj, or an empty one when obj is null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            switch (msg.what) {
                case REQ_SUCCESS:
                    sending = false;
                    processSucc();
                    break;
                case REQ_FIALED:
                    sending = false;
                    String err = msg.obj == null ? "" : (String) msg.obj;
                    Tools.showNotify(ConsumeScreen.this, err);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int layoutResId() {
        return R.layout.swip_card_input_acc;
    }

    /**
     * Runs each time the screen comes back: it re-checks whether a new location fix is due, clears
     * the amount after a launched swipe, lets the N38 check dialog appear only while this screen
     * is in front, and reloads the device list, the categories for the located city and the
     * optional info row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        beginLoc();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        if (resetAmount) {
            mEtResult.setText("");
            mVConsumeLine.setVisibility(View.GONE);
        }

        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(true, ConsumeScreen.this);
        }
        mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
        // 请求消费场景编码
        mMesModel.consumeCategory(AppContext.getLocateCity(), mConsumeObserver);
        mCaModel.getoptionalInfo(AppContext.getCustomerNo(), jumOb);

    }

    /**
     * EventBus registration is tied to onStart and onStop, so onMessage only receives device
     * events while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Mirrors onResume: the N38 check dialog is turned off again when the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(false, ConsumeScreen.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * On Android M and later it asks for fine location and phone state through MPermissionUtils. A
     * grant force-closes the location error dialog and starts locating; a denial only records a
     * statistics event. Below M the permissions are granted at install, so locating starts
     * directly. The result comes back through onRequestPermissionsResult, which forwards it to
     * MPermissionUtils. Any exception here just closes the location dialog.
     */
    private void requestPer() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MPermissionUtils.requestPermissionsResult(
                        this, 1,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                        new MPermissionUtils.OnPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                closeLocErrDialog(true);
                                beginLoc();//定位
                                A.i("open permission and gps success");
                            }

                            @Override
                            public void onPermissionDenied() {

                                Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_cancel_location_on_input_amount_id, uMengValue);
                            }
                        });
            } else {
                beginLoc();//定位
            }
        } catch (Exception e) {
            Tools.closeLocationDialog();
        }
    }

    /**
     * Binds the views and starts the permission request. When no product type is stored yet it
     * asks for one instead of the fee data, and mProductObserver only stores the type, so fees are
     * loaded by getSwipCardData only when a type is already known at this point.
     */
    @Override
    public void initViews() {
        // Statistics context string: customer number, device SN, app version, phone model, SDK
        // level and Android release.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        mRlSettleDateT0 = (RelativeLayout) findViewById(R.id.rl_settle_date_t0);
        mRlSettleDateT1 = (RelativeLayout) findViewById(R.id.rl_settle_date_t1);
        mTvSettleDateT0 = (TextView) findViewById(R.id.tv_settle_date_t0);
        mTvSettleDateT1 = (TextView) findViewById(R.id.tv_settle_date_t1);
        mTvSettleRemainT0 = (TextView) findViewById(R.id.tv_settle_remain_t0);
        mTvSettleRemainT1 = (TextView) findViewById(R.id.tv_settle_remain_t1);
        mCbSettleDateT0 = (CheckBox) findViewById(R.id.cb_settle_date_t0);
        mCbSettleDateT1 = (CheckBox) findViewById(R.id.cb_settle_date_t1);

        zsName = (TextView) findViewById(R.id.consum_zs_name);
        zsrzRal = (RelativeLayout) findViewById(R.id.consum_zs_lay);
        zsrzRal.setOnClickListener(this);

        //请求定位麻烦，放到获取定位权限后启动定位方法且间隔不小于30分钟
        requestPer();

        Tools.figureCount(this, "load_trade_amount");
        //会员图标
        String customerType = AppContext.getVipFlag();
        // The VIP icon is shown for customer types "S" and "Y" only.
        if (TextUtils.equals(customerType, "S") || TextUtils.equals(customerType, "Y")) {
            findViewById(R.id.iv_vip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_vip).setVisibility(View.GONE);
        }

        String productType = AppContext.getProductType();
        Log.e("lefu", "产品类型＝＝＝＝＝＝" + productType);
        if (TextUtils.isEmpty(productType)) {
            getProductTypeData();
        } else {
            getSwipCardData();
        }
        findViewById(R.id.tv_type_name).setOnClickListener(this);
        mVline = findViewById(R.id.v_header_line);
        mVline.setVisibility(View.VISIBLE);
        mTvTypeName = (TextView) findViewById(R.id.tv_type_name);
        TextView tvBack = (TextView) findViewById(R.id.tv_header_left_btn);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_header_title);
        // Quick-pay mode changes only the title here; its other effects are in the fee limits and
        // the swipe screen choice.
        if (AppContext.isQuickPay) {
            tvTitle.setText(R.string.home_cloud_payment);
        } else {
            tvTitle.setText("刷卡支付");
        }
        mBtGoSwip = findViewById(R.id.bt_go_swip);
        mBtGoSwip.setOnClickListener(this);
        // Disabled until there is text and the fee data has loaded: onTextChanged enables it once
        // swipData exists, and afterTextChanged disables it again when the field becomes empty.
        mBtGoSwip.setEnabled(false);
        mEtResult = (EditText) findViewById(R.id.et_input_swip_acc);
        mEtResult.requestFocus();
        mEtResult.setFocusable(true);
        mEtResult.setFocusableInTouchMode(true);
        mEtResult.addTextChangedListener(new AmountTextWatcher());
        // The soft keyboard request is deferred by 800 ms on a Timer thread so it is made after
        // the activity has come up rather than during initViews.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEtResult, 0);
            }
        }, 800);
        findViewById(R.id.tv_yuan).setVisibility(View.GONE);
        mTvSwipFee = (TextView) findViewById(R.id.tv_swip_fee);
        mTvSettlementFee = (TextView) findViewById(R.id.tv_settlement_fee);
        mTvExpectedArrivalDate = (TextView) findViewById(R.id.tv_expected_arrival_date);

        settleDate = (LinearLayout) findViewById(R.id.ll_expected_arrival_date);
        chooseDate = (LinearLayout) findViewById(R.id.ll_choose_date);
        mTvReceivableAmount = (TextView) findViewById(R.id.tv_account_receivable_amount);
        // The network error row starts hidden; getSwipCardData shows it when there is no network.
        findViewById(R.id.ll_net_error).setVisibility(View.GONE);
        mVConsumeLine = findViewById(R.id.v_line_consume);
        mIvHintClose = findViewById(R.id.iv_hint_close);
        mIvHintClose.setOnClickListener(this);

        // The category popup is built now so that the category observer can fill mSinglePicker
        // when its response arrives.
        initPop();
    }

    /**
     * Builds the category picker popup once; the early return keeps a second call from replacing a
     * window that may be showing. The finish and cancel buttons go to onClick, and picker stops go
     * to endSelect.
     */
    private void initPop() {
        if (null != mSingleWindow) {
            return;
        }
        View singleView = LayoutInflater.from(this).inflate(R.layout.dialog_type_choose, null);
        mSingleWindow = new PopupWindow(singleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        mSingleWindow.setOutsideTouchable(true);

        mVFinish = (TextView) singleView.findViewById(R.id.tv_single_choose_finish);
        mVFinish.setOnClickListener(this);
        singleView.findViewById(R.id.tv_single_choose_cancel).setOnClickListener(this);
        ((TextView) singleView.findViewById(R.id.tv_single_choose_title)).setText(R.string.select_type);
        mSinglechooser = (TypeSpinner) singleView.findViewById(R.id.dp_date_picker);
        mSinglePicker = mSinglechooser.getChooser();

        mSinglePicker.setOnSelectListener(this);
    }

    @Override
    public void selecting(int id, String text, String time) {

    }

    /**
     * A stop on an entry whose gray flag is "N" enables the finish button in red; any other value
     * removes its listener and grays it, so a grayed category cannot be confirmed. runOnUiThread
     * keeps the view changes on the main thread whichever thread reports the selection.
     */
    @Override
    public void endSelect(final int id, final ScrollerEntity text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("N".equals(text.getIsGray())) {
                    mVFinish.setOnClickListener(ConsumeScreen.this);
                    mVFinish.setTextColor(getResources().getColor(R.color.main_red));
                } else {
                    mVFinish.setOnClickListener(null);
                    mVFinish.setTextColor(getResources().getColor(R.color._999999));
                }
            }
        });
    }

    /**
     * Any key pressed while the category popup is showing closes the popup and is consumed;
     * otherwise the base class handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (null != mSingleWindow && mSingleWindow.isShowing()) {
            mSingleWindow.dismiss();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取产品类型
     */
    private void getProductTypeData() {
        if (Tools.isNetAvail(this)) {
            if (sending) {
                Tools.showNotify(this, "正在请求，请稍等");
                return;
            }
            String customNo = AppContext.getCustomerNo();
            if (TextUtils.isEmpty(customNo)) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }
            if (TextUtils.isEmpty(AppContext.getLoginKey())) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }
            sending = true;
            mMesModel.getProductType(mProductObserver, customNo);
        } else {
            Tools.showNotify(this, "请检查网络");
        }
    }

    /**
     * 获取刷卡数据
     */
    private void getSwipCardData() {
        if (Tools.isNetAvail(this)) {
            findViewById(R.id.ll_net_error).setVisibility(View.GONE);
            if (sending) {
                Tools.showNotify(this, "正在请求，请稍等");
                return;
            }
            Tools.showDialog(this);
            String customNo = AppContext.getCustomerNo();
            if (TextUtils.isEmpty(customNo)) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }
            //产品类型
            String productType = AppContext.getProductType();
            if (TextUtils.isEmpty(productType)) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }
            if (TextUtils.isEmpty(AppContext.getLoginKey())) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }
            sending = true;
            if (AppContext.isQuickPay) {
                mCaModel.getFeeByQuickPay(productType, mGetFeeDataObserver);
            } else {
                mCaModel.getCustomerFeeInfo_pos(productType, mGetFeeDataObserver);
            }

        } else {
            Tools.showNotify(this, "请检查网络");
            findViewById(R.id.ll_net_error).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the bound device list. With errCode "00" and a non-empty list, local device values
     * are rebuilt from the list only when one of SN, MAC, name or current type is missing;
     * otherwise the stored values are reused. An empty list marks the customer unbound and resets
     * the type to NULL. Any other errCode changes nothing.
     */
    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        /**
         * 请求返回
         */
        @Override
        public void onParse(DeviceInfoListBean mDeviceInfo) {

            A.e("onResume-----closeDialog");
            Tools.closeDialog();

            if ("00".equals(mDeviceInfo.errCode)) {
                if (mDeviceInfo.getPosList() != null && !mDeviceInfo.getPosList().isEmpty()) {
                    AppContext.setDeviceIsBind(ConsumeScreen.this, true);
                    mDeviceList = mDeviceInfo.getPosList();
                    A.e("mDevicelist========" + mDeviceList.size());
                    //保存具体的机具信息（SN,固件编号，机具名称）
                    if (TextUtils.isEmpty(AppContext.getSn())
                            || TextUtils.isEmpty(AppContext.getMachineUniqueID())
                            || TextUtils.isEmpty(AppContext.getDevName())
                            || AppContext.getCurrDevizeType() == DevizeType.NULL) {
                        // Each entry overwrites the stored type, tags, SN and current type, and
                        // the loop stops at the first entry with a MAC. Example: [A without MAC, B
                        // with MAC] sets isHasDevice to -1 for A, then B is saved as a Bluetooth
                        // device with isHasDevice 1, so B's SN is the one kept.
                        for (FindDeviceInfoBean bean : mDeviceList) {
                            AppContext.setUserDevizeType(ConsumeScreen.this, bean.getType());
                            if ("Y".equals(bean.getIsActivitySn())) {
                                AppContext.setActivityDevice(ConsumeScreen.this, true);
                                //当机具身份标识为Y时，保存活动时间
                                if (!TextUtils.isEmpty(bean.effectTime) && !TextUtils.isEmpty(bean.expireTime)) {
                                    AppContext.setActivityTime(ConsumeScreen.this, bean.effectTime + "," + bean.expireTime);
                                }
                            }
                            // hestia711 与 711 都按 TY711 保存
                            if ("TYhestia711".equals(bean.getType()) || "TY711".equals(bean.getType())) {
                                AppContext.setTyTag(getApplicationContext(), "TY711");
                            } else {
                                AppContext.setTyTag(getApplicationContext(), bean.getType());
                                AppContext.setIcTag(getApplicationContext(), bean.getType());
                            }

                            AppContext.setSn(ConsumeScreen.this, bean.getPosSn());
                            AppContext.setCurrDevizeType(ConsumeScreen.this, DevizeType.getDevizeTypeFromName(bean.getType()));
                            A.e("bean.getUuid()======" + bean.getPosMac());
                            A.e("bean.getPosName()=======" + bean.getPosName());
                            // An entry without a MAC marks the device as present but unusable
                            // (-1); initSuccess then opens the device list with isShow true.
                            if (TextUtils.isEmpty(bean.getPosMac())) {
                                isHasDevice = -1;
                                AppContext.setDeviceAmount(ConsumeScreen.this, -1);
                            } else {
                                AppContext.setMachineUniqueID(ConsumeScreen.this, bean.getPosMac());
                                AppContext.setDevName(ConsumeScreen.this, bean.getPosName());
                                devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                                devizeInfo.setName(AppContext.getDevName());
                                devizeInfo.setId(AppContext.getMachineUniqueID());

                                AppContext.setDeviceInfo(false, devizeInfo, ConsumeScreen.this);
                                isHasDevice = 1;
                                AppContext.setDeviceAmount(ConsumeScreen.this, 1);
                                break;
                            }
                        }
                        A.e("getSn()＝＝＝＝＝＝＝" + AppContext.getSn()
                                + " MachineUniqueID: " + AppContext.getMachineUniqueID()
                                + " DevName:" + AppContext.getDevName()
                                + " CurrDevizeType: " + AppContext.getCurrDevizeType());
                    } else {
                        A.e("使用本地存储的设备信息");
                        A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
                        A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
                        A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
                        A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());
                        isHasDevice = 1;
                        AppContext.setDeviceAmount(ConsumeScreen.this, 1);
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        devizeInfo.setId(AppContext.getMachineUniqueID());

                        AppContext.setDeviceInfo(false, devizeInfo, ConsumeScreen.this);
                    }
                } else {
                    A.e("设置成未绑定机具");
                    AppContext.setDeviceIsBind(ConsumeScreen.this, false);
                    isHasDevice = 0;
                    AppContext.setDeviceAmount(ConsumeScreen.this, 0);
                    AppContext.setInitSuccess(ConsumeScreen.this, false);
                    AppContext.setActivityDevice(ConsumeScreen.this, false);
                    AppContext.setCurrDevizeType(ConsumeScreen.this, DevizeType.NULL);
                }
            }
        }
    };
    /**
     * Device list from the last "00" response; only read inside mFindObserver.
     */
    private ArrayList<FindDeviceInfoBean> mDeviceList;
    /**
     * Device state for initSuccess: 1 means a usable device, 0 means none bound and -1 means a
     * bound entry without a MAC.
     */
    private int isHasDevice = 0; // 1: 有一个有效的   0: 没有设备去绑定PosList

    /**
     * Fee response handler. With returnCode "0000" and a non-null object it stores swipData and
     * the range limits. For an "MD" product with enableT0BalanceCheck "true" it shows the T0/T1
     * chooser with the quotas; otherwise it shows the expected arrival row with an upper-limit
     * hint. Quick pay with a settlement date then overrides limitMax.
     */
    private SimpleObserver<SwipInfoShowBean> mGetFeeDataObserver = new SimpleObserver<SwipInfoShowBean>() {
        @Override
        public void onParse(SwipInfoShowBean result) {
            sending = false;
            if (TextUtils.equals(result.returnCode, "0000")) {
                swipData = result.object;
                if (null != swipData) {
                    //单笔区间
                    settleWeek = swipData.settleWeek;
                    // Range limits checked by the go button; limitMax can later be replaced by the
                    // quick-pay caps or by a confirmed category.
                    limitMax = Tools.parse(swipData.singleUpperLimit);
                    limitMin = Tools.parse(swipData.singleLowerLimit);
                    String hint1 = getString(R.string.select_limit1, Tools.amountFormat(swipData.singleLowerLimit), Tools.amountFormat(swipData.singleUpperLimit));
                    if ("true".equals(swipData.enableT0BalanceCheck)
                            && "MD".equalsIgnoreCase(AppContext.getProductType())) {
                        chooseDate.setVisibility(View.VISIBLE);
                        mEtResult.setHint(hint1);
                        t0Limit = Tools.parse(swipData.limitAmount);
                        t1Limit = Tools.parse(swipData.t1LimitAmount);
                        t0SettleDay = swipData.settleDayMD;
                        t1SettleDay = swipData.settleDayT1;
                        settleType = swipData.settleType;
                        // The DF42 value is published in AppContext for other screens.
                        AppContext.df42 = swipData.DF42;
                        // settleType chooses which option rows are visible; a value other than T0,
                        // T1 or ALL leaves both rows as the layout has them.
                        if ("T0".equals(settleType)) {
                            mRlSettleDateT0.setVisibility(View.VISIBLE);
                            mRlSettleDateT1.setVisibility(View.GONE);
                        } else if ("T1".equals(settleType)) {
                            mRlSettleDateT0.setVisibility(View.GONE);
                            mRlSettleDateT1.setVisibility(View.VISIBLE);
                        } else if ("ALL".equals(settleType)) {
                            mRlSettleDateT0.setVisibility(View.VISIBLE);
                            mRlSettleDateT1.setVisibility(View.VISIBLE);
                        }
                        showSettleDate();
                    } else {
                        mEtResult.setHint(getString(R.string.select_limit, Tools.amountFormat(String.valueOf(limitMax))));
                        settleDate.setVisibility(View.VISIBLE);
                    }

                    // Quick pay with a settlement date: in the quota-checked MD mode limitMax
                    // follows the T0 quota with a cap of 1000. Examples: quota 500 gives 500 and a
                    // limitMin-500 hint; quota 2000 gives 1000 and keeps the singleLimit hint;
                    // quota 15 gives 15; quota 10 gives 0, so every positive amount is then out of
                    // range. Outside that mode the cap is 1000.
                    if (!TextUtils.isEmpty(swipData.settleDate) && AppContext.isQuickPay) {
                        limitMax = Tools.parse(swipData.singleLimit);
                        String hint = getString(R.string.select_limit, Tools.amountFormat(swipData.singleLimit));
                        if ("true".equals(swipData.enableT0BalanceCheck)
                                && "MD".equalsIgnoreCase(AppContext.getProductType())) {
                            double limitAmount = Tools.parse(swipData.limitAmount);//t0的
                            if (limitAmount > 1000) {
                                limitMax = 1000.00;
                            } else {
                                if (limitAmount == 15) {
                                    limitMax = 15;
                                    hint = getString(R.string.select_limit2, "15.00");
                                } else if (limitAmount < 15) {
                                    limitMax = 0;
                                    hint = getString(R.string.select_limit2, "0.00");
                                } else {
                                    limitMax = limitAmount;
                                    hint = getString(R.string.select_limit1, Tools.amountFormat(String.valueOf(limitMin)), Tools.amountFormat(String.valueOf(limitMax)));

                                }
                            }
                        } else {
                            limitMax = 1000.00;
                            hint = getString(R.string.select_limit, Tools.amountFormat(String.valueOf(limitMax)));
                        }
                        mEtResult.setHint(hint);
                    }
                }
            } else {
                // A non-"0000" code shows the server message, or a fixed fallback when the message
                // is empty.
                String errorMsg = "".equals(result.returnMsg) ? "获取数据失败" : result.returnMsg;
                Tools.showNotify(ConsumeScreen.this, errorMsg);
            }
        }

        // The progress dialog opened by getSwipCardData is closed on completion; an error clears
        // the guard and asks the user to retry.
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            sending = false;
            Tools.showNotify("获取数据失败，请重试");
        }
    };

    /**
     * 获取产品类型
     */
    private SimpleObserver<ProductTypeBean> mProductObserver = new SimpleObserver<ProductTypeBean>() {
        @Override
        public void onParse(ProductTypeBean result) {
            sending = false;
            if (TextUtils.equals(result.returnCode, "0000")) {
                ProductTypeBean.Obj obj = result.object;
                if (obj != null) {
                    String productType = obj.productType;
                    if (!TextUtils.isEmpty(productType)) {
                        A.i("product type" + productType);
                        AppContext.setProductType(ConsumeScreen.this, productType);
                    }
                }
            }
        }

        @Override
        public void onCompleted() {
            Tools.closeDialog();

        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            sending = false;
            Tools.showNotify(getApplicationContext(), getString(R.string.request_prodct_type_fail));
        }
    };

    /**
     * Sets the initial option state from the quotas. Both positive: T0 selected and T1 selectable.
     * T0 at or below zero with T1 positive: T1 forced and T0 locked. Both at or below zero:
     * nothing selectable. T0 positive with T1 at or below zero matches no branch, so the flags
     * keep their current values, false on first load. Example: t0Limit 0 and t1Limit 5000 takes
     * the second branch.
     */
    private void showSettleDate() {
        mRlSettleDateT0.setOnClickListener(this);
        mRlSettleDateT1.setOnClickListener(this);
        mCbSettleDateT0.setOnClickListener(this);
        mCbSettleDateT1.setOnClickListener(this);
        mTvSettleDateT0.setText(t0SettleDay);
        mTvSettleDateT1.setText(t1SettleDay);
        if (t0Limit > 0 && t1Limit > 0) {
            mTvSettleRemainT0.setText(getString(R.string.remain_limit, Tools.amountFormat(String.valueOf(t0Limit))));
            mTvSettleRemainT1.setText(getString(R.string.remain_limit, Tools.amountFormat(String.valueOf(t1Limit))));
            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_choose);
            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
            mCbSettleDateT0.setChecked(true);
            mCbSettleDateT1.setChecked(false);
            AppContext.isT0Product = true;
            t0DateClickable = true;
            t1DateClickable = true;
            isT0SettleStyle = true;
        } else if (t0Limit <= 0 && t1Limit > 0) {
            mTvSettleRemainT0.setText(getString(R.string.remain_limit, "0.00"));
            mTvSettleRemainT1.setText(getString(R.string.remain_limit, Tools.amountFormat(String.valueOf(t1Limit))));
            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_choose);
            mCbSettleDateT0.setChecked(false);
            mCbSettleDateT1.setChecked(true);
            mCbSettleDateT0.setClickable(false);
            AppContext.isT0Product = false;
            t0DateClickable = false;
            t1DateClickable = true;
            isT0SettleStyle = false;
        } else if (t0Limit <= 0 && t1Limit <= 0) {
            mTvSettleRemainT0.setText(getString(R.string.remain_limit, "0.00"));
            mTvSettleRemainT1.setText(getString(R.string.remain_limit, "0.00"));
            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
            mCbSettleDateT0.setChecked(false);
            mCbSettleDateT1.setChecked(false);
            mCbSettleDateT0.setClickable(false);
            mCbSettleDateT1.setClickable(false);
            AppContext.isT0Product = false;
            t0DateClickable = false;
            t1DateClickable = false;
            isT0SettleStyle = false;
        }
    }

    /**
     * Both hooks name the amount field for the keyboard handling of BaseKeyboardActivity.
     */
    @Override
    public View[] filterViewByIds() {
        return new View[]{mEtResult};
    }

    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[]{mEtResult.getId()};
    }

    /**
     * 金额输入框监听
     */
    private class AmountTextWatcher implements TextWatcher {
        /**
         * regEx is a compile-time constant, so its value is inlined here even though its
         * declaration comes after pat.
         */
        private Pattern pat = Pattern.compile(regEx);
        private final static String regEx = "^[0-9]+([.]|[.][0-9]{1,2})?$";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Does nothing until swipData has loaded. Then it enables the button, refreshes the
         * arrival date, re-decides which settlement options the typed amount fits for the current
         * settleType, and updates the three fee rows.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (null != s) {
                acc = s.toString();
                if (null != swipData) {
                    mBtGoSwip.setEnabled(true);
                    try {
                        // settleDate is split on dots and its first two parts become
                        // "<part0>月<part1>日", with a red 今天 or 明天 marker when settleWeek contains
                        // that word. A value without a second part throws, and the catch below
                        // leaves the row unchanged.
                        if (swipData.settleDate != null && !TextUtils.isEmpty(swipData.settleDate)) {
                            String[] settleDate = swipData.settleDate.split("\\.");
                            String date = settleDate[0] + "月" + settleDate[1] + "日";
                            if (settleWeek != null && settleWeek.contains("今天")) {
                                mTvExpectedArrivalDate.setText(Html.fromHtml(date + "(<font color='#FF323C'>今天</font>)"));
                            } else if (settleWeek != null && settleWeek.contains("明天")) {
                                mTvExpectedArrivalDate.setText(Html.fromHtml(date + "(<font color='#FF323C'>明天</font>)"));
                            } else {
                                mTvExpectedArrivalDate.setText(date);
                            }
                            mTvExpectedArrivalDate.setTextColor(getResources().getColor(R.color._666666));
                        }
                    } catch (Exception e) {
                        A.e("show settle date exception" + e);
                    }
                    // T0 only: the amount fits while it is at or below t0Limit. Example: t0Limit
                    // 2000 and amount 2500 disable T0 and clear hasT0LimitAmount, so the go button
                    // reports an insufficient quota.
                    if ("T0".equals(settleType)) {
                        if (Tools.parse(acc) <= t0Limit) {
                            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_choose);
                            mCbSettleDateT0.setChecked(true);
                            AppContext.isT0Product = true;
                            t0DateClickable = true;
                            isT0SettleStyle = true;
                            hasT0LimitAmount = true;
                        } else {
                            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
                            mCbSettleDateT0.setChecked(false);
                            AppContext.isT0Product = false;
                            t0DateClickable = false;
                            isT0SettleStyle = false;
                            mCbSettleDateT0.setClickable(false);
                            hasT0LimitAmount = false;
                        }
                    } else if ("T1".equals(settleType)) {
                        if (Tools.parse(acc) <= t1Limit) {
                            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_choose);
                            mCbSettleDateT1.setChecked(true);
                            AppContext.isT0Product = false;
                            t1DateClickable = true;
                            isT0SettleStyle = false;
                            hasT1LimitAmount = true;
                        } else {
                            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
                            mCbSettleDateT1.setChecked(false);
                            AppContext.isT0Product = false;
                            t1DateClickable = false;
                            isT0SettleStyle = false;
                            mCbSettleDateT1.setClickable(false);
                            hasT1LimitAmount = false;
                        }
                    } else if ("ALL".equals(settleType)) {
                        // In ALL mode T0 is preferred whenever the amount fits both quotas. If it
                        // fits only T1, T1 is forced. If it fits only T0, T0 is forced and T1
                        // is disabled.
                        if (Tools.parse(acc) <= t0Limit && Tools.parse(acc) <= t1Limit) {
                            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_choose);
                            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
                            mCbSettleDateT0.setChecked(true);
                            mCbSettleDateT1.setChecked(false);
                            AppContext.isT0Product = true;
                            t0DateClickable = true;
                            t1DateClickable = true;
                            isT0SettleStyle = true;
                            hasT0LimitAmount = true;
                            hasT1LimitAmount = true;
                        } else if (Tools.parse(acc) > t0Limit && Tools.parse(acc) <= t1Limit) {
                            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
                            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_choose);
                            mCbSettleDateT0.setChecked(false);
                            mCbSettleDateT1.setChecked(true);
                            AppContext.isT0Product = false;
                            t0DateClickable = false;
                            t1DateClickable = true;
                            isT0SettleStyle = false;
                            mCbSettleDateT0.setClickable(false);
                            mCbSettleDateT1.setClickable(true);
                            hasT0LimitAmount = false;
                            hasT1LimitAmount = true;
                        } else if (Tools.parse(acc) > t0Limit && Tools.parse(acc) > t1Limit) {
                            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
                            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
                            mCbSettleDateT0.setChecked(false);
                            mCbSettleDateT1.setChecked(false);
                            AppContext.isT0Product = false;
                            t0DateClickable = false;
                            t1DateClickable = false;
                            isT0SettleStyle = false;
                            mCbSettleDateT0.setClickable(false);
                            mCbSettleDateT1.setClickable(false);
                            hasT0LimitAmount = false;
                            hasT1LimitAmount = false;
                        } else if (Tools.parse(acc) <= t0Limit && Tools.parse(acc) > t1Limit) {
                            mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_choose);
                            mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_cannot_choose);
                            mCbSettleDateT0.setChecked(true);
                            mCbSettleDateT1.setChecked(false);
                            AppContext.isT0Product = true;
                            t0DateClickable = true;
                            t1DateClickable = false;
                            isT0SettleStyle = true;
                            mCbSettleDateT0.setClickable(true);
                            mCbSettleDateT1.setClickable(false);
                            hasT0LimitAmount = true;
                            hasT1LimitAmount = false;
                        }
                    }
                    // "0.01" skips processData and shows zero fees with the full 0.01 receivable;
                    // any other non-empty text goes through processData, and empty text resets the
                    // rows to zero.
                    if (!"".equals(acc)) {
                        if ("0.01".equalsIgnoreCase(acc)) {
                            mTvSwipFee.setText("0.00" + "元");
                            mTvSwipFee.setTextColor(getResources().getColor(R.color._999999));
                            mTvSettlementFee.setText("0.00" + "元");
                            mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                            mTvReceivableAmount.setText("0.01" + "元");
                            mTvReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        } else {
                            String warm = getString(R.string.exceeding_hint_one, Tools.amountFormat(swipData.limitAmount));
                            Spanned sp = Html.fromHtml(warm);
                            SpannableString sps = new SpannableString(sp);
                            int len = sp.length();
                            sps.setSpan(new MyClickableSpan(), len - 6, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            processData(swipData, acc);
                        }
                    } else {
                        mTvSwipFee.setText("0.00" + "元");
                        mTvSwipFee.setTextColor(getResources().getColor(R.color._999999));
                        mTvSettlementFee.setText("0.00" + "元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                        mTvReceivableAmount.setText("0.00" + "元");
                        mTvReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    }
                }
            }
        }

        /**
         * When the whole text no longer matches the pattern, the last character is removed. That
         * edit runs the watcher again, so the shorter text is checked in turn. Example: "12.345"
         * becomes "12.34"; "." becomes "", and that nested call disables the button and restores
         * the "--月--日" placeholder.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (null != editable) {
                String str = editable.toString();
                int len = str.length();
                if (len > 0) {
                    //验证输入的是否为数字格式，如果执行失败就删除一位
                    boolean isNumber = pat.matcher(str).find();
                    if (!isNumber) {
                        editable.delete(len - 1, len);
                    }
                }
                if ("".equals(str)) {
                    mBtGoSwip.setEnabled(false);
                    mTvExpectedArrivalDate.setText("--月--日");
                    mTvExpectedArrivalDate.setTextColor(getResources().getColor(R.color._999999));
                }
            }
        }
    }

    /**
     * Computes the card fee, the settlement fee and the receivable amount for acc, writing them to
     * swipFee, settFee and the three rows. The card fee uses obj.cardRate with fee bounds plus the
     * customer service-rate fee; the settlement fee applies only while isT0SettleStyle is true;
     * the receivable is the amount minus both. Each stage has its own catch, so a failure in one
     * still lets the later ones run.
     */
    private void processData(SwipInfoShowBean.Obj obj, String acc) {
        double amount = Tools.parse(acc);
        //用户服务费
        double rate = 0;
        // The service-rate fee is computed from the rate stored in AppContext and added to the
        // card fee only in the regular rounding branch below.
        if (!TextUtils.isEmpty(AppContext.getservRate())) {
            rate = processServiceRate(amount, AppContext.getservRate());
        }

        //计算刷卡手续费
        try {
            if (!TextUtils.isEmpty(obj.cardRate)) {
                double swipeFeeTemp = processRate(amount, obj.cardRate);
                A.i("刷卡手续费" + swipeFeeTemp);
                // A card fee above zero but under one cent is charged as exactly 0.01, without the
                // service-rate part.
                if (swipeFeeTemp > 0 && swipeFeeTemp < 0.01) {
                    mTvSwipFee.setText("0.01" + "元");
                    mTvSwipFee.setTextColor(getResources().getColor(R.color._666666));
                    swipFee = 0.01;
                } else {
                    // Rounds the fee up to the cent: it is formatted with six decimals, the text
                    // minus its last four characters is the fee in cents, and any non-zero digit
                    // in those last four adds 0.01. Example: 12.3456 gives "12.345600", so 12.34
                    // with tail "5600", so 12.35.
                    String swipeFeeTemp2 = String.format("%.6f", new BigDecimal(swipeFeeTemp));
                    A.i("刷卡手续费,转化为六位小数" + swipeFeeTemp2);
                    double fee = Tools.parse(swipeFeeTemp2.substring(0, swipeFeeTemp2.length() - 4));
                    String s = swipeFeeTemp2.substring(swipeFeeTemp2.length() - 4, swipeFeeTemp2.length());
                    boolean flag = false;
                    for (int i = 0; i < s.length(); i++) {
                        if (!"0".equalsIgnoreCase(s.charAt(i) + "")) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        fee = Tools.parse(String.format("%.2f", fee + 0.01));
                        A.i("刷卡手续费,后4位>0-->" + fee);
                    } else {
                        A.i("刷卡手续费,后4位<=0-->" + 0.00);
                    }
                    // The rounded fee is capped by upperLimitFee and then raised to lowerLimitFee.
                    // Example: fee 30 with upper 25 and lower 2 gives 25.
                    if (!TextUtils.isEmpty(obj.upperLimitFee)) {
                        if (Tools.parse(obj.upperLimitFee) < fee) {
                            fee = Tools.parse(obj.upperLimitFee);
                            swipFee = fee;
                        } else {
                            swipFee = fee;
                        }
                    } else {
                        swipFee = fee;
                    }
                    if (!TextUtils.isEmpty(obj.lowerLimitFee)) {
                        if (Tools.parse(obj.lowerLimitFee) > fee) {
                            swipFee = Tools.parse(obj.lowerLimitFee);
                        } else {
                            swipFee = fee;
                        }
                    } else {
                        swipFee = fee;
                    }
                    swipFee = ArithUtil.add(rate, swipFee);
                    mTvSwipFee.setText(swipFee + "元");
                    mTvSwipFee.setTextColor(getResources().getColor(R.color._666666));
                }
            } else {
                mTvSwipFee.setText("0.00" + "元");
                mTvSwipFee.setTextColor(getResources().getColor(R.color._999999));
            }

        } catch (Exception e) {
            A.e("calculation card fee exception" + e);
        }
        //计算结算手续费
        try {
            // The settlement fee is charged only when computeMode is set and T0 is the chosen
            // style; T1 and unknown modes show 0.00.
            if (!TextUtils.isEmpty(obj.computeMode)) {
                if (!isT0SettleStyle) {
                    settFee = 0.00;
                    mTvSettlementFee.setText("0.00" + "元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                } else {
                    // RATE: rate times amount, rounded half up to cents, then capped by
                    // upperLimitCost and raised to lowerLimitCost. Example: rate 0.002 and amount
                    // 5000 give 10.00; upper 5 gives 5; lower 2 keeps 5.
                    if (TextUtils.equals("RATE", obj.computeMode)) {
                        if (!TextUtils.isEmpty(obj.rate)) {
                            double settFeeTemp = Tools.parse(obj.rate) * amount;
                            BigDecimal bd = new BigDecimal(settFeeTemp);
                            settFeeTemp = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            if (!TextUtils.isEmpty(obj.upperLimitCost)) {
                                if (Tools.parse(obj.upperLimitCost) < settFeeTemp) {
                                    settFeeTemp = Tools.parse(obj.upperLimitCost);
                                    settFee = settFeeTemp;
                                } else {
                                    settFee = settFeeTemp;
                                }
                            } else {
                                settFee = settFeeTemp;
                            }
                            //最低结算手续费
                            if (!TextUtils.isEmpty(obj.lowerLimitCost)) {
                                if (Tools.parse(obj.lowerLimitCost) > settFeeTemp) {
                                    settFee = Tools.parse(obj.lowerLimitCost);
                                } else {
                                    settFee = settFeeTemp;
                                }
                            } else {
                                settFee = settFeeTemp;
                            }
                        } else {
                            mTvSettlementFee.setText("0.00" + "元");
                            mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                        }
                        mTvSettlementFee.setText(settFee + "元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._666666));
                    } else if (TextUtils.equals("FIXATION", obj.computeMode)) {
                        if (!TextUtils.isEmpty(obj.fixationCost)) {
                            mTvSettlementFee.setText(obj.fixationCost + "元");
                            mTvSettlementFee.setTextColor(getResources().getColor(R.color._666666));
                            settFee = Tools.parse(obj.fixationCost);
                        }
                    } else if (TextUtils.equals("FIXATIONRATE", obj.computeMode)) {
                        // FIXATIONRATE: the rounded rate part plus fixationCost; both bounds are
                        // compared with the rate part. Example: rate 0.001 and amount 2000 give
                        // 2.00, plus fixation 3 is 5; upper 4 is not below 2 and lower 1 is not
                        // above 2, so settFee is 5.
                        if (!TextUtils.isEmpty(obj.rate)) {
                            //刷卡金额 * 费率 + 固定金额
                            double swipeFeeTemp = Tools.parse(obj.rate) * amount;
                            BigDecimal bd = new BigDecimal(swipeFeeTemp);
                            swipeFeeTemp = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            double btemp = swipeFeeTemp + Tools.parse(obj.fixationCost);

                            if (TextUtils.isEmpty(obj.upperLimitCost)) {
                                settFee = btemp;
                            } else {
                                if (!TextUtils.isEmpty(obj.upperLimitCost)) {
                                    if (Tools.parse(obj.upperLimitCost) < swipeFeeTemp) {
                                        btemp = Tools.parse(obj.upperLimitCost);
                                        settFee = btemp;
                                    } else {
                                        settFee = btemp;
                                    }
                                }
                            }
                            //最低结算手续费
                            if (!TextUtils.isEmpty(obj.lowerLimitCost)) {
                                if (Tools.parse(obj.lowerLimitCost) > swipeFeeTemp) {
                                    settFee = Tools.parse(obj.lowerLimitCost);
                                } else {
                                    settFee = btemp;
                                }
                            } else {
                                settFee = btemp;
                            }
                        } else {
                            mTvSettlementFee.setText("0.00" + "元");
                            mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                        }
                        mTvSettlementFee.setText(settFee + "元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._666666));
                    } else {
                        mTvSettlementFee.setText("0.00" + "元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                    }
                }
            } else {
                mTvSettlementFee.setText("0.00" + "元");
                mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
            }
        } catch (Exception e) {
            A.e("calculation card fee exception" + e);
        }

        //计算结算金额
        try {
            // Example: amount 1000, swipFee 6.00 and settFee 2.00 give a receivable of 992.00. For
            // amount 8, swipFee 0.05 and settFee 2, the settlement fee is added back, so 7.95 is
            // shown with a 0.00 settlement row.
            if (0.00 != amount) {
                double temp = (amount - swipFee - settFee);
                A.i("最终刷卡手续费" + swipFee);
                if (amount <= 10) {//小于等于10元的不扣结算手续费
                    temp = temp + settFee;
                    mTvSettlementFee.setText("0.00" + "元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                }
                if (obj.settleDate != null && !TextUtils.isEmpty(obj.settleDate)) {
                    String[] settleDate = obj.settleDate.split("\\.");
                    String date = settleDate[0] + "月" + settleDate[1] + "日";
                    if (settleWeek != null && settleWeek.contains("今天")) {
                        mTvExpectedArrivalDate.setText(Html.fromHtml(date + "(<font color='#FF323C'>今天</font>)"));
                    } else if (settleWeek != null && settleWeek.contains("明天")) {
                        mTvExpectedArrivalDate.setText(Html.fromHtml(date + "(<font color='#FF323C'>明天</font>)"));
                    } else {
                        mTvExpectedArrivalDate.setText(date);
                    }
                    mTvExpectedArrivalDate.setTextColor(getResources().getColor(R.color._666666));
                }
                double receivableAccount = temp;
                String f = String.format("%.2f", receivableAccount);
                mTvReceivableAmount.setText(f + "元");
                mTvReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // The hint line is hidden the first time the amount drops to or below limitAmount;
                // going above only re-arms topFlag and does not show the line again.
                if (!TextUtils.isEmpty(obj.limitAmount)) {
                    if (amount <= Tools.parse(obj.limitAmount) && !topFlag) {
                        Log.e("TEST", "======= true ");
                        mVConsumeLine.setVisibility(View.GONE);
                        topFlag = true;
                    } else if (amount > Tools.parse(obj.limitAmount) && topFlag) {
                        Log.e("TEST", "======= false ");
                        topFlag = false;
                    }
                }
            } else {
                mTvReceivableAmount.setText("0.00" + "元");
                mTvReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        } catch (Exception e) {
            A.e(e.getMessage());
        }
    }

    /**
     * Central click dispatcher for the header, the settlement options, the go button and the
     * category popup buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_hint_close:
                Tools.dataCount(this, event_id, "swipcard_pay", "关闭提醒");
                mVConsumeLine.setVisibility(View.GONE);
                break;
            // T0 row: if the quota allows T0, it switches to the T0 style and recomputes when the
            // field parses above zero, then marks T0 selected; otherwise it reports an
            // insufficient quota and clears isT0Product.
            case R.id.rl_settle_date_t0:
                if (t0DateClickable) {
                    if (Tools.parse(Tools.s(mEtResult)) > 0) {
                        isT0SettleStyle = true;
                        processData(swipData, acc);
                    }
                    mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_choose);
                    mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
                    mCbSettleDateT0.setChecked(true);
                    mCbSettleDateT1.setChecked(false);
                    AppContext.isT0Product = true;
                } else {
                    Tools.showNotify("剩余结算额度不足");
                    AppContext.isT0Product = false;
                }
                break;
            // T1 row: if allowed, it clears the settlement fee, leaves the T0 style and
            // recomputes. isT0Product ends false whether or not T1 was allowed.
            case R.id.rl_settle_date_t1:
                if (t1DateClickable) {
                    if (Tools.parse(Tools.s(mEtResult)) > 0) {
                        settFee = 0.00;
                        isT0SettleStyle = false;
                        processData(swipData, acc);
                    }
                    mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
                    mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_choose);
                    mCbSettleDateT0.setChecked(false);
                    mCbSettleDateT1.setChecked(true);
                } else {
                    Tools.showNotify("剩余结算额度不足");
                }
                AppContext.isT0Product = false;
                break;
            // The T0 checkbox repeats the T0 row behaviour so that either tap target gives the
            // same state.
            case R.id.cb_settle_date_t0:
                if (t0DateClickable) {
                    if (Tools.parse(Tools.s(mEtResult)) > 0) {
                        isT0SettleStyle = true;
                        processData(swipData, acc);
                    }
                    mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_choose);
                    mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
                    mCbSettleDateT0.setChecked(true);
                    mCbSettleDateT1.setChecked(false);
                    AppContext.isT0Product = true;
                } else {
                    Tools.showNotify("剩余结算额度不足");
                    AppContext.isT0Product = false;
                }
                break;
            // The T1 checkbox repeats the T1 row behaviour.
            case R.id.cb_settle_date_t1:
                if (t1DateClickable) {
                    if (Tools.parse(Tools.s(mEtResult)) > 0) {
                        settFee = 0.00;
                        isT0SettleStyle = false;
                        processData(swipData, acc);
                    }
                    mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
                    mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_choose);
                    mCbSettleDateT0.setChecked(false);
                    mCbSettleDateT1.setChecked(true);
                } else {
                    Tools.showNotify("剩余结算额度不足");
                }
                AppContext.isT0Product = false;
                break;
            case R.id.tv_more_hint:
                startActivity(new Intent(getBaseContext(), UIMyRightsNew.class));
                break;
            // Checks limitMin to limitMax first. In the quota-checked MD mode an in-range amount
            // also needs one of the quota flags. Out of range, the lower bound is reported first,
            // then the 1000 quick-pay cap, then limitMax. Example: limitMin 10 and amount 5 show
            // the minimum; with quick pay, 1500 shows the 1,000 limit.
            case R.id.bt_go_swip:
                if (null != swipData) {
                    double tempAmount = Tools.parse(Tools.s(mEtResult));
                    if ("true".equals(swipData.enableT0BalanceCheck)
                            && "MD".equalsIgnoreCase(AppContext.getProductType())) {
                        if (tempAmount >= limitMin && tempAmount <= limitMax) {
                            if (hasT0LimitAmount || hasT1LimitAmount) {
                                //去刷卡
                                Tools.dataCount(this, event_id, "swipcard_pay", "去刷卡");
                                startConsume();
                            } else {
                                Tools.showNotify("剩余结算额度不足");
                            }
                        } else {
                            if (tempAmount < limitMin) {
                                Tools.showNotify(getBaseContext(), "单笔最低交易金额" + Tools.amountFormat(String.valueOf(limitMin)) + "元");
                            } else if (AppContext.isQuickPay && tempAmount > 1000) {
                                Tools.showNotify(getBaseContext(), "单笔最高交易金额1,000元");
                            } else if (tempAmount > limitMax) {
                                Tools.showNotify(getBaseContext(), "单笔最高交易金额" + Tools.amountFormat(String.valueOf(limitMax)) + "元");
                            }
                        }
                    } else {
                        if (tempAmount >= limitMin && tempAmount <= limitMax) {
                            //去刷卡
                            startConsume();
                        } else {//超出单笔交易金额区间
                            if (tempAmount < limitMin) {
                                Tools.showNotify(getBaseContext(), "单笔最低交易金额" + Tools.amountFormat(String.valueOf(limitMin)) + "元");
                            } else if (AppContext.isQuickPay && tempAmount > 1000) {
                                Tools.showNotify(getBaseContext(), "单笔最高交易金额1,000元");
                            } else if (tempAmount > limitMax) {
                                Tools.showNotify(getBaseContext(), "单笔最高交易金额" + Tools.amountFormat(String.valueOf(limitMax)) + "元");
                            }
                        }
                    }
                } else {
                    Tools.showNotify(getBaseContext(), "网络异常，请退出重新进入本界面");
                }
                break;
            case R.id.consum_zs_lay:
                startActivity(new Intent(ConsumeScreen.this, UIWeb.class));
                break;
            // Opens the category popup below the header line.
            case R.id.tv_type_name:
                mSingleWindow.showAsDropDown(mVline);
                break;
            // Confirming a category stores its id in AppContext.consumeType, shows its title and
            // uses its parsed description as the new limitMax and hint.
            case R.id.tv_single_choose_finish:
                selected = mSinglePicker.getSelected();
                ScrollerEntity entity = mDataList.get(selected);
                AppContext.consumeType = entity.getId();
                mTvTypeName.setText(entity.getItemTitle());
                limitMax = Tools.parse(entity.getItemDes());
                mEtResult.setHint(getString(R.string.select_limit, Tools.amountFormat(String.valueOf(limitMax))));
                mSingleWindow.dismiss();
                break;
            // Cancel moves the picker back to the last confirmed index.
            case R.id.tv_single_choose_cancel:
                mSinglePicker.setDefault(selected);
                mSingleWindow.dismiss();
                break;
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "swipcard_pay", "返回");
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 启动消费流程 刷卡前预校验
     */
    private void startConsume() {
        if (Tools.isNetAvail(this)) {
            if (!sending) {
                sending = true;
                //金额校验
                if (!checkMoney()) {
                    Tools.showNotify(this, getString(R.string.consume_amount_hint));
                    sending = false;
                    return;
                }
                // T0 payments skip both the confirmation dialog and the location requirement.
                if (AppContext.isT0Product) {
                    if (initSuccess() && Tools.IsInitialize(this, devizeInfo) && Tools.IsCheck(this, devizeInfo)) {
                        startSwipe();
                    } else {
                        sending = false;
                    }
                } else {
                    new CommonDialog.Builder(this)
                            .setTitle(getString(R.string.warm_hint))
                            .setContent("(" + t1SettleDay + ")")
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    sending = false;
                                }
                            })
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Without stored location data the swipe is refused: the
                                    // location dialog is shown, permissions and location are
                                    // requested again, and either the open-GPS prompt is shown or
                                    // a one-shot AMap location is started with the Baidu code
                                    // recorded.
                                    if (!TextUtils.isEmpty(AppContext.getLocateData())) {
                                        if (initSuccess() && Tools.IsInitialize(ConsumeScreen.this, devizeInfo) && Tools.IsCheck(ConsumeScreen.this, devizeInfo)) {
                                            startSwipe();
                                        } else {
                                            sending = false;
                                        }
                                    } else {
                                        Tools.showLocationDialog(ConsumeScreen.this);
                                        requestPer();
                                        sending = false;

                                        try {
                                            if (!Tools.gpsIsOpen(ConsumeScreen.this) && !isFinishing()) {
                                                Tools.showOpenGPSDialog(ConsumeScreen.this);
                                            } else {
                                                Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_get_baidu_code_er_id, "locationCode: " + locationCode);
                                                Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_get_baidu_code_msg_er_id, uMengValue + " locationCode : " + locationCode);
                                                startLocation();
                                            }
                                        } catch (Exception e) {
                                            Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_get_baidu_code_er_id, "locationCode: " + 10000001);
                                            Tools.showNotify("请打开GPS");

                                        }
                                    }
                                }
                            }).create().show();
                }
            }
        } else {
            sending = false;
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * N38 requires posExist, shows the progress dialog, stores the amount and configures the
     * reader off the main thread. Other listed types store the amount and, if their Bluetooth link
     * is up, post REQ_SUCCESS; if not, they start a connection and clear the guard, so the user
     * presses the button again once connected.
     */
    private void startSwipe() {
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            if (!AppContext.posExist) {
                Tools.showNotify(this, getString(R.string.connect_device_tips));
                sending = false;
                return;
            }
            Tools.showDialog(this);
            AppContext.amountForShow = mEtResult.getText().toString();
            AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
            startReqSwipe();
        } else {
            AppContext.amountForShow = mEtResult.getText().toString();
            AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
            // M35 and LD18 share the Landi path, and both check the M35 link.
            if (AppContext.getCurrDevizeType() == DevizeType.M35
                    || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                if (Tools.checkBtLink(DevizeType.M35)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new LandiTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                if (Tools.checkBtLink(DevizeType.C821)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new CenterBtTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                if (Tools.checkBtLink(DevizeType.ME30)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new NewLandTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                // M188 uses the bbpos connection state kept in AppContext instead of checkBtLink.
                if (AppContext.btBbposConnectState) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new BBTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                if (Tools.checkBtLink(DevizeType.TY)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new TyTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                if (Tools.checkBtLink(DevizeType.Qpos)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new QpsTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                if (Tools.checkBtLink(DevizeType.IC)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new IcTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                if (Tools.checkBtLink(DevizeType.DL)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new DongLianTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                if (Tools.checkBtLink(DevizeType.MF)) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                } else {
                    //请求蓝牙连接
                    new MFTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
                    sending = false;
                }
            }
        }
    }

    /**
     * Forwards permission results to MPermissionUtils so that the listener given in requestPer is
     * called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rejects empty text, a trailing dot, a zero value, and a leading zero not followed by a dot,
     * shaking the field each time. The input pattern allows "12.", which is why the dot test
     * exists. Examples: "05" fails, "0" fails the zero test, "0.5" passes.
     */
    private boolean checkMoney() {
        //为空
        if (TextUtils.isEmpty(mEtResult.getText().toString())) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
            mEtResult.startAnimation(shake);
            return false;
        }

        //以“.”结尾
        if (mEtResult.getText().toString().endsWith(".")) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
            mEtResult.startAnimation(shake);
            return false;
        }

        //为0
        if ((double) 0 == Tools.parse(mEtResult.getText().toString())) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
            mEtResult.startAnimation(shake);
            return false;
        }

        //以0开头，不以0.开头
        if (mEtResult.getText().toString().startsWith("0") && !mEtResult.getText().toString().startsWith("0.")) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
            mEtResult.startAnimation(shake);
            return false;
        }

        return true;
    }

    /**
     * configDevice runs on AppContext.mPool, off the main thread; its results come back to the
     * handler as messages.
     */
    public void startReqSwipe() {
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                // 配置机具
                configDevice();
            }
        });
    }

    /**
     * Writes the reader configuration once, recording success in AppContext so later swipes skip
     * straight to reqSwipCard; the swipe request is sent only after the write reports back.
     */
    private void configDevice() {

        A.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
        if (!AppContext.isDeviceIsConfiged()) {
            EventListener.OperationTimeOutListener timeOutListener = new EventListener.OperationTimeOutListener() {

                @Override
                public void setOperationTimeout(boolean timeout) {
                }

                @Override
                public void isTimeout(boolean timeout) {
                    sending = false;
                }
            };
            // The operation timeout only releases the guard; a config write timeout also closes
            // the dialog opened in startSwipe and tells the user through the handler.
            AppContext.deviceDao.setOperationTimeoutListener(240, timeOutListener);
            AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {

                @Override
                public void isTimeout(boolean timeout) {
                    sending = false;
                    UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.pos_standby));
                }

                @Override
                public void writeConfigs(int result) {
                    AppContext.setDeviceIsConfiged(ConsumeScreen.this, true);
                    reqSwipCard();
                }
            });
        } else {
            reqSwipCard();
        }
    }

    /**
     * Asks the N38 reader to start a swipe for amountForShow; the callbacks post to the handler,
     * which closes the dialog and clears the guard.
     */
    private void reqSwipCard() {
        AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2,
                3, new EventListener.SwiperCardListener() {
                    @Override
                    public void swipeCard(int retcode) {
                        // -2, -3 and -4 are shown as a not-activated device, a too large amount
                        // and a keys error, and 0 proceeds to the swipe screen. Other codes are
                        // ignored, leaving the dialog and the guard as they are.
                        switch (retcode) {
                            case -2:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.device_not_active));
                                break;
                            case -3:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.error_amount_too_large));
                                break;
                            case -4:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.keys_error));
                                break;
                            case 0:
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                break;
                            default:
                                break;
                        }
                    }

                    // A swipe timeout clears the guard and shows the standby notice through
                    // posStandBy.
                    @Override
                    public void isTimeout(boolean timeout) {
                        if (timeout) {
                            sending = false;
                            posStandBy();
                        }
                    }
                });
    }

    /**
     * Closes the progress dialog, clears the guard and tells the user the reader is on standby.
     */
    private void posStandBy() {
        Tools.closeDialog();
        sending = false;
        Tools.showNotify(this, getString(R.string.pos_standby));
    }

    /**
     * Marks the amount for clearing on return and opens the swipe screen that matches the current
     * device type, passing businessType 21. TY and IC open a different screen in quick-pay mode; a
     * type not listed opens nothing.
     */
    private void processSucc() {

        resetAmount = true;
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            Intent mIntent = new Intent(this, N38NewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.M35
                || AppContext.getCurrDevizeType() == DevizeType.LD18) {
            Intent mIntent = new Intent(this, LDNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
            Intent mIntent = new Intent(this, STNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
            Intent mIntent = new Intent(this, NLNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
            Intent mIntent = new Intent(this, BTbbposNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
            Intent mIntent = AppContext.isQuickPay ? new Intent(this, TYSwipAndPIN.class)
                    : new Intent(this, TYNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
            Intent mIntent = new Intent(this, MFNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
            Intent mIntent = new Intent(this, QPNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
            Intent mIntent = AppContext.isQuickPay ? new Intent(this, ICSwipAndPIN.class) : new Intent(this, ICNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
            Intent mIntent = new Intent(this, DLNewSwipAndPIN.class);
            mIntent.putExtra("businessType", 21);
            startActivity(mIntent);
        }
    }

    /**
     * Locates when needLocate says 30 minutes have passed, or when the stored location or city is
     * empty. The time is saved before locating, so a failed attempt still restarts the 30-minute
     * window, though an empty location still triggers the next check.
     */
    private void beginLoc() {

        if (needLocate() || TextUtils.equals(AppContext.getLocateData(), "") ||
                TextUtils.isEmpty(AppContext.getLocateCity())) {
            AppContext.setLastLocateTime(this);
            locate();
        }
    }

    /**
     * The stored time uses the pattern yyyy-MM-dd HH:mm:ss. Minutes are counted by integer
     * division, so 29 min 59 s gives 29 and no fix, while 30 min gives a fix. An empty time means
     * locate now; an unparsable one means do not.
     */
    private boolean needLocate() {
        String lastTime = AppContext.getLastLocateTime();
        A.i("## loc lastTime:" + lastTime);
        if ("".equals(lastTime)) {
            A.i("## no send time saved! locating..");
            return true;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.US);
            Date lastDate = null;
            lastDate = format.parse(lastTime);

            long minutes = (new Date().getTime() - lastDate.getTime()) / 60000;
            if (minutes >= 30) {
                A.i("## minutes >= 30! locating..");
                return true;
            } else {
                A.i("## minutes < 30! ignore..");
                return false;
            }
        } catch (ParseException e) {
            A.e("calcute locate time err", e);
        }
        return false;
    }

    /**
     * Uses the shared Baidu client, creating it if needed and recording that event. It swaps in a
     * fresh listener, asks for high accuracy, gcj02 coordinates and an address, and starts it. The
     * listener stops the client after its first callback.
     */
    private void locate() {
        try {
            if (AppContext.locClient == null) {
                AppContext.locClient = new LocationClient(AppContext.appContext);
                Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_get_baidu_code_er_id, "百度定位需重新初始化");
            }
            if (AppContext.locClient != null) {

                // Each locate call replaces this screen's listener on the shared client.
                if (bdLocationListener != null) {
                    AppContext.locClient.unRegisterLocationListener(bdLocationListener);
                }
                bdLocationListener = new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // Location is stored as "T<lat>|<lon>" with five decimals, and the city
                        // code is cleared so that only this fix can set it again.
                        String latitude = String.format("%.5f", location.getLatitude());
                        String lontitude = String.format("%.5f", location.getLongitude());
                        String loc = "T" + latitude + "|" + lontitude;
                        A.i("## latitude,lontitude: " + loc);
                        AppContext.setLocateCity(ConsumeScreen.this, "");
                        locationCode = location.getLocType();
                        // A coordinate that formats to exactly "0.00000" counts as no fix and
                        // clears the stored location.
                        if (TextUtils.equals(latitude, "0.00000") || TextUtils.equals(lontitude, "0.00000")) {
                            AppContext.setLocateData(ConsumeScreen.this, "");
                        } else {
                            Tools.closeLocationDialog();
                            AppContext.setLocateData(ConsumeScreen.this, loc);
                            Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_city_id, TextUtils.isEmpty(location.getCity()) ? "城市为空" : location.getCity());
                            // The city name is tried first; if it gives no code, the city parsed
                            // from the full address is tried.
                            if (location != null && !TextUtils.isEmpty(location.getCity())) {
                                seekCityCode(location.getCity());
                                if (TextUtils.isEmpty(AppContext.getLocateCity())) {
                                    seekCityCode(Tools.lefuGetCify(location.getAddrStr()));
                                }

                            }
                        }
                        if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                            A.i("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                        closeLocErrDialog(false);
                    }
                };
                AppContext.locClient.registerLocationListener(bdLocationListener);

                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                option.setCoorType("gcj02");
                int span = 1;
                option.setScanSpan(span);
                option.setIsNeedAddress(true);
                option.setAddrType("all");
                AppContext.locClient.setLocOption(option);


                AppContext.locClient.start();
            }
        } catch (Exception e) {
            A.e("## locate SDK err", e);
        }
    }

    /**
     * Dismisses the location error dialog when a location is now stored, or unconditionally when
     * force is true.
     */
    private void closeLocErrDialog(boolean force) {
        if ((!TextUtils.isEmpty(AppContext.getLocateData()) || force) && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Maps a city name to the code stored through setLocateCity. For the four names handled first,
     * the exact name ending in 市 gets one code and any other name with that prefix gets the other.
     * All other names are looked up, trimmed, as keys in the GB2312 JSON asset. A missing key
     * makes getString throw, which is counted as a JSON error, and an empty result is recorded as
     * a statistics event.
     */
    private void seekCityCode(String city) {
        if (TextUtils.isEmpty(city)) return;
        System.out.println("==============++++++++++++++++++++++++===============" + city);
        if (city.startsWith("北京")) {
            if (city.trim().equals("北京市")) {
                AppContext.setLocateCity(ConsumeScreen.this, "1101");
            } else {
                AppContext.setLocateCity(ConsumeScreen.this, "1102");
            }
            return;
        }
        if (city.startsWith("天津")) {
            if (city.trim().equals("天津市")) {
                AppContext.setLocateCity(ConsumeScreen.this, "1201");
            } else {
                AppContext.setLocateCity(ConsumeScreen.this, "1202");
            }
            return;
        }
        if (city.startsWith("重庆")) {
            if (city.trim().equals("重庆市")) {
                AppContext.setLocateCity(ConsumeScreen.this, "5001");
            } else {
                AppContext.setLocateCity(ConsumeScreen.this, "5002");
            }
            return;
        }
        if (city.startsWith("上海")) {
            if (city.trim().equals("上海市")) {
                AppContext.setLocateCity(ConsumeScreen.this, "3101");
            } else {
                AppContext.setLocateCity(ConsumeScreen.this, "3102");
            }
            return;
        }

        try {

            InputStream is = getAssets().open("city_json3.txt");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String result = new String(buffer, "GB2312");
            //json解析
            JSONObject obj = new JSONObject(result);
            String code = obj.getString(city.trim());
            code = TextUtils.isEmpty(code) ? "" : code;
            AppContext.setLocateCity(this, code);
        } catch (IOException e) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_io_ex_id, TextUtils.isEmpty(city) ? "城市编码为空" : city);
        } catch (JSONException e) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_json_ex_id, TextUtils.isEmpty(city) ? "城市编码为空" : city);
        } catch (Exception e) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_json_ex_id, TextUtils.isEmpty(city) ? "城市编码为空" : city);
        }
        if (TextUtils.isEmpty(AppContext.getLocateCity())) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_id, TextUtils.isEmpty(city) ? "城市编码为空" : city);
        }

    }

    /**
     * Device events delivered on the main thread while registered. -100 (init failed) and -2
     * (sign-in failed) also clear the init flag; -300 is open failed and 818 is Bluetooth failure.
     * With exactly one bound device the failure text includes the reason; otherwise a generic
     * multi-device message is shown. 100 shows success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message event) {
        String msg;
        switch (event.what) {
            case -100:
                // 设备初始化失败
                AppContext.setInitSuccess(ConsumeScreen.this, false);
                msg = (String) event.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + msg);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -300:
                // 设备打开失败
                msg = (String) event.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + msg);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -2:
                // 签到失败
                AppContext.setInitSuccess(ConsumeScreen.this, false);
                msg = (String) event.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + msg);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 818:
                // 蓝牙连接失败
                msg = (String) event.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + msg);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 100:
                Tools.showSuc(this);
                break;
            default:
                break;

        }
    }

    //消费请求前校验 onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops pending handler messages, nulls the handler and unregisters this screen's Baidu
     * listener from the shared client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (AppContext.locClient != null && bdLocationListener != null) {
            AppContext.locClient.unRegisterLocationListener(bdLocationListener);
        }
    }

    /**
     * Bluetooth device descriptor built by mFindObserver; startConsume passes it to the initialise
     * and check helpers.
     */
    DevizeInfo devizeInfo;

    /**
     * 检查机具绑定情况
     */
    private boolean initDevice() {
        A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            A.e("未绑定机具");
            startActivity(new Intent(this, UIDeviceList.class));
            return false;
        } else {
            String[] typeArraty = AppContext.getUserDevizeType().split(",");
            if (typeArraty.length == 1) {
                A.i("only one device:" + typeArraty[0]);
                AppContext.isBindOneDevice = true;
            }
        }
        return true;
    }

    /**
     * 检测初始化是否成功
     *
     * @return true 成功，false 未成功
     */
    private boolean initSuccess() {
        A.e("AppContext.isDeviceIsBind()=====" + AppContext.isDeviceIsBind());
        A.e("isHasDevice=====" + isHasDevice);
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            if (AppContext.posExist) {
                if (!AppContext.isInitSuccess()) {
                    startActivity(new Intent(this, InitializationN38.class));
                    return false;
                }
            } else {
                Tools.showNotify(this, getString(R.string.connect_device_tips));
                return false;
            }
        } else if (!initDevice()) {
            return false;
        } else {
            if (initDevice()) {
                if (isHasDevice != 1) {
                    Intent intent = new Intent();
                    intent.setClass(this, UIDeviceList.class);
                    if (isHasDevice == -1) {
                        intent.putExtra("isShow", true);
                    } else if (isHasDevice == 0) {
                        AppContext.setDeviceIsBind(this, false);
                        intent.putExtra("isShow", false);
                    }

                    startActivity(intent);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Link styling for clickable text: the span colour is set and the text is underlined; clicking
     * does nothing.
     */
    private class MyClickableSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color(R.color._0DA1FF));
            paint.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {

        }

    }

    /**
     * "T0", "T1" or "ALL" from the fee response; it selects the branch the text watcher runs.
     */
    private String settleType;
    /**
     * Category entries from the last shown category response; indexed by the picker's selected
     * position.
     */
    private ArrayList<ScrollerEntity> mDataList;
    /**
     * Index of the last confirmed category, restored by cancel.
     */
    private int selected;

    /**
     * 获取消费场景类别
     */
    private SimpleObserver<JSONEntity<ConsumeCategoryBean>> mConsumeObserver = new SimpleObserver<JSONEntity<ConsumeCategoryBean>>() {
        @Override
        public void onParse(JSONEntity<ConsumeCategoryBean> result) {
            if (TextUtils.equals(result.getReturnCode(), "0000")) {
                ConsumeCategoryBean category = result.getObject();
                if ("Y".equals(category.getIsShow())) {
                    findViewById(R.id.ll_consume_category).setVisibility(View.VISIBLE);
                    findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                    mDataList = category.getList();
                    mDataList.trimToSize();
                    mSinglePicker.setData(mDataList);
                    mSinglePicker.setDefault(0);
                } else {
                    AppContext.consumeType = "0000";
                }
            } else {
                Tools.showNotify(getApplicationContext(), result.getReturnMsg());
            }
        }

        @Override
        public void onCompleted() {
            sending = false;
            Tools.closeDialog();

        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), getString(R.string.request_consume_observer_fail));
        }
    };

    /**
     * Upper bound of one payment. Starting at 0 means no amount passes the range check until fee
     * data or a category sets it.
     */
    private double limitMax = 0.0;

    /**
     * Shows the row with the plan's customer name when isAllow is "Y", otherwise hides it; tapping
     * the row opens UIWeb. Completion and errors clear the guard and close the dialog.
     */
    private SimpleObserver<JumpInfoBean> jumOb = new SimpleObserver<JumpInfoBean>() {
        @Override
        public void onCompleted() {
            super.onCompleted();
            sending = false;
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            sending = false;
            Tools.closeDialog();
        }

        @Override
        public void onParse(JumpInfoBean data) {
            if ("Y".equals(data.object.isAllow)){
                zsrzRal.setVisibility(View.VISIBLE);
                zsName.setText(data.object.swipeCardPlan.sfCustomerName);
            }else {
                zsrzRal.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Builds a new AMap client for each call; its listener stops and destroys it after the single
     * fix.
     */
    private void startLocation() {
        //初始化client
        locationClient = new AMapLocationClient(this.getApplicationContext());
        locationOption = getDefaultOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        // 启动定位
        locationClient.startLocation();
    }

    /**
     * The protocol is set through a static call, so it applies to every AMap option in the
     * process, not only mOption.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setGpsFirst(false);//不优先使用gps
        mOption.setHttpTimeOut(30000);//网络请求超时时间
        mOption.setInterval(2000);//定位间隔
        mOption.setNeedAddress(true);//返回逆地理地址信息
        mOption.setOnceLocation(true);//单次定位
        mOption.setOnceLocationLatest(true);//等待wifi刷新
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//网络请求的协议
        mOption.setSensorEnable(false);//不使用传感器
        mOption.setWifiScan(true); //开启wifi扫描
        mOption.setLocationCacheEnable(true); //使用缓存定位
        return mOption;
    }

    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    //声明mLocationOption对象
    private AMapLocationClientOption locationOption = null;

    // 声明定位回调监听器
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            Tools.closeLocationDialog();
            if (location != null) {
                if (location.getErrorCode() == 0) {
                    String latitude = String.format("%.5f", location.getLatitude());
                    String lontitude = String.format("%.5f", location.getLongitude());
                    String loc = "T" + latitude + "|" + lontitude;
                    AppContext.setLocateCity(ConsumeScreen.this, "");
                    if (TextUtils.equals(latitude, "0.00000") || TextUtils.equals(lontitude, "0.00000")) {
                        AppContext.setLocateData(ConsumeScreen.this, "");
                    } else {
                        AppContext.setLocateData(ConsumeScreen.this, loc);
                        Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_city1_id, TextUtils.isEmpty(location.getCity()) ? "城市为空" : location.getCity());
                        Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_statistics_gd_location_succ_id, "使用定位成功");
                        if (location != null && !TextUtils.isEmpty(location.getCity())) {
                            seekCityCode(location.getCity());
                            if (TextUtils.isEmpty(AppContext.getLocateCity())) {
                                seekCityCode(Tools.lefuGetCify(location.getAddress()));
                            }
                        }
                    }
                    closeLocErrDialog(false);
                } else {
                    //定位失败
                    locMsgErr = locationCode + "-" + location.getErrorCode();
                    Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_gd_get_location_err_id, "locMsgErr: " + locMsgErr);
                    Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_gd_get_location_err_msg_id, uMengValue + " locMsgErr : " + locMsgErr);
                    showLocErrDialog();
                }

            } else {

                //定位失败
                Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_gd_get_location_null_id, "locMsgErr: " + locMsgErr);
                Tools.figureCount(ConsumeScreen.this, AppContext.event_statistics_id, AppContext.event_gd_get_location_null_msg_id, uMengValue + " locMsgErr : " + locMsgErr);
                showLocErrDialog();
            }
            stopLocation();//停止定位
            destroyLocation();//销毁定位客户端
        }
    };

    /**
     * The dialog is built once with locMsgErr as it is at that moment and reused afterwards; it is
     * shown only if not already visible.
     */
    private void showLocErrDialog() {
        if (null == dialog) {
            dialog = new RigntsHintDialog(this, "SIX", getString(R.string.permission_alert_hint) + "#" + locMsgErr);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // 停止定位
        locationClient.stopLocation();
    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * 根据手续费费率计算出手续费
     *
     * @param amount 金额,单位元
     * @param rate   费率
     * @return 手续费
     */
    private double processServiceRate(double amount, String rate) {
        return ArithUtil.round(ArithUtil.mul(amount, Tools.parse(rate)), 2);
    }

    /**
     * 根据手续费费率计算出手续费
     *
     * @param amount 金额,单位元
     * @param rate   费率
     * @return 手续费
     */
    private double processRate(double amount, String rate) {
        return ArithUtil.round(ArithUtil.mul(amount, Tools.parse(rate)), 2);
    }
}
