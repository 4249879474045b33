/*
 * Runs one card transaction on a connected card reader. It waits for a magnetic or IC card, reads
 * track or chip data, and collects a PIN, either on the reader or in an on-screen six-digit
 * dialog. It then increments the trace number stored on the reader and, by business type, opens
 * the next screen or starts an online trade. Reader callbacks and worker threads report progress
 * mostly by posting message codes to the handler, whose switch picks the next step. Card data, PIN
 * block, amount and counters travel between steps and screens through static fields on AppContext.
 * The InteractWithPos methods return the trade result, which ends on the signature screen or the
 * failure screen.
 */
package com.rennemex.kdbib.mobile.ui.landi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.GridPasswordView;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LDNewSwipAndPIN extends BaseTrans implements View.OnClickListener, InteractWithPos {
    private static String TAG = "swing_err_ld";
    /**
     * Holds the msg text of the last card-check response; inside handleMessage the parameter also
     * named msg hides this field.
     */
    private String msg;

    /**
     * Message codes for the handler; handleMessage switches on them, so each must stay distinct,
     * including from the bare literal 96, which the switch also handles.
     */
    private static final int STRAT_TRADE_BUSINESS = 1000;
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int SHOW_TIME_OUT_DIALOG = 900;
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    protected static final int INPUT_PIN = 2315;
    private static final int TIME_OUT = -500;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int NEED_INITIALIZE_MACHINE = -800;
    private static final int CHECK_SUCCESS = 3;
    private static final int CHECK_FAILED = 2;
    private static final int DEV_INTERACT_CANCLE = 2314;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int CREATE_PINBLOK = 2313;
    private static final int TRADE_SUCCESS = 300;
    private static final int START_SIGN = 400;
    private static final int DURATION = 2000;
    private TextView pageTitle;
    private TextView mAmount;
    private AnimationDrawable background;
    /**
     * Starts as "99" and is replaced by transSuccess; its bytes become the authorisation response
     * code passed to the card in tradeSuccessProcess.
     */
    private String responseCode = "99";
    /**
     * Filled by transSuccess (ICSystemRelated, dateSettlement, retrievalReferenceNumber) and by
     * onlineProcessSucc (TCvalue, field55ForSign), then read by tradeSuccessProcess and
     * beginSignProcess.
     */
    private String TCvalue, ICSystemRelated, field55ForSign, dateSettlement, retrievalReferenceNumber;
    /**
     * Set from the card-check response; the CHECK_SUCCESS case reads resultCode to decide between
     * reading the card and leaving.
     */
    private String code, resultCode;
    /**
     * Set before the first card-check request and never cleared in this class, so checkCreditCard
     * sends at most one request per activity instance.
     */
    private boolean isSending = false;
    private CreditInfoForUpLoad infoForUpload;
    private UIMoneyBean extra;
    /**
     * mac is the value last returned by generateMacWithPos and oldMac the value last delivered by
     * the reader callback; the polling loop treats a difference between them as a fresh result.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * True while an online trade request is running; onKeyDown ignores Back while it is set, and
     * the failure paths clear it.
     */
    private boolean sending;
    private MyCountDown countDownTimer;
    private RigntsHintDialog mRemindDialog;
    private DialogLoading loadingDialog;
    /**
     * Time of card detection, used to compute the read times sent as metrics; onPause resets it to
     * 0.
     */
    private long startTime;
    /**
     * Time just before waitingCard is called, used by timeAnalysis to log elapsed milliseconds.
     */
    private long temp;
    private Timer timer;
    private String totalTime;
    /**
     * Read from the "businessType" extra with default 21; the values 21, 31, 41, 51, 61, 71, 81
     * and 92 select prompts, transaction type bytes, PIN handling and the next screen throughout
     * the class.
     */
    private int currentBusinessType;//当前交易类型
    private static final int TRADE_FAILED = -300;
    private static final int TRADE_AFTER_FAILED = -301;

    private String transErrCode;
    /**
     * Name of the reader's card type enum, passed to the signature screen as "ICFlag".
     */
    private String mCardType = "";

    private static final int STOP_ALL_ANIM = 342;

	/*---------------友盟统计----------------*/
    private String uMengValue = "";
    /**
     * Prepended to every analytics message built into uMengValue.
     */
    private String prefix = "ld";
    /*---------------友盟统计----------------*/
    private GridPasswordView mPasswordView;
    private String mPassWord;
    private Dialog pwdEnterDialog;

    /**
     * Created with the no-argument constructor while the activity is built, so messages posted
     * from reader callbacks and worker threads run here on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_FAILED://校验该卡是否是信用卡失败
                    // Reached when the check request fails or returns a code other than "00";
                    // closing the dialog cancels the whole operation through cancelOperate.
                    showFailedDialog(getResources().getString(R.string.swip_result_wrong), "校验信用卡失败");
                    break;
                case CHECK_SUCCESS:
                    // "00" lets the trade go on to read the track or chip data; "01" and "02"
                    // reset the reader, stop the animation, show their notice and close the
                    // screen; any other resultCode leaves the screen as it is.
                    if ("00".equals(resultCode)) {
                        registCallback();
                    } else if ("01".equals(resultCode)) {
                        Tools.resetDevice(DevizeType.M35);
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        Tools.showNotify(LDNewSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.resetDevice(DevizeType.M35);
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        Tools.showNotify(LDNewSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                case DEV_INTERACT_ERR:
                    if (background != null) {
                        background.stop();
                    }
                    // arg1 555 comes only from commonErrorProcess, for reader errors 3 and 0x8E10,
                    // and selects the timeout text instead of the generic error text with its
                    // detail.
                    if (msg.arg1 == 555) {
                        showFailedDialog(getResources().getString(R.string.swip_time_out), "");
                    } else {
                        showFailedDialog(getResources().getString(R.string.swip_result_wrong), msg.obj == null ? "接口调用异常" : (String) msg.obj);
                    }
                    break;
                case DEV_INTERACT_CANCLE:
                    // Posted by the close button of the PIN dialog; the screen finishes without
                    // the reader reset that cancelOperate would do.
                    finish();
                    break;
                case TRADE_FAILED:
                    // tradeFailedProcess clears sending before switching to the failure screen, so
                    // the failure is recorded once the metric call follows.
                    String errMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedProcess(errMsg);
                    Tools.figureCount(LDNewSwipAndPIN.this, "load_trade_fail");
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_SUCCESS: // 交易成功
                    // The shared counter is bumped before success handling starts, so it counts
                    // every trade the server reported as successful, whatever happens on the card
                    // afterwards.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    Tools.figureCount(LDNewSwipAndPIN.this, "load_trade_suc");
                    break;
                case PIN_SUCCESS:
                    // Reached from every PIN route: app dialog, reader PIN pad, chip PIN data, or
                    // an empty PIN; the loading dialog stays up until the next screen or a failure
                    // closes it.
                    if (null != mRemindDialog) {
                        mRemindDialog.dismiss();
                    }
                    if (loadingDialog == null) {
                        loadingDialog = new DialogLoading(LDNewSwipAndPIN.this, "ONE");
                    }
                    loadingDialog.showDialog();
                    Tools.figureCount(LDNewSwipAndPIN.this, "load_trade_input_password");

                    // Type 81 skips the batch and trace update: it marks AppContext.kkpinbloctype,
                    // passes the money bean on to the payer screen, resets the reader and closes
                    // this screen.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(LDNewSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.M35);
                        finish();
                        break;
                    }
                    A.i("AppContext.pinBlock 2=======================");
                    // Starts the chain that reads the batch and trace numbers, writes back the
                    // incremented trace number and then posts STRAT_TRADE_BUSINESS.
                    readBatchNoSysNo();
                    break;
                case CREATE_PINBLOK:
                    String mPin = (String) msg.obj;
                    // An empty PIN skips encryption. The PIN block is set to all F characters and
                    // the trade goes on as after an entered PIN.
                    if (TextUtils.isEmpty(mPin)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    } else {
                        getPinblock(mPin);
                    }

                    break;
                case PIN_FAILED:
                    String err = msg.obj == null ? "" : (String) msg.obj;

                    // Reader code 0x8E11 is handled like a user cancel; any other code is shown
                    // with its description.
                    if (msg.arg1 == 0x8E11) {
                        cancelOperate();
                    } else {
                        Tools.showNotify(LDNewSwipAndPIN.this, "input pin error:" + msg.arg1 + err);
                    }
                    break;
                case SWIP_FAILED:
                    String desc = msg.obj == null ? "" : (String) msg.obj;
                    // arg1 is the reader error code forwarded by commonErrorProcess; the listed
                    // codes end the operation quietly through cancelOperate, and the rest show the
                    // failure dialog whose close also cancels.
                    if (msg.arg1 == 0x8E11 || msg.arg1 == 0x8E12 || msg.arg1 == 21 || msg.arg1 == 0x8E00) {
                        cancelOperate();
                    } else {
                        showFailedDialog(getResources().getString(R.string.swip_result_wrong), desc);
                    }

                    break;
                case NEED_INITIALIZE_MACHINE:
                    tradeFailedStatus(getString(R.string.trans_error_tips));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                // Shares its text with MyCountDown.onFinish, so a network timeout and the
                // 60-second trade countdown look the same to the user.
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case STRAT_TRADE_BUSINESS:
                    nextBusiness();
                    break;
                case INPUT_PIN:
                    // The dialog is built first because the delayed task uses mPasswordView; after
                    // 200 ms the task forces focus into the view from the Timer's thread, and the
                    // same Timer is reused if INPUT_PIN comes again.
                    enterPIN();
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mPasswordView.forceInputViewGetFocus();
                        }
                    }, 200);
                    break;
                case 96:
                    // Arrives through transFail96, which forwards the caller's Message unchanged;
                    // its obj is the code that Dict.get96Error turns into text, and a missing obj
                    // falls back to the field-51 error text.
                    if (null != msg && msg.obj != null) {
                        String code = msg.obj.toString();
                        tradeFailedProcess(Dict.get96Error(code));
                    } else {
                        tradeFailedProcess(getString(R.string.get_51_field_fail));
                    }
                    break;
                case SWIP_SUCCESS:
                    // 读卡成功后提示在设备上输入密码
                    if (!AppContext.getLd18tag(LDNewSwipAndPIN.this).trim().equals("0")) {
                        mRemindDialog = new RigntsHintDialog(LDNewSwipAndPIN.this, "NINE", getResources().getString(R.string.enter_pin_tips), getResources().getString(R.string.remind_cancle), "N", new RigntsHintDialog.CancelCallback() {

                            @Override
                            public void handleCancel() {
                                cancelOperate();
                            }
                        });
                        mRemindDialog.setCancelable(false);
                        mRemindDialog.show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reader wait and the online trade can take a minute or more, so the screen is kept on
        // for the life of this activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.pos_swipcard_layout);
        setupView();
        Tools.figureCount(this, "load_trade_swip_card");

        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this)
                + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;

        // The animation starts before the reader wait so it shows while startBusiness blocks on
        // its worker thread; the card-detected callback stops it.
        startSwipAnmi();
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        pageTitle = (TextView) findViewById(R.id.tv_header_title);
        pageTitle.setText(getString(R.string.plz_swipe));

        mAmount = (TextView) findViewById(R.id.tv_trade_amount);
        mAmount.setText(AppContext.amountForShow);
        // 获得左边返回按钮,取消支付
        findViewById(R.id.tv_header_left_btn)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        Intent intent = getIntent();
        // infoForUpload is only forwarded for type 51; businessType defaults to 21 when the caller
        // gives none; bean is used by type 81.
        infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
        A.i("infoForUpload------" + infoForUpload);
        currentBusinessType = intent.getIntExtra("businessType", 21);
        extra = (UIMoneyBean) intent.getSerializableExtra("bean");
    }

    private void startSwipAnmi() {
        ImageView img = (ImageView) findViewById(R.id.iv_pos_swip_anim);
        // A reader tag of "0" selects the other animation resource; the background must be an
        // AnimationDrawable, or the cast fails.
        if (AppContext.getLd18tag(this).trim().equals("0")) {
            img.setBackgroundResource(R.drawable.m18_animation_swipe);
        } else {
            img.setBackgroundResource(R.drawable.white_animation_swipe);
        }
        background = (AnimationDrawable) img.getBackground();
        background.start();

    }

    private void startBusiness() {
        // ldRequestCard runs on a fresh thread; only exceptions thrown while starting the wait
        // land in this catch and become error E38, while reader failures arrive through the
        // listener's onError.
        new Thread() {
            @Override
            public void run() {
                try {
                    ldRequestCard();
                } catch (Exception e) {
                    e.printStackTrace();
                    uMengValue = prefix + "获得卡类型异常" + uMengValue;
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                            AppContext.event_get_cart_type_exc_id, uMengValue);
                    //错误统计数据
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                            AppContext.event_get_card_type_exc_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id, AppContext.event_get_card_type_exc_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                            Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_get_card_type_exc_id);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();

    }

    private void ldRequestCard() {

        BasicReaderListeners.WaitCardType t = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD;
        String message = getString(R.string.consume);
        // Intent flags equal to 12345 select the card-number-only mode, which also zeroes the
        // shared amount to twelve zeros; the same flag check recurs in getPanAndTrack2 and
        // cancelOperate.
        if (12345 == getIntent().getFlags()) {
            AppContext.amount = "000000000000";
            message = getString(R.string.swip_card_for_cardno);
        } else {
            if (currentBusinessType == 51) {
                message = getString(R.string.tool_xykhk_title);
            } else if (currentBusinessType == 61) {

                message = getString(R.string.tool_sjcz_title);
            }else if (currentBusinessType == 31){//撤销
                message = getString(R.string.repeal_check);
            }else if (currentBusinessType == 41){
                // Type 41 also sends a zero amount to the reader, since no money moves.
                AppContext.amount = "000000000000";
                message = getString(R.string.yecx_title);
            }
        }

        temp = System.currentTimeMillis();
        // Waits for either a magnetic stripe or an IC card with 60 as the reader timeout and the
        // current amount; the result comes back on the listener, not from this call.
        AppContext.landiMPOS.waitingCard(t, AppContext.amount, (int) 60, new BasicReaderListeners.WaitingCardListener() {

            @Override
            public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                startTime = System.currentTimeMillis();

                if (null != background)
                    background.stop();
                // A card type without a name is reported as a failed swipe with code E40 rather
                // than passed on to getPanAndTrack2.
                if (null == cardType || null == cardType.name()) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
                    return;
                }
                mCardType = cardType.name();
                // registCallback compares this shared name with "MAGNETIC_CARD" and "IC_CARD", so
                // it must be set before getPanAndTrack2 runs.
                AppContext.cardType = cardType.name();
                A.i("onWaitingCardSucc,cardType:" + cardType.name());
                getPanAndTrack2();
            }

            @Override
            public void onProgressMsg(String arg0) {

            }

            @Override
            public void onError(int err, String desc) {
                uMengValue = prefix + "获取卡类型失败" + err + "原因:" + desc + " " + uMengValue;
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                        AppContext.event_get_cart_type_err_id, uMengValue);
                A.i("waitingCard,err:" + err + "," + desc);
                //错误统计数据
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                        AppContext.event_get_card_type_error_id, AppContext.event_machines_m188_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                        AppContext.event_machines_m188_id, AppContext.event_get_card_type_error_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                        Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_get_card_type_error_id);
                // commonErrorProcess decides from the error code whether this is ignored, shown as
                // a timeout or shown as a swipe failure.
                commonErrorProcess(err, getString(R.string.error_call_dev, ":E39#") + err + "#" + desc);
            }
        });
    }

    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {

                        @Override
                        public void onGetUserDataSucc(String value) {
                            // Slot 0 holds the batch and trace numbers as one string of at least
                            // twelve characters: for "000001000123" the batch is "000001" and the
                            // trace number "000123"; a shorter string throws out of the callback.
                            AppContext.batchNo = value.substring(0, 6);
                            AppContext.systemTrackingNumber = value.substring(6, 12);
                            updateSysNoToPOS();
                        }

                        @Override
                        public void onError(int err, String desc) {
                            uMengValue = prefix + "读取批次流水错误" + err + "原因:" + desc + " " + uMengValue;
                            Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
                            Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                            Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                                    AppContext.event_get_batch_serial_no_err_id, uMengValue);

                            //错误统计数据
                            Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                    AppContext.event_get_batch_number_error_id, AppContext.event_machines_m188_id);
                            Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                    AppContext.event_machines_m188_id, AppContext.event_get_batch_number_error_id);
                            Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                                    Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);

                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + err + "#" + desc);
                        }
                    }, 6000);
                } catch (Exception e) {
                    uMengValue = prefix + "读取批次流水错误 " + uMengValue;
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                            AppContext.event_get_batch_serial_no_err_id, uMengValue);
                    //错误统计数据
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                            AppContext.event_get_batch_number_error_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id, AppContext.event_get_batch_number_error_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                            Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
                }
            }
        }.start();
    }

    private void updateSysNoToPOS() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Parses the six-digit trace number, adds one and formats it back, so "000123"
                    // becomes 124 before formatting; a non-numeric value throws and ends in error
                    // E65.
                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    // 注入流水号 +1
                    AppContext.landiMPOS.setUserData(1,
                            AppContext.systemTrackingNumber, new BasicReaderListeners.SetUserDataListener() {

                                @Override
                                public void onSetUserDataSucc() {
                                    A.i("流水号自增1个单位");
                                    // The trade only goes on after the reader confirms the write,
                                    // so two trades never reuse the same trace number.
                                    UIHelper.sendMsgToHandler(handler, STRAT_TRADE_BUSINESS);
                                }

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    uMengValue = prefix + "注入批次流水错误" + errCode + "原因:" + errDesc + " " + uMengValue;
                                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
                                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                                    Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                                            AppContext.event_inject_batch_serial_no_err_id, uMengValue);
                                    A.i("流水号自增1个单位,失败errCode:" + errCode + ",errDesc:" + errDesc);
                                    //错误统计数据
                                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                            AppContext.event_update_batch_number_error_id, AppContext.event_machines_m188_id);
                                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                            AppContext.event_machines_m188_id, AppContext.event_update_batch_number_error_id);
                                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                                            Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errCode + "#" + errDesc);
                                }
                            }, 6000);
                } catch (Exception e) {
                    uMengValue = prefix + "注入批次流水错误" + uMengValue;
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                            AppContext.event_inject_batch_serial_no_err_id, uMengValue);
                    //错误统计数据
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                            AppContext.event_update_batch_number_error_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id, AppContext.event_update_batch_number_error_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                            Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
                }
            }
        }.start();
    }

    private void nextBusiness() {
        // Types 21 and 92 go online from this screen; 41, 51 and 71 open their own trade screens
        // without closing this one; any other type does nothing here.
        if (currentBusinessType == 21
                || currentBusinessType == 92) {
            startTradeBusiness();
        } else if (currentBusinessType == 41) {//余额查询
            startActivity(new Intent(this, LDBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            Intent intent = new Intent(this, LDCCPBTrading.class);
            // The upload info is only attached when the caller supplied it, so LDCCPBTrading must
            // accept its absence.
            if (infoForUpload != null) {
                intent.putExtra("infoForUpload", infoForUpload);
            }
            startActivity(intent);
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(this, LDKcTrading.class));
        }
    }

    private void getPanAndTrack2() {
        // In card-number-only mode the plain PAN is stored in clear and masked form and the screen
        // closes at once, with no PIN and no trade.
        if (12345 == getIntent().getFlags()) {//获取卡号

            AppContext.landiMPOS.getPANPlain(new BasicReaderListeners.GetPANListener() {

                @Override
                public void onGetPANSucc(String fld48) {
                    totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                    Tools.dataCount(LDNewSwipAndPIN.this, "time_read_card_count1"
                            , "ld_swing_card_magnetic_time", totalTime);
                    A.i("flags=12345 get pan:" + Tools.hideCardNo(fld48));
                    AppContext.creditCardNoField48 = fld48;
                    AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    uMengValue = prefix + "获得磁条卡卡号错误" + errCode + errDesc + " " + uMengValue;
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                            AppContext.event_get_magnetic_card_no_err_id, uMengValue);
                    A.e("getPANPlain:" + errCode + ",errMsg:" + errDesc);
                    //错误统计数据
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                            AppContext.event_get_card_no_error_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id, AppContext.event_get_card_no_error_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                            Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);
                    commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + errCode + "#" + errDesc);
                }
            });
        } else {
            // Type 92 first sends the plain PAN to the server card check; registCallback runs only
            // if that check returns resultCode "00".
            if (currentBusinessType == 92) {
                AppContext.landiMPOS.getPANPlain(new BasicReaderListeners.GetPANListener() {

                    @Override
                    public void onGetPANSucc(String fld48) {
                        totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                        Tools.dataCount(LDNewSwipAndPIN.this, "time_read_card_count1"
                                , "ld_swing_card_magnetic_time", totalTime);
                        A.i("flags=12345 get pan:" + Tools.hideCardNo(fld48));
                        checkCreditCard(fld48);
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        A.e("getPANPlain:" + errCode + ",errMsg:" + errDesc);
                        commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + errCode + "#" + errDesc);
                    }
                });

            } else {
                // All other types read the full track or chip data straight away.
                registCallback();
            }

        }


    }

    private void timeAnalysis(String key, long temp) {
        // Logs how many milliseconds passed since the given start time, with key as label.
        A.i("ICSwipAndPIN ============ " + key + "-------------" + (System.currentTimeMillis() - temp));
    }

    private void registCallback() {
        // Branches on the card type name saved by the wait callback; a type that is neither
        // magnetic nor IC leaves the trade waiting.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            AppContext.landiMPOS.getTrackDataPlain(new BasicReaderListeners.GetTrackDataPlainListener() {

                @Override
                public void onGetTrackDataPlainSucc(String track1, String track2, String track3) {
                    totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);

                    Tools.dataCount(LDNewSwipAndPIN.this, "time_read_card_count1"
                            , "ld_swing_card_magnetic_time", totalTime);
                    Tools.dataCount(LDNewSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");

                    A.i("track2 read");
                    AppContext.track2Data = track2;
                    // The PAN is the part of track 2 before "=", so "6222001234=2512" gives
                    // "6222001234"; a track without "=" throws here.
                    AppContext.debitCardNoField2 = track2.substring(0,
                            track2.indexOf("="));

                    boolean canGo = true;
                    // Type 31 must use the same card as before: the last four digits of the new
                    // PAN are compared with those of debitCardNoForShow, so "6222****1234" and a
                    // PAN ending in "1234" match.
                    if (currentBusinessType == 31) {

                        int len = AppContext.debitCardNoField2.length();
                        String field2 = AppContext.debitCardNoField2.substring(len - 4, len);

                        int len2 = AppContext.debitCardNoForShow.length();
                        String other = AppContext.debitCardNoForShow.substring(len2 - 4, len2);

                        if (!field2.equals(other)) {
                            Tools.showNotify(LDNewSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            canGo = false;
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                        }

                    } else {
                        AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                    }

                    if (canGo) {
                        // Tag "0" collects the PIN in the app dialog; otherwise the reminder
                        // dialog shows and the reader's own PIN pad is started for this card.
                        if (AppContext.getLd18tag(LDNewSwipAndPIN.this).trim().equals("0")) {
                            UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                            enterPINforMagneticCard();
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    uMengValue = prefix + "获取磁条卡数据失败" + errCode + "原因:" + errDesc + " " + uMengValue;
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                            AppContext.event_get_two_track_err_id, uMengValue);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                            AppContext.event_second_track_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id, AppContext.event_second_track_id);
                    Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                            Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_second_track_id);
                    commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E41#") + errCode + "#" + errDesc);
                }
            });
        } else if ("IC_CARD".equals(AppContext.cardType)) {

            StartPBOCParam pbocParam = new StartPBOCParam();

            // The trade is forced online; the cashback amount is zero, and contact, contactless
            // and magic cards are all allowed.
            pbocParam.setAuthorizedAmount(AppContext.amount);
            pbocParam.setForbidContactCard(false);
            pbocParam.setForbidContactlessCard(false);
            pbocParam.setForbidMagicCard(false);
            pbocParam.setForceOnline(true);
            pbocParam.setOtherAmount("000000000000");
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            // Date and time come from one formatted value, so they are from the same instant: the
            // first six characters are yyMMdd and the next six HHmmss.
            String dateString = sdf.format(new Date());
            pbocParam.setDate(dateString.substring(0, 6));
            pbocParam.setTime(dateString.substring(6, 12));

            // Type 31 sends transaction type byte 0x20, type 41 sends 0x30 and every other type
            // 0x00.
            if (currentBusinessType == 31) {
                pbocParam.setTransactionType((byte) 0x20);
            } else if (currentBusinessType == 41) {//余额查询
                pbocParam.setTransactionType((byte) 0x30);
            } else {
                pbocParam.setTransactionType((byte) 0x0);
            }

            // Two listeners are given: the EMV listener delivers track 2 and the PAN sequence
            // number, and the start listener delivers the field 55 data and, in reader-PIN mode,
            // the PIN data.
            AppContext.landiMPOS.startPBOC(pbocParam, new BasicReaderListeners.EMVProcessListener() {

                                               @Override
                                               public void onError(int err, String desc) {
                                                   uMengValue = prefix + "开始PBOC错误" + err + desc + " " + uMengValue;
                                                   Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
                                                   Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                                                   Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                                                           AppContext.event_start_pboc_err_id, uMengValue);
                                                   Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                                           AppContext.event_open_pboc_error_id, AppContext.event_machines_m188_id);
                                                   Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                                           AppContext.event_machines_m188_id, AppContext.event_open_pboc_error_id);
                                                   Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                                                           Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_open_pboc_error_id);
                                                   commonErrorProcess(err, getString(R.string.error_call_dev, ":E42#") + err + "#" + desc);
                                               }

                                               @Override
                                               public void onEMVProcessSucc(MPosEMVProcessResult arg0) {
                                                   Tools.dataCount(LDNewSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");

                                                   A.i("emv,track2 read");
                                                   String track2 = arg0.getTrack2();
                                                   // Chip track 2 uses "D" as separator; it becomes "="
                                                   // so the same parsing as the magnetic path applies,
                                                   // and the four characters after it are stored as
                                                   // validity, for example "2512" from
                                                   // "6222001234D2512101".
                                                   track2 = track2.replace("D", "=");
                                                   AppContext.track2Data = track2;
                                                   int separatorIndex = track2.indexOf("=");
                                                   String validity = track2.substring(separatorIndex + 1, separatorIndex + 5);
                                                   AppContext.validity = validity;
                                                   A.i("validity:" + validity);
                                                   AppContext.panSerial = arg0.getPanSerial();
                                                   A.i("panSerial联迪的卡序列号:   --" + AppContext.panSerial);

                                                   AppContext.debitCardNoField2 = track2.substring(0,
                                                           track2.indexOf("="));

                                                   // The same last-four-digit match as on the magnetic
                                                   // path applies for type 31 on chip cards.
                                                   if (currentBusinessType == 31) {
                                                       int len = AppContext.debitCardNoField2.length();
                                                       String field2 = AppContext.debitCardNoField2.substring(len - 4, len);

                                                       int len2 = AppContext.debitCardNoForShow.length();
                                                       String other = AppContext.debitCardNoForShow.substring(len2 - 4, len2);

                                                       if (!field2.equals(other)) {
                                                           Tools.showNotify(LDNewSwipAndPIN.this, getString(R.string.plz_swipe_err));
                                                           cancelOperate();
                                                       } else {
                                                           AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                                                       }

                                                   } else {
                                                       AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                                                   }

                                                   timeAnalysis("onWaitingCardSucc --> succ", temp);


                                                   UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                                               }

                                           },
                    new PBOCStartListener() {

                        @Override
                        public void onError(int error, String desc) {
                            uMengValue = prefix + "PBOC错误" + error + desc + " " + uMengValue;
                            Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
                            Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                            Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                                    AppContext.event_pboc_listener_err_id, uMengValue);
                            Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                    AppContext.event_pboc_error_id, AppContext.event_machines_m188_id);
                            Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                    AppContext.event_machines_m188_id, AppContext.event_pboc_error_id);
                            Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                                    Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_pboc_error_id);
                            commonErrorProcess(error, getString(R.string.error_call_dev, ":E43#") + error);
                        }


                        @Override
                        public void onPBOCStartSuccess(StartPBOCResult arg0) {
                            totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
                            Tools.dataCount(LDNewSwipAndPIN.this, "time_read_card_count1"
                                    , "ld_swing_ic_card_time", totalTime);
                            // Field 55 is kept as an upper or lower case hex string as produced by
                            // bytesToHexString and later becomes the fallback signature data.
                            AppContext.field55 = ISO8583Utile.bytesToHexString(arg0.getICCardData());
                            A.i("55域联迪：" + AppContext.field55);
                            // Tag "0" asks for the PIN in the app; otherwise the reader already
                            // collected it, so its PIN data becomes the hex PIN block and the
                            // trade goes straight to PIN_SUCCESS.
                            if (AppContext.getLd18tag(LDNewSwipAndPIN.this).trim().equals("0")) {
                                UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                            } else {
                                AppContext.pinBlock = ISO8583Utile.bytesToHexString(arg0.getPwdData());
                                A.i("联迪pin ready");
                                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                            }
                        }
                    });
        }
    }

    /**
     * The dialog cannot be dismissed by Back or an outside touch; it only closes through its close
     * area, which ends the screen, or its confirm button, which hands the PIN to the reader.
     */
    private void enterPIN() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_input_password, null);
        final Button mBtn = (Button) view.findViewById(R.id.btn_enter_complete);
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_dialog_close);

        mPasswordView = (GridPasswordView) view.findViewById(R.id.psw_input);
        mPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                mPassWord = psw;
                // Confirm is enabled only for zero or exactly six digits, so the PIN is either
                // bypassed or complete.
                if (mPassWord.length() == 0 || mPassWord.length() == 6) {
                    mBtn.setEnabled(true);
                } else {
                    mBtn.setEnabled(false);
                }
            }

            @Override
            public void onMaxLength(String s) {
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }
        });
        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mPassWord is only set by onChanged, so confirming before any key press sends
                // null, which the CREATE_PINBLOK case treats as empty and turns into the all-F
                // block.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPassWord);
                if(pwdEnterDialog.isShowing()){
                    pwdEnterDialog.dismiss();
                }
                if (loadingDialog == null) {
                    loadingDialog = new DialogLoading(LDNewSwipAndPIN.this, "ONE");
                }
                loadingDialog.showDialog();
            }
        });

        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(view);
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();

        if (background != null) {
            background.stop();
        }
        Tools.figureCount(this, "load_trade_input_password");
    }

    private void getPinblock(String pin) {
        EncryptPinData pinData = new EncryptPinData();

        pinData.setPinData(pin);
        // With tag "0" the reader is given the card number and key index 0 to build the block; in
        // the other mode only the PIN digits are set.
        if (AppContext.getLd18tag(this).trim().equals("0")) {
            pinData.setCardNO(AppContext.debitCardNoField2);
            pinData.setPinKeyIndex((byte) 0);
        }
        AppContext.landiMPOS.encryptPin(pinData, new BasicReaderListeners.EncryptPinDataListener() {

            @Override
            public void onEncryptPinSucc(String pinBlock) {
                // Tag "0" keeps the reader's string as the PIN block; otherwise the string's
                // characters are hex-encoded, so "AB" becomes "4142".
                if (AppContext.getLd18tag(LDNewSwipAndPIN.this).trim().equals("0")) {
                    AppContext.pinBlock = pinBlock;
                } else {
                    AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlock.getBytes());
                }
                A.i("AppContext.pinBlock 1========================");
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }

            @Override
            public void onError(int err, String desc) {
                uMengValue = prefix + "获得pinblock错误" + err + desc + " " + uMengValue;
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                        AppContext.event_get_pinblock_err_id, uMengValue);
                A.i("input pin err:" + err);
                //错误统计数据
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                        AppContext.event_get_pinblock_error_id, AppContext.event_machines_m188_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                        AppContext.event_machines_m188_id, AppContext.event_get_pinblock_error_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                        Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_get_pinblock_error_id);
                commonErrorProcess(err, getString(R.string.error_call_dev, ":E44#") + err + "#" + desc);
            }
        });
    }

    private void enterPINforMagneticCard() {
        // The reader's PIN pad gets the PAN, 96 as its timeout and the amount; the returned bytes
        // are hex-encoded into the shared PIN block.
        InputPinParameter pinParam = new InputPinParameter();
        pinParam.setCardNO(AppContext.debitCardNoField2);
        pinParam.setTimeout(96L);
        pinParam.setAmount(AppContext.amount);

        AppContext.landiMPOS.inputPin(pinParam, new BasicReaderListeners.InputPinListener() {

            @Override
            public void onInputPinSucc(byte[] pinData) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinData);
                A.i("AppContext.pinBlock 1========================");
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }

            @Override
            public void onError(int err, String desc) {
                uMengValue = prefix + "磁条卡获得二磁道错误" + err + desc + " " + uMengValue;
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                        AppContext.event_get_two_track_err_id, uMengValue);
                A.i("input pin err:" + err);
                //错误统计数据
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                        AppContext.event_second_track_id, AppContext.event_machines_m188_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                        AppContext.event_machines_m188_id, AppContext.event_second_track_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                        Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_second_track_id);
                commonErrorProcess(err, getString(R.string.error_call_dev, ":E44#") + err + "#" + desc);
            }
        });
    }

    private void cancelOperate() {
        // The reader reset runs on the shared pool so the main thread is not blocked while the
        // screen closes.
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                Tools.resetDevice(DevizeType.M35);
            }
        });
        // In card-number-only mode the screen simply closes; otherwise type 21 returns to
        // ConsumeScreen, 92 to UIRzSwipCardOne, 51 and 61 also close the reader connection, and
        // other types only finish.
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 21) {
                Intent intent = new Intent(this, ConsumeScreen.class);
                startActivity(intent);
            } else if (currentBusinessType == 92) {
                Intent intent = new Intent(this, UIRzSwipCardOne.class);
                startActivity(intent);
            }else if (currentBusinessType == 41){
                // 余额查询不做处理
            }else if (currentBusinessType == 51
                    || currentBusinessType == 61) {
                closeDevice();
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                cancelOperate();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽音量 +
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        //屏蔽音量 -
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is ignored while a trade request is in flight; at any other time it cancels
            // like the header button.
            if (sending) {
                return true;
            }
            cancelOperate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The activity drops its handler reference as it goes away; reader callbacks may still
        // arrive later and post with it.
        handler = null;
        super.onDestroy();
    }


    private void commonErrorProcess(int err, String desc) {
        // Reader codes 12 and 18 are dropped; 3 and 0x8E10 post DEV_INTERACT_ERR with 555 for the
        // timeout dialog; every other code posts SWIP_FAILED carrying the code and the
        // description.
        switch (err) {
            case 12:
            case 18:
                break;
            case 3:
            case 0x8E10:
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                break;
            default:
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, err, desc);
                break;
        }
    }

    private void closeDevice() {
        // Closing the reader runs on its own thread; the success callback is empty, so nothing
        // waits for the close to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {

                    @Override
                    public void closeSucc() {

                    }
                });
            }
        }).start();
    }

    /**
     * 校验卡是否为信用卡
     *
     * @param cardNum
     */
    private void checkCreditCard(final String cardNum) {
        // Posts the card number to the validCreditAndBank service; code "00" posts CHECK_SUCCESS,
        // where resultCode decides, and any other code or any exception posts CHECK_FAILED.
        if (!isSending) {
            isSending = true;

            new Thread() {
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();

                    map.put("cardNo", cardNum);
                    A.i("cardNo------------------->" + (AppContext.debitCardNoField2 == null ? null : Tools.hideCardNo(AppContext.debitCardNoField2)));
                    try {
                        String result = Caller.doPost1(map, "", "Android", A.LEFU_CUSTOMERAPP + "/validCreditAndBank");

                        JSONObject jobject = new JSONObject(result);
                        code = jobject.optString("code");
                        resultCode = jobject.optString("resultCode");
                        msg = jobject.optString("msg");
                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }

                ;
            }.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the timing state so a later read time is not measured from a previous card
        // detection.
        startTime = 0;
        totalTime = "";
    }

    /**
     * 交易接口调用开始，先判断网络和手机与设备蓝牙连接是否正常
     */
    private void startTradeBusiness() {
        // Network and reader link are checked before anything is sent; either failure goes
        // straight to the failure screen.
        if (!Tools.isNetAvail(LDNewSwipAndPIN.this)) {
            // 网络不可用
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        if (!Tools.checkBtLink(DevizeType.M35)) {

            tradeFailedStatus(getString(R.string.device_out));
            return;
        }
        // A 60-second countdown runs while the trade is in flight; if neither success nor failure
        // cancels it first, onFinish shows the timeout failure.
        countDownTimer = new MyCountDown(60000, 1000);// 开始倒计时
        countDownTimer.start();// 开始计时
        sending = true;
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // sendTradeData runs on the pool with this activity as the InteractWithPos
                    // hooks; an exception thrown out of it becomes TRADE_FAILED with code E45.
                    sendTradeData(LDNewSwipAndPIN.this);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                }
            }
        });

    }

    private void beginSignProcess() {
        A.i("BBPOS-TRANS_SUCC-------");
        // Marks the order list for refresh; for IC cards the script-derived field 55 is used when
        // makeSignIC55 produced one, else the raw field 55 from the card read.
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, LDSign.class);// 签名页面
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // The unique key for the signature is the settlement date followed directly by the
        // retrieval reference number.
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", mCardType);
        intent.putExtra("currentBusinessType", currentBusinessType);

        // Countdown and loading dialog are stopped before the signature screen starts, so the
        // timeout cannot fire a failure after success.
        if (null != countDownTimer) {
            countDownTimer.cancel();// 停止倒计时
        }
        if (loadingDialog != null) {
            loadingDialog.closeDialog();
        }

        startActivity(intent);
        finish();
    }

    private void tradeSuccessProcess() {
        // For IC cards the server's response code and IC data go back to the card on the pool
        // thread; any exception there still leads to the signature screen. Magnetic cards go
        // straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            Tools.dataCount(this, "success_rate", "trade_suc", "芯片卡");

            AppContext.mPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        PBOCOnlineData data = new PBOCOnlineData();
                        data.setAuthRespCode(Tools.getBytes(responseCode));
                        data.setOnlineData(Tools.toByteArray(ICSystemRelated));
                        A.i("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
                        onlineProcessSucc(data);
                    } catch (Exception e) {
                        // 发起脚本失败,走签名流程
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                }
            });
        } else {
            Tools.dataCount(this, "success_rate", "trade_suc", "磁条卡");

            beginSignProcess();
        }

    }

    /**
     * 交易失败，更新UI
     *
     * @param errMsg
     */
    private void tradeFailedProcess(String errMsg) {
        sending = false;
        tradeFailedStatus(errMsg);
    }


    private void onlineProcessSucc(PBOCOnlineData data) {
        // Every outcome ends in START_SIGN; only when the card returns data are TCvalue and
        // field55ForSign set and PBOCStop called, and both stop outcomes lead to signing.
        AppContext.landiMPOS.onlineDataProcess(data, new PBOCOnlineDataProcessListener() {
            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                byte[] data = arg0.getICCardData();
                if (null == data) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    TCvalue = ISO8583Utile.bytesToHexString(data);//脚本返回的55域
                    A.i("onPBOCOnlineDataProcess,TCvalue：" + TCvalue);
                    field55ForSign = makeSignIC55();//IC数据签名域

                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {

                        @Override
                        public void onPBOCStopSuccess() {
                            // 正常结束
                            A.i("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int err, String desc) {
                            A.i("交易失败2：" + err + desc);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }

            @Override
            public void onError(int err, String desc) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    /**
     * Builds the signature TLV string from the card's script result in the fixed tag order 9F26,
     * 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50 with fixed lengths; a missing tag is written with
     * length 00, and any exception returns an empty string, which beginSignProcess replaces with
     * the raw field 55.
     */
    private String makeSignIC55() {
        String ic55BeforeSign = "";
        try {
            StringBuilder field55Before = new StringBuilder();
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);

            TlvModel tlvModel = tlvMap.get("9F26"); //0
            if (null != tlvModel) {
                field55Before.append("9F2608");
                field55Before.append(tlvModel.getValue());
            } else {
                field55Before.append("9F2600");
            }
            tlvModel = tlvMap.get("95"); //1
            if (null != tlvModel) {
                field55Before.append("9505");
                field55Before.append(tlvModel.getValue());
            } else {
                field55Before.append("9500");
            }
            tlvModel = tlvMap.get("4F"); //2
            if (null != tlvModel) {
                // The 4F value's characters are hex-encoded again and the length is the hex
                // string's character count: "A0000003" becomes 16 characters, written as length
                // "10".
                String AID = ISO8583Utile.bytesToHexString(tlvModel.getValue().getBytes());
                String aid4F = ISO8583Utile.StringFillLeftZero(Integer.toHexString(AID.length()).toUpperCase(), 2);
                field55Before.append("4F");
                field55Before.append(aid4F);
                field55Before.append(AID);
            } else {
                field55Before.append("4F00");
            }

            tlvModel = tlvMap.get("5F34");
            String panSerial = tlvModel == null ? null : tlvModel.getValue(); //3
            if (null != panSerial) {
                field55Before.append("5F3402");
                // The PAN sequence number is left-padded to four characters, so "1" is written as
                // "0001".
                field55Before.append(ISO8583Utile.StringFillLeftZero(panSerial, 4));
            } else {
                field55Before.append("5F3400");
            }
            tlvModel = tlvMap.get("9B");
            String tsi = tlvModel == null ? null : tlvModel.getValue(); //4
            if (null != tsi) {
                field55Before.append("9B02");
                field55Before.append(tsi);
            } else {
                field55Before.append("9B00");
            }
            tlvModel = tlvMap.get("9F36"); //5
            if (null != tlvModel) {
                field55Before.append("9F3602");
                field55Before.append(tlvModel.getValue());
            } else {
                field55Before.append("9F3600");
            }
            tlvModel = tlvMap.get("82");  //6
            if (null != tlvModel) {
                field55Before.append("8202");
                field55Before.append(tlvModel.getValue());
            } else {
                field55Before.append("8200");
            }
            tlvModel = tlvMap.get("9F37");  //7
            if (null != tlvModel) {
                field55Before.append("9F3704");
                field55Before.append(tlvModel.getValue());
            } else {
                field55Before.append("9F3700");
            }
            tlvModel = tlvMap.get("50");  //8
            if (null != tlvModel) {
                String app = tlvModel.getValue();
                int appLength = app.length();
                // The length of tag 50 is the character count halved and rounded up, as a
                // two-digit hex byte count: 11 characters give 6, written "06".
                int value = appLength % 2 == 0 ? appLength / 2 : appLength / 2 + 1;
                String valueHex = Integer.toHexString(value);
                String valueHex2 = ISO8583Utile.StringFillLeftZero(valueHex.toUpperCase(), 2);
                field55Before.append("50");
                field55Before.append(valueHex2);
                field55Before.append(app);
            } else {
                field55Before.append("5000");
            }
            ic55BeforeSign = field55Before.toString();
        } catch (Exception e) {
            A.e("TC value error data:" + TCvalue);
        }

        A.i("field55 for sign:" + ic55BeforeSign);
        return ic55BeforeSign;
    }

    /**
     * 传入需要计算mac的数据，返回计算完成后的mac值
     *
     * @param macSourceData :需要计算MAC的数据的16进制字符串
     * @return
     */
    @Override
    public String generateMacWithPos(String macSourceData) {
        // Sixteen zero hex digits are appended before the data is turned into bytes for the
        // reader. The reader answers on a callback, so the method blocks its caller and must not
        // run on the main thread.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macSourceData + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {

            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue = prefix + "计算mac失败" + errCode + errDesc + "  " + uMengValue;
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(LDNewSwipAndPIN.this, Tools.getUmengAppVersion(LDNewSwipAndPIN.this),
                        AppContext.event_get_mac_err_id, uMengValue);
                A.i("计算mac失败:" + errCode + "," + errDesc);
                //错误统计数据
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_step_4_id,
                        AppContext.event_count_mac_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_machines_type_id,
                        AppContext.getUserDevizeType(), AppContext.event_count_mac_error_id);
                Tools.figureCount(LDNewSwipAndPIN.this, AppContext.event_version_id,
                        Tools.getUmengAppCode(LDNewSwipAndPIN.this), AppContext.event_count_mac_error_id);
            }

            @Override
            public void onCalcMacSucc(byte[] arg0) {
                try {
                    oldMac = new String(arg0, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                A.i("get mac:" + oldMac);
            }
        });
        int cnt = 0;
        // Polls up to 101 times at 200 ms, about 20 seconds, until the callback has delivered a
        // value that differs from the last returned mac; if none comes, the previous mac, or null
        // on the first call, is returned.
        while (cnt <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }

                cnt++;
            } catch (InterruptedException e) {
            }
        }
        A.i("generate mac: " + mac);
        return mac;
    }


    /**
     * 交易失败
     *
     * @param failReason 失败原因
     */
    private void tradeFailedStatus(String failReason) {

        // An empty reason is replaced with a default text that includes transErrCode when
        // transFail4TransErrCode set one.
        if (TextUtils.isEmpty(failReason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                failReason = "交易失败 ：server err";
            } else {
                failReason = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        sending = false;
        Intent intent = new Intent(this, UITradeFailed.class);// 交易失败页
        intent.putExtra("reason", failReason);
        // Countdown and loading dialog are stopped before the failure screen opens and this one
        // finishes.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.closeDialog();
        }

        startActivity(intent);
        finish();
    }

    // 返回交易结果网络调用成功
    @Override
    public void transSuccess(String responseCode, String iCSystemRelated, String dateSettlement,
                             String retrievalReferenceNumber) {
        // The values are stored before the message is posted, because the handler reads them later
        // on the main thread.
        this.responseCode = responseCode;
        this.ICSystemRelated = iCSystemRelated;
        this.dateSettlement = dateSettlement;
        this.retrievalReferenceNumber = retrievalReferenceNumber;
        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
    }

    // 交易失败
    @Override
    public void transFail4NeedInit() {
        UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE); // 交易失败
    }

    // 交易失败
    @Override
    public void transFail4Msg(String failReason) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, failReason);
    }


    @Override
    public void transFail96(Message msg) {
        // The caller's Message goes to the handler unchanged, so it reaches the 96 case only if
        // its what is 96.
        handler.sendMessage(msg);
    }

    @Override
    public void transFail4TransErrCode(String transErrCode, String failReason) {
        // Stored so that tradeFailedStatus can name the code when failReason is empty.
        this.transErrCode = transErrCode;
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, failReason);
    }

    private void showFailedDialog(String title, String desc) {
        // Closing the dialog runs cancelOperate, so each failure shown here ends the operation and
        // resets the reader.
        RigntsHintDialog d = new RigntsHintDialog(this, "EIGHT", title, desc, new RigntsHintDialog.CancelCallback() {

            @Override
            public void handleCancel() {
                cancelOperate();
            }
        });
        d.setCancelable(false);
        d.show();
    }

    /**
     * Counts down the online trade; onTick does nothing and onFinish shows the timeout failure
     * unless beginSignProcess or tradeFailedStatus cancelled it first.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }
}
