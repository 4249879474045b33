/*
 * Drives one card payment from card read to server reply on the reader reached through
 * AppContext.bTbbposCaller, as an activity. Worker threads call the reader or the network, and
 * their callbacks post message codes to the main-thread handler, which moves the flow on. A chip
 * card goes through the EMV callbacks of StartEMV, then getCardNum; a stripe card is read directly
 * in bbposRequestCard. Both paths lead to enterPIN (or checkCreditCard for business type 92). The
 * confirmed PIN is turned into a block, creatDATA builds the JSON payload and sendTradeData posts
 * it, and mTransactionObserver routes the reply to the signature screen or the failure screen.
 * Card number, track data, random number, TLV and PIN block are passed between steps through
 * static AppContext fields, so the steps must run in this order.
 */
package com.rennemex.kdbib.mobile.bbpos;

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

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBPOSTransResult;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tlv;
import com.rennemex.kdbib.mobile.utils.TlvUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.GridPasswordView;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BTbbposNewSwipAndPIN extends BasicActivity implements View.OnClickListener {
    /**
     * Message codes the handler switches on. Worker threads and callbacks post them through
     * UIHelper.sendMsgToHandler, and the handler also takes the bare code 96 posted from onParse.
     * Values only need to be unique among these codes.
     */
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    private static String TAG = "swing_err_bbpos";
    private static final int SHOW_TIME_OUT_DIALOG = 900;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int GET_CARDNUM_FAIL = 2316;
    private static final int GET_CARDNUM_SUCCESS = 2315;
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int POS_ERR = 2313;
    private static final int TRANS_FAIL = 2314;
    private static final int RE_SWIP = 129;
    private static final int START_SIGN = 400;
    /**
     * Bean from the launching intent's "bean" extra; passed on unchanged to UIPayerActivity when
     * the business type is 81.
     */
    private UIMoneyBean extra;
    private static final int CREATE_PINBLOK = 234;
    private static final int READ_MIC_SUCC = 5500;
    private static final int GET_TLV_FAIL = 5508;
    private static final int GET_TLV_SUCCESS = 5507;
    private TextView pageTitle, mAmount;
    private GridPasswordView mPasswordView;
    /**
     * Reference number and settlement value copied from the server result in START_SIGN and joined
     * to build the "uniqueSrc" extra for the signature screen.
     */
    private String retrievalReferenceNumber;

    private String dateSettlement;
    /**
     * 密码输入弹框
     */
    private Dialog pwdEnterDialog;
    // 当前交易类型
    private int currentBusinessType;
    /**
     * Last parsed server result; set in onParse before the handler reads externalId and
     * dateSettlement from it in START_SIGN.
     */
    private BBPOSTransResult result;
    // 交易金额
    private String money;
    // 附加域
    private String field55ForSign;
    /**
     * Created on the first PIN confirmation and reused afterwards; closed in START_SIGN and
     * tradeFailedStatus before leaving the screen.
     */
    private DialogLoading loadingDialog;
    private AnimationDrawable background;
    /**
     * Sixty-second guard on the server request started in startTradeBusiness; both exits that
     * leave the screen cancel it so its onFinish cannot fire later.
     */
    private MyCountDown countDown;
    /**
     * Created lazily and shared by the three handler branches that schedule the focus task for the
     * PIN grid.
     */
    private Timer timer;
    int transMode = 0;
    // 银行卡应答终端变量TLV字串
    public String Tlv = null;
    /**
     * "Y" for a chip card and "N" for a stripe card, set in bbposRequestCard; creatDATA uses it as
     * ICFlag to pick the payload layout, and it goes to the signature screen as "card_type".
     */
    private String cardType = "";
    /**
     * Guards checkCreditCard so that only one check request is started.
     */
    private boolean isSending = false;
    /**
     * Fields of the credit check reply: code decides pass or fail, and resultCode picks the branch
     * in CHECK_SUCCESS.
     */
    private String code;
    private String resultCode, msg;
    /**
     * Set when the card request starts; enterPIN subtracts it from the current time to report how
     * long reading took.
     */
    private long startTime;
    private String totalTime;
    private String prefix = "bbpos";
    /**
     * Analytics text: device, version and model details built in onCreate; each error path puts
     * prefix and an error label in front of it before reporting.
     */
    private String uMengValue = "";
    /**
     * 交易发送到后台的数据
     */
    private String sendData = null;

    /**
     * Latest PIN grid content, updated on each change; stays null if the user confirms without
     * touching the grid, which the CREATE_PINBLOK branch treats the same as empty.
     */
    private String mPassWord;

    /**
     * Network model whose transaction call carries sendData and reports to mTransactionObserver.
     */
    MobileExtraserverModel mMesModel = MobileExtraserverModel.getInstance();

    /**
     * 全局handler
     */
    private Handler handler = new Handler() {
        // Runs on the main thread, because the Handler is created with the activity. All UI work
        // and screen changes requested by the background callbacks happen here.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Server accepted the payment: store its reference data, stop the timeout and
                // loading dialog, then replace this screen with the signature screen.
                case START_SIGN:
                    AppContext.undoCount++;
                    // result was set by onParse just before this message was posted; the signature
                    // screen keys its work on these two values.
                    retrievalReferenceNumber = result.externalId;
                    AppConfig2.logInfo("retrievalReferenceNumber---=" + retrievalReferenceNumber);
                    dateSettlement = result.dateSettlement;
                    AppConfig2.logInfo("BBPOS-TRANS_SUCC-------");
                    Tools.dataCount(BTbbposNewSwipAndPIN.this, "success_rate", "trade_suc", "M188交易成功");
                    Tools.figureCount(BTbbposNewSwipAndPIN.this, "load_trade_sign");
                    Intent signActivity = new Intent(BTbbposNewSwipAndPIN.this, BTBBPOSSign.class);
                    signActivity.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    // uniqueSrc is the settlement string followed directly by the reference
                    // number, e.g. "A" and "123" give "A123".
                    signActivity.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
                    signActivity.putExtra("field55ForSign", field55ForSign);
                    signActivity.putExtra("currentBusinessType", currentBusinessType);
                    signActivity.putExtra("card_type", cardType);
                    // Cancelling here stops the 60 s timer from later opening the failure screen
                    // over the signature screen.
                    if (countDown != null) {
                        countDown.cancel();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    startActivity(signActivity);
                    finish();
                    break;
                // Response code 96 from the server; msg.obj holds the exceptionCode when the
                // server sent a non-empty one, and Dict.get96Error turns it into the failure text.
                case 96:
                    Tools.figureCount(BTbbposNewSwipAndPIN.this, "load_trade_fail");
                    if (msg != null && msg.obj != null) {
                        tradeFailedStatus(Dict.get96Error(msg.obj.toString()));
                    } else {
                        tradeFailedStatus(getString(R.string.get_51_field_fail));
                    }
                    break;
                // A stripe card whose service code starts with 2 or 6, or a USE_ICC_CARD result:
                // show a notice and ask the reader for a card again on a new thread.
                case RE_SWIP:
                    Tools.showNotify(getApplicationContext(), getString(R.string.trans_mode_1));
                    startBusiness();
                    break;
                // Stripe card read with AppContext card fields filled in; business type 92 must
                // first pass the credit card check, every other type goes straight to PIN entry.
                case READ_MIC_SUCC:
                    if (currentBusinessType != 92) {

                        enterPIN();
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // Waits 200 ms after the dialog is shown before forcing focus into the PIN
                        // grid so the keyboard can appear; mPasswordView was just set by enterPIN.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mPasswordView.forceInputViewGetFocus();
                            }
                        }, 200);
                    } else {
                        checkCreditCard(AppContext.debitCardNoField2);
                    }
                    break;
                // EMV batch data arrived. getCardNum runs its reader call on a new thread while
                // the TLV parse below runs here at once, filling track2, PAN serial, validity and
                // field55.
                case GET_TLV_SUCCESS:

                    // Uses the TLV stored by the online process callback, not the batch data,
                    // which was kept separately in field55ForSign.
                    getCardNum(Tlv);
                    CalculationTlvGetCardNO(Tlv);
                    break;
                case GET_TLV_FAIL:

                    showFailedDialog(getResources().getString(R.string.swip_result_wrong), "读卡错误bb10");
                    break;

                // Credit check request failed or the server code was not "00".
                case CHECK_FAILED:
                    showFailedDialog(getResources().getString(R.string.swip_result_wrong), "校验信用卡失败");
                    break;
                // Credit check passed: resultCode "00" continues to PIN entry, "01" and "02" show
                // their notice and close the screen, and any other value does nothing further.
                case CHECK_SUCCESS:
                    if ("00".equals(resultCode)) {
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
                    } else if ("01".equals(resultCode)) {
                        Tools.showNotify(getApplicationContext(),
                                getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showNotify(getApplicationContext(),
                                getString(R.string.t0_credit_not_credit));
                        finish();
                    }

                    break;
                // Chip card number read; same routing as READ_MIC_SUCC, with business type 92 sent
                // to the credit check first.
                case GET_CARDNUM_SUCCESS:
                    if (currentBusinessType != 92) {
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
                    } else {
                        checkCreditCard(AppContext.debitCardNoField2);
                    }
                    break;
                // Reader error; obj carries a short reason string, with the generic read error
                // text used when it is null.
                case POS_ERR:
                    String reason1 = msg.obj == null ? getResources().getString(R.string.swip_result_wrong) : (String) msg.obj;
                    if (background != null) {
                        background.stop();
                    }
                    showFailedDialog(getResources().getString(R.string.swip_result_wrong),
                            reason1);
                    break;
                case SWIP_FAILED:
                    String reason = msg.obj == null ? getResources().getString(R.string.swip_result_wrong) : (String) msg.obj;
                    if (background != null) {
                        background.stop();
                    }
                    showFailedDialog(getResources().getString(R.string.swip_result_wrong),
                            reason);

                    break;
                // Timeout message: stop the swipe animation and show the timeout dialog with no
                // detail text.
                case SHOW_TIME_OUT_DIALOG:
                    if (background != null) {
                        background.stop();
                    }
                    showFailedDialog(getResources().getString(R.string.swip_time_out), "");
                    break;
                // Sent by the PIN dialog's close button and by a failed card request; the screen
                // closes without opening any other page.
                case DEV_INTERACT_ERR:
                    finish();
                    break;
                // EMV amount check failed; obj holds the reason text.
                case TRANS_FAIL:
                    String errInfo = msg.obj == null ? getResources().getString(R.string.trade_failed_title) : (String) msg.obj;
                    showFailedDialog(getResources().getString(R.string.swip_result_wrong), errInfo);
                    break;
                // User confirmed the PIN dialog; obj is the PIN text, which may be null or empty.
                case CREATE_PINBLOK:
                    String truePwd = (String) msg.obj;
                    AppConfig2.logInfo("---truePwd---");
                    // Business type 81 does not send a trade from here: it stores the encrypted
                    // block in AppContext.pinBlock, opens UIPayerActivity with the bean, resets
                    // the device and closes this screen.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "0";
                        Intent intent = new Intent(BTbbposNewSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        // creatPinBlok needs AppContext.debitCardNoField2 filled by the card read;
                        // encryptionPinblok also writes AppContext.pinBlock itself, so the
                        // assignment below stores the same value.
                        String pinBlock = creatPinBlok(truePwd);
                        String encryptionPinblok = encryptionPinblok(pinBlock);
                        AppConfig2.logInfo("-----encryptionPinblok==-----" + encryptionPinblok);
                        AppConfig2.logInfo("-----creatPinBlok==-----");
                        AppContext.pinBlock = encryptionPinblok;
                        AppConfig2.logInfo("pin-------" + AppContext.pinBlock);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.M188);
                        finish();
                    } else {
                        // No PIN entered: an empty pinBlock is sent, and creatDATA writes "" for
                        // the "pin" field.
                        if (TextUtils.isEmpty(truePwd)) {
                            AppContext.pinBlock = "";
                            AppConfig2.logInfo("CREATE_PINBLOK--true-pwd---null----");
                        } else {
                            // encryptionPinblok leaves the encrypted block, or "" on error, in
                            // AppContext.pinBlock, and nextBusiness reads it from there.
                            String pinBlock = creatPinBlok(truePwd);
                            String encryptionPinblok = encryptionPinblok(pinBlock);
                        }
                        // Builds and sends the trade for business types 21 and 92; other types
                        // stop here with the loading dialog still shown.
                        nextBusiness();
                    }
                    break;
                case GET_CARDNUM_FAIL:
                    showFailedDialog(getResources().getString(R.string.swip_result_wrong), "POS异常bb13");
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen stays on for the whole swipe, PIN and network wait.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.pos_swipcard_layout);
        setupView();
        Tools.figureCount(this, "load_trade_swip_card");
        // The request uuid must exist before any trade data is built, since creatDATA and
        // encryptionPinblok both read AppContext.getBBPOSuid().
        createUUID();

        // Device and version details are appended to every analytics error text from this screen.
        uMengValue = AppContext.getCustomerNo() + ",SN:"
                + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this)
                + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        startSwipAnmi();
        startBusiness();
        // Clears the card validity left by an earlier payment; only a chip read sets it again, in
        // CalculationTlvGetCardNO.
        AppContext.validity = null;
    }

    @SuppressLint("NewApi")
    private void setupView() {
        pageTitle = (TextView) findViewById(R.id.tv_header_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        mAmount = (TextView) findViewById(R.id.tv_trade_amount);
        mAmount.setText(AppContext.amountForShow);
        findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        // Business type defaults to 21 when the intent has no "businessType" extra; it decides
        // routing in the handler, nextBusiness and cancelOperate.
        currentBusinessType = getIntent().getIntExtra("businessType",
                21);
        extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");

    }

    /**
     * Starts the swipe animation; the AnimationDrawable is kept so error paths and enterPIN can
     * stop it.
     */
    private void startSwipAnmi() {
        ImageView mImage = (ImageView) findViewById(R.id.iv_pos_swip_anim);
        mImage.setBackgroundResource(R.drawable.i21b_animation_swipe);
        background = (AnimationDrawable) mImage.getBackground();
        background.start();
    }

    /**
     * The reader call runs on a new thread; any exception from starting it is reported and ends
     * the screen through DEV_INTERACT_ERR.
     */
    private void startBusiness() {

        new Thread() {
            public void run() {
                try {
                    bbposRequestCard();
                } catch (Exception e) {
                    uMengValue = prefix + "获得卡类型异常" + uMengValue;
                    Tools.UMengDataCount(BTbbposNewSwipAndPIN.this, TAG, uMengValue, AppContext.event_get_cart_type_exc_id);
                    Tools.UMengFigureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                            AppContext.event_get_card_type_exc_id, AppContext.event_machines_m188_id);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":T42"));
                }

            }

            ;
        }.start();

    }

    /**
     * 请求获得卡类型
     */
    private void bbposRequestCard() {

        // Start of the read timing that enterPIN reports; a re-swipe sets it again.
        startTime = System.currentTimeMillis();
        // The callback branches on the reader's CheckCardResult; a non-zero flag does nothing, so
        // no message is posted in that case.
        AppContext.bTbbposCaller.checkCard(new onReturnCheckCardResultCallback() {
            @Override
            public void callback(int flag, WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> result) {

                if (flag == 0) {
                    // NONE is reported as a swipe or insert timeout and shown through SWIP_FAILED
                    // with arg 501.
                    if (checkCardResult == WisePadController.CheckCardResult.NONE) {
                        uMengValue = prefix + "获取卡类型失败 " + uMengValue;
                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_cart_type_err_id, uMengValue);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                AppContext.event_get_card_type_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id, AppContext.event_get_card_type_error_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_card_type_error_id);
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "刷卡或插卡已超时");
                    } else if (checkCardResult == WisePadController.CheckCardResult.ICC) {
                        // Chip card: mark it as an IC read and start the EMV exchange, which
                        // continues in the StartEMV callbacks.
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
                        AppContext.cardType = "IC_CARD";
                        AppConfig2.logInfo("bTbbposCaller.checkCard--ICC");
                        // "Y" makes creatDATA send the TLV layout.
                        cardType = "Y";
                        StartEMV();

                    } else if (checkCardResult == WisePadController.CheckCardResult.NOT_ICC) {
                        // NOT_ICC: report and fail with the message passed as obj.
                        uMengValue = prefix + "不是正确的IC卡 " + uMengValue;
                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_cart_type_err_id, uMengValue);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                AppContext.event_no_card_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id, AppContext.event_no_card_error_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                AppContext.event_no_card_error_id);
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "不是正确的IC卡");
                    } else if (checkCardResult == WisePadController.CheckCardResult.BAD_SWIPE) {
                        // BAD_SWIPE: report and fail the same way as NOT_ICC.
                        uMengValue = prefix + "刷卡不良 " + uMengValue;
                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_cart_type_err_id, uMengValue);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                AppContext.event_swip_card_no_good_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id, AppContext.event_swip_card_no_good_error_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this), AppContext.event_swip_card_no_good_error_id);
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "刷卡不良");
                    } else if (checkCardResult == WisePadController.CheckCardResult.MCR) {
                        // Stripe card: its result table gives serviceCode, encTrack2, randomNumber
                        // and PAN.
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
                        AppConfig2.logInfo("检测到磁条卡--bbpos-bt");
                        cardType = "N";
                        String serviceCode = result.get("serviceCode");
                        // Without a service code the card data is not used; the flow fails with
                        // POS_ERR and reason "bb01".
                        if (TextUtils.isEmpty(serviceCode)) {
                            uMengValue = prefix + "刷卡异常 " + uMengValue;
                            Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                    AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                            Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                            Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                    AppContext.event_get_cart_type_err_id, uMengValue);
                            Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                    AppContext.event_swip_card_error_id, AppContext.event_machines_m188_id);
                            Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                    AppContext.event_machines_m188_id, AppContext.event_swip_card_error_id);
                            Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                    Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this), AppContext.event_swip_card_error_id);
                            UIHelper.sendMsgToHandler(handler, POS_ERR, "bb01");
                        } else {
                            // Only the first character of the service code is checked, e.g. "201"
                            // gives "2" and sends the user back to read the card again, while
                            // "101" gives "1" and the card data is kept.
                            String subCode = serviceCode.substring(0, 1);
                            if ("2".equals(subCode) || "6".equals(subCode)) {
                                UIHelper.sendMsgToHandler(handler, RE_SWIP);
                            } else {
                                // Stripe data stored for later steps: track2 and random go into
                                // the stripe payload of creatDATA, and the random number feeds
                                // encryptionPinblok.
                                AppContext.track2Data = result
                                        .get("encTrack2");
                                AppContext.randomNumber = result
                                        .get("randomNumber");
                                AppContext.creditCardNoField48 = result
                                        .get("PAN");// 用户主账号
                                AppContext.creditCardNoForShow = Tools
                                        .hideCardNo(AppContext.creditCardNoField48);
                                // The same PAN serves as both card number fields; creatPinBlok
                                // reads debitCardNoField2 and checkCreditCard sends it.
                                AppContext.debitCardNoField2 = AppContext.creditCardNoField48;

                                AppContext.debitCardNoForShow = Tools
                                        .hideCardNo(AppContext.creditCardNoField48);
                                UIHelper.sendMsgToHandler(handler, READ_MIC_SUCC);
                            }

                        }
                    } else if (checkCardResult == WisePadController.CheckCardResult.NO_RESPONSE) {
                        // NO_RESPONSE from the reader: report and fail with SWIP_FAILED.
                        uMengValue = prefix + "刷卡或插卡不正常 " + uMengValue;
                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_cart_type_err_id, uMengValue);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                AppContext.event_swip_card_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id, AppContext.event_swip_card_error_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this), AppContext.event_swip_card_error_id);
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "刷卡或插卡不正常");
                    } else if (checkCardResult == WisePadController.CheckCardResult.USE_ICC_CARD) {
                        // USE_ICC_CARD asks for the card again without any failure report.
                        UIHelper.sendMsgToHandler(handler, RE_SWIP);
                    }
                }
            }
        });
    }

    /**
     * 流程走向
     */
    private void nextBusiness() {
        AppConfig2.logInfo(currentBusinessType + " ------urrentBusinessType");
        // Only business types 21 and 92 build and send a trade; for others this method does
        // nothing.
        if (currentBusinessType == 21
                || currentBusinessType == 92) {
            // cardType picks the payload layout; the PIN block comes from AppContext, and Tlv is
            // empty-checked nowhere here, so it is null for stripe cards but unused in their
            // layout.
            creatDATA(cardType, AppContext.pinBlock, Tlv);
            startTradeBusiness();
        }

    }

    private void startTradeBusiness() {
        // Checks run in order: network first, then the reader's connection flag; either failure
        // goes straight to the failure screen.
        if (Tools.isNetAvail(this)) {
            if (AppContext.btBbposConnectState) {
                // 60000 ms total with 1000 ms ticks; onTick does nothing, and onFinish treats the
                // wait as a network timeout.
                countDown = new MyCountDown(60000, 1000);
                countDown.start();
                // Set before sending so the back key is ignored while the request is in flight.
                sending = true;
                try {
                    /**
                     * 发起交易
                     */
                    sendTradeData();
                } catch (Exception e) {
                    // An exception while starting the send is counted and shown as a failed trade.
                    Tools.dataCount(this, AppContext.event_login_calc_id, AppContext.req_trans_err_calc, getString(R.string.send_trans_msg_exc) + e.getMessage());
                    Tools.figureCount(this, AppContext.event_login_count_id, AppContext.req_trans_err_calc, "req_trans_err_calc");
                    tradeFailedStatus(getString(R.string.send_trans_msg_exc));
                }
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * True from the start of a trade request until any failure path; onKeyDown reads it to block
     * the back key.
     */
    private boolean sending;

    // 交易失败
    private void tradeFailedStatus(String reason) {
        // Null or empty reasons are replaced with a default text so the failure screen always has
        // something to show.
        if (TextUtils.isEmpty(reason)) {
            reason = "交易失败 server err";
        }
        // Marks orders as changed before leaving for the failure screen.
        AppContext.updateOrders = true;
        // 封装银行卡交易失败的Info
        sending = false;
        // Cancels the timer and loading dialog before starting the failure screen and closing this
        // one, so no later timer callback opens a second failure screen.
        Intent failIntent = new Intent(this, UITradeFailed.class);
        failIntent.putExtra("reason", reason);
        if (countDown != null) {
            countDown.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.closeDialog();
        }
        startActivity(failIntent);
        finish();
    }

    /**
     * 把拼装好的数据发送给后台
     */
    private void sendTradeData() {
        // Counts the trade by the user's device type before the request.
        Tools.figureCount(this, AppContext.event_statistics_trading_equipment_id,
                AppContext.event_statistics_trading_equipment_branch_id, AppContext.getUserDevizeType());

        // sendData must already hold the payload from creatDATA; the reply arrives in
        // mTransactionObserver.
        mMesModel.transaction(sendData, mTransactionObserver);
    }

    /**
     * 抽取参数为一个data 传递给后台
     *
     * @param ICFlag
     * @param pinBlock
     * @param tlv
     */
    private void creatDATA(String ICFlag, String pinBlock, String tlv) {
        // Builds the JSON body in sendData; the chip layout carries the TLV, and the stripe layout
        // carries amount, track2 and random with an empty TLV.
        JSONObject sendObject = new JSONObject();
        try {
            // 交易数据准备

            if (!"0000".equals(AppContext.consumeType)) {
                // The consume type is sent only when it is not "0000".
                sendObject.put("contype", AppContext.consumeType);
            }
            // A missing location is counted for analytics but does not stop the trade; "loc" is
            // then sent as "".
            if (TextUtils.isEmpty(AppContext.getLocateData())) {
                Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_empty_location_id, uMengValue);
            }
            // "Y" is set only for chip cards in bbposRequestCard; every other value, including "",
            // takes the stripe layout below.
            if ("Y".equals(ICFlag)) {

                sendObject.put("posCati", AppContext.getTerminalCode());
                sendObject.put("shopNo", AppContext.getStoreCode());
                // Chip layout: no amount field is sent, since the card data is carried in TLV.
                sendObject.put("pin", TextUtils.isEmpty(pinBlock) ? "" : pinBlock);
                sendObject.put("ICFlag", ICFlag);
                sendObject.put("TLV", tlv);
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    sendObject.put("loc", "");
                } else {
                    sendObject.put("loc", AppContext.getLocateData());
                }
                // industryCode priority: "2000" when isPerfectAuth, else a consume type other than
                // "0000", else a non-empty act flag; if none applies the field is left out.
                if (AppContext.isPerfectAuth) {
                    sendObject.put("industryCode", "2000");
                } else {
                    if (!"0000".equals(AppContext.consumeType)) {
                        sendObject.put("industryCode", AppContext.consumeType);
                    } else {
                        if (AppContext.getActFlag() != null && !TextUtils.isEmpty(AppContext.getActFlag())) {
                            sendObject.put("industryCode", AppContext.getActFlag());
                        }
                    }
                }
                // Device id for the phone, as AppContext.getDevUniqueID gives it.
                sendObject.put("phoneImei", AppContext.getDevUniqueID());
                String model = Build.MODEL;
                // appInfo reads "Android|<model>|<app version>|ISHUA", with "OTHER" in place of an
                // empty model.
                StringBuffer appInfo = new StringBuffer();
                appInfo.append("Android|");
                if (!TextUtils.isEmpty(model)) {
                    appInfo.append(model + "|" + Tools.getAppVersion(this));
                } else {
                    appInfo.append("OTHER|" + Tools.getAppVersion(this));
                }
                appInfo.append("|ISHUA");
                sendObject.put("appInfo", appInfo);
                sendObject.put("cityCode", AppContext.getLocateCity());

                // The per-screen uuid from createUUID; encryptionPinblok uses the same value, so
                // both must come from the same screen.
                sendObject.put("uuid", AppContext.getBBPOSuid());

                // The finished JSON text is what sendTradeData posts.
                sendData = sendObject.toString();
                AppConfig2.logInfo("---sendData---" + sendData);
            } else {

                // Stripe layout: an empty or null block is sent as "".
                if (TextUtils.isEmpty(pinBlock)) {
                    pinBlock = "";
                }
                sendObject.put("posCati", AppContext.getTerminalCode());
                sendObject.put("shopNo", AppContext.getStoreCode());
                sendObject.put("pin", pinBlock);
                sendObject.put("ICFlag", ICFlag);
                // AppContext.amount is sent as it stands; the chip layout has no amount field.
                sendObject.put("amount", AppContext.amount);
                if (AppContext.isPerfectAuth) {
                    sendObject.put("industryCode", "2000");
                } else {
                    if (!"0000".equals(AppContext.consumeType)) {
                        sendObject.put("industryCode", AppContext.consumeType);
                    } else {
                        if (AppContext.getActFlag() != null && !TextUtils.isEmpty(AppContext.getActFlag())) {
                            sendObject.put("industryCode", AppContext.getActFlag());
                        }
                    }
                }
                sendObject.put("phoneImei", AppContext.getDevUniqueID());

                String model = Build.MODEL;
                StringBuffer appInfo = new StringBuffer();
                appInfo.append("Android|");
                if (!TextUtils.isEmpty(model)) {
                    appInfo.append(model + "|" + Tools.getAppVersion(this));
                } else {
                    appInfo.append("OTHER|" + Tools.getAppVersion(this));
                }
                appInfo.append("|ISHUA");
                sendObject.put("appInfo", appInfo);
                sendObject.put("cityCode", AppContext.getLocateCity());
                // Track2 and random number come from the stripe read in bbposRequestCard.
                sendObject.put("track2", AppContext.track2Data);
                sendObject.put("uuid", AppContext.getBBPOSuid());
                // The stripe layout still sends a TLV key, with an empty value.
                sendObject.put("TLV", "");
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    sendObject.put("loc", "");
                } else {
                    sendObject.put("loc", AppContext.getLocateData());
                }
                sendObject.put("random", AppContext.randomNumber);

                sendData = sendObject.toString();
                AppConfig2.logInfo("+++sendData+++" + sendData);

            }
        } catch (Exception e) {
            // On a JSON error the exception is logged and sendData is not replaced.
            e.printStackTrace();
            AppConfig2.logError("error", e);
        }
    }

    /**
     * 输入密码
     */
    private void enterPIN() {
        // Builds and shows the PIN dialog; its buttons feed DEV_INTERACT_ERR or CREATE_PINBLOK
        // back into the handler.
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewContent = factory.inflate(R.layout.dialog_input_password,
                null);
        final Button mBtn = (Button) viewContent
                .findViewById(R.id.btn_enter_complete);
        LinearLayout llCancel = (LinearLayout) viewContent
                .findViewById(R.id.ll_dialog_close);
        // Kept in a field so the delayed focus task scheduled by the handler can reach it.
        mPasswordView = (GridPasswordView) viewContent
                .findViewById(R.id.psw_input);
        // Register
        mPasswordView.setOnPasswordChangedListener(new com.rennemex.kdbib.mobile.widget.GridPasswordView.OnPasswordChangedListener() {

            @Override
            public void onMaxLength(String psw) {
            }

            @Override
            public void onChanged(String psw) {
                // Stores each change so the confirm button can post the latest value.
                mPassWord = psw;
                // Confirm is enabled only for 0 or 6 digits, e.g. 3 digits disables it and 6
                // enables it; 0 lets the user go on without a PIN.
                if (mPassWord.length() == 0 || mPassWord.length() == 6) {
                    mBtn.setEnabled(true);
                } else {
                    mBtn.setEnabled(false);
                }
            }
        });
        // Closing the dialog ends the screen through DEV_INTERACT_ERR with arg 555.
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                pwdEnterDialog.dismiss();
            }
        });
        // Confirm posts the PIN, closes the dialog and shows a loading dialog that stays until
        // START_SIGN or tradeFailedStatus closes it.
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPassWord);
                if (pwdEnterDialog.isShowing()) {
                    pwdEnterDialog.dismiss();
                }
                // One loading dialog is reused across confirmations.
                if (loadingDialog == null) {
                    loadingDialog = new DialogLoading(BTbbposNewSwipAndPIN.this,
                            "ONE");
                }
                loadingDialog.showDialog();
            }
        });

        // 自定义dialog-----------------------
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(viewContent);

        // The dialog can be closed only through its own buttons, not by back or an outside tap.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
        // The swipe animation stops once the card is read.
        if (background != null) {
            background.stop();
        }
        Tools.figureCount(this, "load_trade_input_password");
        // 总计读卡时间
        long currentTime = System.currentTimeMillis();
        // Elapsed read time in seconds, e.g. 4523 ms after startTime gives 4.523 before Tools.df
        // formats it.
        double endTime = (currentTime - startTime) / 1000.0;
        totalTime = Tools.df.format(endTime);
        Tools.dataCount(this, "time_read_card_count2", "M188_swing_card_time", totalTime);

    }

    /**
     * 取消操作
     */
    private void cancelOperate() {
        // The device reset runs on the shared pool so the main thread does not wait on the reader.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                Tools.resetDevice(DevizeType.M188);
            }
        });

        AppConfig2.logInfo("bt-BBPOSSwipAndPIN device reset");
        // Unless the intent's flags equal 12345, the user is sent back by business type: 21 to
        // ConsumeScreen, 92 to UIRzSwipCardOne, 41 to the main navigation page; other types only
        // close this screen.
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 21) {
                Intent intent = new Intent(this, ConsumeScreen.class);
                startActivity(intent);
            } else if (currentBusinessType == 92) {
                Intent intent = new Intent(this, UIRzSwipCardOne.class);
                startActivity(intent);
            } else if (currentBusinessType == 41) {
                AppContext.whichPage = NaviPage.MAIN;
                Intent in = new Intent(this, UINavi.class);
                startActivity(in);
            }

        }
        finish();

    }

    /**
     * 开始 EMV
     */
    public void StartEMV() {
        // Starts the EMV exchange on a new thread. The reader calls back in order: amount prompt,
        // PIN request, final confirmation, online process, then batch data.
        new Thread() {
            public void run() {
                try {
                    AppContext.bTbbposCaller.startEMV(new promptForAmountCallback() {
                                                          @Override
                                                          public void callback(int flag) {
                                                              if (flag == 0) {
                                                                  // 确认交易金额
                                                                  if (AppContext.bTbbposCaller.btBBPOScheckAmount(AppContext.amountForShow)) {
                                                                      // Amount accepted by the reader; nothing is posted
                                                                      // and the reader goes on to its next callback.
                                                                      AppConfig2.logInfo("BT BBPOS -- checkamount succ");
                                                                  } else {
                                                                      // Amount check refused: report and fail with
                                                                      // TRANS_FAIL and reason "交易失败bb03".
                                                                      uMengValue = prefix + "开始PBOC错误 " + uMengValue;
                                                                      Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                                                              AppContext.event_start_pboc_err_id, TAG,
                                                                              uMengValue);
                                                                      Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                                                                      Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                                                              Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                                                              AppContext.event_start_pboc_err_id,
                                                                              uMengValue);
                                                                      Tools.figureCount(BTbbposNewSwipAndPIN.this,
                                                                              AppContext.event_machines_step_3_id,
                                                                              AppContext.event_open_pboc_error_id,
                                                                              AppContext.event_machines_m188_id);
                                                                      Tools.figureCount(BTbbposNewSwipAndPIN.this,
                                                                              AppContext.event_machines_type_id,
                                                                              AppContext.event_machines_m188_id,
                                                                              AppContext.event_open_pboc_error_id);
                                                                      Tools.figureCount(BTbbposNewSwipAndPIN.this,
                                                                              AppContext.event_version_id,
                                                                              Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                                                              AppContext.event_open_pboc_error_id);
                                                                      UIHelper.sendMsgToHandler(handler, TRANS_FAIL, "交易失败bb03");
                                                                      AppConfig2.logInfo("chekAmountOrOther-bt--ERR-"
                                                                              + AppContext.amount);
                                                                  }
                                                              }
                                                          }
                                                      },
                            new onRequestPinEntryCallback() {
                                // The reader's own PIN request is answered through enterPin on the
                                // reader; the PIN used for the trade is taken later in this app's
                                // dialog.
                                @Override
                                public void callback(int flag, WisePadController.PinEntrySource pinEntrySource) {
                                    // 2.要求输入假密码
                                    AppConfig2.logInfo("2--输入假密码000000");
                                    AppContext.bTbbposCaller.enterPin();
                                }
                            },
                            new onRequestFinalConfirmBTcallback() {
                                @Override
                                public void callback(int flag) {
                                    // 3.确认交易金额
                                    AppContext.bTbbposCaller.confimamount();
                                    // Final confirmation of the amount is sent back to the reader.
                                    AppConfig2.logInfo("3--确认金额");
                                }
                            },
                            new onRequestOnlineProcessCallback() {
                                // On success the TLV is stored in the Tlv field for creatDATA and
                                // getCardNum, and the reader is told to continue.
                                @Override
                                public void callback(int flag, String tlv) {

                                    if (flag == 0) {
                                        Tlv = tlv;
                                        // 4.继续处理TLV 送出 TLV 资料
                                        AppContext.bTbbposCaller.sendOnlineProcessResultBT();
                                        AppConfig2.logInfo("4-onRequestOnlineProcessCallback-继续处理");

                                    } else {
                                        // A failed online process step ends the read with
                                        // GET_TLV_FAIL.
                                        UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
                                    }
                                }
                            }, new onReturnBatchDataCallback() {
                                // Batch data ends the chip read; its TLV becomes field55 for the
                                // signature screen, and GET_TLV_SUCCESS then starts the card
                                // number read.
                                @Override
                                public void callback(int flag, String tlv) {
                                    // 刷卡成功回调
                                    if (flag == 0) {

                                        AppConfig2.logInfo("onReturnBatchDataCallback---BT");
                                        field55ForSign = tlv;
                                        AppContext.field55 = tlv;
                                        UIHelper.sendMsgToHandler(handler, GET_TLV_SUCCESS);
                                    } else {
                                        // Failed batch data is reported and shown through
                                        // GET_TLV_FAIL.
                                        uMengValue = prefix + "PBOC错误 " + uMengValue;
                                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                                AppContext.event_pboc_listener_err_id, TAG, uMengValue);
                                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                                Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                                AppContext.event_pboc_listener_err_id,
                                                uMengValue);
                                        Tools.figureCount(BTbbposNewSwipAndPIN.this,
                                                AppContext.event_machines_step_3_id,
                                                AppContext.event_pboc_error_id,
                                                AppContext.event_machines_m188_id);
                                        Tools.figureCount(BTbbposNewSwipAndPIN.this,
                                                AppContext.event_machines_type_id,
                                                AppContext.event_machines_m188_id,
                                                AppContext.event_pboc_error_id);
                                        Tools.figureCount(BTbbposNewSwipAndPIN.this,
                                                AppContext.event_version_id,
                                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                                AppContext.event_pboc_error_id);
                                        UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
                                    }

                                }
                            });
                } catch (Exception e) {
                    // Any exception while starting EMV is reported and ends the read through
                    // GET_TLV_FAIL.
                    uMengValue = prefix + "PBOC异常 " + uMengValue;
                    Tools.dataCount(BTbbposNewSwipAndPIN.this,
                            AppContext.event_pboc_listener_err_id, TAG, uMengValue);
                    Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(BTbbposNewSwipAndPIN.this,
                            Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                            AppContext.event_pboc_listener_err_id,
                            uMengValue);
                    Tools.figureCount(BTbbposNewSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_pboc_error_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(BTbbposNewSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_pboc_error_id);
                    Tools.figureCount(BTbbposNewSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                            AppContext.event_pboc_error_id);
                    UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL, "PBOC异常");
                }

            }

            ;
        }.start();

    }

    /**
     * Builds the clear PIN block as a hex string by XORing a card part with a PIN part; returns ""
     * when the PIN is empty or the card number is too short.
     */
    private String creatPinBlok(String pin) {
        String pinBlock = "";
        String pinBlockTxt = "";
        try {
            String pintxtTrue = "";
            // Needs the card number stored by the stripe read or by getCardNum.
            String cardno = AppContext.debitCardNoField2;
            AppConfig2.logInfo("卡号：。。。。。。。" + AppContext.debitCardNoForShow);
            // Drops the last digit, then keeps the last 12 digits, e.g. "1234567890123456" gives
            // "123456789012345" and then "456789012345".
            String cardnoA = cardno.substring(0, cardno.length() - 1);
            // 取去掉校验位后的卡号末12位
            String newcardno = cardnoA.substring(cardnoA.length() - 12, cardnoA.length());
            // A card number shorter than 13 digits makes the substring throw; the catch then
            // leaves pinBlock as "".
            AppConfig2.logInfo(newcardno + "------newcardno1");
            // Four zeros plus 12 digits make 16 hex characters, e.g. "0000456789012345", 8 bytes.
            String requestData = "0000" + newcardno;

            // Null or empty PIN leaves pintxtTrue empty, so no block is built.
            if (!TextUtils.isEmpty(pin)) {
                // A 6-digit PIN becomes "06" + PIN + eight F's, e.g. "123456" gives
                // "06123456FFFFFFFF", also 16 hex characters.
                if (pin.length() == 6) {
                    pintxtTrue = "06" + pin + "FFFFFFFF";
                } else {
                    // Any other length uses the "12" prefix and two F's; only a 12-character PIN
                    // gives 16 characters here, and the dialog lets through only 0 or 6 digits.
                    pintxtTrue = "12" + pin + "FF";
                }
            }
            if (!TextUtils.isEmpty(pintxtTrue) && !TextUtils.isEmpty(requestData)) {
                // Both hex strings become bytes and are XORed byte by byte; the result is turned
                // back into hex.
                pinBlockTxt = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(ISO8583Utile.hexStringToByte(requestData), ISO8583Utile.hexStringToByte(pintxtTrue)));
                pinBlock = pinBlockTxt;
            }
        } catch (Exception e) {
            // Any parse or substring error is logged, and the method returns "".
            AppConfig2.logError("bbpos_get_pinblok-err--" + e);
        }
        return pinBlock;
    }

    /**
     * 加密pinblok
     *
     * @param pinblok
     * @return
     */
    private String encryptionPinblok(String pinblok) {
        // Encrypts the clear PIN block with 3DES via ISO8583Utile and returns the hex result; on
        // an empty block or an error it returns "".
        String Pinblock = "";
        String random = "";
        AppConfig2.logInfo("encryptionPinblok--加密pinblok-");
        // AppContext.pinBlock holds the clear block until encryption replaces it below.
        AppContext.pinBlock = pinblok;
        // 把随机数后四位传给后台
        String randomNumber = AppContext.randomNumber;
        // The last four characters of the random number are used, e.g. "AB12CD34" gives "CD34"; a
        // random number shorter than four characters makes this substring throw, since it is
        // outside the try.
        if (!TextUtils.isEmpty(randomNumber)) {
            // Without a random number the piece is "", so the first 3DES argument is just the uuid
            // and "FFFF".
            random = randomNumber.substring(
                    randomNumber.length() - 4, randomNumber.length());
        }
        String Pinblocktxt = "";
        // An empty block skips encryption, so the method returns "" and AppContext.pinBlock stays
        // "".
        if (!TextUtils.isEmpty(pinblok)) {
            try {
                // The first argument joins the screen uuid, the four random characters and "FFFF";
                // with a 24-character uuid that is 32 hex characters.
                Pinblocktxt = ISO8583Utile.bytesToHexString(ISO8583Utile.compute3DES(AppContext.getBBPOSuid() + random + "FFFF", pinblok));
                // The encrypted hex replaces the clear block in AppContext.pinBlock, which
                // creatDATA reads next.
                AppContext.pinBlock = Pinblocktxt;
                Pinblock = AppContext.pinBlock;
                AppConfig2.logInfo("AppContext.getBBPOSuid():========");
                AppConfig2.logInfo("pdRandom:========");
                AppConfig2.logInfo("pinblok:========");
                AppConfig2.logInfo("AppContext.pinBlock:========" + AppContext.pinBlock);
            } catch (Exception e) {
                AppConfig2.logError("encryptionPinblok---" + e);
                // A failed encryption clears AppContext.pinBlock, so the trade is built with an
                // empty PIN.
                AppContext.pinBlock = "";
            }
        }
        // Callers in the handler keep the result only for business type 81; elsewhere
        // AppContext.pinBlock carries it.
        return Pinblock;
    }

    /**
     * 计算TLV计算卡号
     */
    private Map<String, Tlv> CalculationTlvGetCardNO(String tlvStr) {
        // Parses the chip TLV by tag and copies track2 (C8), PAN serial (5F34), validity and the
        // full TLV into AppContext.
        Map<String, Tlv> builderTlvMap = TlvUtils.builderTlvMap(tlvStr);
        // A missing tag makes getValue throw; the catch logs it, and any AppContext fields not yet
        // assigned keep their old values.
        try {
            // CRAR_NO
            String CRAR_NO = builderTlvMap.get("C4").getValue();
            // IC卡序列号
            String ICcode = builderTlvMap.get("5F34").getValue();

            // 有效期
            String exp = builderTlvMap.get("5F24").getValue();

            String cardNOCheckCode = builderTlvMap.get("C2").getValue();

            // track2
            String track2 = builderTlvMap.get("C8").getValue();

            // Keeps the first four characters of the expiry, e.g. YYMMDD "YYMMDD" becomes "YYMM".
            String cradTime = exp.substring(0, 4);
            AppConfig2.logInfo("exp----" + exp);
            AppConfig2.logInfo("ICcode----" + ICcode);
            AppContext.track2Data = track2;
            AppContext.panSerial = ICcode;
            AppContext.validity = cradTime;
            // Overwrites field55 with this TLV; it was set from the batch data just before.
            AppContext.field55 = tlvStr;

            String result = "";
            // A trailing "F" pad is removed from the C4 value, e.g. "123F" gives "123"; other
            // values are kept as they are.
            if ("F".equals(CRAR_NO.substring(CRAR_NO.length() - 1,
                    CRAR_NO.length()))) {
                result = CRAR_NO.substring(0, CRAR_NO.length() - 1);
            } else {
                result = CRAR_NO;
            }
        } catch (Exception e) {
            AppConfig2.logInfo("GET CRAR_NO from TLV err--" + e);
        }
        // The parsed map is returned even when copying failed.
        return builderTlvMap;
    }

    /**
     * Reads the chip card number from the reader on a new thread and derives the random number
     * from the TLV; the outcome comes back as GET_CARDNUM_SUCCESS or GET_CARDNUM_FAIL.
     */
    private void getCardNum(final String tlvStr) {

        new Thread() {
            public void run() {
                try {
                    // The callback fills both card number fields and their masked copies, which
                    // creatPinBlok and checkCreditCard read later.
                    AppContext.bTbbposCaller.getCardNum(new onReturnEmvCardNumberBTcallback() {
                        @Override
                        public void callback(int flag, String result) {
                            // Only flag 0 counts as success; any other flag is reported and fails.
                            if (flag == 0) {
                                AppContext.creditCardNoField48 = result;
                                AppContext.debitCardNoField2 = result;

                                AppContext.creditCardNoForShow = Tools
                                        .hideCardNo(AppContext.creditCardNoField48);
                                AppContext.debitCardNoForShow = Tools
                                        .hideCardNo(AppContext.creditCardNoField48);
                                // 获得随机数
                                AppContext.randomNumber = AppContext.bTbbposCaller
                                        .getBTICRandom(tlvStr);
                                // Only the masked number is logged.
                                AppConfig2.logInfo("creditCardNoField48--" + AppContext.creditCardNoForShow);
                                AppConfig2.logInfo("randomNumber---" + AppContext.randomNumber);
                                // Both the card number and the random number must be set before
                                // PIN entry starts, because encryptionPinblok needs them.
                                UIHelper.sendMsgToHandler(handler, GET_CARDNUM_SUCCESS);
                            } else {
                                uMengValue = prefix + "磁条卡获得卡号错误 " + uMengValue;
                                Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                        AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
                                Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                                Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                        AppContext.event_get_magnetic_card_no_err_id,
                                        uMengValue);
                                Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                        AppContext.event_get_card_no_error_id, AppContext.event_machines_m188_id);
                                Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                        AppContext.event_machines_m188_id, AppContext.event_get_card_no_error_id);
                                Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                        Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                        AppContext.event_get_card_no_error_id);
                                // A non-zero flag ends in the same failure dialog as an exception.
                                UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);

                            }

                        }
                    });
                } catch (Exception e) {
                    // Reporting is wrapped again so a failure while reporting still posts
                    // GET_CARDNUM_FAIL.
                    try {
                        uMengValue = prefix + "磁条卡获得卡号异常 " + uMengValue;
                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_magnetic_card_no_err_id,
                                uMengValue);
                        AppConfig2.logError("getCardNum--AppContext.bbPosCaller.getCardNO--" + e);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                AppContext.event_get_card_no_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id, AppContext.event_get_card_no_error_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_card_no_error_id);
                        UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
                    } catch (Exception e2) {
                        uMengValue = prefix + "磁条卡获得卡号异常 " + uMengValue;
                        Tools.dataCount(BTbbposNewSwipAndPIN.this,
                                AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(BTbbposNewSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_magnetic_card_no_err_id,
                                uMengValue);
                        AppConfig2.logError("getCardNum-RUN-" + e2);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_step_3_id,
                                AppContext.event_get_card_no_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id, AppContext.event_get_card_no_error_id);
                        Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_version_id,
                                Tools.getUmengAppCode(BTbbposNewSwipAndPIN.this),
                                AppContext.event_get_card_no_error_id);
                        UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
                    }
                }

            }
        }.start();
    }

    // 交易结果的回调
    private SimpleObserver<JSONEntity<BBPOSTransResult>> mTransactionObserver = new SimpleObserver<JSONEntity<BBPOSTransResult>>() {
        // 交易发送到网络错误
        @Override
        public void onError(Throwable e) {
            // Network error: the failure is counted and logged. The 60 s timer is still running,
            // so its onFinish is what moves the user to the failure screen.
            super.onError(e);
            Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_login_calc_id, AppContext.req_trans_err_calc,
                    getString(R.string.send_trans_msg_exc) + e.getMessage());
            Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_login_count_id, AppContext.req_trans_err_calc, "req_trans_err_calc");

            AppConfig2.logError("final err,", e);
        }

        // 交易返回
        @Override
        public void onParse(JSONEntity<BBPOSTransResult> entity) {

            // result is stored in the field before any branch, because START_SIGN reads it on the
            // main thread.
            result = entity.getResult();
            // Two levels: the envelope resultCode must be "00", then responseCode decides between
            // success, code 96 and other refusals.
            if ("00".equals(entity.getResultCode())) {
                if ("00".equals(result.responseCode)) {

                    // Success goes through the handler so the screen change happens on the main
                    // thread.
                    UIHelper.sendMsgToHandler(handler, START_SIGN);

                } else if ("96".equals(result.responseCode)) {
                    // Code 96 carries an optional exceptionCode; an empty one leaves obj null, and
                    // the handler then uses its fallback text.
                    String exceptionCode = result.exceptionCode;
                    Message msg96 = Message.obtain();
                    msg96.what = 96;
                    if (exceptionCode != null && !exceptionCode.isEmpty()) {
                        msg96.obj = exceptionCode;
                    }
                    handler.sendMessage(msg96);
                } else {
                    // 再次判断交易反馈
                    String errMessage = "";
                    // Either way the failure text is looked up by responseCode in the TRANS code
                    // table.
                    if (!TextUtils.isEmpty(result.exCode)) {
                        AppConfig2.logInfo("result.exCode---" + result.exCode);
                        if (TextUtils.isEmpty(errMessage)) {
                            errMessage = AppContext.msgCodeMap.getByCode(result.responseCode, CodeType.TRANS);
                        }
                    } else {
                        errMessage = AppContext.msgCodeMap.getByCode(result.responseCode, CodeType.TRANS);
                    }
                    // Opens the failure screen with the looked-up text; a null or empty text
                    // becomes the default reason.
                    tradeFailedStatus(errMessage);
                    Tools.figureCount(BTbbposNewSwipAndPIN.this, "load_trade_fail");
                }
            } else {
                // 服务器认为交易未成功
                Tools.dataCount(BTbbposNewSwipAndPIN.this, AppContext.event_login_calc_id, AppContext.req_trans_err_calc,
                        getString(R.string.send_trans_msg_exc) + entity.getReturnMsg());
                Tools.figureCount(BTbbposNewSwipAndPIN.this, AppContext.event_login_count_id, AppContext.req_trans_err_calc, "req_trans_err_calc");
                // Envelope failure: shows "resultcode:resultMsg" from the result when present,
                // else the envelope's "code:message", e.g. "99:busy".
                tradeFailedStatus(result != null ? result.resultcode + ":" + result.resultMsg
                        : entity.getResultCode() + ":" + entity.getReturnMsg());
                Tools.figureCount(BTbbposNewSwipAndPIN.this, "load_trade_fail");

            }

        }
    };


    /*************************** 倒计时器 ***********************************/
    class MyCountDown extends CountDownTimer {
        /**
         * Only the finish matters; ticks are ignored.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Timeout after the trade was sent is treated as a network failure and leaves through
            // tradeFailedStatus.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }


    }

    @Override
    public void onClick(View v) {

        // The header's left button cancels the payment and resets the reader.
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                cancelOperate();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Clears the handler and dialog references when the activity is destroyed.
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    /**
     * Disconnects the reader on a new thread so the caller does not wait.
     */
    public void closeBbpos() {

        new Thread() {
            public void run() {
                AppContext.bTbbposCaller.disconnectBTv2();
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppConfig2.logInfo("keyCode:" + keyCode);
        // Both volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == 3) {
            // Key code 3 cancels the payment the same way the header button does.
            cancelOperate();
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade request is in flight, back is consumed and does nothing; otherwise it
            // cancels.
            if (sending) {
                return true;
            }
            cancelOperate();
            return true;
        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 生成每次请求的UUID
     */
    private void createUUID() {
        // The uuid is two 8-digit random strings followed by the first and last four characters of
        // the device SN, 24 characters in all, e.g. SN "ABCD1234WXYZ" adds "ABCDWXYZ".
        StringBuilder bufferId = new StringBuilder();
        try {
            // Each 8-digit piece has distinct digits, but the two pieces may share digits.
            for (int i = 0; i < 2; i++) {
                bufferId.append(random(8));
            }
            // A null SN or one shorter than four characters throws here, and the catch stores an
            // empty uuid.
            String sn = AppContext.getSn();
            String str = sn.substring(0, 4);
            String after = sn.substring(sn.length() - 4, sn.length());
            bufferId.append(str);
            bufferId.append(after);
            // Stored in AppContext so creatDATA and encryptionPinblok read the same value for this
            // payment.
            AppContext.setBBPOSuid(this, new String(bufferId));
        } catch (Exception e) {
            AppConfig2.logInfo("createUUID--ERRR");
            AppContext.setBBPOSuid(this, "");
        }
        AppConfig2.logInfo("--createUUID原生UUID--" + bufferId);
    }

    /**
     * 生成N位的随机数，各位数字互不相同
     */
    private static String random(int a) {
        // Only 1 to 10 digits are possible, since each digit 0–9 may appear at most once.
        if (a < 1 || a > 10) {
            throw new IllegalArgumentException("cannot random " + a
                    + " bit number");
        }
        SecureRandom ran = new SecureRandom();
        // A single digit needs no check for repeats.
        if (a == 1) {
            return String.valueOf(ran.nextInt(10));
        }
        // Bit k of bitField marks digit k as already used.
        int bitField = 0;
        char[] chs = new char[a];
        // Each position draws until an unused digit comes up, e.g. draws 3, 7, 3, 1 give "371" for
        // a = 3, with the second 3 rejected; since a ≤ 10 an unused digit always remains.
        for (int i = 0; i < chs.length; i++) {

            while (true) {
                int k = ran.nextInt(10);
                // A clear bit means digit k is new; it is marked and written as its character.
                if ((bitField & (1 << k)) == 0) {
                    bitField |= 1 << k;
                    chs[i] = (char) (k + '0');
                    break;
                }
            }
        }
        return new String(chs);
    }

    /**
     * 校验信用卡的
     *
     * @param cardNo
     */
    private void checkCreditCard(final String cardNo) {
        // Runs the check at most once per screen; isSending is set here and never cleared in this
        // class, so later calls do nothing.
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    // The request body sends AppContext.debitCardNoField2 as "cardNo".
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cardNo", AppContext.debitCardNoField2);
                    AppConfig2.logInfo("cardNo------------------->"
                            + AppContext.debitCardNoField2);
                    try {
                        // Blocking POST to the validCreditAndBank path on this worker thread; the
                        // reply is parsed as JSON.
                        String result = Caller.doPost1(map, "", "Android", AppConfig2.LEFU_CUSTOMERAPP
                                + "validCreditAndBank");
                        JSONObject jsonObject = new JSONObject(result);
                        // code decides pass or fail here, while resultCode is kept for the
                        // CHECK_SUCCESS branch; optString gives "" for a missing key, which counts
                        // as fail.
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");
                        if ("00".equals(code)) {
                            // 调用验证通过的接口
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            // 调用验证失败的接口
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        // Network or JSON errors also end as CHECK_FAILED, with the exception as
                        // obj.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }

    /**
     * Shows a failure dialog that cannot be dismissed by back or an outside tap; its cancel action
     * runs cancelOperate, which resets the reader and routes the user back by business type.
     */
    private void showFailedDialog(String nickName, String msg) {
        RigntsHintDialog rightsDg = new RigntsHintDialog(
                BTbbposNewSwipAndPIN.this, "EIGHT", nickName,
                msg, new RigntsHintDialog.CancelCallback() {
            @Override
            public void handleCancel() {
                cancelOperate();
            }
        });
        // Not cancelable, so the user must go through the dialog's own cancel action.
        rightsDg.setCancelable(false);
        rightsDg.show();
    }
}
