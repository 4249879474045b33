/*
 * Shows the detail of one credit-card promotion and lets the user switch its reminder on or off,
 * or start a card payment. Each onResume sends two requests. The detail request's observer reposts
 * its result on EventBus as message 3200 or -3200. The device lookup writes the bound reader into
 * AppContext and sets isHasDevice and devizeInfo. onMessage is registered only between onStart and
 * onStop; it renders the detail and the reminder state from these events and reports device
 * failures. A payment tap runs binding, device and sign-in checks, then a VIP check whose observer
 * signals a Handler that opens ConsumeScreen.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.CreditActivityDetailBean;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.VIPWrapperBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every click listener set here is this activity, so all taps arrive in onClick, which first
 * passes the view to BaseActivity.onClick before switching on its id.
 */
public class UICreditCardActivityDetail extends BaseActivity {

    /**
     * Singleton model used for the detail, reminder-toggle and device-lookup requests; checkVip
     * fetches the same singleton again through getInstance instead of this field.
     */
    private MobileExtraserverModel mExtraserverModel;

    /**
     * Shows bigImgUrl; when that URL is empty the view is left untouched, so it keeps whatever
     * image it already had.
     */
    private SimpleDraweeView simpleDraweeView;

    private TextView tv_avtivity_title;

    private TextView tv_activity_notice;

    private TextView tv_card_type;

    private TextView tv_swip_rule;

    private TextView tv_avtivity_prize;

    private TextView tv_activity_detail_rule;

    private TextView tv_activity_remind;

    /**
     * Read from the "activityId" extra. It is the detail query only when no params map arrived,
     * but reqAlertState needs it in every case and sends nothing while it is empty.
     */
    private String activityId;

    /**
     * Read from the "params" extra with an unchecked cast from Serializable; when it is non-null
     * and non-empty it is sent as the whole detail query in place of a map built from activityId.
     */
    private Map<String, String> nofiParams;

    /**
     * The three codes below are what values for the private handler, not EventBus messages, so
     * onMessage never sees them.
     */
    private static final int LOGIN_OUT_DATE = 0X2009;

    private static final int CHECK_VIP_SUCC = 0X2007;

    private static final int CHECK_VIP_FAIL = 0X2008;

    /**
     * Holds the date part of data.startTime. It keeps its previous value when a later response has
     * an empty startTime, because the assignment is then skipped.
     */
    private String startDate;

    /**
     * Same rule as startDate, applied to data.endTime.
     */
    private String endDate;

    private String content;

    private RigntsHintDialog dialog;
    /**
     * Confirmation dialog shown after the reminder is switched on. It is closed by its own OK
     * button, in onStop and in destroy.
     */
    private RigntsHintDialog dialogRight;

    /**
     * Whether the reminder is on, as last reported by the server. Because it is static, one value
     * is shared by every instance of this activity and survives the activity being recreated. Each
     * detail load that carries a non-empty alertStatus overwrites it, and onClick reads it to
     * decide whether to send OPEN or CLOSE.
     */
    private static boolean alertStatus = false;

    @Override
    public int layoutResId() {
        return R.layout.credit_activity_detail;
    }// 布局

    // 事件统计索引
    private String event_id = "creditCardActivityDetail_page";

    @Override
    public void initViews() {// 界面初始化
        mExtraserverModel = MobileExtraserverModel.getInstance();
        // Sets the header text to "credit card activity".
        setTitle("信用卡活动");

        Tools.figureCount(this, "load_credit_activity_detail");
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

        simpleDraweeView = (SimpleDraweeView) findViewById(R.id.image_view);
        tv_avtivity_title = (TextView) findViewById(R.id.tv_avtivity_title);
        tv_activity_notice = (TextView) findViewById(R.id.tv_activity_notice);
        tv_card_type = (TextView) findViewById(R.id.tv_card_type);
        tv_swip_rule = (TextView) findViewById(R.id.tv_swip_rule);
        tv_avtivity_prize = (TextView) findViewById(R.id.tv_avtivity_prize);
        tv_activity_detail_rule = (TextView) findViewById(R.id.tv_activity_detail_rule);
        tv_activity_remind = (TextView) findViewById(R.id.tv_activity_remind);
        // Tapping this view toggles the reminder through reqAlertState; its text and top icon are
        // redrawn in onMessage.
        tv_activity_remind.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_go_swip)).setOnClickListener(this);

        activityId = getIntent().getStringExtra("activityId");
        // The map may be absent, in which case it is null and getCreditCardDetail falls back to
        // activityId.
        nofiParams = (Map<String, String>) getIntent().getSerializableExtra("params");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run on every resume, so coming back from the device list, initialisation
        // or payment screens refreshes the detail and the stored device state.
        getCreditCardDetail();
        // Handled by mFindObserver, which sets isHasDevice. A payment tap made before the response
        // arrives sees the field's starting value of 0 and is sent to the device list.
        mExtraserverModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
    }

    /**
     * Turns the detail response into EventBus traffic. A code equal to "0000" after trimming posts
     * 3200 with the bean. Any other code shows the server message, or a default text when that
     * message is empty, and posts -3200 with the code. onError posts -3200 with no object.
     * onMessage does nothing for -3200, so a failure leaves only the toast.
     */
    private SimpleObserver<CreditActivityDetailBean> mActivityDetailObserver = new SimpleObserver<CreditActivityDetailBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UICreditCardActivityDetail.this, getResources().getString(R.string.creditcard_activity_search_failed));
            EventBus.getDefault().post(UIHelper.obtainMsg(-3200));
        }

        @Override
        public void onParse(CreditActivityDetailBean bean) {
            Tools.closeDialog();
            // A null or empty code counts as failure; a padded value such as " 0000 " passes
            // because of the trim.
            if (!TextUtils.isEmpty(bean.code) && bean.code.trim().equals("0000")) {
                EventBus.getDefault().post(UIHelper.obtainMsg(3200, bean));
            } else {
                if (TextUtils.isEmpty(bean.msg)) {
                    Tools.showNotify(UICreditCardActivityDetail.this, getResources().getString(R.string.creditcard_activity_search_failed));
                } else {
                    Tools.showNotify(UICreditCardActivityDetail.this, bean.msg);
                }
                EventBus.getDefault().post(UIHelper.obtainMsg(-3200, bean.code));
            }
        }
    };

    /**
     * Same pattern as mActivityDetailObserver for the reminder toggle, using 3300 and -3300. The
     * log lines only trace the call and do not change the outcome.
     */
    private SimpleObserver<BaseResponseBean> mActivityDetailAlertObserver = new SimpleObserver<BaseResponseBean>() {
        @Override
        public void onError(Throwable e) {
            Logger.i("----------------------------" +
                    " UICreditCardActivityDetail " +
                    " mActivityDetailAlertObserver " +
                    " -->  onError " + e.toString());
            super.onError(e);
            Tools.showNotify(UICreditCardActivityDetail.this, getResources().getString(R.string.creditcard_activity_search_failed));
            // Posting -3300 makes onMessage redraw the reminder button from the unchanged
            // alertStatus, which puts back the look it had before the tap.
            EventBus.getDefault().post(UIHelper.obtainMsg(-3300));
        }

        @Override
        public void onParse(BaseResponseBean bean) {
            Tools.closeDialog();
            if (!TextUtils.isEmpty(bean.code) && bean.code.trim().equals("0000")) {
                Logger.i("----------------------------" +
                        " UICreditCardActivityDetail " +
                        " mActivityDetailAlertObserver " +
                        "  -->  onNext " + bean.code);
                EventBus.getDefault().post(UIHelper.obtainMsg(3300, bean));
            } else {
                if (TextUtils.isEmpty(bean.msg)) {
                    Tools.showNotify(UICreditCardActivityDetail.this, getResources().getString(R.string.creditcard_activity_search_failed));
                } else {
                    Tools.showNotify(UICreditCardActivityDetail.this, bean.msg);
                }
                EventBus.getDefault().post(UIHelper.obtainMsg(-3300, bean.code));
            }
        }
    };

    /**
     * Without a network it only shows a toast and sends nothing. Otherwise the loading dialog
     * opened here is closed in the observer's onParse.
     */
    private void getCreditCardDetail() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else {
            Tools.showDialog(UICreditCardActivityDetail.this);
            // A non-empty params map from the intent wins over activityId, even when activityId is
            // also set.
            if (nofiParams != null && nofiParams.size() > 0) {
                mExtraserverModel.getCreditActivityDetailData(nofiParams, mActivityDetailObserver);
            } else {
                Map<String, String> map = new HashMap<String, String>();
                // activityId may be null here; HashMap accepts null values, so the request is
                // still sent.
                map.put("activityId", activityId);
                mExtraserverModel.getCreditActivityDetailData(map, mActivityDetailObserver);
            }
        }
    }

    /**
     * Runs on the main thread for every Message posted to the default EventBus while the activity
     * is registered. Codes 100, 818, -2, -300 and -100 are not posted in this class; this screen
     * reacts to them only while it is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Failed toggle: alertStatus was not changed, so the text and the top icon are redrawn
            // to match it.
            case -3300:
                if (alertStatus) {
                    tv_activity_remind.setText("取消活动提醒");
                    Drawable aCancel = getResources().getDrawable(R.drawable.icon_hdtx_selected);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so each
                    // drawable gets its minimum size before it is placed in the top slot.
                    aCancel.setBounds(0, 0, aCancel.getMinimumWidth(), aCancel.getMinimumHeight());
                    tv_activity_remind.setCompoundDrawables(null, aCancel, null, null);
                } else {
                    Drawable aOpen = getResources().getDrawable(R.drawable.icon_hdtx);
                    aOpen.setBounds(0, 0, aOpen.getMinimumWidth(), aOpen.getMinimumHeight());
                    tv_activity_remind.setCompoundDrawables(null, aOpen, null, null);
                    tv_activity_remind.setText("开启活动提醒");
                }
                break;
            // Successful toggle: the flag is flipped here, not in onClick, so the button changes
            // only after the server accepts. Switching on also shows dialogRight, whose OK button
            // is routed to the dialog_handler_cancel_ok case in onClick.
            case 3300:
                if (alertStatus) {
                    alertStatus = false;
                    Drawable aOpen = getResources().getDrawable(R.drawable.icon_hdtx);
                    aOpen.setBounds(0, 0, aOpen.getMinimumWidth(), aOpen.getMinimumHeight());
                    tv_activity_remind.setCompoundDrawables(null, aOpen, null, null);
                    tv_activity_remind.setText("开启活动提醒");
                } else {
                    alertStatus = true;
                    dialogRight = new RigntsHintDialog(UICreditCardActivityDetail.this, "TWO");
                    final Window window = dialogRight.getWindow();
                    TextView textView = (TextView) window.findViewById(R.id.tv_alert_content);
                    textView.setText("在活动期间内，我们每天会通过消息推送提醒您做任务");
                    final Button button = (Button) window.findViewById(R.id.dialog_handler_cancel_ok);
                    button.setText("确定");
                    button.setOnClickListener(UICreditCardActivityDetail.this);
                    dialogRight.show();

                    tv_activity_remind.setText("取消活动提醒");
                    Drawable aCancel = getResources().getDrawable(R.drawable.icon_hdtx_selected);
                    aCancel.setBounds(0, 0, aCancel.getMinimumWidth(), aCancel.getMinimumHeight());
                    tv_activity_remind.setCompoundDrawables(null, aCancel, null, null);
                }

                break;
            case 3200:
                CreditActivityDetailBean bean = (CreditActivityDetailBean) msg.obj;
                // A response without an object shows the ll_empty view instead of the content.
                if (bean != null && bean.object != null) {
                    findViewById(R.id.ll_empty).setVisibility(View.GONE);
                    final CreditActivityDetailBean.CreditDetailData data = bean.object;
                    if (!TextUtils.isEmpty(data.bigImgUrl)) {
                        Uri uri = Uri.parse(data.bigImgUrl);
                        simpleDraweeView.setImageURI(uri);
                    }
                    tv_avtivity_title.setText(data.title);
                    try {
                        if (!TextUtils.isEmpty(data.startTime)) {
                            // Keeps the text before the first space; for "A B" startDate becomes
                            // "A". If the split throws, the raw value is used instead.
                            startDate = data.startTime.split("\\ ")[0];
                        }
                    } catch (Exception e) {
                        startDate = data.startTime;
                    }
                    try {
                        if (!TextUtils.isEmpty(data.endTime)) {
                            endDate = data.endTime.split("\\ ")[0];
                        }
                    } catch (Exception e) {
                        endDate = data.endTime;
                    }
                    // Builds "valid period: start to end" from the two stored date parts.
                    tv_activity_notice.setText("有效期: " + startDate + " 至 " + endDate);
                    // Each optional section hides both its title and its body with GONE when its
                    // field is empty. No branch here sets them back to VISIBLE.
                    if (TextUtils.isEmpty(data.activityObject)) {
                        findViewById(R.id.tv_card_type_title).setVisibility(View.GONE);
                        tv_card_type.setVisibility(View.GONE);
                    } else {
                        tv_card_type.setText(data.activityObject);
                    }

                    if (TextUtils.isEmpty(data.activityContent)) {
                        findViewById(R.id.tv_swip_rule_title).setVisibility(View.GONE);
                        tv_swip_rule.setVisibility(View.GONE);
                    } else {
                        tv_swip_rule.setText(data.activityContent);
                    }

                    if (TextUtils.isEmpty(data.prizeContent)) {
                        findViewById(R.id.tv_avtivity_prize_title).setVisibility(View.GONE);
                        tv_avtivity_prize.setVisibility(View.GONE);
                    } else {
                        tv_avtivity_prize.setText(data.prizeContent);
                    }

                    // The rule text is also tested after trimming, so a value of only spaces hides
                    // it. INVISIBLE keeps its space in the layout, unlike the GONE used for the
                    // sections above.
                    if (TextUtils.isEmpty(data.activityAlert) || TextUtils.isEmpty(data.activityAlert.trim())) {
                        findViewById(R.id.tv_activity_detail_rule_title).setVisibility(View.INVISIBLE);
                        tv_activity_detail_rule.setVisibility(View.INVISIBLE);
                    } else {
                        tv_activity_detail_rule.setText(data.activityAlert);
                    }

                    // "OPEN" switches the reminder on and any other non-empty value switches it
                    // off. A missing value leaves the static alertStatus and the button as they
                    // were.
                    if (!TextUtils.isEmpty(data.alertStatus)) {
                        if (TextUtils.equals(data.alertStatus, "OPEN")) {
                            alertStatus = true;
                            tv_activity_remind.setText("取消活动提醒");
                            Drawable aCancel = getResources().getDrawable(R.drawable.icon_hdtx_selected);
                            aCancel.setBounds(0, 0, aCancel.getMinimumWidth(), aCancel.getMinimumHeight());
                            tv_activity_remind.setCompoundDrawables(null, aCancel, null, null);
                        } else {
                            alertStatus = false;
                            Drawable aOpen = getResources().getDrawable(R.drawable.icon_hdtx);
                            aOpen.setBounds(0, 0, aOpen.getMinimumWidth(), aOpen.getMinimumHeight());
                            tv_activity_remind.setCompoundDrawables(null, aOpen, null, null);
                            tv_activity_remind.setText("开启活动提醒");
                        }
                    }

                } else {
                    findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                }
                break;
            case -3200:
                break;
            case 100:
                Tools.showSuc(this);
                break;

            // For this code and the three below, obj is a reason string. When isBindOneDevice is
            // true, which initDevice sets when the stored type list has exactly one entry, the
            // reason is shown; otherwise a generic multi-device failure is shown.
            case 818:
                String connectFailReason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + connectFailReason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;

            case -2:
                // Clearing the init flag means the next payment tap with an N38 reader opens
                // InitializationN38 from initSuccess instead of going on.
                AppContext.setInitSuccess(this, false);
                String inforObj = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + inforObj);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;

            case -300:
                String failReason1 = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + failReason1);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;

            case -100:
                // Same reset as for -2, so an N38 reader must be initialised again before payment.
                AppContext.setInitSuccess(this, false);
                String failReason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + failReason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Checks run in this order, and any failure stops the chain: bound customer; a
            // TRANS_CUS customer under the settle-card rule gets the settle-card dialog;
            // initSuccess; Tools.IsInitialize; Tools.IsCheck; undoCount no greater than 0. Only
            // after all of them does checkVip send the VIP request.
            case R.id.tv_go_swip:
                if (Tools.checkIsBindCustomer(this)) {
                    if ("TRANS_CUS".equals(AppContext.getCustomerType()) &&
                            AppContext.isCanNotTransWithoutSettleCard) {
                        showAddSettleCard();
                    } else {
                        Tools.dataCount(this, event_id, "creditcardretail", "刷卡支付");

                        // Device initialisation is requested before the checks, and again after a
                        // successful VIP check in the handler.
                        AppContext.initDevice(UICreditCardActivityDetail.this,
                                AppContext.getCurrDevizeType());
                        if (initSuccess()) { // 初始化成功检测
                            if (Tools.IsInitialize(UICreditCardActivityDetail.this, devizeInfo)) { // 设备签到检测
                                if (Tools.IsCheck(UICreditCardActivityDetail.this, devizeInfo)) {
                                    // A positive undoCount shows the check_sign_tips notice
                                    // instead of starting the VIP check.
                                    if (AppContext.undoCount <= 0) {
                                        checkVip();
                                    } else {
                                        Tools.showNotify(this, getString(R.string.check_sign_tips));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.tv_header_left_btn:
                finish();
                break;
            // This id belongs to the OK button inside dialogRight's window; the listener is
            // attached in the 3300 case of onMessage.
            case R.id.dialog_handler_cancel_ok:
                if (dialogRight != null) {
                    dialogRight.dismiss();
                }
                break;
            // Asks for the opposite of the current alertStatus. The local state changes only when
            // 3300 comes back, so repeated taps before the reply all send the same request.
            case R.id.tv_activity_remind:
                if (Tools.checkIsBindCustomer(this)) {
                    if (alertStatus) {
                        reqAlertState("CLOSE");
                        Tools.figureCount(this, "click_credit_activity_hint_close");
                    } else {
                        reqAlertState("OPEN");
                        Tools.figureCount(this, "click_credit_activity_hint_open");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks in order network, customer number, activityId and alertState. The first that fails
     * shows a toast and nothing is sent. onClick only ever passes "OPEN" or "CLOSE".
     */
    private void reqAlertState(String alertState) {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
        } else if (TextUtils.isEmpty(activityId)) {
            Tools.showNotify(this, "校验数据失败");
        } else if (TextUtils.isEmpty(alertState)) {
            Tools.showNotify(this, "校验数据失败");
        } else {
            Logger.i("请求信用卡活动提醒");
            Tools.showDialog(this);
            mExtraserverModel.changeCreditActivityDetailAlertData(activityId, alertState, mActivityDetailAlertObserver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop. Results are sent with post, not
        // postSticky, so a response that arrives while the activity is stopped is not rendered
        // here; the next onResume asks again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if (dialogRight != null) {
            dialogRight.dismiss();
        }
    }

    @Override
    public void destroy() {
        if (dialogRight != null) {
            dialogRight.dismiss();
        }
    }


    /**
     * 设备分配类型
     */
    private DevizeInfo devizeInfo;
    /**
     * 设备状态：未绑定设备 0，设备缺少 MAC -1，可用 1
     */
    private int isHasDevice = 0;


    /**
     * Decides whether the reader is ready. For N38: no POS gives a toast and false, an initialised
     * POS gives true, and otherwise it opens InitializationN38 and returns false. For other types,
     * initDevice must pass; then isHasDevice 1 gives true. A value of -1 opens the device list
     * with isShow true, and 0 first marks the device unbound and opens it with isShow false. For
     * example, if the lookup found only readers without a MAC, isHasDevice is -1 and the user
     * lands on the list with isShow true.
     */
    private boolean initSuccess() {
        A.e("AppContext.isDeviceIsBind()=====" + AppContext.isDeviceIsBind());
        A.e("isHasDevice=====" + isHasDevice);
        // N38 readers skip the isHasDevice check entirely and rely on posExist and the stored init
        // flag.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            if (!AppContext.posExist) {
                Tools.showNotify(this, getString(R.string.connect_device_tips));
                return false;
            } else if (AppContext.isInitSuccess()) {
                return true;
            } else {
                startActivity(new Intent(this, InitializationN38.class));
                return false;
            }
        } else if (!initDevice()) {
            return false;
            //先判断初始化设备，如果设备初始化成功则再判断 isHasDevice

        } else if (initDevice()) {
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
            return true;
        }
        return true;
    }

    /**
     * 是否已绑定设备，未绑定时跳转到设备列表
     */
    private boolean initDevice() {
        A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        // "N" as the stored type is treated the same as not bound: the device list opens and false
        // is returned.
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            A.e("未绑定机具");
            Intent intentIns = new Intent(this, UIDeviceList.class);
            startActivity(intentIns);
            return false;
        } else {
            String temp = AppContext.getUserDevizeType();
            // The stored type is a comma-separated list. Exactly one entry, such as "X", sets
            // isBindOneDevice to true; a list such as "X,Y" leaves the flag as it was rather than
            // clearing it.
            String[] tempAll = temp.split(",");
            if (tempAll.length == 1) {
                A.i("only one device:" + tempAll[0]);
                AppContext.isBindOneDevice = true;
            }
            return true;
        }
    }

    //刷卡账户设备列表
    private ArrayList<FindDeviceInfoBean> mDeviceList;

    /**
     * Reacts only when errCode is "00"; any other code changes nothing. An empty or null list
     * resets every device flag in AppContext to unbound and sets isHasDevice to 0. A non-empty
     * list marks the device bound. When any stored field (sn, MAC id, name or type) is missing it
     * picks a reader from the list; otherwise it rebuilds devizeInfo from the stored values and
     * sets isHasDevice to 1.
     */
    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        @Override
        public void onParse(DeviceInfoListBean deviceInfoListBean) {
            A.e("onResume-----closeDialog");
            Tools.closeDialog();
            if ("00".equals(deviceInfoListBean.errCode)) {
                if (deviceInfoListBean.getPosList() != null && !deviceInfoListBean.getPosList().isEmpty()) {
                    AppContext.setDeviceIsBind(UICreditCardActivityDetail.this, true);
                    mDeviceList = deviceInfoListBean.getPosList();
                    A.e("mDevicelist========" + mDeviceList.size());


                    if (TextUtils.isEmpty(AppContext.getSn())
                            || TextUtils.isEmpty(AppContext.getMachineUniqueID())
                            || TextUtils.isEmpty(AppContext.getDevName())
                            || DevizeType.NULL == AppContext.getCurrDevizeType()) {
                        // Walks the list in order. For example, [A without MAC, B with MAC] first
                        // sets -1 for A, then stores B's MAC and name, builds devizeInfo and sets
                        // 1 before stopping. A list holding only A ends with -1 and leaves
                        // devizeInfo unchanged.
                        for (final FindDeviceInfoBean bean : mDeviceList) {
                            if ("Y".equals(bean.getIsActivitySn())) {
                                AppContext.setActivityDevice(UICreditCardActivityDetail.this, true);
                                if (!TextUtils.isEmpty(bean.effectTime) && !TextUtils.isEmpty(bean.expireTime)) {
                                    AppContext.setActivityTime(UICreditCardActivityDetail.this, bean.effectTime + "," + bean.expireTime);
                                }
                            }
                            // Sn and type are written for every reader visited, even ones skipped
                            // for a missing MAC, so after the loop they belong to the last reader
                            // visited.
                            AppContext.setSn(UICreditCardActivityDetail.this, bean.getPosSn());
                            AppContext.setCurrDevizeType(UICreditCardActivityDetail.this, DevizeType.getDevizeTypeFromName(bean.getType()));
                            A.e("bean.getUuid()======" + bean.getPosMac());
                            A.e("bean.getPosName()=======" + bean.getPosName());
                            if (TextUtils.isEmpty(bean.getPosMac())) {
                                isHasDevice = -1;
                                AppContext.setDeviceAmount(UICreditCardActivityDetail.this, -1);
                                continue;
                            }
                            AppContext.setMachineUniqueID(UICreditCardActivityDetail.this, bean.getPosMac());
                            AppContext.setDevName(UICreditCardActivityDetail.this, bean.getPosName());
                            devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                            devizeInfo.setName(AppContext.getDevName());
                            devizeInfo.setId(AppContext.getMachineUniqueID());
                            AppContext.setDeviceInfo(false, devizeInfo, UICreditCardActivityDetail.this);
                            isHasDevice = 1;
                            AppContext.setDeviceAmount(UICreditCardActivityDetail.this, 1);
                            break;
                        }
                        A.e("getSn()＝＝＝＝＝＝＝" + AppContext.getSn() + " MachineUniqueID: " + AppContext.getMachineUniqueID() + " DevName:" + AppContext.getDevName() + " CurrDevizeType: " + AppContext.getCurrDevizeType());
                        return;
                    } else {
                        A.e("使用本地存储的设备信息");
                        A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
                        A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
                        A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
                        A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());
                        isHasDevice = 1;
                        AppContext.setDeviceAmount(UICreditCardActivityDetail.this, 1);
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        devizeInfo.setId(AppContext.getMachineUniqueID());
                        AppContext.setDeviceInfo(false, devizeInfo, UICreditCardActivityDetail.this);
                    }
                } else {
                    A.e("设置成未绑定机具");
                    AppContext.setDeviceIsBind(UICreditCardActivityDetail.this, false);
                    isHasDevice = 0;
                    AppContext.setDeviceAmount(UICreditCardActivityDetail.this, 0);
                    AppContext.setInitSuccess(UICreditCardActivityDetail.this, false);
                    AppContext.setActivityDevice(UICreditCardActivityDetail.this, false);
                    AppContext.setCurrDevizeType(UICreditCardActivityDetail.this, DevizeType.NULL);
                }
            }
        }
    };


    /**
     * 检测是否是vip客户观察者
     */

    private SimpleObserver<VIPWrapperBean> mCheckCustomerObserverNew = new SimpleObserver<VIPWrapperBean>() {

        // Maps the VIP reply to handler codes. status "TRUE" with isAct "Y" stores the trimmed mcc
        // as the act flag and signals success. "N" clears the flag and signals success. Any other
        // isAct clears it and signals failure. status "FALSE" shows msgStr, clears the flag and
        // signals failure. A network error shows the exception message and signals failure.
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UICreditCardActivityDetail.this.getApplicationContext(), e.getMessage());
            UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
        }

        @Override
        public void onParse(VIPWrapperBean bean) {
            String status = bean.status;
            if (TextUtils.equals(status, "TRUE")) {
                VIPWrapperBean.ContentData content = bean.content;
                String isAct = content.isAct;
                if (TextUtils.equals(isAct, "Y")) {
                    A.e("检测成功--S");
                    AppContext.setActFlag(UICreditCardActivityDetail.this, content.mcc.trim());
                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_SUCC);
                } else if (TextUtils.equals(isAct, "N")) {
                    A.e("检测成功--Y");
                    AppContext.setActFlag(UICreditCardActivityDetail.this, "");
                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_SUCC);
                } else {
                    AppContext.setActFlag(UICreditCardActivityDetail.this, "");
                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                }
            } else if (TextUtils.equals(status, "FALSE")) {
                A.e("检测失败");
                Tools.showNotify(getApplicationContext(), bean.msgStr);
                AppContext.setActFlag(UICreditCardActivityDetail.this, "");
                UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
            }

        }
    };
    /**
     * Guards against a second VIP request while one is in flight. checkVip sets it, and the
     * handler clears it for every message it receives.
     */
    private boolean isSending = false;
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates it, so
     * handleMessage runs on the UI thread where it can start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closes the loading dialog that checkVip opened, whatever the outcome.
            Tools.closeDialog();
            isSending = false;
            switch (msg.what) {
                // Session expiry: logs out, opens the login screen and finishes this activity.
                case LOGIN_OUT_DATE: {
                    isSending = false;
                    Tools.showNotify(UICreditCardActivityDetail.this, "登录超时，请重新登陆");
                    AppContext.logout(UICreditCardActivityDetail.this);
                    Intent mIntent = new Intent(UICreditCardActivityDetail.this, UILogin.class);
                    startActivity(mIntent);
                    finish();
                    break;
                }
                // Failure still opens ConsumeScreen. It differs from success in that the act flag
                // has been cleared and the device is not initialised again.
                case CHECK_VIP_FAIL: {
                    isSending = false;
                    Intent intent = new Intent(UICreditCardActivityDetail.this, ConsumeScreen.class);
                    startActivity(intent);
                    break;
                }

                case CHECK_VIP_SUCC: {
                    A.e("checkVip-----closeDialog");
                    isSending = false;
                    AppContext.initDevice(UICreditCardActivityDetail.this,
                            AppContext.getCurrDevizeType());
                    Intent intent = new Intent(UICreditCardActivityDetail.this, ConsumeScreen.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * 未绑定结算卡弹框
     */
    private void showAddSettleCard() {
        // A new dialog replaces the field on every call.
        dialog = new RigntsHintDialog(this, "14");
        dialog.show();
    }


    /**
     * Without a network it shows a toast. Otherwise the loading dialog is shown even when a
     * request is already pending, and only the first call sends. The handler later closes the
     * dialog and clears isSending.
     */
    private void checkVip() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getString(R.string.network_not_connected));
        } else {
            Tools.showDialog(this);
            A.e("checkVip-----showDialog");
            if (!isSending) {
                isSending = true;

                Map<String, String> map = new HashMap<String, String>();
                // The body carries the phone id, operator code, login key, customer number, reader
                // sn and a fixed app type; the sn is the one stored by mFindObserver.
                map.put("phoneMAC", AppContext.getDevUniqueID());
                map.put("operatorCode", AppContext.getOperatorCode());
                map.put("loginKey", AppContext.getLoginKey());
                map.put("customerNo", AppContext.getCustomerNo());
                map.put("posSn", AppContext.getSn());
                map.put("appType", "ishua");

                MobileExtraserverModel.getInstance().checkCustomerNew(map, mCheckCustomerObserverNew);
            }
        }
    }
}
