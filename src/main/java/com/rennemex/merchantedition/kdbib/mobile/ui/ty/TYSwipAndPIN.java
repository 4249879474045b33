/*
 * Runs one card-reading and PIN-entry screen against the reader reached through
 * AppContext.lfMposApi, with a looping card-hint animation while it waits. A background thread
 * waits for a card. A magnetic card leads to PAN and track reads, and a chip card leads to the
 * PBOC/EMV start, which fills track 2, expiry, PAN serial and field 55. Both paths then open a PIN
 * dialog, either directly or after a server check of the card for businessType 92. The typed text
 * is encrypted by the device; the batch number and trace number are then read from and written
 * back to the device before an activity chosen by businessType is started. Device and network
 * callbacks never touch views: they post message codes to the single handler, and every result is
 * left in static AppContext fields rather than in this activity. With the "12345" flag extra, only
 * the plain PAN is read, and the screen finishes without asking for a PIN.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.mpos.util.Log;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.CardType;
import com.dornenex.pos.WaitCardType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.cylalix.lfmposlib.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.InputPinListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.dornenex.pos.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Card swipe/insert screen whose behaviour (labels, EMV transaction type, follow-up activity,
 * cancel target) is chosen entirely by the businessType intent extra and the "flag" extra.
 */
public class TYSwipAndPIN extends Activity implements OnClickListener {

    /**
     * START_SWIP and START_INSERT post each other DURATION ms apart, so the magnetic and chip
     * hints alternate until STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes the pending one.
     */
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;
    private ImageView magneticCard, icCard, hand, showImg;
    /**
     * All message codes in this class share one handler switch, so each value, CHECK_FAILED and
     * CHECK_SUCCESS included, has to stay distinct from the others.
     */
    private static final int SWIP_SUCCESS = 100; //刷卡成功
    private static final int SWIP_FAILED = -100; //刷卡失败
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int DEV_INTERACT_CANCLE = 235;
    private static final int CREATE_PINBLOK = 234;
    protected static final int INPUT_PIN = 156;
    /**
     * Used both as every animation's length and as the delay between the alternating hints, so one
     * hint finishes just as the next is posted.
     */
    private static final int DURATION = 2000;
    /**
     * Recreated by each enterPIN call; its button listeners read this field at click time.
     */
    private Dialog pwdEnterDialog;
    /**
     * Written by the checkCreditCard worker thread together with code and resultCode; only
     * resultCode is read later, by the CHECK_SUCCESS branch on the handler's thread.
     */
    private String msg;
    /**
     * Read from the businessType extra in setupView (default 21); every later branch that depends
     * on the business switches on this value.
     */
    private int currentBusinessType;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    private String code;
    private String resultCode;
    private TextView pageTitle;
    private TextView cardNumber;
    /**
     * Set to true before the credit-card check request starts and not cleared anywhere in this
     * class, so checkCreditCard sends at most one request per activity instance.
     */
    private boolean isSending = false;
    /**
     * Only filled for businessType 81, from the "bean" extra, and forwarded to UIPayerActivity on
     * PIN_SUCCESS.
     */
    private UIMoneyBean extra;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message closes the progress dialog opened in onWaitingCardSucc, so success,
            // failure and animation messages all dismiss it.
            MeTools.closeDialog();
            switch (msg.what) {
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;

                case SWIP_FAILED:
                    String message = msg.obj == null ? "" : (String) msg.obj;
                    // These arg1 codes (0x8E11, 0x8E12, 21, 0x8E00) take the same path as the back
                    // button; any other code only shows the message and leaves the screen open.
                    // Example: commonErrorProcess(36369, ...) posts SWIP_FAILED with arg1 36369,
                    // which lands in cancelOperate.
                    if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {   //用户取消
                        cancelOperate();
                    } else {
                        MeTools.showToast(TYSwipAndPIN.this, message);
                    }
                    break;
                // Unlike SWIP_FAILED, only arg1 36369 cancels here; every other PIN error shows
                // the code plus text and closes the screen without going anywhere else.
                case PIN_FAILED: {
                    String errMsg = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == 36369) {
                        cancelOperate();
                    } else {
                        MeTools.showToast(TYSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg);
                        finish();
                    }
                    break;
                }
                case CREATE_PINBLOK:
                    String pin = (String) msg.obj;
                    // An empty entry first puts a fixed value into AppContext.pinBlock, but
                    // getPinblock is still called with the empty text, and a successful device
                    // reply overwrites that value.
                    if (TextUtils.isEmpty(pin)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                    }
                    getPinblock(pin);
                    break;
                case PIN_SUCCESS:
                    // Type 81 does not touch the device batch and trace numbers; it marks
                    // kkpinbloctype, passes the bean on, resets the TY device and finishes.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(TYSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        MeTools.resetDevice(MeDevizeType.TY);
                        finish();
                    } else {
                        MeA.i("AppContext.pinBlock 2=======================");
                        // Every other type continues with readBatchNoSysNo, which chains into
                        // updateSysNoToPOS and nextBusiness.
                        readBatchNoSysNo();
                    }
                    break;
                case INPUT_PIN:
                    enterPIN();
                    break;
                case STOP_SWIP_INSERT_ANIM:
                    // The handler field is null once onDestroy has run, so the pending-message
                    // removal is skipped in that case.
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    // After the swipe/insert hints stop, the hand animation takes their place to
                    // prompt for the PIN.
                    changeToPWDAnim();
                    break;
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case START_SWIP:
                    // Plays the swipe hint once (repeat 0), then replaces any pending START_INSERT
                    // with a fresh one, so only one hint message is ever queued.
                    startSwip(0);
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;

                case DEV_INTERACT_ERR:
                    // arg1 555 only comes from commonErrorProcess's timeout branch; it cancels
                    // like the back button and shows the timeout text. Other errors just show the
                    // text in obj and keep the screen open.
                    if (msg.arg1 == 555) {
                        cancelOperate();
                        MeTools.showToast(TYSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
                    } else {
                        MeTools.showToast(TYSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
                    }
                    break;
                case DEV_INTERACT_CANCLE:
                    // Type 91 also asks the reader to close before the screen finishes; arg1 is
                    // not read here.
                    if (currentBusinessType == 91) {
                        closeDevice();
                    }
                    finish();
                    break;
                case CHECK_FAILED:
                    MeTools.showToast(TYSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                // resultCode was stored by checkCreditCard before this message was posted; a value
                // other than "00", "01" or "02" matches no branch and leaves the screen as it is.
                case CHECK_SUCCESS:
                    // 00 表示可以进行密码输入
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        // 01 表示该信用卡不支持此交易，不能进行密码输入
                        MeTools.showToast(TYSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        // 02 表示非贷记卡，不能进行密码输入
                        MeTools.showToast(TYSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
            }
        }
    };
    /**
     * Copy of the card type name from the waiting-card callback; only nextBusiness uses it, as the
     * "ICFlag" extra for type 92.
     */
    private String mCardType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while the user has to swipe, insert or type a PIN.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);
        setupView();
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if ("12345".equals(getIntent().getStringExtra("flag"))) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);
            }
        }
        // Cleared before the card is read so an expiry from an earlier card is not reused; in this
        // class only the chip path sets it again.
        AppContext.validity = null;
        startBusiness();    //与设备交互

    }

    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackgroundResource(R.drawable.ty_face);
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand); //手
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // A missing businessType extra makes this screen behave as type 21.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            // GONE is the value that takes effect; the INVISIBLE set just before it is overridden.
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            // With the "12345" flag, type 51 hides the amount block because that mode only reads a
            // card number.
            if ("12345".equals(getIntent().getStringExtra("flag"))) {
                ((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                ((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView v = (TextView) findViewById(R.id.ccpb_amount_value);
                v.setVisibility(View.VISIBLE);
                v.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            amountTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
            TextView title = (TextView) findViewById(R.id.card_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.acturl_amount_title);
            TextView value = (TextView) findViewById(R.id.card_number);
            value.setVisibility(View.VISIBLE);
            value.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            smallTitle.setText(getString(R.string.kc_account));
            amountTitle.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // Type 81 needs a "bean" extra; its amount and receiver card are shown straight from
            // it, so a missing bean would fail here on getAmount.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView tv1 = (TextView) findViewById(R.id.card_kk_num);
            TextView tv2 = (TextView) findViewById(R.id.card_kk_num1);
            tv1.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(extra.getReceiverBankCard());
        } else if (currentBusinessType == 91) {
            ((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
            amountTitle.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");
        }
    }

    /**
     * Shows the magnetic-card hint sliding from 0.9 of its own width left to 1.0 width right; loop
     * is the repeat count, so 0 plays once and -1 loops forever.
     */
    private void startSwip(int loop) {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(DURATION);
        anim.setRepeatCount(loop);
        anim.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(anim);
        hand.setVisibility(View.GONE);
    }

    /**
     * Shows the chip-card hint moving left by half the display width, played once; START_SWIP
     * follows it in the alternating loop.
     */
    private void startINPUT() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(DURATION);
        anim.setRepeatCount(0);
        anim.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(anim);
    }

    /**
     * Hides both card hints and moves the hand half its width right and 0.4 of its height down,
     * repeating until STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
        anim.setDuration(DURATION);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        hand.startAnimation(anim);
    }

    /**
     * @Description 与pos交互的入口
     */
    private void startBusiness() {
        // Runs the card wait off the UI thread; an exception thrown while starting the wait is
        // reported as device error E38 through the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    ldRequestCard();
                } catch (Exception e) {
                    e.printStackTrace();
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    /**
     * @Description: 等待刷卡
     */
    private void ldRequestCard() {
        // Waits for either a magnetic or a chip card; the tip text shown on the reader is picked
        // by the flag first and then by businessType, defaulting to the consume text.
        WaitCardType cardTypes = WaitCardType.MAGNETIC_IC_CARD;
        String lastTips = getString(R.string.consume);
        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            // Card-number-only mode and balance type 41 send a zero amount in the same
            // twelve-character form, which the chip path also passes to the EMV start.
            AppContext.amount = "000000000000";
            lastTips = getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 51) {
            lastTips = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            lastTips = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 31) {
            lastTips = getString(R.string.repeal_check);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "000000000000";
            lastTips = getString(R.string.yecx_title);
        } else if (currentBusinessType == 91) {
            lastTips = getString(R.string.lsy_title);
        }
        // 60 and the tip text are handed to the reader with the listener; a card read leads to
        // getPanAndTrack2, and errors go through commonErrorProcess.
        AppContext.lfMposApi.TYMposWaitingCard(cardTypes,
                AppContext.amount, lastTips, 60, new WaitingCardListener() {

                    @Override
                    public void onWaitingCardSucc(CardType type) {
                        // The progress dialog stays up until the next handler message, which
                        // always calls MeTools.closeDialog.
                        MeTools.showDialog(TYSwipAndPIN.this);
                        if (null == type || null == type.name()) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
                        } else {
                            // The type name is kept in AppContext.cardType because later steps
                            // compare it with "MAGNETIC_CARD" and "IC_CARD" to pick their path.
                            AppContext.cardType = type.name();
                            mCardType = type.name();
                            getPanAndTrack2();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // The error code is appended to the message so the user sees, for example,
                        // ":E39#" followed by the code.
                        commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E39#") + errCode);
                    }
                });
    }

    /**
     * Reads user-data slot 0 from the reader: the first six characters become the batch number and
     * the next six the trace number. Example: "000001000123" gives batch "000001" and trace
     * "000123". The data has to be at least twelve characters long.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
                        @Override
                        public void onGetUserDataSucc(String data) {
                            AppContext.batchNo = data.substring(0, 6);
                            AppContext.systemTrackingNumber = data.substring(6, 12);
                            // Writing the incremented trace number back is what leads on to
                            // nextBusiness, so a failure here stops the flow with an E46 or E49
                            // error.
                            updateSysNoToPOS();
                        }

                        @Override
                        public void onError(int errorcode, String errMsg) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + errorcode);
                        }
                    }, 6000);
                } catch (Exception e) {
                    // Any exception raised while issuing the read, or thrown synchronously from
                    // the success path, becomes device error E64.
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
                }
            }
        }.start();
    }

    /**
     * @Description: 更新系统跟踪号到pos中
     */
    private void updateSysNoToPOS() {
        // Adds one to the trace number, formats it back with MeTools.formatSystemTrackingNo and
        // stores it in both AppContext and user-data slot 1. Example: "000123" parses to 123 and
        // 124 is formatted. A non-numeric value throws inside the try and becomes E65.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    AppContext.lfMposApi.TYMposSetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errCode);
                        }

                        @Override
                        public void onSetUserDataSucc() {
                            nextBusiness();

                        }
                    }, 6000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
                }
            }
        }.start();
    }

    /**
     * Starts the follow-up activity for the current type; type 92 also passes the card type and
     * its business type. A type with no branch here starts nothing, but the animations still stop
     * and the screen still closes.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(TYSwipAndPIN.this, TYTrading.class));
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(this, TYTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(TYSwipAndPIN.this, TYUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(TYSwipAndPIN.this, TYBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(TYSwipAndPIN.this, TYCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(TYSwipAndPIN.this, TYMRTrading.class));
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(TYSwipAndPIN.this, TYKcTrading.class));
        } else if (currentBusinessType == 91) {
            startActivity(new Intent(TYSwipAndPIN.this, LsyTYTrading.class));
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * The "12345" flag mode reads only the plain PAN, keeps it in creditCardNoField48 with a
     * masked copy for display, and finishes with no PIN step; other modes fetch card data and
     * start the PIN flow.
     */
    private void getPanAndTrack2() {
        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {
                @Override
                public void onError(int errorcode, String errmsg) {
                    MeA.e("getPANPlain:" + errorcode + ",errMsg:" + errmsg);
                    commonErrorProcess(errorcode, getString(R.string.error_call_dev, ":E421#") + errorcode);
                }

                @Override
                public void onGetPANSucc(String creditNo) {
                    AppContext.creditCardNoField48 = creditNo;
                    AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                    MeA.i("卡号===========" + AppContext.creditCardNoForShow);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }
            });
        } else {
            // For a magnetic card the PAN and track requests are issued before registCallback, so
            // they are already in progress when the PIN dialog is requested.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                getTrackData();
            }
            registCallback();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void registCallback() {
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                UIHelper.sendMsgToHandler(handler, INPUT_PIN);
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // Forces online processing, allows every card interface, and sends a zero "other
            // amount" in the same twelve-character form as the amount.
            StartPBOCParam param = new StartPBOCParam();
            param.setAuthorizedAmount(AppContext.amount);
            param.setForbidContactCard(false);
            param.setForbidContactlessCard(false);
            param.setForbidMagicCard(false);
            param.setForceOnline(true);
            param.setOtherAmount("000000000000");
            // One "yyMMddHHmmss" string gives both values, so date and time come from the same
            // instant: its first six characters are the date and the last six the time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            String date = dateFormat.format(new Date());
            param.setDate(date.substring(0, 6));
            param.setTime(date.substring(6, 12));
            // EMV transaction type byte by business: 32 for type 31, 48 for type 41, and 0 for
            // everything else.
            if (currentBusinessType == 31) {
                param.setTransactionType((byte) 32);
            } else if (currentBusinessType == 41) {
                param.setTransactionType((byte) 48);
            } else {
                param.setTransactionType((byte) 0);
            }
            AppContext.lfMposApi.TYMposStartPBOC(param, new EMVProcessListener() {
                @Override
                public void onError(int errCode, String errMsg) {
                    commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult result) {
                    // Normalises track 2: upper case, every 'D' becomes '=', and the text is cut
                    // at the first 'F'. Example: "1234567890123456d2512101f" becomes
                    // "1234567890123456=2512101", so the expiry is "2512" and the PAN is
                    // "1234567890123456". Track 2 must contain a separator, or the substring calls
                    // fail.
                    String track2Data = result.getTrack2().toUpperCase().replace("D", "=").toUpperCase();
                    if (track2Data.indexOf("F") != -1) {
                        track2Data = track2Data.substring(0, track2Data.indexOf("F"));
                    }
                    AppContext.track2Data = track2Data;
                    int dIndex = track2Data.indexOf("=");
                    AppContext.validity = track2Data.substring(dIndex + 1, dIndex + 5);
                    AppContext.panSerial = result.getPanSerial();
                    AppContext.debitCardNoField2 = track2Data.substring(0, track2Data.indexOf("="));
                    boolean flag = true;
                    // Type 31 compares the last four digits of the inserted card with those of
                    // debitCardNoForShow, which already holds a masked number when this runs.
                    // Example: PAN ending 3456 against "1234****3456" matches and the shown number
                    // is refreshed. A mismatch cancels instead of sending SWIP_SUCCESS.
                    if (currentBusinessType == 31) {
                        int len1 = AppContext.debitCardNoField2.length();
                        String substring1 = AppContext.debitCardNoField2.substring(len1 - 4, len1);
                        int len2 = AppContext.debitCardNoForShow.length();
                        String substring2 = AppContext.debitCardNoForShow.substring(len2 - 4, len2);
                        if (substring1.equals(substring2)) {
                            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                        } else {
                            MeTools.showToast(TYSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            MeTools.closeDialog();
                            cancelOperate();
                            flag = false;
                        }
                    } else {
                        AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                    }
                    if (flag) {
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                    }
                }

            }, new PBOCStartListener() {

                @Override
                public void onError(int errCode, String errMsg) {
                    commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#") + errCode);
                }

                @Override
                public void onPBOCStartSuccess(StartPBOCResult result) {
                    // The chip data returned by the PBOC start is kept as a hex string in field55.
                    AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
                    // The chip path also runs the credit-card check for type 92 before the PIN
                    // dialog, just like the magnetic path.
                    if (currentBusinessType == 92) {
                        checkCreditCard(AppContext.debitCardNoField2);
                    } else {
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }
                }
            });
        }
    }

    /**
     * @Description: 获取加密之后的pinblock
     */
    private void getPinblock(String pinblock) {
        // Passes the typed text to the reader for encryption. On success it stores the result as
        // hex, refreshes PAN and track data, and posts PIN_SUCCESS. On failure it posts PIN_FAILED
        // with the device code in arg1 and the text in obj.
        AppContext.lfMposApi.TYMposGetEncPinblock(pinblock, new GetEncPinblockListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                MeA.i("arg0 --> " + errCode + "  arg1 ---> " + errMsg);
                UIHelper.sendMsgToHandler(handler, PIN_FAILED, errCode, errMsg);
            }

            @Override
            public void GetEncPinblockSucc(byte[] data) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(data);
                getTrackData();
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }

    private void getTrackData() {
        // getPan is called for every card type, while the track cipher request below is made only
        // for a magnetic card.
        getPan();
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            AppContext.lfMposApi.TYMposGetTrackDataCipher(new GetTrackDataCipherListener() {
                @Override
                public void onGetMposTrackDataCipherSucc(String track1, String track2, String track3, String extra1, String extra2) {
                    A.e(extra2);
                }

                @Override
                public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String extra1) {
                    //磁道数据
                    AppContext.track2Data = track2.toUpperCase().replace("D", "=");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.i(errCode + " --> " + errMsg);
                }
            });
        }
    }

    private void getPan() {
        // Overwrites debitCardNoField2 with the plain PAN on success; errors are only logged, and
        // the previous value is kept.
        AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {
            @Override
            public void onGetPANSucc(String panplain) {
                AppContext.debitCardNoField2 = panplain;
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("errCode --> " + errCode + "  errDesc --> " + errDesc);
            }
        });
    }

    /**
     * Called on SWIP_SUCCESS, which only the chip path sends: it stops the card hints, switches
     * the title to the PIN prompt and shows the masked card number in the slot used by the current
     * type. The dialog itself is opened by INPUT_PIN or CHECK_SUCCESS.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView title = (TextView) findViewById(R.id.card_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.content_sub_title2);
            TextView value = (TextView) findViewById(R.id.card_number);
            value.setVisibility(View.VISIBLE);
            value.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView title = (TextView) findViewById(R.id.ext_data_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.sjcz_bankcardno_title);
            TextView value = (TextView) findViewById(R.id.ext_data);
            value.setVisibility(View.VISIBLE);
            value.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    // 磁道密码
    @SuppressWarnings("unused")
    private void enterPINforMagneticCard() {
        InputPinParameter param = new InputPinParameter();
        param.setCardNO(AppContext.debitCardNoField2);
        param.setTimeout(96L);
        param.setAmount(AppContext.amount);
        AppContext.lfMposApi.TYMposInputPin(param, new InputPinListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E44#") + errCode);
            }

            @Override
            public void onInputPinSucc(byte[] data) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(data);
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }

    /**
     * Used for the back button, the back key, user-cancel error codes and timeouts. It shows the
     * cancel toast, opens the screen for the current type, stops every animation and finishes.
     * Type 91 closes the reader instead of opening another screen, and other types only finish.
     */
    private void cancelOperate() {
        MeTools.showToast(this, getString(R.string.user_cancle));
        // Intent flags equal to 12345 skip all navigation; this checks the intent flags, not the
        // "flag" string extra used elsewhere.
        if (12345 == getIntent().getFlags()) {
            // 不跳转到其他页面
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(TYSwipAndPIN.this, MeOrderScreen.class));
        } else if (currentBusinessType == 21) {
            if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                Intent in = new Intent(TYSwipAndPIN.this, ConsumeScreenVip.class);
                in.putExtra("content", AppContext.getVipContent());
                startActivity(in);
            } else {
                startActivity(new Intent(TYSwipAndPIN.this, ConsumeScreen.class));
            }
        } else if (currentBusinessType == 92) {
            startActivity(new Intent(TYSwipAndPIN.this, UIRzSwipCardOne.class));
        } else if (currentBusinessType == 41) {
            AppContext.mEWhichPage = MeNaviPage.TOOL;
            startActivity(new Intent(TYSwipAndPIN.this, MeUINavi.class));
        } else if (currentBusinessType == 91) {
            closeDevice();
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_BACK:
                cancelOperate();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // With handler null, the null checks inside handleMessage skip removal of the pending
        // animation messages.
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    private void commonErrorProcess(int errCode, String errDesc) {
        // Codes 12 and 18 post nothing, so the screen stays as it is. Codes 3 and 0x8E10 (36368)
        // post DEV_INTERACT_ERR with 555, which the handler treats as a timeout. Every other code
        // posts SWIP_FAILED with the code in arg1 and the description in obj.
        if (errCode == 12 || errCode == 18) {           //与交易过程无关
        } else if (errCode == 3 || errCode == 0x3 || errCode == 0x8E10) {
            // 超时
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        } else {
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, errDesc);
        }
    }

    private void closeDevice() {
        // Runs the close request on its own thread; both outcomes are only logged, and no handler
        // message is sent.
        new Thread(new Runnable() {
            public void run() {
                AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
                    public void closeSucc() {
                        MeA.i("+++++++++++++++++closeSucc");
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        MeA.i("+++++++++++++++++onError");
                    }
                });
            }
        }).start();
    }

    /**
     * Stops all hint animations and builds a non-cancellable PIN dialog showing the amount, the
     * masked card number and a title for the current type. Cancel posts DEV_INTERACT_CANCLE. OK
     * posts CREATE_PINBLOK with the typed text, which getPinblock encrypts on the reader.
     */
    private void enterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.me_input_pwd_layout, null);
        TextView amountTitle = (TextView) view.findViewById(R.id.amount_title32);
        TextView inputAmount = (TextView) view.findViewById(R.id.amount_value32);
        inputAmount.setText(AppContext.amountForShow);
        TextView value = (TextView) view.findViewById(R.id.card_number132);
        TextView cardTitle = (TextView) view.findViewById(R.id.card_title132);
        // debitCardNoField2 is masked here; type 51 then replaces this with the credit card number
        // and shows the debit card on a second line.
        value.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
        if (currentBusinessType == 51) {
            cardTitle.setText(R.string.ccpb_card_title);
            value.setText(AppContext.creditCardNoForShow);
            TextView txt = (TextView) view.findViewById(R.id.card_title32);
            txt.setVisibility(View.VISIBLE);
            txt.setText(R.string.card_no_title);
            TextView val = (TextView) view.findViewById(R.id.card_number32);
            val.setVisibility(View.VISIBLE);
            val.setText(AppContext.debitCardNoForShow);
            // For a magnetic card, debitCardNoForShow is not set by this class, so the number is
            // masked from debitCardNoField2 instead.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                val.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
            }
        } else if (currentBusinessType == 61) {
            TextView txt = (TextView) view.findViewById(R.id.ext_data_title32);
            txt.setVisibility(View.GONE);
            txt.setText(R.string.sjcz_bankcardno_title);
            TextView val = (TextView) view.findViewById(R.id.ext_data32);
            val.setVisibility(View.GONE);
            val.setText(AppContext.debitCardNoForShow);
        }
        String titleText = getString(R.string.consume);
        if (currentBusinessType == 41) {
            // Type 41 also sets the shared display amount to "0.00" and hides the amount row.
            AppContext.amountForShow = "0.00";
            inputAmount.setVisibility(View.GONE);
            amountTitle.setVisibility(View.GONE);
            titleText = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            titleText = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            titleText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            titleText = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 91) {
            titleText = getString(R.string.tool_lsy_title);
            inputAmount.setText(AppContext.lsyAmountForShow);
        }
        ((TextView) view.findViewById(R.id.main_head_title)).setText(titleText);
        ImageView backBtn = (ImageView) view.findViewById(R.id.main_head_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setImageResource(R.drawable.app_icon_small);
        TextView rightBtn = (TextView) view.findViewById(R.id.main_head_right_text);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getString(R.string.btn_cancel));
        rightBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The DEV_INTERACT_CANCLE branch does not read the 555 argument; it closes the
                // reader for type 91 and finishes the screen.
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }
        });
        Button btn = (Button) view.findViewById(R.id.pwd_ok_btn_14);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when OK is pressed, and the dialog is dismissed only if it is
                // still showing.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
                if (pwdEnterDialog.isShowing()) {
                    pwdEnterDialog.dismiss();
                }
            }
        });
        // Assigned before show(), so the listeners above find this instance in pwdEnterDialog when
        // they are clicked.
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);    //密码输入框
        pwdEnterDialog.setContentView(view);
        // Back key and outside touches cannot close the dialog, so it is left only through the OK
        // or Cancel button.
        pwdEnterDialog.setCancelable(false);    //禁止关闭
        pwdEnterDialog.setCanceledOnTouchOutside(false);    //禁止点外部关闭
        pwdEnterDialog.show();
    }

    /**
     * Posts AppContext.debitCardNoField2 as "cardNo" on a worker thread and stores code,
     * resultCode and msg from the JSON reply. Code "00" posts CHECK_SUCCESS, any other code posts
     * CHECK_FAILED, and a network or JSON exception also posts CHECK_FAILED.
     */
    private void checkCreditCard(final String cardNumber) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cardNo", AppContext.debitCardNoField2);

                    try {
                        // The endpoint is MeA.LEFU_CUSTOMERAPP with "validCreditAndBank" appended,
                        // and the reply is parsed as a JSON object.
                        String str = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP + "validCreditAndBank");
                        JSONObject customJson = new JSONObject(str);
                        code = customJson.optString("code");
                        resultCode = customJson.optString("resultCode");
                        msg = customJson.optString("msg");
                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }
}
