/*
 * Lets a merchant enter a card-payment amount and shows the card fee, settlement fee, net amount
 * and expected arrival date, then opens the swipe-and-PIN screen for the current reader. On
 * creation it fetches the product type if none is stored, then the fee and limit data; that
 * observer fills swipData and the T0/T1 limits. The amount watcher then recomputes every figure
 * through processData on each edit. Pressing the swipe button checks the limits and the amount,
 * prepares the bound reader and posts REQ_SUCCESS to the handler. The handler needs stored
 * location data before processRzSucc opens the device screen; location comes from a shared Baidu
 * client, with a one-shot AMap client as a second source.
 */
package com.rennemex.kdbib.mobile.ui.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseKeyboardActivity;
import com.rennemex.kdbib.mobile.bbpos.BTbbposNewSwipAndPIN;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.qpos.QPNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dralero.STNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.ICNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LDNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.n38.N38NewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TYNewSwipAndPIN;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.JumpInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.ProductTypeBean;
import com.rennemex.kdbib.okhttp.responseBean.SwipInfoShowBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.utils.ArithUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

/**
 * Serves as click listener for the header back button, both settlement rows and their check boxes,
 * the consum_zs row and the swipe button; onClick dispatches on the view id. Most fields are
 * written by one callback (observer, watcher or click) and read by another, so the order in which
 * those callbacks run decides what is shown.
 */
public class ConsumeScreenRz extends BaseKeyboardActivity implements View.OnClickListener{
    /**
     * Codes posted to handler. The same numeric values, 100 and -100, are also matched as literals
     * in onMessage for EventBus messages, which is a separate path.
     */
    private final static int REQ_SUCCESS = 100; // 请求成功
    private final static int REQ_FIALED = -100; // 请求失败

    private EditText result;
    /**
     * Set true just before a product-type, fee-info or consume request starts, and cleared by that
     * request's callbacks, by the handler or by the failure branches. While it is true,
     * getProductTypeData and getSwipCardData show a wait notice and startConsume ignores the
     * press.
     */
    private boolean sending = false;// 标记是否有请求正在进行，避免重复请求

    /**
     * Set by processRzSucc before it opens the device screen; onResume then empties the amount
     * field instead of showing the earlier amount.
     */
    private boolean resetAmount = false;

    private CheckBox mCbSettleDateT0;
    private CheckBox mCbSettleDateT1;

    private RelativeLayout mRlSettleDateT0;
    private RelativeLayout mRlSettleDateT1;

    private TextView mTvSettleDateT0;
    private TextView mTvSettleDateT1;
    private TextView mTvSettleRemainT0;
    private TextView mTvSettleRemainT1;
    private TextView mTvSwipFee;
    private TextView mTvSettlementFee;
    private TextView mTvExpectedArrivalDate;
    private TextView mTvAccountReceivableAmount;

    private LinearLayout chooseDate;
    private LinearLayout settleDate;
    private Button mBtGoSwip;

    /**
     * Settle-day texts from the fee-info response, shown unchanged on the two settlement rows.
     */
    private String t0SettleDay;
    private String t1SettleDay;
    /**
     * "T0", "T1" or "ALL" from the response; it selects which rows are visible and which branch
     * the amount watcher uses. acc holds the latest amount text seen by the watcher.
     */
    private String settleType;
    private String acc;
    private String settleWeek;

    /**
     * Remaining T0 and T1 amounts in yuan, parsed from limitAmount and t1LimitAmount. The watcher
     * compares each typed amount against them to enable or disable each settlement option.
     */
    private double t0Limit;
    private double t1Limit;
    /**
     * Single-transaction bounds in yuan from singleUpperLimit and singleLowerLimit; they are
     * checked only when the swipe button is pressed, not while typing.
     */
    private double limitMax;
    private double limitMin;
    /**
     * Written by the amount watcher in the T0/T1/ALL branches; when both are false the swipe
     * button stops with the insufficient-quota notice. Both start false, so in MD mode the check
     * fails until the watcher has run for an amount within a limit.
     */
    private boolean hasT0LimitAmount;
    private boolean hasT1LimitAmount;
    /**
     * Whether tapping the T0 or T1 row or check box may select that option; cleared when the
     * matching limit is zero or below the typed amount, in which case the tap shows the
     * insufficient-quota notice.
     */
    private boolean t0DateClickable;
    private boolean t1DateClickable;
    /**
     * When false, processData sets the settlement fee to 0 for any non-empty computeMode; it is
     * true only while T0 is the chosen settlement.
     */
    private boolean isT0SettleStyle;

    String amount = "";

    /**
     * Last computed card and settlement fees in yuan. processData writes them and subtracts both
     * from the amount, so a branch that does not assign one keeps the value from the previous
     * calculation.
     */
    private double swipFee = 0d;
    private double settFee = 0d;

    /**
     * Page id passed to Tools.dataCount for the back and go-to-swipe clicks.
     */
    private String event_id = "swipcard_pay_page";

    /**
     * Continuation of a consume request once every device check has passed; it closes the progress
     * dialog before looking at the code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            switch (msg.what) {
                // A null obj shows an empty notice; sending is released so the button can be
                // pressed again.
                case REQ_FIALED:
                    sending = false;
                    String hint = msg.obj == null ? "" : (String) msg.obj;
                    Tools.showNotify(ConsumeScreenRz.this, hint);
                    break;
                case REQ_SUCCESS:
                    // A stored location is required before moving on. With one, sending is
                    // released and processRzSucc opens the device screen and finishes this one.
                    if (!TextUtils.isEmpty(AppContext.getLocateData())) {
                        A.i("locate data" + AppContext.getLocateData());
                        sending = false;
                        mBtGoSwip.setClickable(true);
                        processRzSucc();
                    } else {
                        // Without a location the consume stops here: the location dialog is shown,
                        // permissions are requested again (granting starts Baidu location through
                        // beginLoc because no data is stored), and the user has to press the
                        // button again once a location exists.
                        Tools.showLocationDialog(ConsumeScreenRz.this);
                        requestPer();
                        mBtGoSwip.setClickable(true);
                        sending = false;
                        try {
                            // The open-GPS dialog is shown only when GPS is off and the activity
                            // is not finishing; otherwise the last Baidu location type is recorded
                            // with the device summary in uMengValue and AMap location is started
                            // as a second source.
                            if (!Tools.gpsIsOpen(ConsumeScreenRz.this) && !isFinishing()) {
                                Tools.showOpenGPSDialog(ConsumeScreenRz.this);
                            } else {
                                Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                        AppContext.event_statistics_get_baidu_code_er_id, "locationCode: " + locationCode);
                                Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                        AppContext.event_statistics_get_baidu_code_msg_er_id, uMengValue + " locationCode : " + locationCode);
                                startLocation();
                            }
                        } catch (Exception e) {
                            Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                    AppContext.event_statistics_get_baidu_code_er_id, "locationCode: 10000001");
                            Tools.showNotify("请打开GPS");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fee and limit data from the fee-info response; null until that request succeeds. While null
     * the amount watcher does nothing and the swipe button shows the network-error notice.
     */
    private SwipInfoShowBean.Obj swipData;

    /**
     * Used by onResume for the optional-info request answered by jumOb.
     */
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();

    /**
     * Observer for the request started in getSwipCardData. onCompleted only closes the progress
     * dialog, while onParse and onError release sending so a later retry is accepted.
     */
    private SimpleObserver<SwipInfoShowBean> getCustomerFeeInfoNewObserver = new SimpleObserver<SwipInfoShowBean>() {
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

        @Override
        public void onParse(SwipInfoShowBean response) {
            try {
                sending = false;
                // returnCode "0000" means success; a null object leaves every field as it was, so
                // the watcher stays inert.
                if (TextUtils.equals(response.returnCode, "0000")) {
                    if (response.object != null) {
                        swipData = response.object;
                        settleWeek = swipData.settleWeek;
                        // The limits are parsed to doubles with Tools.parse; the hint text instead
                        // formats the raw strings with Tools.amountFormat.
                        limitMax = Tools.parse(swipData.singleUpperLimit);//YUAN
                        limitMin = Tools.parse(swipData.singleLowerLimit);//YUAN
                        String limit1 = getString(R.string.select_limit1,
                                Tools.amountFormat(swipData.singleLowerLimit),
                                Tools.amountFormat(swipData.singleUpperLimit));
                        // The T0/T1 choice panel is used only when the server enables the T0
                        // balance check and the stored product type is MD, compared
                        // case-insensitively. Otherwise showSettleDate is never called, so
                        // isT0SettleStyle stays false and any computeMode gives a zero settlement
                        // fee.
                        if ("true".equals(swipData.enableT0BalanceCheck) && "MD".equalsIgnoreCase(AppContext.getProductType())) {
                            chooseDate.setVisibility(View.VISIBLE);
                            result.setHint(limit1);
                            t0Limit = Tools.parse(swipData.limitAmount);// T0剩余可提取金额
                            t1Limit = Tools.parse(swipData.t1LimitAmount);// T1可提取金额
                            t0SettleDay = swipData.settleDayMD;
                            t1SettleDay = swipData.settleDayT1;
                            settleType = swipData.settleType;
                            // DF42 from the response is copied onto the shared AppContext.
                            AppContext.df42 =swipData.DF42;
                            // T0 shows only the T0 row, T1 only the T1 row, ALL both; any other
                            // value leaves the rows as the layout defines them.
                            if (TextUtils.equals("T0", settleType)) {
                                mRlSettleDateT0.setVisibility(View.VISIBLE);
                                mRlSettleDateT1.setVisibility(View.GONE);
                            } else if (TextUtils.equals("T1", settleType)) {
                                mRlSettleDateT0.setVisibility(View.GONE);
                                mRlSettleDateT1.setVisibility(View.VISIBLE);
                            } else if (TextUtils.equals("ALL", settleType)) {
                                mRlSettleDateT0.setVisibility(View.VISIBLE);
                                mRlSettleDateT1.setVisibility(View.VISIBLE);
                            }
                            // Sets the starting selection from the limits alone, before any amount
                            // is typed; the watcher refines it for each amount.
                            showSettleDate();
                        } else {
                            result.setHint(getString(R.string.select_limit, Tools.amountFormat(String.valueOf(limitMax))));
                            settleDate.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // An empty returnMsg is replaced by a default failure notice.
                    String hint = "".equals(response.returnMsg) ? "获取数据失败" : response.returnMsg;
                    Tools.showNotify(ConsumeScreenRz.this, hint);
                }
            } catch (Exception e) {
                A.e("get swip data exception" + e);
            }
        }
    };

    /**
     * Registers this activity as click listener for both rows and both check boxes, shows the
     * settle days, and chooses the starting selection from t0Limit and t1Limit. A positive t0Limit
     * with t1Limit at or below zero matches no branch, so the clickable flags and isT0SettleStyle
     * keep their false defaults until the watcher runs.
     */
    private void showSettleDate() {
        mRlSettleDateT0.setOnClickListener(this);
        mRlSettleDateT1.setOnClickListener(this);
        mCbSettleDateT0.setOnClickListener(this);
        mCbSettleDateT1.setOnClickListener(this);
        /**
         * 根据返回的设置结算时间数据，赋值到对应控件中。
         **/
        mTvSettleDateT0.setText(t0SettleDay);
        mTvSettleDateT1.setText(t1SettleDay);
        /**
         * T0可提取金额、T1可提取金额均大于零
         **/
        if (t0Limit > 0.00 && t1Limit > 0.00) {
            // Both limits positive: T0 is preselected and T1 stays selectable. Example: t0Limit
            // 2000 and t1Limit 50000 give T0 checked, both rows clickable and isT0SettleStyle
            // true.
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
        } else if (t0Limit <= 0.00 && t1Limit > 0.00) {
            /**
             * T0可提取金额小于等于零；T1可提取金额大于零：T0结算时间置灰，默认T1结算
             **/
            mTvSettleRemainT0.setText(getString(R.string.remain_limit, "0.00"));
            // T0 exhausted: its remaining amount shows 0.00, its check box stops responding to
            // clicks and T1 becomes the selection.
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
        } else if (t0Limit <= 0.00 && t1Limit <= 0.00) {
            /**
             * T0可提取金额、T1可提取金额均小于等于零
             **/
            mTvSettleRemainT0.setText(getString(R.string.remain_limit, "0.00"));
            // Both limits exhausted: neither option can be selected, so the swipe button in MD
            // mode reports insufficient quota unless the watcher finds room later.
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
     * Observer for getProductTypeData. Whatever the outcome, the fee-info request follows, so
     * product type is always settled before fee data is asked for.
     */
    private SimpleObserver<ProductTypeBean> getProductTypeObserver = new SimpleObserver<ProductTypeBean>() {
        @Override
        public void onParse(ProductTypeBean response) {
            // Cleared before the finally block calls getSwipCardData, whose own sending check
            // would otherwise reject the call.
            sending = false;
            try {
                if (TextUtils.equals(response.returnCode, "0000")) {
                    ProductTypeBean.Obj obj = response.object;
                    String productType;
                    // A missing object or empty productType is not stored; getSwipCardData then
                    // stops with the validation notice because it needs a product type.
                    if (obj != null && !TextUtils.isEmpty(productType = obj.productType)) {
                        A.i("product type" + productType);
                        AppContext.setProductType(ConsumeScreenRz.this, productType);
                    }

                } else {
                    String hint = "".equals(response.returnMsg) ? "获取产品类型数据失败！" : response.returnMsg;
                    Tools.showNotify(ConsumeScreenRz.this, hint);
                }
            } finally {
                getSwipCardData();
            }
        }

        @Override
        public void onError(Throwable e) {
            // A network error also falls through to getSwipCardData, which uses whatever product
            // type is already stored.
            sending = false;
            getSwipCardData();
        }
    };
    /**
     * Account, reader serial and device summary built in initViews and attached to the
     * location-failure events.
     */
    private String uMengValue = "";

    @Override
    public int layoutResId() {
        return R.layout.swip_card_input_acc;
    }

    @Override
    public void initViews() {
        AppContext.isQuickPay = false;
        // Built once per creation, before permissions are requested, so every location event from
        // this screen carries the same text.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(ConsumeScreenRz.this)
                + ",手机型号: " + Build.MODEL
                + ",SDK:" + Build.VERSION.SDK_INT
                + ",版本号:" + Build.VERSION.RELEASE;
        requestPer();
        Tools.figureCount(this, "load_rz_trade_amount");
        // The fee-info request needs a product type. When none is stored it is fetched first and
        // its observer chains to getSwipCardData; otherwise fee info is requested at once.
        if (TextUtils.isEmpty(AppContext.getProductType())) {
            getProductTypeData();
        } else {
            getSwipCardData();
        }

        TextView tvHeaderLeftBtn = ((TextView) findViewById(R.id.tv_header_left_btn));
        tvHeaderLeftBtn.setVisibility(View.VISIBLE);
        tvHeaderLeftBtn.setOnClickListener(this);
        TextView tv_header_title = ((TextView) findViewById(R.id.tv_header_title));
        tv_header_title.setText("刷卡支付");
        View vHeaderLine = findViewById(R.id.v_header_line);
        vHeaderLine.setVisibility(View.VISIBLE);

        settleDate = ((LinearLayout) findViewById(R.id.ll_expected_arrival_date));
        chooseDate = ((LinearLayout) findViewById(R.id.ll_choose_date));

        mRlSettleDateT0 = ((RelativeLayout) findViewById(R.id.rl_settle_date_t0));
        mRlSettleDateT1 = ((RelativeLayout) findViewById(R.id.rl_settle_date_t1));

        mTvSettleDateT0 = ((TextView) findViewById(R.id.tv_settle_date_t0));
        mTvSettleDateT1 = ((TextView) findViewById(R.id.tv_settle_date_t1));

        mTvSettleRemainT0 = ((TextView) findViewById(R.id.tv_settle_remain_t0));
        mTvSettleRemainT1 = ((TextView) findViewById(R.id.tv_settle_remain_t1));

        mCbSettleDateT0 = ((CheckBox) findViewById(R.id.cb_settle_date_t0));
        mCbSettleDateT1 = ((CheckBox) findViewById(R.id.cb_settle_date_t1));

        zsName = (TextView) findViewById(R.id.consum_zs_name);
        zsrzRal = (RelativeLayout) findViewById(R.id.consum_zs_lay);
        zsrzRal.setOnClickListener(this);

        mBtGoSwip = (Button) findViewById(R.id.bt_go_swip);
        mBtGoSwip.setOnClickListener(this);
        // Kept disabled until the watcher sees non-empty text with fee data loaded.
        mBtGoSwip.setEnabled(false);


        result = ((EditText) findViewById(R.id.et_input_swip_acc));
        result.requestFocus();
        result.setFocusable(true);
        result.setFocusableInTouchMode(true);
        // The watcher both filters the text to the amount pattern and recomputes selection and
        // fees.
        result.addTextChangedListener(new AmountTextWatcher(result));

        /** 显示软键盘 */
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(result, 0);
            }
        }, 800);
        findViewById(R.id.tv_yuan).setVisibility(View.GONE);

        mTvSwipFee = ((TextView) findViewById(R.id.tv_swip_fee));
        mTvSettlementFee = ((TextView) findViewById(R.id.tv_settlement_fee));
        mTvExpectedArrivalDate = ((TextView) findViewById(R.id.tv_expected_arrival_date));
        mTvAccountReceivableAmount = ((TextView) findViewById(R.id.tv_account_receivable_amount));

        // The network-error banner starts hidden; getSwipCardData shows it when no network is
        // available.
        findViewById(R.id.ll_net_error).setVisibility(View.GONE);
    }

    /**
     * Skipped with a notice when offline or while another request runs. It also needs a customer
     * number and a login key; only after both checks does it set sending, which
     * getProductTypeObserver clears.
     */
    private void getProductTypeData() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, "请检查网络");
        } else if (sending) {
            Tools.showNotify(this, "正在请求，请稍等");
        } else {
            final String customNo = AppContext.getCustomerNo();
            if (TextUtils.isEmpty(customNo)) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }

            if (TextUtils.isEmpty(AppContext.getLoginKey())) {
                Tools.showNotify(this, "刷卡数据校验失败");
                return;
            }

            sending = true;
            MobileExtraserverModel.getInstance().getProductType(getProductTypeObserver, customNo);
        }
    }

    /**
     * Each resume re-checks the age of the stored location, restarts page tracking, clears the
     * amount after a completed hand-off, enables the N38 dialog check and requests the optional
     * info that controls the consum_zs row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        beginLoc();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
        if (resetAmount) {
            result.setText("");
        }
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(true, this);
        }
        mCaModel.getoptionalInfo(AppContext.getCustomerNo(),jumOb);
    }

    /**
     * Registered here and unregistered in onStop, so onMessage receives EventBus messages only
     * while the screen is started. EventBus rejects a second registration of the same subscriber,
     * so the pair must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: page tracking ends and the N38 dialog check is switched off again.
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(false, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to MPermissionUtils so the listener passed in requestPer is called.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On API 23 and above asks for fine location and phone-state permissions; granting closes the
     * location error dialog and starts location, denial only records an event with uMengValue.
     * Below API 23 location starts directly.
     */
    private void requestPer() {
        try {
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
                MPermissionUtils.requestPermissionsResult(this, 1, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                }, new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        closeLocErrDialog(true);
                        beginLoc();
                        A.i("open permission and gps success");
                    }

                    @Override
                    public void onPermissionDenied() {
                        Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                AppContext.event_statistics_cancel_location_on_input_amount_id, uMengValue);
                        A.i("open permission and gps fail");
                    }
                });
            } else {
                beginLoc();
            }
        } catch (Exception e) {
            Tools.closeLocationDialog();
        }
    }

    @Override
    public View[] filterViewByIds() {
        return new View[]{result};
    }

    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[]{result.getId()};
    }

    /**
     * Shows the network-error banner when offline. Otherwise it needs no request in flight plus a
     * customer number, a product type and a login key; it then sets sending and shows the progress
     * dialog, both released by getCustomerFeeInfoNewObserver.
     */
    private void getSwipCardData() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, "请检查网络");
            findViewById(R.id.ll_net_error).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_net_error).setVisibility(View.GONE);
            if (sending) {
                Tools.showNotify(this, "正在请求，请稍等");
            } else {
                if (TextUtils.isEmpty(AppContext.getCustomerNo()) ) {
                    Tools.showNotify(this, "刷卡数据校验失败");
                    return;
                }
                final String productType = AppContext.getProductType();
                if (TextUtils.isEmpty(productType)) {
                    Tools.showNotify(this, "刷卡数据校验失败");
                    return;
                }

                if (TextUtils.isEmpty(AppContext.getLoginKey())) {
                    Tools.showNotify(this, "刷卡数据校验失败");
                    return;
                }

                sending = true;
                Tools.showDialog(this);
                CustomerAppModel.getInstance().getCustomerFeeInfo_pos(productType, getCustomerFeeInfoNewObserver);
            }
        }
    }

    /**
     * Recomputes and shows the card fee, settlement fee, expected arrival date and net amount for
     * the amount text str. Each part has its own try block, so an exception in one part leaves the
     * later parts running; the net amount uses whatever swipFee and settFee hold at that point.
     */
    private void processData(SwipInfoShowBean.Obj object, String str) {
        /**
         * 刷卡手续费计算
         **/
        double temp;
        double servTemp ;
        // A service rate stored on AppContext, when present, is turned into an amount and added to
        // the card fee after its limits. Example: amount 1000 and rate 0.002 give 2.00.
        if (!TextUtils.isEmpty(AppContext.getservRate())) {
            servTemp = processServiceRate(Tools.parse(str), AppContext.getservRate());
        } else {
            servTemp = 0;
        }
        try {
            if (!TextUtils.isEmpty(object.cardRate)) {
                double serviceFee = processRate(Tools.parse(str),object.cardRate);
                A.i("刷卡手续费" + serviceFee);
                // A fee above zero but below one cent is shown as 0.01 and stored as swipFee 0.01.
                if (serviceFee > 0d && serviceFee < 0.01) {
                    mTvSwipFee.setText("0.01元");
                    mTvSwipFee.setTextColor(getResources().getColor(R.color._666666));
                    swipFee = 0.01d;
                } else {
                    // The fee is printed with six decimals and split into its text up to two
                    // decimals (aa1) and its last four digits; isZero becomes true when any of
                    // those four is not zero, and then one cent is added. For a six-decimal text
                    // of 3.123456, aa1 is 3.12 and the tail 3456 gives 3.13; for 5.500000 the tail
                    // is all zeros and the fee stays 5.50.
                    String serviceFee6 = String.format("%.6f", new BigDecimal(serviceFee));
                    A.i("刷卡手续费,转化为六位小数" + serviceFee6);
                    String aa1 = serviceFee6.substring(0, serviceFee6.length() - 4);
                    String ddddd = serviceFee6.substring(serviceFee6.length() - 4, serviceFee6.length());
                    boolean isZero = false;
                    for (int i = 0; i < ddddd.length(); i++) {
                        if (!"0".equalsIgnoreCase(ddddd.charAt(i) + ""))
                            isZero = true;
                    }
                    if (isZero) {
                        temp = Tools.parse(String.format("%.2f", Tools.parse(aa1) + 0.01d));
                        A.i("刷卡手续费,后4位>0-->" + temp);
                    } else {
                        temp = Tools.parse(aa1);
                        A.i("刷卡手续费,后4位<=0-->" + 0.0);
                    }
                    // The upper limit is applied first. The lower-limit check below compares
                    // against the uncapped temp and replaces swipFee only when the lower limit
                    // wins. When lowerLimitFee is empty, swipFee keeps the upper-limit result.
                    if (!TextUtils.isEmpty(object.upperLimitFee)) {
                        if (Tools.parse(object.upperLimitFee) < temp) {
                            swipFee = Tools.parse(object.upperLimitFee);
                        } else {
                            swipFee = temp;
                        }
                    } else swipFee = temp;
                    if (!TextUtils.isEmpty(object.lowerLimitFee)) {
                        if (Tools.parse(object.lowerLimitFee) > temp) {
                            swipFee = Tools.parse(object.lowerLimitFee);
                        }
                    }
                    // The service part is added after the limits, so the fee bounds never limit
                    // it. Example: temp 5.50 with upperLimitFee 5 gives 5.00; adding a service
                    // part of 2.00 gives 7.00.
                    swipFee = ArithUtil.add(servTemp,swipFee);
                    mTvSwipFee.setText(swipFee + "元");
                    mTvSwipFee.setTextColor(getResources().getColor(R.color._666666));
                }
            } else {
                // No cardRate: 0.00 is shown in grey, while swipFee keeps its previous value.
                mTvSwipFee.setText("0.00元");
                mTvSwipFee.setTextColor(getResources().getColor(R.color._999999));
            }
        } catch (Exception e) {
            A.e("calculation card fee exception" + e);
        }
        /**
         * 结算手续费计算
         **/
        try {
            // computeMode picks the settlement formula: RATE multiplies rate by the amount and
            // applies the cost limits, FIXATION uses fixationCost as it is, FIXATIONRATE adds
            // fixationCost to the rate part. Whenever T0 is not the chosen settlement, any mode
            // gives 0.
            if (!TextUtils.isEmpty(object.computeMode)) {
                if (!isT0SettleStyle)
                {
                    settFee = 0;
                    mTvSettlementFee.setText("0.00元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                }
                else if (TextUtils.equals("RATE", object.computeMode)) {
                    if (!TextUtils.isEmpty(object.rate)) {
                        double settleRaw = Double.valueOf(object.rate) * Double.valueOf(str);
                        // Rounded half-up to cents before the limits. Example: rate 0.001 and
                        // amount 1000 give 1.00; with upperLimitCost 0.5 settFee becomes 0.50.
                        double settle = new BigDecimal(settleRaw).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // As with the card fee, the lower-limit check runs last and replaces
                        // settFee only when the unclamped settle value is below the lower limit.
                        if (!TextUtils.isEmpty(object.upperLimitCost)) {
                            if (Double.valueOf(object.upperLimitCost) < settle) {
                                settFee = Double.valueOf(object.upperLimitCost);
                            } else {
                                settFee = settle;
                            }
                        } else settFee = settle;
                        if (!TextUtils.isEmpty(object.lowerLimitCost)) {
                            if (Double.valueOf(object.lowerLimitCost) > settle) {
                                settFee = Double.valueOf(object.lowerLimitCost);
                            }
                        }
                    } else {
                        mTvSettlementFee.setText("0.00元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                    }
                    mTvSettlementFee.setText(settFee + "元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._666666));
                } else if (TextUtils.equals("FIXATION", object.computeMode)) {
                    // An empty fixationCost leaves both settFee and the shown text from the
                    // previous calculation.
                    if (!TextUtils.isEmpty(object.fixationCost)) {
                        mTvSettlementFee.setText(object.fixationCost + "元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._666666));
                        settFee = Double.valueOf(object.fixationCost);
                    }
                } else if (TextUtils.equals("FIXATIONRATE", object.computeMode)){
                    if (!TextUtils.isEmpty(object.rate)) {
                        // The rate part is rounded to cents and fixationCost is added to it.
                        // Example: fixationCost 2, rate 0.001 and amount 1000 give 1.00 + 2 = 3.00
                        // before the limit checks.
                        double settleRaw = Double.valueOf(object.rate) * Double.valueOf(str);
                        double rateTmp = new BigDecimal(settleRaw).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double settleTmp = Double.valueOf(object.fixationCost) + rateTmp;
                        if (!TextUtils.isEmpty(object.upperLimitCost)) {
                            if (!TextUtils.isEmpty(object.upperLimitCost)) {
                                if (Double.valueOf(object.upperLimitCost) < rateTmp) {
                                    settFee = Double.valueOf(object.upperLimitCost);
                                } else {
                                    settFee = settleTmp;
                                }
                            }
                        } else settFee = settleTmp;
                        if (!TextUtils.isEmpty(object.lowerLimitCost)) {
                            if (Double.valueOf(object.lowerLimitCost) > rateTmp) {
                                settFee = Double.valueOf(object.lowerLimitCost);
                            }
                        }
                    } else {
                        mTvSettlementFee.setText("0.00元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                    }
                    mTvSettlementFee.setText(settFee + "元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._666666));
                }else {
                    // An unknown computeMode shows 0.00 while settFee keeps its previous value.
                    mTvSettlementFee.setText("0.00元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                }
            } else {
                mTvSettlementFee.setText("0.00元");
                mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
            }
        } catch (Exception e) {
            A.e("calculation card fee exception" + e);
        }

        try {
            // A zero amount shows 0.00 net in grey. Otherwise net is amount minus both fees, e.g.
            // 1000 − 7.00 − 1.00 = 992.00.
            if (0D != Double.valueOf(str)) {
                double tempReceivableAmount = Double.valueOf(str) - swipFee - settFee;
                // 输入金额不超过10元时不扣结算手续费
                if (Double.valueOf(str) <= 10D) {
                    // Adding settFee back cancels its subtraction, e.g. amount 8 with a card fee
                    // of 0.05 nets 7.95. The settlement text shows 0.00, while settFee itself
                    // keeps its value.
                    tempReceivableAmount = tempReceivableAmount + settFee;
                    mTvSettlementFee.setText("0.00元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                }

                try {
                    if (object != null && object.settleDate != null && !TextUtils.isEmpty(object.settleDate)) {
                        // settleDate is split on dots and its first two parts become month and
                        // day, e.g. "05.20" gives "05月20日"; a settleWeek containing 今天 or 明天
                        // appends that word in red. Fewer than two parts throw and land in the
                        // catch below.
                        String[] strings1 = object.settleDate.split("\\.");
                        String tempStr1 = strings1[0] + "月" + strings1[1] + "日";
                        if (settleWeek != null) {
                            if (settleWeek.contains("今天")) {
                                mTvExpectedArrivalDate.setText(Html.fromHtml(tempStr1 + "(<font color='#FF323C'>今天</font>)"));
                            } else if (settleWeek.contains("明天")) {
                                mTvExpectedArrivalDate.setText(Html.fromHtml(tempStr1 + "(<font color='#FF323C'>明天</font>)"));
                            } else {
                                mTvExpectedArrivalDate.setText(tempStr1);
                            }
                        } else {
                            mTvExpectedArrivalDate.setText(tempStr1);
                        }
                        mTvExpectedArrivalDate.setTextColor(getResources().getColor(R.color._666666));
                    }
                } catch (Exception e) {
                    A.e("show settle date exception" + e);
                }
                // str is reused to hold the net amount formatted to two decimals.
                str = String.format("%.2f", tempReceivableAmount);
                mTvAccountReceivableAmount.setText(str + "元");
                mTvAccountReceivableAmount.setTextColor(getResources().getColor(R.color._666666));
                mTvAccountReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                mTvAccountReceivableAmount.setText("0.00元");
                mTvAccountReceivableAmount.setTextColor(getResources().getColor(R.color._999999));
                mTvAccountReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        } catch (Exception e) {
            A.e("account receivable amount exception" + e);
        }
    }

    /**
     * Keeps the amount text in the allowed format and, on each change, updates the settlement
     * selection and fee display from swipData and the limits.
     */
    private class AmountTextWatcher implements TextWatcher {
        private EditText et;
        /**
         * pat can use regEx above its declaration because regEx is a compile-time constant.
         */
        private  Pattern pat = Pattern.compile(regEx);
        /**
         * Matches digits optionally followed by a point and at most two decimals: "12", "12." and
         * "12.34" match, while ".5" and "12.345" do not.
         */
        private  final static String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";  // 整数后可跟小数点，小数最多两位
        public AmountTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing happens until fee data has loaded, and text typed earlier is not reprocessed
            // when it arrives; the next edit triggers the update.
            if (s != null && swipData != null) {
                acc = s.toString();
                // Enabled first and disabled again below when the text is empty.
                mBtGoSwip.setEnabled(true);
                if (swipData != null && !TextUtils.isEmpty(acc)) {
                    /**
                     * 格式化预计到账日
                     **/
                    try {
                        // Same date formatting as in processData, so the arrival date appears even
                        // when the amount is "0.01" and processData is skipped.
                        if (swipData.settleDate != null && !TextUtils.isEmpty(swipData.settleDate)) {
                            String[] strings1 = swipData.settleDate.split("\\.");
                            String tempStr1 = strings1[0] + "月" + strings1[1] + "日";
                            if (settleWeek != null) {
                                if (settleWeek.contains("今天")) {
                                    mTvExpectedArrivalDate.setText(Html.fromHtml(tempStr1 + "(<font color='#FF323C'>今天</font>)"));
                                } else if (settleWeek.contains("明天")) {
                                    mTvExpectedArrivalDate.setText(Html.fromHtml(tempStr1 + "(<font color='#FF323C'>明天</font>)"));
                                } else {
                                    mTvExpectedArrivalDate.setText(tempStr1);
                                }
                            } else {
                                mTvExpectedArrivalDate.setText(tempStr1);
                            }
                            mTvExpectedArrivalDate.setTextColor(getResources().getColor(R.color._666666));
                        }
                    } catch (Exception e) {
                        A.e("show settle date exception" + e);
                    }

                    /**
                     * 根据输入金额，对结算方式、结算时间进行判断。
                     **/
                    if (TextUtils.equals("T0", settleType)) {
                        /**
                         * 输入金额小于等于T0剩余可提取金额
                         **/
                        if (Tools.parse(acc) <= t0Limit) {
                            // In T0-only mode an amount within t0Limit keeps T0 chosen;
                            // hasT1LimitAmount is never set here, so T0 alone decides whether the
                            // swipe button proceeds. Example: t0Limit 2000 and amount 2500 uncheck
                            // T0 and block the swipe.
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
                    } else if (TextUtils.equals("T1", settleType)) {
                        /**
                         * 输入金额小于等于T1可提取金额
                         **/
                        if (Tools.parse(acc) <= t1Limit) {
                            // Same rule against t1Limit. isT0SettleStyle is always false in this
                            // mode, so processData never charges a settlement fee.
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
                    } else if (TextUtils.equals("ALL", settleType)) {
                        // In ALL mode T0 is preferred whenever the amount fits both limits. If it
                        // fits only T1, T1 is forced; if it fits only T0, T0 is forced.
                        if (Tools.parse(acc) <= t0Limit && Tools.parse(acc) <= t1Limit) {
                            // Example with t0Limit 2000 and t1Limit 50000: 1500 picks T0 with T1
                            // selectable, 3000 forces T1, 60000 disables both.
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
                    // Exactly "0.01" skips processData and shows zero fees with a 0.01 net amount;
                    // other small amounts such as "0.1" go through processData.
                    if ("0.01".equalsIgnoreCase(acc)) {
                        mTvSwipFee.setText("0.00元");
                        mTvSwipFee.setTextColor(getResources().getColor(R.color._999999));
                        mTvSettlementFee.setText("0.00元");
                        mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                        mTvAccountReceivableAmount.setText("0.01元");
                        mTvAccountReceivableAmount.setTextColor(getResources().getColor(R.color._333333));
                        mTvAccountReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    } else {
                        processData(swipData, acc);
                    }
                } else {
                    // Empty text resets every figure to its grey placeholder and disables the
                    // button.
                    mBtGoSwip.setEnabled(false);

                    mTvSwipFee.setText("0.00元");
                    mTvSwipFee.setTextColor(getResources().getColor(R.color._999999));
                    mTvAccountReceivableAmount.setText("0.00元");
                    mTvAccountReceivableAmount.setTextColor(getResources().getColor(R.color._999999));
                    mTvAccountReceivableAmount.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    mTvSettlementFee.setText("0.00元");
                    mTvSettlementFee.setTextColor(getResources().getColor(R.color._999999));
                    mTvExpectedArrivalDate.setText("--月--日");
                    mTvExpectedArrivalDate.setTextColor(getResources().getColor(R.color._999999));
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String text = s.toString();
                int len = text.length();
                // Text that fails the pattern loses its last character. onTextChanged has already
                // processed the invalid text, and the deletion changes the Editable again, so the
                // watcher runs once more with the trimmed text. Example: typing 5 after "12.34"
                // gives "12.345", cut back to "12.34".
                if (len > 0 && !pat.matcher(text).find()) {
                    s.delete(len - 1, len);
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The settlement rows and their check boxes only reach this method after showSettleDate
        // registered them.
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "swipcard_pay", "返回");
                finish();
                break;
            case R.id.cb_settle_date_t0:
                // T0 can be chosen only while t0DateClickable. With a positive amount the fees are
                // recomputed with isT0SettleStyle set, then the row backgrounds and check boxes
                // are forced to the T0 state, overriding the toggle the check box makes on its
                // own.
                if (t0DateClickable) {
                    if (Tools.parse(Tools.s(result)) > 0D) {
                        isT0SettleStyle = true;
                        processData(swipData,acc);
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
            case R.id.cb_settle_date_t1:
                // settFee is zeroed before processData: with isT0SettleStyle false a present
                // computeMode gives 0 anyway, but an empty computeMode would otherwise keep the
                // old T0 fee.
                if (t1DateClickable) {
                    if (Tools.parse(Tools.s(result)) > 0D) {
                        settFee = 0d;
                        isT0SettleStyle = false;
                        processData(swipData,acc);
                    }
                    mRlSettleDateT0.setBackgroundResource(R.drawable.consume_settle_date_can_choose);
                    mRlSettleDateT1.setBackgroundResource(R.drawable.consume_settle_date_choose);
                    mCbSettleDateT0.setChecked(false);
                    mCbSettleDateT1.setChecked(true);
                } else {
                    Tools.showNotify("剩余结算额度不足");
                }
                // isT0Product is cleared even when T1 cannot be chosen.
                AppContext.isT0Product = false;
                break;
            case R.id.rl_settle_date_t0:
                // Tapping the row is handled exactly like tapping its check box, so both give the
                // same selection and fees.
                if (t0DateClickable) {
                    if (Tools.parse(Tools.s(result)) > 0D) {
                        isT0SettleStyle = true;
                        processData(swipData,acc);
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
            case R.id.rl_settle_date_t1:
                // Same handling as the T1 check box, including zeroing settFee before the
                // recalculation.
                if (t1DateClickable) {
                    if (Tools.parse(Tools.s(result)) > 0D) {
                        settFee = 0d;
                        isT0SettleStyle = false;
                        processData(swipData,acc);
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
            case R.id.bt_go_swip:
                if (swipData != null) {
                    double inputAmount = Tools.parse(Tools.s(result));
                    if ("true".equals(swipData.enableT0BalanceCheck) && "MD".equalsIgnoreCase(AppContext.getProductType())) {
                        // In MD mode with the balance check the lower bound is a fixed 15 rather
                        // than limitMin, and at least one of hasT0LimitAmount and hasT1LimitAmount
                        // must be true. Example: limitMax 20000 and amount 100 with both flags
                        // false show the insufficient-quota notice.
                        if (inputAmount >= 15 && inputAmount <= limitMax) {
                            if (!hasT0LimitAmount && !hasT1LimitAmount) {
                                Tools.showNotify("剩余结算额度不足");
                                return;
                            }
                            Tools.dataCount(this, event_id, "swipcard_pay", "去刷卡");
                            startConsume();
                        } else if (inputAmount < 15) {
                            Tools.showNotify(getBaseContext(), "单笔最低交易金额" + Tools.amountFormat(String.valueOf(limitMin)) + "元");
                        } else if (inputAmount > limitMax) {
                            Tools.showNotify(getBaseContext(), "单笔最高交易金额" + Tools.amountFormat(String.valueOf(limitMax)) + "元");
                        }
                    } else if (inputAmount >= limitMin && inputAmount <= limitMax) {
                        startConsume();
                    } else if (inputAmount < limitMin) {
                        Tools.showNotify(getBaseContext(), "单笔最低交易金额" + Tools.amountFormat(String.valueOf(limitMin)) + "元");
                    } else if (inputAmount > limitMax) {
                        Tools.showNotify(getBaseContext(), "单笔最高交易金额" + Tools.amountFormat(String.valueOf(limitMax)) + "元");
                    }
                }else{
                    Tools.showNotify(getBaseContext(),"网络异常，请退出重新进入本界面");
                }
                break;
        }
    }

    /**
     * No bound device, or a user device type of "N", opens UIDeviceList and returns false. The
     * stored type may list several comma-separated entries; exactly one sets isBindOneDevice,
     * which onMessage uses to choose a detailed or a generic failure notice. The flag is only ever
     * set to true here.
     */
    private boolean initDevice() {
        A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            A.e("未绑定机具");
            Intent intent = new Intent(this, UIDeviceList.class);
            startActivity(intent);
            return false;
        } else {
            String bindDevizeType = AppContext.getUserDevizeType();
            String[] tmpDevizeType = bindDevizeType.split(",");
            if (tmpDevizeType.length == 1) {
                A.i("only one device:" + tmpDevizeType[0]);
                AppContext.isBindOneDevice = true;
            }
        }
        return true;
    }

    /**
     * N38 readers are refused with a dedicated hint before the binding check runs.
     */
    private boolean initSuccess() {
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            Tools.showNotify(ConsumeScreenRz.this, getString(R.string.rz_n38_hint));
            return false;
        }
        if (!initDevice()) {
            return false;
        }
        return true;
    }

    /**
     * Last gate before swiping: network, no request in flight, a valid amount and a bound device.
     * It initialises the current device type, copies the shown amount and its Tools.formatAmount
     * form onto AppContext, and posts REQ_SUCCESS only when initSuccess, Tools.IsInitialize and
     * Tools.IsCheck all pass; sending then stays true until the handler clears it.
     */
    private void startConsume() {
        if (!Tools.isNetAvail(this)) {
            sending = false;
            mBtGoSwip.setClickable(true);
            Tools.toastNoNetWork(this);
        } else if (!sending) {
            sending = true;
            if (checkMoney()) {
                if (!AppContext.isDeviceIsBind()) {
                    Tools.showNotify(this, getString(R.string.bind_one_device_tip));
                    mBtGoSwip.setClickable(true);
                    sending = false;
                    return;
                }
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                // The amount is read from the field again rather than from acc.
                AppContext.amountForShow = result.getText().toString();
                AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
                if (initSuccess() && Tools.IsInitialize(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))
                        && Tools.IsCheck(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)) ) {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);

                } else {
                    mBtGoSwip.setClickable(true);
                    sending = false;
                }
            } else {
                Tools.showNotify(this, getString(R.string.consume_amount_hint));
                mBtGoSwip.setClickable(true);
                sending = false;
            }
        }
    }

    /**
     * Rejects with a shake animation: empty text, a trailing point ("12."), a value parsing to
     * zero ("0.00") and a leading zero not followed by a point ("05"); "0.5" passes.
     */
    private boolean checkMoney() {
        if (TextUtils.isEmpty(result.getText().toString())) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreenRz.this, R.anim.shake);
            result.startAnimation(shake);
            return false;
        }
        if (result.getText().toString().endsWith(".")) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreenRz.this, R.anim.shake);
            result.startAnimation(shake);
            return false;
        }
        if (0 == Tools.parse(result.getText().toString())) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreenRz.this, R.anim.shake);
            result.startAnimation(shake);
            return false;
        }
        if (result.getText().toString().startsWith("0") && !result.getText().toString().startsWith("0.")) {
            Animation shake = AnimationUtils.loadAnimation(ConsumeScreenRz.this, R.anim.shake);
            result.startAnimation(shake);
            return false;
        }
        return true;
    }

    private void configDevice() {
        A.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
        if (!AppContext.isDeviceIsConfiged()) {
            AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {
                @Override
                public void isTimeout(boolean isTimeOut) {
                    sending = false;
                }

                @Override
                public void setOperationTimeout(boolean isTimeOut) {

                }
            });
            AppContext.deviceDao.writeConfigs(0x00, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
                @Override
                public void writeConfigs(int result) {
                    AppContext.setDeviceIsConfiged(ConsumeScreenRz.this, true);
                    reqSwipCard();
                }

                @Override
                public void isTimeout(boolean isTimeOut) {
                    sending = false;
                }
            });
        } else {
            reqSwipCard();
        }
    }

    private void reqSwipCard() {
        AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123",
                2, 3, new EventListener.SwiperCardListener() {
                    @Override
                    public void swipeCard(int result) {
                        switch (result) {
                            case 0x00:
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                break;
                            case -0x02:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED,
                                        getString(R.string.device_not_active));
                                break;
                            default:
                                break;
                        }
                    }
                    @Override
                    public void isTimeout(boolean isTimeOut) {
                        if (isTimeOut) {
                            sending = false;
                            posStandBy();
                        }
                    }
                });
    }

    private void posStandBy() {
        Tools.closeDialog();
        sending = false;
        Tools.showNotify(this, getString(R.string.pos_standby));
    }

    /**
     * Opens the swipe-and-PIN screen for the current device type, each with the same businessType
     * extra; M35 and LD18 share one screen. A type with no branch opens nothing, yet this screen
     * still finishes, and resetAmount is set first.
     */
    private void processRzSucc() {
        resetAmount = true;
        DevizeType currDevizeType = AppContext.getCurrDevizeType();
        if (currDevizeType == DevizeType.N38) {
            Intent intent = new Intent(this, N38NewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.M35 || currDevizeType == DevizeType.LD18) {
            Intent intent = new Intent(this, LDNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.C821) {
            Intent intent = new Intent(this, STNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.ME30) {
            Intent intent = new Intent(this, NLNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.M188) {
            Intent intent = new Intent(this, BTbbposNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.TY) {
            Intent intent = new Intent(this, TYNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.MF) {
            Intent intent = new Intent(this, MFNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.Qpos) {
            Intent intent = new Intent(this, QPNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.IC) {
            Intent intent = new Intent(this, ICNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (currDevizeType == DevizeType.DL) {
            Intent intent = new Intent(this, DLNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            A.i("businessType ConsumeScreenRz----1---" + "92");
            startActivity(intent);
        }

        finish();
    }

    /**
     * Starts a Baidu location when the stored one is 30 minutes old or more, or when no location
     * data is stored. The time is written before locate runs, so a failed attempt counts as recent
     * and only the empty-data check causes a retry.
     */
    private void beginLoc() {
        if (needLocate() || TextUtils.equals(AppContext.getLocateData(), "")) {
            AppContext.setLastLocateTime(this);
            locate();
        }
    }

    /**
     * Returns true when no time is stored; otherwise compares whole minutes since the stored
     * "yyyy-MM-dd HH:mm:ss" time. Example: stored 10:00:00 and now 10:29:59 give 29 and false,
     * 10:30:00 gives 30 and true. A time that does not parse gives false.
     */
    private boolean needLocate() {
        boolean neeLoc = false;
        String lastTime = AppContext.getLastLocateTime();
        A.i("## loc lastTime:" + lastTime);
        if ("".equals(lastTime)) {
            A.i("## no send time saved! locating..");
            return true;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date startDate = format.parse(lastTime);
            Date endDate = new Date();
            long minites = (endDate.getTime() - startDate.getTime()) / 60000;

            if (minites >= 30) {
                A.i("## minutes >= 30! locating..");
                neeLoc = true;
            } else {
                A.i("## minutes < 30! ignore..");
            }

        } catch (ParseException e) {
            A.e("calcute locate time err", e);
        }

        return neeLoc;
    }

    private void locate() {
        try {
            // The Baidu client lives on AppContext and is shared beyond this screen; it is created
            // from the application context when missing and the event is recorded.
            if (AppContext.locClient == null) {
                AppContext.locClient = new LocationClient(AppContext.appContext);
                Tools.figureCount(this, AppContext.event_statistics_id,
                        AppContext.event_statistics_get_baidu_code_er_id, "百度定位需重新初始化");
            }
            if (AppContext.locClient != null) {
                // Each call replaces this screen's earlier listener on the shared client. A result of exactly
                // zero in latitude or longitude at five decimals is treated as no fix and clears
                // stored location.
                if (bdLocationListener != null) {
                    AppContext.locClient.unRegisterLocationListener(bdLocationListener);
                }
                bdLocationListener = new BDLocationListener() {

                    @Override
                    public void onReceiveLocation(BDLocation bdLocation) {
                        // Coordinates are formatted to five decimals and stored as "T" + lat + "|"
                        // + lng, e.g. 39.9 and 116.4 give "T39.90000|116.40000".
                        String lat = String.format("%.5f", bdLocation.getLatitude());
                        String lng = String.format("%.5f", bdLocation.getLongitude());
                        String loc_data = "T" + lat + "|" + lng;
                        A.i("## latitude,lontitude: " + loc_data);
                        // The city code is cleared first, so a failed lookup leaves it empty.
                        AppContext.setLocateCity(ConsumeScreenRz.this, "");
                        locationCode = bdLocation.getLocType();
                        if (TextUtils.equals(lat, "0.00000") || TextUtils.equals(lng, "0.00000")) {
                            AppContext.setLocateData(ConsumeScreenRz.this, "");
                        } else {
                            Tools.closeLocationDialog();
                            AppContext.setLocateData(ConsumeScreenRz.this, loc_data);
                            Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                    AppContext.event_statistics_city_id,
                                    TextUtils.isEmpty(bdLocation.getCity()) ? "城市为空" : bdLocation.getCity());
                            // The city name is tried first; if it yields no code, the city that
                            // Tools.lefuGetCify extracts from the address string is tried.
                            if (bdLocation != null && !TextUtils.isEmpty(bdLocation.getCity())) {
                                seekCityCode(bdLocation.getCity());
                                if (TextUtils.isEmpty(AppContext.getLocateCity())) {
                                    seekCityCode(Tools.lefuGetCify(bdLocation.getAddrStr()));
                                }
                            }
                        }
                        // The shared client is stopped after the first result this listener
                        // receives.
                        if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                            A.i("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                        // Dismisses the error dialog only if a location is now stored.
                        closeLocErrDialog(false);
                    }

                };
                AppContext.locClient.registerLocationListener(bdLocationListener);

                // High-accuracy mode with gcj02 coordinates and no address request.
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                option.setCoorType("gcj02");
                option.setScanSpan(1);
                option.setIsNeedAddress(false);
                AppContext.locClient.setLocOption(option);
                AppContext.locClient.start();
            }
        }catch (Exception e){
            // Any exception while starting Baidu location is recorded as an event and location
            // data stays as it was.
            Tools.figureCount(this, AppContext.event_statistics_id,
                    AppContext.event_statistics_get_baidu_code_er_id, "执行百度定位异常");
            A.e("## locate SDK err", e);
        }
    }

    private RelativeLayout zsrzRal;
    private TextView zsName;
    private RigntsHintDialog dialog;
    /**
     * Observer for the optional-info request from onResume. When isAllow is "Y" the consum_zs row
     * is shown with the plan's customer name; onCompleted and onError also clear sending and close
     * the progress dialog.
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
        public void onParse(JumpInfoBean response) {
            if ("Y".equals(response.object.isAllow)) {
                zsrzRal.setVisibility(View.VISIBLE);
                zsName.setText(response.object.swipeCardPlan.sfCustomerName);
            }
        }
    };

    /**
     * Turns a city name into a code stored with AppContext.setLocateCity; an empty name returns at
     * once. Names starting with 北京, 天津, 重庆 or 上海 are resolved directly: the exact name ending in 市
     * gets one code and any other name with that prefix gets the other.
     */
    private void seekCityCode(String city) {
        if (TextUtils.isEmpty(city)) return;
        System.out.println("==============++++++++++++++++++++++++===============" + city);
        if (city.startsWith("北京")) {
            if (city.trim().equals("北京市")) {
                AppContext.setLocateCity(this, "1101");
            } else {
                AppContext.setLocateCity(this, "1102");
            }
            return;
        } else if (city.startsWith("天津")) {
            if (city.trim().equals("天津市")) {
                AppContext.setLocateCity(this, "1201");
            } else {
                AppContext.setLocateCity(this, "1202");
            }
            return;
        } else if (city.startsWith("重庆")) {
            if (city.trim().equals("重庆市")) {
                AppContext.setLocateCity(this, "5001");
            } else {
                AppContext.setLocateCity(this, "5002");
            }
            return;
        } else if (city.startsWith("上海")) {
            if (city.trim().equals("上海市")) {
                AppContext.setLocateCity(this, "3101");
            } else {
                AppContext.setLocateCity(this, "3102");
            }
            return;
        }
        // Other cities are looked up by trimmed name in the city_json3.txt asset, decoded as
        // GB2312. A name not present in the file throws JSONException, which is recorded as an
        // event.
        try {
            InputStream abpath = this.getAssets().open("city_json3.txt");
            // The buffer is sized from available() and filled by a single read.
            byte[] buffer = new byte[abpath.available()];
            abpath.read(buffer);
            abpath.close();
            String aa = new String(buffer, "GB2312");// 注意要更改读取文件的编码
            JSONObject cityJson = new JSONObject(aa);
            String resCode = cityJson.getString(city.trim());
            AppContext.setLocateCity(this, TextUtils.isEmpty(resCode) ? "" : resCode);
        } catch (IOException e) {
            Tools.figureCount(this, AppContext.event_statistics_id,
                    AppContext.event_statistics_city_code_io_ex_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        } catch (JSONException e) {
            Tools.figureCount(this, AppContext.event_statistics_id,
                    AppContext.event_statistics_city_code_json_ex_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        } catch (Exception e) {
            Tools.figureCount(this, AppContext.event_statistics_id,
                    AppContext.event_statistics_city_code_json_ex_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        }
        // Any city that ends without a code is reported as an event.
        if (TextUtils.isEmpty(AppContext.getLocateCity())) {
            Tools.figureCount(this, AppContext.event_statistics_id,
                    AppContext.event_statistics_city_code_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        }
    }

    /**
     * Receives EventBus Message objects on the main thread while registered. Failure codes show
     * the reason from msg.obj when a single device is bound and a generic multi-device notice
     * otherwise; -100 and -0x02 also mark initialisation as failed, 100 shows success, and other
     * codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        String hint;
        switch (msg.what) {
            case -100:
                AppContext.setInitSuccess(this, false);
                hint = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(ConsumeScreenRz.this, "设备初始化失败，原因：" + hint);
                } else {
                    Tools.showFailedMultiple(ConsumeScreenRz.this);
                }
                break;
            case -300:
                hint = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(ConsumeScreenRz.this, "设备打开失败，原因：" + hint);
                } else {
                    Tools.showFailedMultiple(ConsumeScreenRz.this);
                }
                break;
            case -0x02:
                AppContext.setInitSuccess(this, false);
                hint = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(ConsumeScreenRz.this, "签到失败原因" + hint);
                } else {
                    Tools.showFailedMultiple(ConsumeScreenRz.this);
                }
                break;
            case 100:
                Tools.showSuc(ConsumeScreenRz.this);
                break;
            case 0x0332:
                hint = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(ConsumeScreenRz.this, "蓝牙连接失败，原因：" + hint);
                } else {
                    Tools.showFailedMultiple(ConsumeScreenRz.this);
                }
                break;
        }
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, whatever the request code, posts REQ_SUCCESS so the handler continues to
        // the device screen.
        if (resultCode == RESULT_OK) {
            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Text appended to the location error dialog; the AMap listener sets it to locationCode, a
     * dash and the AMap error code.
     */
    private String locMsgErr = "999#";
    /**
     * Last Baidu location type, set by the Baidu listener; it keeps its starting value until a
     * Baidu result arrives.
     */
    private int locationCode = 1000000;
    /**
     * Current Baidu listener, kept so it can be unregistered before being replaced and in
     * onDestroy.
     */
    private BDLocationListener bdLocationListener;

    /******************************* 高德定位 ********************************/
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Closes the location dialog at once. Error code 0 stores the location exactly like the Baidu
     * path; a non-zero code or a null result records events and shows the error dialog. Example:
     * locationCode 1000000 and error code 4 give locMsgErr "1000000-4".
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Tools.closeLocationDialog();
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    //定位成功回调信息，设置相关消息
                    String lat = String.format("%.5f", amapLocation.getLatitude());
                    String lng = String.format("%.5f", amapLocation.getLongitude());
                    String loc_data = "T" + lat + "|" + lng;
                    AppContext.setLocateCity(ConsumeScreenRz.this, "");
                    if (TextUtils.equals(lat, "0.00000") || TextUtils.equals(lng, "0.00000")) {
                        AppContext.setLocateData(ConsumeScreenRz.this, "");
                    } else {
                        AppContext.setLocateData(ConsumeScreenRz.this, loc_data);
                        Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                AppContext.event_statistics_city1_id,
                                TextUtils.isEmpty(amapLocation.getCity()) ? "城市为空" : amapLocation.getCity());
                        Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                                AppContext.event_statistics_gd_location_succ_id, "使用定位成功");
                        if (amapLocation != null && !TextUtils.isEmpty(amapLocation.getCity())) {
                            seekCityCode(amapLocation.getCity());
                            if (TextUtils.isEmpty(AppContext.getLocateCity())) {
                                seekCityCode(Tools.lefuGetCify(amapLocation.getAddress()));
                            }
                        }
                    }
                    closeLocErrDialog(false);
                } else {
                    locMsgErr = locationCode + "-" + amapLocation.getErrorCode();
                    Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                            AppContext.event_gd_get_location_err_id, "locMsgErr: " + locMsgErr);
                    Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                            AppContext.event_gd_get_location_err_msg_id, uMengValue + " locMsgErr : " + locMsgErr);
                    showLocErrDialog();
                }
            } else {
                Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                        AppContext.event_gd_get_location_null_id, "locMsgErr: " + locMsgErr);
                Tools.figureCount(ConsumeScreenRz.this, AppContext.event_statistics_id,
                        AppContext.event_gd_get_location_null_msg_id, uMengValue + " locMsgErr : " + locMsgErr);
                showLocErrDialog();
            }
            // Stop and destroy run after every callback, whatever the result.
            stopLocation();
            destroyLocation();
        }
    };

    private void startLocation() {
        // A fresh client is built on each call; the listener releases it afterwards.
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = getDefaultOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
    }

    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//高精度定位模式
        mOption.setGpsFirst(false);//不优先使用gps
        mOption.setHttpTimeOut(30000);//网络请求超时时间30秒
        mOption.setInterval(2000);//定位间隔2秒
        mOption.setNeedAddress(true);//返回逆地理地址信息
        mOption.setOnceLocation(true);//单次定位
        mOption.setOnceLocationLatest(true);//等待wifi刷新
        // setLocationProtocol is static, so it applies to AMap clients in general, not only to
        // mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); //网络请求协议使用HTTP
        mOption.setSensorEnable(false);//不使用传感器
        mOption.setWifiScan(true); //开启wifi扫描
        mOption.setLocationCacheEnable(true); //使用缓存定位
        return mOption;
    }

    private void closeLocErrDialog(boolean isCloseDialog) {
        // Dismisses the dialog only when the caller forces it or a location is stored.
        if (!TextUtils.isEmpty(AppContext.getLocateData())
                || isCloseDialog) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void showLocErrDialog() {
        // The dialog is built once, so its text keeps the locMsgErr value at first creation; later
        // calls only show it again.
        if (dialog == null) {
            dialog = new RigntsHintDialog(ConsumeScreenRz.this, "SIX",
                    getString(R.string.permission_alert_hint) + "#" + locMsgErr);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void stopLocation() {
        locationClient.stopLocation();//停止定位
    }

    //销毁定位
    private void destroyLocation() {
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this screen's listener from the shared Baidu client, which outlives the
        // activity, and drops pending handler messages before clearing the handler.
        if (AppContext.locClient != null && bdLocationListener != null) {
            AppContext.locClient.unRegisterLocationListener(bdLocationListener);
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    private double processServiceRate(double money,String fee){
        // Multiplies the amount by the parsed rate with ArithUtil.mul and passes the product to
        // ArithUtil.round with scale 2. Example: 1000 and "0.002" give 2.00.
        return  ArithUtil.round(ArithUtil.mul(money,Tools.parse(fee)),2);
    }

    private double processRate(double money,String fee){
        // Same computation for the card rate; processData then applies the one-cent minimum and
        // the fee limits to the result.
        return  ArithUtil.round(ArithUtil.mul(money,Tools.parse(fee)),2);
    }
}
