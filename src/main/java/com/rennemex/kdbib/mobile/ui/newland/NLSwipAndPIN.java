/*
 * Runs one card read and PIN entry on the external card terminal held in AppContext.newLandPos,
 * then opens the next screen chosen by the businessType extra. onCreate lays out the screen for
 * that type, starts a hint animation and calls startBusiness, which starts a 60-second read on a
 * worker thread. A magnetic swipe goes through magneticCardSwipeProcess and a chip card through
 * the PBOC listener; both store card data in static AppContext fields, then call enterPIN, or
 * checkCreditCard first for type 92. Device callbacks and the network check report back by posting
 * message codes to handler, which changes the UI, shows errors and finishes the activity. After
 * the PIN, readBatchNoSysNo reads the batch and trace numbers from the device, and
 * updateSysNoToPOS writes them back with the trace number raised by one. Only after that write
 * succeeds does nextBusiness start the trading screen.
 */
package com.rennemex.kdbib.mobile.ui.newland;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.mpos.util.HexUtil;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The int constants below are Handler what codes. SWIP_FAILED and PIN_FAILED are also passed as
 * arguments, and the handler compares them against msg.arg1 to choose a sub-case inside the
 * SWIP_FAILED and PIN_FAILED branches.
 */
public class NLSwipAndPIN extends BasicActivity implements View.OnClickListener {
    /**
     * Sent as the label argument of every Tools.dataCount failure event in this class.
     */
    private static String TAG = "swing_err_nl";
    private ImageView showImg;
    private TextView pageTitle;
    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView hand;
    /**
     * Length in milliseconds of one pass of each card or hand animation. The handler alternates
     * swipe and insert with a 2000 ms literal, so each pass finishes just before the other starts.
     */
    private final static int DURATION = 2000;
    /**
     * START_SWIP and START_INSERT each post the other after a delay, which makes the swipe and
     * insert hints alternate.
     */
    private final static int START_SWIP = 1234;
    private final static int START_INSERT = 4321;
    /**
     * Posting this with arg1 555 cancels and resets the device. Posting it with a String shows
     * that text instead. Either way the activity finishes.
     */
    private final static int DEV_INTERACT_ERR = 2312;
    private final static int STOP_SWIP_INSERT_ANIM = 54;
    /**
     * Stops every card and hand animation and removes any pending START_SWIP and START_INSERT
     * messages.
     */
    private static final int STOP_ALL_ANIM = 342;
    /**
     * Set in setupView from the "businessType" extra, default 21. Every branch in this class
     * switches on it, so setupView must run before anything else reads it.
     */
    private int currentBusinessType;
    private TextView amountsTitle;
    private TextView cardNumber;
    /**
     * Optional extra; nextBusiness forwards it to the type-51 trading screen only when it is not
     * null.
     */
    private CreditInfoForUpLoad infoForUpload;

    private final static int SWIP_SUCCESS = 100;
    private final static int PIN_SUCCESS = 200;
    private final static int SWIP_FAILED = -100;
    private final static int PIN_FAILED = -200;
    /**
     * Set once checkCreditCard starts a request and never cleared here, so any later call in the
     * same activity sends nothing.
     */
    private boolean isSending = false;
    /**
     * Holds "MAGNETIC_CARD" or "IC_CARD" after a read; nextBusiness passes it as the ICFlag extra
     * for type 92.
     */
    private String mCardType = "";
    private String msg;
    /**
     * code, msg and resultCode are written by checkCreditCard's worker thread. The handler reads
     * resultCode when it handles CHECK_SUCCESS.
     */
    private String code;
    private String resultCode;
    /**
     * Small what values, distinct from every other code this handler switches on.
     */
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;

    /**
     * Loaded only for type 81 from the "bean" extra. PIN_SUCCESS hands it on to UIPayerActivity.
     */
    private UIMoneyBean extra;
    private String totalTime;
    /**
     * Set only when a magnetic card is read. enterPIN subtracts it from the current time to log
     * how long the read took.
     */
    private long startTime;
    /**
     * Every failure path prepends prefix plus a label to uMengValue. After repeated failures the
     * labels stack in front of the device info built in onCreate.
     */
    private String prefix = "mf";
    private String uMengValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the customer handles the card and keypad, which can take up to
        // the 60-second read timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        setupView();
        // Counts one load of this page.
        Tools.figureCount(NLSwipAndPIN.this, "load_trade_swip_card");
        // Type 61, or intent flags equal to 12345, start the alternating swipe/insert hints
        // through the handler. Every other case loops only the swipe hint until
        // STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM clears it.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if (12345 == getIntent().getFlags()) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(Animation.INFINITE);
            }
        }
        // Joins customer number, device SN, app version, phone model, SDK level and OS release
        // into the value attached to every failure event below.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + "," + "版本: " + Tools.getUmengAppVersion(NLSwipAndPIN.this)+","+"手机型号: "+Build.MODEL+","+"SDK:"+android.os.Build.VERSION.SDK_INT+","+"版本号:"+android.os.Build.VERSION.RELEASE;
        // Runs after setupView so currentBusinessType and, for type 81, extra are set before the
        // read starts.
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackgroundResource(R.drawable.me30_face);

        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.ic_card_front);
        TextView comment = (TextView) findViewById(R.id.tips1);
        comment.setText(R.string.swipe_tips0);

        icCard = (ImageView) findViewById(R.id.ic_card_img);

        hand = (ImageView) findViewById(R.id.hand);

        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));

        TextView businessType = (TextView) findViewById(R.id.small_label);
        businessType.setVisibility(View.VISIBLE);

        amountsTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        Intent intent = getIntent();
        // May be null when the launching screen did not supply it.
        infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
        A.i("infoForUpload------" + infoForUpload);
        // Without a "businessType" extra the screen behaves as type 21.
        currentBusinessType = intent.getIntExtra("businessType", 21);
        // Each branch relabels the shared layout for one type. Most show AppContext.amountForShow,
        // which must already be set by the previous screen.
        if (currentBusinessType == 31) {
            businessType.setText(getString(R.string.repeal_));
            amountsTitle.setText(getString(R.string.repeal_amount));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            businessType.setText(getString(R.string.consume_));
            amountsTitle.setText(getString(R.string.consume_amount));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            businessType.setText(getString(R.string.balance_));
            amountsTitle.setVisibility(View.INVISIBLE);
            amountsTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            businessType.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            // With flags 12345 the page only reads a card number, so the amount block is hidden;
            // otherwise it shows card, amount and the extra ccpb amount fields.
            if (12345 == getIntent().getFlags()) {
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
                cardTitle1.setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);

                TextView amountTitle = (TextView) findViewById(R.id.amount_title);
                amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));

                TextView amount = (TextView) findViewById(R.id.amount_value);
                amount.setText(AppContext.amountForShow);

                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView ccpbAmount = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmount.setVisibility(View.VISIBLE);
                ccpbAmount.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            businessType.setText(getString(R.string.tool_cz_title));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            amountsTitle.setText(getString(R.string.phoneno_title));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.phonenumber);
            TextView numAmount = (TextView) findViewById(R.id.card_title1);
            numAmount.setText(R.string.cz_amount_title);
            TextView numAmountValue = (TextView) findViewById(R.id.card_number1);
            numAmountValue.setText(AppContext.rcgAmountForShow);

            TextView acturalAmountTitle = (TextView) findViewById(R.id.card_title);
            acturalAmountTitle.setVisibility(View.VISIBLE);
            acturalAmountTitle.setText(R.string.acturl_amount_title);

            TextView acturalAmountValue = (TextView) findViewById(R.id.card_number);
            acturalAmountValue.setVisibility(View.VISIBLE);
            acturalAmountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            businessType.setText(getString(R.string.kc_account));
            amountsTitle.setText(getString(R.string.kc_kc_amount));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // Type 81 needs the "bean" extra. extra.getAmount() and getReceiverBankCard() are read
            // straight away, so a missing bean fails here.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountsTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");

            TextView cardno1 = (TextView) findViewById(R.id.card_kk_num);
            TextView cardno2 = (TextView) findViewById(R.id.card_kk_num1);
            cardno1.setVisibility(View.VISIBLE);
            cardno2.setVisibility(View.VISIBLE);
            cardno2.setText(extra.getReceiverBankCard());
            AppContext.KKOpenCode = AppContext.debitCardNoForShow;
            AppContext.KKOpenCode = AppContext.creditCardNoForShow;
        }

    }

    /**
     * interval becomes the repeat count: 0 plays one pass, as the handler's alternation uses, and
     * Animation.INFINITE repeats until cleared. The card slides from 0.9 of its own width to the
     * left to one width to the right.
     */
    private void startSwip(int interval) {
        // 开始出现
        A.i("startSwip.....");
        // The chip-card hint is stopped and hidden first so that only one card image shows at a
        // time.
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
                1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(interval);
        translateAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation);

        hand.setVisibility(View.GONE);
    }

    /**
     * Slides the chip-card image left by half the display width in absolute pixels, once; on a
     * 1080-pixel-wide display it moves to -540 px. The magnetic hint is cleared first.
     */
    private void startINPUT() {
        // 开始出现
        A.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
                -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(translateAnimation);
    }

    /**
     * Hides both card images and loops the hand image diagonally, half its width right and 0.4 of
     * its height down, as the PIN prompt. Only STOP_ALL_ANIM clears this loop.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.4f);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(translateAnimation);
    }

    /**
     * Starts the device read on a worker thread so the UI thread is not blocked. The catch only
     * sees exceptions thrown while nlRequestCard sets up the read; results arrive later through
     * its listeners.
     */
    private void startBusiness() {
        new Thread() {
            @Override
            public void run() {
                try {
                    nlRequestCard();
                } catch (Exception e) {
                    A.e("nlRequestCard,err", e);
                    // The same failure is counted under several events: card-type exception,
                    // general swipe error, and app version.
                    uMengValue = prefix + "获得卡类型异常" + uMengValue;
                    Tools.dataCount(NLSwipAndPIN.this,
                            AppContext.event_get_cart_type_exc_id, TAG,
                            uMengValue);
                    Tools.dataCount(NLSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(NLSwipAndPIN.this,
                            Tools.getUmengAppVersion(NLSwipAndPIN.this),
                            AppContext.event_get_cart_type_exc_id, uMengValue);


                    // Three counts keyed by step, machine type and app version code, each paired
                    // with the card-type exception id.
                    Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_exc_id,AppContext.event_machines_m188_id);
                    Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id,AppContext.event_get_card_type_exc_id);
					Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_get_card_type_exc_id);

                    // Posts a String, so the handler shows the message tagged D42 and finishes.
                    // Each failure site in this class uses its own tag, which shows in the message
                    // which step failed.
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":D42"));
                }
            }
        }.start();
    }

    /**
     * Builds the terminal display text for the current type and starts the read. It returns at
     * once; outcomes come through the two listeners.
     */
    private void nlRequestCard() {
        String amountTitle = getString(R.string.pos_amount);
        String tranType = getString(R.string.trans_mode_2);
        String title = ("         " + getString(R.string.consume));
        // With flags 12345 only the card number is wanted: the amount is zeroed and getCardNum
        // replaces the full read, so no PIN is asked for.
        if (12345 == getIntent().getFlags()) {
            AppContext.amountForShow = "0.00";
            getCardNum(getString(R.string.swip_card_for_cardno));
            return;
        } else if (currentBusinessType == 41) {
            // Type 41 shows no amount, so the amount is zeroed before the BigDecimal below is
            // built from it.
            AppContext.amountForShow = "0.00";
            amountTitle = "";
            title = (getString(R.string.yecx_title));
        } else if (currentBusinessType == 31) {
            title = (getString(R.string.repeal_check));
        } else if (currentBusinessType == 51) {
            title = (getString(R.string.pos_xykhk_title));
        } else if (currentBusinessType == 61) {
            tranType = (getString(R.string.trans_mode_0));
            title = (getString(R.string.tool_sjcz_title));
        } else if (currentBusinessType == 71) {
            tranType = (getString(R.string.trans_mode_0));
            title = (getString(R.string.kc_account));
        }
        A.i("startSwipe,AppContext.amount------:" + AppContext.amountForShow);

        // The read times out after 60 seconds. The strings fill the terminal's title, amount,
        // transaction-mode and chip or swipe retry lines.
        ReadCardParams readCardParams = new ReadCardParams(
                60,
                TimeUnit.SECONDS,
                title + "\n" + amountTitle,
                new BigDecimal(Tools.parse(AppContext.amountForShow)),
                "\n" + tranType,
                "\n" + getString(R.string.pos_err_ic_tip),
                "\n" + getString(R.string
                        .pos_err_swip_tip));

        // The first listener receives track data and handles swipes; the second receives a
        // PBOCResult and handles chip cards.
        AppContext.newLandPos.startReadCard(readCardParams,
                new ReadCardListener() {

                    @Override
                    public void result(String track2, String track1,
                                       String track3, int sStatus, int event) {
                        A.i("eventId------:" + event);
                        // Event 0 is the swipe success path. startTime is taken here so enterPIN
                        // can time the read.
                        if (event == 0) {
                            startTime = System.currentTimeMillis();
                            AppContext.cardType = ("MAGNETIC_CARD");
                            mCardType = "MAGNETIC_CARD";
                            A.i("startSwipe,cardType:MAGNETIC_CARD");
                            A.i("track2 read");
                            magneticCardSwipeProcess(track2);
                        } else if (event == 1) {
                            // Code 555 makes the handler call cancelOperate, which resets the
                            // device and leaves the page.
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                        } else if (event == 2) {
                            // SWIP_FAILED with arg SWIP_FAILED makes the handler stop the
                            // animations, show the user-cancel notice and finish.
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
                        } else if (event == 4007) {
                            // Arg PIN_FAILED makes the handler show the read-failed notice, then
                            // cancelOperate.
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
                        } else {
                            uMengValue = prefix + "获取卡类型失败 " + uMengValue;
                            Tools.dataCount(NLSwipAndPIN.this,
                                    AppContext.event_get_cart_type_err_id, TAG, uMengValue);
                            Tools.dataCount(NLSwipAndPIN.this,
                                    AppContext.event_swing_err_id, TAG, uMengValue);
                            Tools.dataCount(NLSwipAndPIN.this,
                                    Tools.getUmengAppVersion(NLSwipAndPIN.this),
                                    AppContext.event_get_cart_type_err_id,
                                    uMengValue);

                            Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id,AppContext.event_machines_m188_id);
                            Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id,AppContext.event_get_card_type_error_id);
							Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_get_card_type_error_id);

                            // Posts a String tagged D43 with the device code's text from
                            // msgCodeMap. Unless arg1 matches a listed code, the handler shows
                            // arg1 followed by this text and leaves the page open.
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                                    getString(R.string.error_call_dev, ":D43") +
                                            AppContext.msgCodeMap.getByCode(event, CodeType.NL));
                        }
                    }
                }, new StartPBOCListener() {

                    @Override
                    public void result(PBOCResult pbocResult, int status) {
                        // Status 0 is a chip read; the card data goes into the same AppContext
                        // fields the swipe path fills, plus panSerial and field55.
                        if (status == 0) {
                            Tools.dataCount(NLSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");

                            AppContext.cardType = ("IC_CARD");
                            mCardType = "IC_CARD";
                            A.i("startSwipe,IC_CARD");

                            AppContext.panSerial = pbocResult.getCardSerialNumber();
                            A.i("PBOC panSerial read");

                            AppContext.track2Data = pbocResult.getTrack_2_eqv_data();
                            // Every 'F' is removed, for example "6222020012345678=2512F" becomes
                            // "6222020012345678=2512".
                            AppContext.track2Data = AppContext.track2Data.replaceAll("F", "");
                            A.i("PBOC track2 read");

                            // The PAN is the part before '=': "6222020012345678". With no '=',
                            // indexOf returns -1 and substring throws.
                            AppContext.debitCardNoField2 = AppContext.track2Data
                                    .substring(0, AppContext.track2Data
                                            .indexOf("="));

                            // The chip's IC data bytes are turned into text by HexUtil.toString
                            // and kept for the later transaction.
                            AppContext.field55 = HexUtil.toString(pbocResult
                                    .getICData());
                            A.i("PBOC field55 read");

                            AppContext.validity = pbocResult
                                    .getCardExpirationDate();
                            // Only the next statement is conditional: a six-character date such as
                            // "251231" is cut to its first four, "2512". Other lengths are kept as
                            // they are.
                            if (AppContext.validity.length() == 6)
                                AppContext.validity = AppContext.validity.substring(0, 4);
                            A.i("PBOC expireDT read");
                            boolean result = true;
                            // For type 31 the card must match the one already on record: the last
                            // four digits of the read PAN are compared with the last four of
                            // AppContext.debitCardNoForShow. For example "...5678" against
                            // "6222****5678" matches. Both strings need at least four characters.
                            if (currentBusinessType == 31) {// 撤销卡号校验
                                int track2Length = AppContext.debitCardNoField2.length();
                                String cardTrack2LastFourStr = AppContext.debitCardNoField2.substring(track2Length - 4, track2Length);
                                int cardNoLength = AppContext.debitCardNoForShow.length();
                                String cardLastFourStr = AppContext.debitCardNoForShow.substring(cardNoLength - 4, cardNoLength);
                                // On a mismatch the user is told, the device is reset through
                                // cancelOperate, and result stays false so no PIN is asked for.
                                if (!cardTrack2LastFourStr.equals(cardLastFourStr)) {
                                    Tools.showNotify(NLSwipAndPIN.this,
                                            getString(R.string.plz_swipe_err));
                                    Tools.closeDialog();
                                    cancelOperate();
                                    result = false;
                                } else {
                                    // After a match, the displayed number is replaced by the
                                    // masked PAN that was just read.
                                    AppContext.debitCardNoForShow = (Tools
                                            .hideCardNo(AppContext.debitCardNoField2));
                                }
                            } else {
                                AppContext.debitCardNoForShow = Tools
                                        .hideCardNo(AppContext.debitCardNoField2);
                            }
                            if (result) {
                                // SWIP_SUCCESS is posted first so the handler switches the screen
                                // to the PIN prompt. The PIN entry or credit check then starts
                                // from this callback.
                                UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                                if (currentBusinessType == 92) {
                                    checkCreditCard(AppContext.debitCardNoField2);
                                } else {
                                    enterPIN();
                                }
                            }
                        } else if (status == 2) {
                            // The chip statuses are handled the same way as the swipe events: 2
                            // cancels and finishes, 1 resets through code 555, and 4007 reports a
                            // read failure.
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
                        } else if (status == 1) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                        } else if (status == 4007) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
                        } else {
                            // Any other chip status is counted as a PBOC start error and reported
                            // with tag D44 plus the device code's text.
                            uMengValue = prefix + "开始PBOC错误 " + uMengValue;
                            Tools.dataCount(NLSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
                            Tools.dataCount(NLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
                            Tools.dataCount(NLSwipAndPIN.this, Tools.getUmengAppVersion(NLSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);

                            Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id,AppContext.event_machines_m188_id);
                            Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id,AppContext.event_open_pboc_error_id);
							Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_open_pboc_error_id);
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    getString(R.string.error_call_dev, ":D44") + AppContext
                                            .msgCodeMap.getByCode(status, CodeType.NL));
                        }
                    }
                }, 2);


    }

    /**
     * Reads only the card number, for the flags-12345 path. On success it stores the number and
     * its masked form in AppContext, resets the device and finishes. The calling screen picks the
     * number up from those fields; no PIN or trade follows.
     */
    private void getCardNum(String prompt) {
        String tranType = getString(R.string.trans_mode_2);
        AppContext.newLandPos.getCardNo("\n\n" + tranType,
                "请重试", prompt,
                60, TimeUnit.SECONDS, new GetCardNoListener() {
                    @Override
                    public void result(String cardNumber, int status) {
                        if (status == 0) {
                            AppContext.creditCardNoField48 = cardNumber;
                            AppContext.creditCardNoForShow = Tools
                                    .hideCardNo(AppContext.creditCardNoField48);
                            Tools.resetDevice(DevizeType.ME30);
                            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                            finish();
                        } else if (status == 2) {  // 用户放弃
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
                        } else if (status == 1) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                        } else if (status == 4007) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
                        } else {
                            // Other statuses are counted as card-number errors and shown with tag
                            // D45.
                            uMengValue = prefix + "获得卡号错误 " + uMengValue;
                            Tools.dataCount(NLSwipAndPIN.this,
                                    AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);

                            Tools.dataCount(NLSwipAndPIN.this,
                                    AppContext.event_swing_err_id, TAG, uMengValue);
                            Tools.dataCount(NLSwipAndPIN.this,
                                    Tools.getUmengAppVersion(NLSwipAndPIN.this),
                                    AppContext.event_get_magnetic_card_no_err_id,
                                    uMengValue);

                            Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id,AppContext.event_machines_m188_id);
                            Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id,AppContext.event_get_card_no_error_id);
							Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_get_card_no_error_id);

                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    getString(R.string.error_call_dev, ":D45")
                                            + AppContext.msgCodeMap.getByCode(status, CodeType.NL));

                        }
                    }
                });
    }

    /**
     * Reads the saved batch and trace numbers from device user-data slot 1 on a worker thread. On
     * success it moves on to updateSysNoToPOS; on failure it posts a D47 message and the page
     * closes.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {

                    // 读取批次流水号
                    AppContext.newLandPos.fetchUserData(1,
                            new FetchUserDataListener() {
                                @Override
                                public void result(String userData, int status) {
                                    // The data must be at least 12 characters for both substrings
                                    // below.
                                    if (status == 0) {
                                        A.i("读取批次号流水号成功"
                                                + userData);
                                        // 解析出数据, 前6个是批次号, 后6个是流水号
                                        AppContext.batchNo = userData.substring(
                                                0, 6);
                                        // For example "000005000123" gives batch "000005" and
                                        // trace "000123".
                                        AppContext.systemTrackingNumber = userData
                                                .substring(6, 12);
                                        updateSysNoToPOS();
                                    } else {
                                        A.i("读取批次号失败:"
                                                        + AppContext.msgCodeMap
                                                        .getByCode(status, CodeType.NL));
                                        uMengValue = prefix + "读取批次流水异常 "
                                                + uMengValue;
                                        Tools.dataCount(
                                                NLSwipAndPIN.this,
                                                AppContext.event_get_batch_serial_no_err_id,
                                                TAG, uMengValue);
                                        Tools.dataCount(NLSwipAndPIN.this,
                                                AppContext.event_swing_err_id,
                                                TAG, uMengValue);
                                        Tools.dataCount(
                                                NLSwipAndPIN.this,
                                                Tools.getUmengAppVersion(NLSwipAndPIN.this),
                                                AppContext.event_get_batch_serial_no_err_id,
                                                uMengValue);

                                        Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id,AppContext.event_machines_m188_id);
                                        Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id,AppContext.event_get_batch_number_error_id);
										Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_get_batch_number_error_id);

                                        UIHelper.sendMsgToHandler(
                                                handler,
                                                DEV_INTERACT_ERR,
                                                getString(R.string.error_call_dev, ":D47")
                                                        + AppContext.msgCodeMap
                                                        .getByCode(status, CodeType.NL));
                                    }

                                }
                            });
                } catch (Exception e) {
                    // Catches exceptions thrown by the fetchUserData call itself and reports them
                    // with tag D64.
                    uMengValue = prefix + "读取批次流水异常 " + uMengValue;

                    Tools.dataCount(NLSwipAndPIN.this,
                            AppContext.event_get_batch_serial_no_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(NLSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(NLSwipAndPIN.this,
                            Tools.getUmengAppVersion(NLSwipAndPIN.this),
                            AppContext.event_get_batch_serial_no_err_id,
                            uMengValue);

                    Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id,AppContext
                            .event_machines_m188_id);
                    Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext
                            .event_machines_m188_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_get_batch_number_error_id);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":D64"));
                }

            }
        }.start();
    }

    /**
     * 流水号+1, 注入到设备
     */
    private void updateSysNoToPOS() {
        // Runs on its own thread. The listener's success branch is the only route to nextBusiness,
        // so the next screen opens only after the device holds the raised trace number.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 流水号+1
                    int sysNo = Integer.parseInt(AppContext.systemTrackingNumber);
                    AppContext.systemTrackingNumber = Tools
                            .formatSystemTrackingNo(sysNo + 1);
                    // 批次号+流水号放到userData里面保存到POS
                    final String userData = AppContext.batchNo
                            + AppContext.systemTrackingNumber;

                    // Written back to slot 1, the same slot readBatchNoSysNo reads, so the next
                    // transaction starts from the raised number.
                    AppContext.newLandPos.saveUserData(1, userData,
                            new SaveUserDataListener() {
                                @Override
                                public void result(int status) {
                                    if (status == 0) {
                                        A.i("更新批次号+流水号,成功");
                                        nextBusiness();
                                    } else {
                                        // A failed save is counted as an injection error and shown
                                        // with tag D48; nextBusiness is not called.
                                        A.i("18保存流水号失败:" +
                                                AppContext.msgCodeMap.getByCode
                                                        (status, CodeType.NL));
                                        uMengValue = prefix + "注入批次流水错误 "
                                                + uMengValue;
                                        Tools.dataCount(
                                                NLSwipAndPIN.this,
                                                AppContext.event_inject_batch_serial_no_err_id,
                                                TAG, uMengValue);
                                        Tools.dataCount(NLSwipAndPIN.this,
                                                AppContext.event_swing_err_id,
                                                TAG, uMengValue);

                                        Tools.dataCount(
                                                NLSwipAndPIN.this,
                                                Tools.getUmengAppVersion(NLSwipAndPIN.this),
                                                AppContext.event_inject_batch_serial_no_err_id,
                                                uMengValue);

                                        Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id,AppContext.event_machines_m188_id);
                                        Tools.figureCount(NLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id,AppContext.event_update_batch_number_error_id);
										Tools.figureCount(NLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(NLSwipAndPIN.this),AppContext.event_update_batch_number_error_id);
                                        UIHelper.sendMsgToHandler(
                                                handler,
                                                DEV_INTERACT_ERR,
                                                getString(R.string.error_call_dev, ":D48")
                                                        + AppContext.msgCodeMap
                                                        .getByCode(status, CodeType.NL));
                                    }

                                }
                            });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":D65"));
                }

            }
        }.start();
    }

    /**
     * Starts the trading screen for types 21, 92, 41, 51 and 71. For type 92 it passes the card
     * kind and the type; for type 51 it passes infoForUpload when present. Other types open
     * nothing here but still stop the animations and finish.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(NLSwipAndPIN.this, NLTrading.class));
        } else if (currentBusinessType == 92) {
            Intent toTrading = new Intent(NLSwipAndPIN.this, NLTrading.class);
            toTrading.putExtra("ICFlag", mCardType);
            toTrading.putExtra("currentBusinessType", 92);
            startActivity(toTrading);

        } else if (currentBusinessType == 41) {
            startActivity(new Intent(NLSwipAndPIN.this, NLBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            Intent ccpbTrading = new Intent(NLSwipAndPIN.this, NLCCPBTrading.class);
            if (infoForUpload != null) {
                ccpbTrading.putExtra("infoForUpload", infoForUpload);
            }
            startActivity(ccpbTrading);
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(NLSwipAndPIN.this, NLKcTrading.class));
        }

        // Animations are stopped through the handler before finish so that no START_SWIP or
        // START_INSERT message stays queued.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        "IC_CARD".equals(AppContext.cardType);
        finish();
    }

    /**
     * Handles a swiped card's track 2, such as "6222020012345678=2512101": it takes the PAN before
     * '=' and applies the same type-31 last-four check as the chip path. Unlike the chip path it
     * does not strip 'F' characters.
     */
    private void magneticCardSwipeProcess(String respo) {
        Tools.dataCount(NLSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");

        int track2Length;
        // The raw track is kept in AppContext.track2Data for later steps.
        AppContext.track2Data = respo;
        AppContext.debitCardNoField2 = respo.substring(0, respo.indexOf("="));
        boolean result = true;
        if (currentBusinessType == 31) {
            String cardTrack2LastFourStr = null;
            track2Length = AppContext.debitCardNoField2.length();
            cardTrack2LastFourStr = AppContext.debitCardNoField2.substring(
                    track2Length - 4, track2Length);

            String cardLastFourStr = null;
            int cardNoLength = AppContext.debitCardNoForShow.length();
            cardLastFourStr = AppContext.debitCardNoForShow.substring(cardNoLength - 4,
                    cardNoLength);

            // A mismatch resets the device and leaves the page through cancelOperate, and no PIN
            // is requested.
            if (!cardTrack2LastFourStr.equals(cardLastFourStr)) {
                Tools.showNotify(NLSwipAndPIN.this,
                        getString(R.string.plz_swipe_err));
                Tools.closeDialog();
                cancelOperate();
                result = false;
            } else {
                AppContext.debitCardNoForShow = Tools
                        .hideCardNo(AppContext.debitCardNoField2);
            }

        } else {
            AppContext.debitCardNoForShow = Tools
                    .hideCardNo(AppContext.debitCardNoField2);
        }
        // On success the PIN prompt screen is requested first; type 92 then checks the card over
        // the network, and every other type goes straight to PIN entry.
        if (result) {
            UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                enterPIN();
            }

        }
    }

    /**
     * 副屏刷卡成功
     */
    private void chgeEnterPIN() {
        // Runs from the SWIP_SUCCESS case on the UI thread. It stops the swipe/insert alternation,
        // switches to the hand animation, and shows the masked card number in the row each type
        // uses: card_number for 51, ext_data for 61, and cardNumber for every other type.
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);

        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView cardTitle = (TextView) findViewById(R.id.card_title);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setText(R.string.content_sub_title2);
            TextView cardNum = (TextView) findViewById(R.id.card_number);
            cardNum.setVisibility(View.VISIBLE);
            cardNum.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView title = (TextView) findViewById(R.id.ext_data_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.sjcz_bankcardno_title);
            TextView content = (TextView) findViewById(R.id.ext_data);
            content.setVisibility(View.VISIBLE);
            content.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * 开始输密
     */
    private void enterPIN() {
        // Builds the terminal's title and amount lines for the PIN screen. Types 41, 51 and 61 use
        // a shorter space padding than the consume and repeal titles.
        String amountTitle = getString(R.string.pos_amount);

        String title = ("         " +
                "" + getString(R.string.consume));
        if (currentBusinessType == 41) {
            // Balance queries show no amount, so it is zeroed before being parsed into the
            // BigDecimal below.
            AppContext.amountForShow = "0.00";
            amountTitle = "";
            title = ("       " +
                    "" + getString(R.string.yecx_title));
        } else if (currentBusinessType == 31) {
            title = ("         " +
                    "" + getString(R.string.repeal_check));
        } else if (currentBusinessType == 51) {
            title = ("       " +
                    "" + getString(R.string
                    .tool_xykhk_title));
        } else if (currentBusinessType == 61) {
            title = ("       " +
                    "" + getString(R.string
                    .tool_sjcz_title));
        }

        A.i("----------shu----mi---ma --------------");
        // The read time in seconds, formatted by Tools.df: with startTime 10000 and now 13456 it
        // is 3.456. startTime is set only on a swipe, so a chip read measures from whatever value
        // startTime already holds.
        totalTime = Tools.df.format(((System.currentTimeMillis() - startTime) / 1000.0));
        Tools.dataCount(NLSwipAndPIN.this, "time_read_card_count3", "ME30_swing_card_time", totalTime);
        // The PIN request carries the PAN read from the card, the amount and the masked card
        // number, with display lines for the terminal.
        InputPINParam inputPinParam = new InputPINParam(2,
                AppContext.debitCardNoField2, // PAN号
                6,
                title + "\n" + amountTitle,
                new BigDecimal(Tools.parse(AppContext.amountForShow)),
                "\n卡号：" + AppContext.debitCardNoForShow,
                "\n请输入密码：");
        // Status 0 stores the PIN block and posts PIN_SUCCESS. 1 resets the device through code
        // 555, 2 shows the cancel notice and finishes, and 4007 reports a read failure. Any other
        // status is only logged and posts nothing, so the page stays open.
        AppContext.newLandPos.startInputPIN(inputPinParam,
                60, new StartInputPINListener() {
                    @Override
                    public void result(String pin, int status) {
                        if (status == 0) {
                            AppContext.pinBlock = pin;
                            UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                        } else if (status == 1) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                        } else if (status == 2) {  // 用户放弃
                            UIHelper.sendMsgToHandler(handler, PIN_FAILED, SWIP_FAILED);
                        } else if (status == 4007) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
                        } else {
                            A.e("startInputPIN,err:" +
                                    AppContext.msgCodeMap.getByCode(status, CodeType.NL));
                        }
                    }
                });
    }

    /**
     * Shows the cancel notice and resets the device. Unless the flags are 12345, types 21 and 92
     * also reopen their start screens. It then stops all animations and finishes. It is used for
     * the back button, the Home and Back keys, card mismatches and device errors.
     */
    private void cancelOperate() {
        Tools.showNotify(this, getString(R.string.user_cancle));
        A.i("NLSwipAndPIN device reset:" + Tools.resetDevice(DevizeType.ME30));
        // Card-number-only reads return to whichever screen launched them, without opening a new
        // one.
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 21) {
                startActivity(new Intent(NLSwipAndPIN.this,
                        ConsumeScreen.class));
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(NLSwipAndPIN.this,
                        UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {

            } else if (currentBusinessType == 51) {

            } else if (currentBusinessType == 31) {

            }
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

            default:
                break;
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so every message posted from
     * device or network threads is handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // START_SWIP and START_INSERT alternate every 2000 ms. Each case removes any
                // pending copy of the other before posting it, so only one is queued at a time.
                case START_SWIP:// 刷卡动画
                    startSwip(0);
                    // handler is set to null in onDestroy; these checks stop the alternation from
                    // posting again after that.
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, 2000);
                    }
                    break;
                case START_INSERT:// mpos，等待插卡
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, 2000);
                    }
                    break;
                case DEV_INTERACT_ERR:

                    // Code 555 resets the device and leaves through cancelOperate. Any other
                    // message is shown as text. finish runs in both cases.
                    if (msg.arg1 == 555) {
                        cancelOperate();
                    } else {
                        String result = (String) msg.obj;
                        Tools.showNotify(NLSwipAndPIN.this, result == null ? "" : result);
                    }
                    finish();
                    break;
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                case SWIP_FAILED:
                    String errorMsg = (String) msg.obj;
                    errorMsg = errorMsg == null ? "" : errorMsg;
                    // Arg SWIP_FAILED is a user cancel: the notice is shown and the activity
                    // finishes without resetting the device.
                    if (msg.arg1 == SWIP_FAILED) {
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        Tools.showNotify(NLSwipAndPIN.this,
                                getString(R.string.user_cancle));
                        finish();
                    } else if (msg.arg1 == PIN_FAILED) {
                        Tools.showNotify(NLSwipAndPIN.this,
                                getString(R.string.read_card_failed01));
                        cancelOperate();
                    } else if (msg.arg1 == 9758) {
                        Tools.showNotify(NLSwipAndPIN.this,
                                getString(R.string.error_msg_8583_mac));
                        cancelOperate();
                    } else {
                        // Any other arg shows arg1 followed by the message text, and the activity
                        // stays open.
                        Tools.showNotify(NLSwipAndPIN.this, msg.arg1 + errorMsg);
                    }
                    break;
                case PIN_FAILED:
                    String pinErrorMsg = (String) msg.obj;
                    pinErrorMsg = pinErrorMsg == null ? "" : pinErrorMsg;
                    // The PIN cancel path finishes without cancelOperate, so the device is not
                    // reset here; other args show arg1 and the text.
                    if (msg.arg1 == SWIP_FAILED) {
                        Tools.showNotify(NLSwipAndPIN.this,
                                getString(R.string.user_cancle));
                        finish();
                    } else {
                        Tools.showNotify(NLSwipAndPIN.this, msg.arg1 + pinErrorMsg);
                    }
                    break;
                case PIN_SUCCESS:
                    A.i("+++++++++++=pin block++++++++++=");
                    Tools.figureCount(NLSwipAndPIN.this, "load_trade_input_password");

                    // Type 81 skips the batch and trace update. It marks kkpinbloctype as "1",
                    // passes the bean to UIPayerActivity, resets the device and finishes.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent i = new Intent(NLSwipAndPIN.this,
                                UIPayerActivity.class);
                        i.putExtra("bean", extra);
                        startActivity(i);
                        Tools.resetDevice(DevizeType.ME30);
                        finish();
                    } else {
                        // Every other type goes through the batch read, then the trace update,
                        // then nextBusiness.
                        readBatchNoSysNo();// 读取批次号+流水号，userData
                    }
                    break;

                // Sent when the card has been read; the card hints stop and the hand hint begins.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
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
                // Shows a fixed failure notice and closes the page; any exception passed as obj is
                // not shown.
                case CHECK_FAILED:
                    Tools.showNotify(NLSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                case CHECK_SUCCESS:
                    // code already said "00". resultCode "00" continues to PIN entry, while "01"
                    // and "02" show their own notice and close. Any other value does nothing and
                    // the page stays open.
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        Tools.showNotify(NLSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showNotify(NLSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing the field makes the null checks inside handleMessage skip any further
        // re-posting of animation messages.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        A.i("keyCode:" + keyCode);
        // The volume keys are swallowed so they have no effect on this page; Home and Back both
        // cancel and reset the device.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            cancelOperate();
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Closes the terminal connection on a worker thread and ignores the status it returns.
     */
    public void closeNewland() {
        new Thread() {
            @Override
            public void run() {
                AppContext.newLandPos
                        .closeDevice(new CloseDeviceListener() {
                            @Override
                            public void result(int status) {
                            }
                        });
            }
        }.start();
    }

    /**
     * Asks the server whether the card read is accepted, on a worker thread. Only a response with
     * code "00" posts CHECK_SUCCESS; anything else posts CHECK_FAILED.
     */
    private void checkCreditCard(final String cardNo) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    // The request sends the PAN held in AppContext.debitCardNoField2, which both
                    // read paths set before calling here.
                    map.put("cardNo", AppContext.debitCardNoField2);
                    A.i("cardNo------------------->" + Tools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        // Posts to A.LEFU_CUSTOMERAPP + "validCreditAndBank". Any exception from
                        // the call or from the JSON parse lands in the catch and posts
                        // CHECK_FAILED.
                        String cContent = Caller.doPost1(map, "", "Android",
                                A.LEFU_CUSTOMERAPP + "validCreditAndBank");
                        JSONObject jsonObject = new JSONObject(cContent);

                        // optString returns "" for a missing key, so a response without "code"
                        // counts as a failure.
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");
                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        // The exception goes along as the message object, but the CHECK_FAILED
                        // case shows only its fixed notice.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }

}
