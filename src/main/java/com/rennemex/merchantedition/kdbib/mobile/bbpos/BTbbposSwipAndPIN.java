/*
 * Runs one card-read-and-PIN step on a Bluetooth card reader reached through
 * AppContext.mEBTbbposCaller, then hands off to the activity that matches the businessType extra.
 * onCreate lays out the screen for that type, starts a card animation and starts a background
 * checkCard. Device callbacks report back mostly by posting codes to the single handler, which
 * does the UI work on the main thread. A magnetic-stripe read stores track and PAN data in
 * AppContext and opens the PIN dialog at once. A chip card runs an EMV callback chain and reaches
 * the PIN dialog only after the batch TLV and card number arrive, and type 92 first needs a
 * positive server check of the card. The entered PIN is formatted, XORed with PAN digits and
 * passed through compute3DES with a key built from the id made in createUUID, and the result
 * travels in AppContext.pinBlock.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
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
import com.rennemex.kdbib.mobile.utils.Tlv;
import com.rennemex.kdbib.mobile.utils.TlvUtils;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implements OnClickListener only for the header back button; the PIN dialog buttons use their own
 * anonymous listeners.
 */
public class BTbbposSwipAndPIN extends Activity implements OnClickListener {


    /**
     * Message codes for handler; each value selects one case in handleMessage, so all of them must
     * stay distinct. READ_MIC_SUCC is posted after a magnetic-stripe read whose service code
     * allows it.
     */
    private static final int READ_MIC_SUCC = 5500;
    /**
     * START_SWIP and START_INSERT re-post each other to alternate the swipe and insert animations;
     * STOP_ALL_ANIM removes both pending codes to end that loop.
     */
    private static final int START_SWIP = 1234;
    private static final int STOP_ALL_ANIM = 0x156;
    private static final int START_INSERT = 0x010E1;
    /**
     * CREATE_PINBLOK carries the raw text typed in the PIN dialog as its message object.
     */
    private static final int CREATE_PINBLOK = 0x00EA;
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int GET_CARDNUM_SUCCESS = 2315;
    private static final int GET_CARDNUM_FAIL = 2316;

    /**
     * Posted by checkCreditCard's worker thread; CHECK_SUCCESS means the server's code was "00",
     * and resultCode then decides what happens next.
     */
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    private Dialog pwdEnterDialog;
    private ImageView magneticCard, icCard,showImg;
    /**
     * Used both as the length of each card animation in milliseconds and as the delay between
     * ping-pong steps, so one animation ends just as the next begins.
     */
    private static final int DURATION = 2000;
    /**
     * Set in setupView from the businessType extra, defaulting to 21; it picks the layout, the PIN
     * dialog title, the next activity and where cancelling returns to.
     */
    private int currentBusinessType;
    private TextView pageTitle;
    private TextView cardNumber;
    /**
     * resultCode, code and msg are written by checkCreditCard's worker thread and read later on
     * the main thread; the handler only reads resultCode.
     */
    private String resultCode;
    private String code;
    private String msg;
    /**
     * Filled only for type 81 from the "bean" extra and passed on unchanged to UIPayerActivity.
     */
    private UIMoneyBean extra;
    private static final int POS_ERR = 2313;
    private static final int DEV_INTERACT_ERR = 0x0908;
    private static final int TRANS_FAIL = 2314;
    private static final int GET_TLV_FAIL = 5508;
    private static final int GET_TLV_SUCCESS = 0x1583;
    private static final int RE_SWIP = 0x81;

    int transMode = 0;
    /**
     * Holds the data from the EMV online-process callback; it is forwarded as the "pinData" extra
     * and parsed on GET_TLV_SUCCESS. It stays null for a magnetic-stripe read.
     */
    public String Tlv = null;
    /**
     * Set from the EMV batch-data callback and forwarded as the "field55ForSign" extra.
     */
    private String field55ForSign;
    private String money;
    /**
     * "Y" after a chip card is detected, "N" after a stripe read, empty before any card; sent as
     * the "ICFlag" extra.
     */
    private String cardType = "";
    /**
     * Guards checkCreditCard; nothing in this class sets it back to false, so only the first call
     * during the activity's life sends a request.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setupView must run before the business-type test below, because that is where
        // currentBusinessType is read from the intent.
        setContentView(R.layout.me_ldswipcard_layout);
        setupView();
        // Creates the session id before any card read, because encryptionPinblok builds its key
        // from AppContext.getBBPOSuid().
        createUUID();
        // 请刷卡动画效果
        if (currentBusinessType == 61) {// 手机充值
            // Starts the alternating swipe/insert loop driven by START_SWIP and START_INSERT in
            // handler.
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            // 刷卡动画
            if (12345 == getIntent().getFlags()) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                // A repeat count of -1 equals Animation.INFINITE, so here only the swipe animation
                // plays, repeating until cleared.
                startSwip(-1);
            }
        }
        // The card read starts after the animation is set up; its results come back through
        // handler.
        startBusiness();
        // Clears any expiry left from an earlier card; only CalculationTlvGetCardNO sets it again,
        // so a stripe read leaves it null.
        AppContext.validity = null;

    }

    @SuppressLint("NewApi")
    private void setupView() {
        // 设备图
        showImg = (ImageView) findViewById(R.id.pos_icon);
        // The device picture and the front-of-card image are the same for every business type.
        showImg.setBackgroundResource(R.drawable.dev_m188);
        // 磁卡
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.ic_card_front);
        // IC卡
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        // 主标题
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        // 业务名
        TextView businessName = (TextView) findViewById(R.id.small_label);
        businessName.setVisibility(View.VISIBLE);
        // 金额类型
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        // 卡号
        cardNumber = (TextView) findViewById(R.id.card_number1);
        // 返回按钮
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // 业务类型
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {// ================撤销
            businessName.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            // Amounts shown here are preformatted strings kept in AppContext by earlier screens.
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {// ================消费
            businessName.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {// ================余额查询
            businessName.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            businessName.setText(getString(R.string.tool_function_sub_title1));
            TextView tipOpen = (TextView) findViewById(R.id.tip);
            tipOpen.setVisibility(View.GONE);
            LinearLayout help = (LinearLayout) findViewById(R.id.help_layout_11);
            help.setVisibility(View.GONE);

            // The intent flag value 12345 selects the variant without the amount block; the same
            // flag check appears in onCreate and cancelOperate.
            if (12345 == getIntent().getFlags()) {
                RelativeLayout amount = (RelativeLayout) findViewById(R.id.amount_layout);
                amount.setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                TextView cardTitle = (TextView) findViewById(R.id.card_title1);
                cardTitle.setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
                TextView amountValue = (TextView) findViewById(R.id.amount_value);
                amountValue.setText(AppContext.amountForShow);

                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView cpbAmount = (TextView) findViewById(R.id.ccpb_amount_value);
                cpbAmount.setVisibility(View.VISIBLE);
                cpbAmount.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {// ================手机充值
            businessName.setText(getString(R.string.tool_cz_title));
            TextView tipCz = (TextView) findViewById(R.id.tip);
            tipCz.setVisibility(View.GONE);
            LinearLayout help11 = (LinearLayout) findViewById(R.id.help_layout_11);
            help11.setVisibility(View.GONE);

            amountTitle.setText(getString(R.string.phoneno_title));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.phonenumber);

            TextView cardTitle = (TextView) findViewById(R.id.card_title1);
            cardTitle.setText(R.string.cz_amount_title);

            TextView cardValue = (TextView) findViewById(R.id.card_number1);
            cardValue.setText(AppContext.rcgAmountForShow);
            // 实收金额
            TextView cardTitle1 = (TextView) findViewById(R.id.card_title);
            cardTitle1.setVisibility(View.VISIBLE);
            cardTitle1.setText(R.string.acturl_amount_title);

            TextView cardValue1 = (TextView) findViewById(R.id.card_number);
            cardValue1.setVisibility(View.VISIBLE);
            cardValue1.setText(AppContext.amountForShow);

        } else if (currentBusinessType == 81) {// ================ 转账-刷卡支付
            // Type 81 reads its amount and receiving card from the serialized bean rather than
            // from AppContext.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount()
                    + "元");
            TextView bankNoTitle = (TextView) findViewById(R.id.card_kk_num);
            TextView bankNo = (TextView) findViewById(R.id.card_kk_num1);
            bankNoTitle.setVisibility(View.VISIBLE);
            bankNo.setVisibility(View.VISIBLE);
            bankNo.setText(extra.getReceiverBankCard());
            AppContext.KKOpenCode = AppContext.debitCardNoForShow;
            AppContext.KKOpenCode = AppContext.creditCardNoForShow;
        } else if (currentBusinessType == 91) {// ================ 乐收银-刷卡支付
            ((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
            amountTitle.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow
                    + "元");
        }
    }

    /**
     * Slides the stripe card image from half its own width left of its place to one and a half
     * widths right over DURATION ms; the chip card image is hidden while it runs. A repeatCount of
     * 0 plays it once, -1 forever.
     */
    private void startSwip(int repeatCount) {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);

        TranslateAnimation moveAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, (float) -0.5,
                Animation.RELATIVE_TO_SELF, (float) 1.5,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        moveAnim.setDuration(DURATION);
        moveAnim.setRepeatCount(repeatCount);
        // RESTART makes each repeat jump back to the start position rather than reversing.
        moveAnim.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(moveAnim);
    }

    /**
     * Hides the stripe card and slides the chip card image down by half its own height once, over
     * DURATION ms.
     */
    private void startINPUT() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);

        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation moveAnim1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
        moveAnim1.setDuration(DURATION);
        moveAnim1.setRepeatCount(0);
        moveAnim1.setRepeatMode(1);
        icCard.startAnimation(moveAnim1);
    }

    /**
     * Disconnects on a worker thread so the Bluetooth call does not block the UI thread; does
     * nothing when no caller object exists.
     */
    private void cancelCheckCard() {
        new Thread() {
            @Override
            public void run() {
                if (AppContext.mEBTbbposCaller != null) {
                    AppContext.mEBTbbposCaller.disconnectBTv2();
                }
            }
        }.start();

    }

    /**
     * Each call runs checkCard on a new thread; handler calls it again for RE_SWIP and for
     * SWIP_FAILED with arg1 400 or 500 to restart reading.
     */
    private void startBusiness() {
        new Thread() {
            public void run() {
                try {
                    bbposRequestCard();
                } catch (Exception e) {
                    MeA.e("bbposRequestCard,err", e);
                    // Any exception from starting the read ends the screen through
                    // DEV_INTERACT_ERR.
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":T42"));
                }
            }
        }.start();
    }

    private void bbposRequestCard() {
        // The reader answers through this callback; results are reported by posting codes to
        // handler, which runs the UI work on the main thread.
        AppContext.mEBTbbposCaller.checkCard(new onReturnCheckCardResultCallback() {
            @Override
            public void callback(int errorState,
                                 WisePadController.CheckCardResult checkCardResult,
                                 Hashtable<String, String> decodeData) {
                // Only an errorState of 0 is acted on; with any other value this callback posts
                // nothing.
                if (errorState == 0) {
                    if (checkCardResult == CheckCardResult.NONE) {
                        // The code 0x01F5, 501 in decimal, is posted with each failure text; if it
                        // arrives as arg1, the SWIP_FAILED case matches none of -100, -200, 400 or
                        // 500 and shows the code with the text before finishing.
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 0x01F5,
                                "刷卡或插卡已超时");
                    } else if (checkCardResult == CheckCardResult.ICC) {
                        // AppContext.cardType is shared with other screens, while the field
                        // cardType only goes into the extras built here.
                        AppContext.cardType = "IC_CARD";
                        MeA.i("bTbbposCaller.checkCard--ICC");
                        MeTools.showDialog(BTbbposSwipAndPIN.this);
                        cardType = "Y";
                        // A chip card goes on through the EMV chain; the PIN dialog is opened
                        // later from GET_CARDNUM_SUCCESS.
                        StartEMV();
                    } else if (checkCardResult == CheckCardResult.NOT_ICC) {
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 0x01F5,
                                "不是正确的IC卡");
                    } else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 0x01F5,
                                "刷卡不良");
                    } else if (checkCardResult == CheckCardResult.MCR) {
                        MeA.i("检测到磁条卡--bbpos-bt");
                        cardType = "N";
                        // The reader returns its decoded stripe data as string pairs;
                        // "serviceCode", "encTrack2", "randomNumber" and "PAN" are the keys read
                        // here.
                        String serviceCode = decodeData.get("serviceCode");
                        if (TextUtils.isEmpty(serviceCode)) {
                            UIHelper.sendMsgToHandler(handler, POS_ERR, "bb01");
                            return;
                        }
                        // Only the first service-code digit is tested; for example "201" gives "2"
                        // and asks for the card to be read again, while "101" continues as a
                        // stripe card.
                        String serviceCodeType = serviceCode.substring(0, 1);
                        // 服务代码以2或6开头的是IC卡，需重新读卡
                        if ("2".equals(serviceCodeType)
                                || "6".equals(serviceCodeType)) {
                            UIHelper.sendMsgToHandler(handler, RE_SWIP);
                        } else {
                            AppContext.track2Data = decodeData.get("encTrack2");
                            // The last four characters of this random value become part of the
                            // PIN-block key in encryptionPinblok.
                            AppContext.randomNumber = decodeData.get("randomNumber");
                            AppContext.creditCardNoField48 = decodeData.get("PAN");
                            AppContext.creditCardNoForShow = MeTools
                                    .hideCardNo(AppContext.creditCardNoField48);
                            // The same PAN goes into both the credit and the debit fields, so code
                            // reading either one sees this card; creatPinBlok reads the debit
                            // field.
                            AppContext.debitCardNoField2 = AppContext.creditCardNoField48;
                            AppContext.debitCardNoForShow = MeTools
                                    .hideCardNo(AppContext.creditCardNoField48);

                            // 磁条卡
                            UIHelper.sendMsgToHandler(handler, READ_MIC_SUCC);
                        }

                    } else if (checkCardResult == CheckCardResult.NO_RESPONSE) {
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 0x01F5,
                                "刷卡或插卡不正常");
                    } else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {
                        // The reader asks for the chip to be used, so a new read is started after
                        // a prompt.
                        UIHelper.sendMsgToHandler(handler, RE_SWIP);
                    }
                }

            }

        });

    }

    /**
     * Called only from CREATE_PINBLOK once AppContext.pinBlock is final; type 81 never gets here
     * because CREATE_PINBLOK handles it separately.
     */
    private void nextBusiness() {
        //关闭dialog
        MeTools.closeDialog();
        MeA.i(currentBusinessType + " ------urrentBusinessType");
        if (currentBusinessType == 21) {// =============消费
            Intent intentDate = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
            // Each target gets the same four values: the EMV data (null for stripe cards), the PIN
            // block, the card-type flag and the batch TLV.
            intentDate.putExtra("pinData", Tlv);// TLV
            intentDate.putExtra("pinblock", AppContext.pinBlock);// PINBLOCK
            intentDate.putExtra("ICFlag", cardType);// 卡类型
            intentDate.putExtra("field55ForSign", field55ForSign);// 55域
            intentDate.putExtra("currentBusinessType", 21);
            startActivity(intentDate);
        } else if (currentBusinessType == 92) {// =============认证消费
            Intent intentDate = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
            intentDate.putExtra("pinData", Tlv);// TLV
            intentDate.putExtra("pinblock", AppContext.pinBlock);// PINBLOCK
            intentDate.putExtra("ICFlag", cardType);// 卡类型
            intentDate.putExtra("field55ForSign", field55ForSign);// 55域
            intentDate.putExtra("currentBusinessType", 92);
            startActivity(intentDate);
        } else if (currentBusinessType == 31) {// ========撤销
            Intent intentDateRepeal = new Intent(BTbbposSwipAndPIN.this, BBUndoTranding.class);
            intentDateRepeal.putExtra("pinData", Tlv);// TLV
            intentDateRepeal.putExtra("pinblock", AppContext.pinBlock);// PINBLOCK
            intentDateRepeal.putExtra("ICFlag", cardType);// 卡类型
            intentDateRepeal.putExtra("field55ForSign", field55ForSign);// 55域
            startActivity(intentDateRepeal);
        } else if (currentBusinessType == 41 || currentBusinessType == 51) {
            // 这两种业务在此不跳转
        } else if (currentBusinessType == 61) {// =========手机充值
            Intent intentDate = new Intent(BTbbposSwipAndPIN.this, BtBbposMRTrading.class);
            intentDate.putExtra("pinData", Tlv);// TLV
            intentDate.putExtra("pinblock", AppContext.pinBlock);// PINBLOCK
            intentDate.putExtra("ICFlag", cardType);// 卡类型
            intentDate.putExtra("field55ForSign", field55ForSign);// 55域
            startActivity(intentDate);
        } else if (currentBusinessType == 91) {// =============乐收银
            Intent intentDate = new Intent(BTbbposSwipAndPIN.this, LsyBBPOSTrading_bt.class);
            intentDate.putExtra("pinData", Tlv);// TLV
            intentDate.putExtra("pinblock", AppContext.pinBlock);// PINBLOCK
            intentDate.putExtra("ICFlag", cardType);// 卡类型
            intentDate.putExtra("field55ForSign", field55ForSign);// 55域
            startActivity(intentDate);
        }

        // Pending animation messages are removed before finishing so the ping-pong loop does not
        // keep posting after this screen closes.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        "IC_CARD".equals(AppContext.cardType);
        finish();
    }

    private void enterPIN() {

        // Stops the card animation loop before the PIN dialog covers the screen.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog view is built fresh on every call and owns its own header, so its back and
        // cancel views are separate from the activity's.
        View layout = inflater.inflate(R.layout.me_input_pwd_layout, null);
        TextView amountTitle = (TextView) layout.findViewById(R.id.amount_title32);
        TextView amountValue = (TextView) layout.findViewById(R.id.amount_value32);
        amountValue.setText(AppContext.amountForShow);
        TextView cardNumber1 = (TextView) layout.findViewById(R.id.card_number132);
        cardNumber1.setText(AppContext.creditCardNoForShow);
        final EditText mPwd = (EditText) layout.findViewById(R.id.input_pwd_32);
        if (currentBusinessType == 51) {
            TextView cardTitle2 = (TextView) layout.findViewById(R.id.card_title32);
            cardTitle2.setVisibility(View.VISIBLE);
            cardTitle2.setText(R.string.content_sub_title2);

            TextView cardNumber2 = (TextView) layout.findViewById(R.id.card_number32);
            cardNumber2.setVisibility(View.VISIBLE);
            cardNumber2.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {// 手机充值
            TextView cardTitle2 = (TextView) layout.findViewById(R.id.ext_data_title32);
            cardTitle2.setVisibility(View.VISIBLE);
            cardTitle2.setText(R.string.sjcz_bankcardno_title);

            TextView cardNumber2 = (TextView) layout.findViewById(R.id.ext_data32);
            cardNumber2.setVisibility(View.VISIBLE);
            cardNumber2.setText(AppContext.debitCardNoForShow);
        }
        String reOrFinancialLS = getString(R.string.consume);

        if (currentBusinessType == 41) { // 如果余额查询
            // For a balance query the shared display amount is overwritten with "0.00", which
            // later screens reading AppContext.amountForShow will also see.
            AppContext.amountForShow = "0.00";
            amountValue.setVisibility(View.GONE);
            amountTitle.setVisibility(View.GONE);
            reOrFinancialLS = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {// 如果是撤销
            reOrFinancialLS = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            reOrFinancialLS = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            reOrFinancialLS = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 91) {
            reOrFinancialLS = getString(R.string.tool_lsy_title);
            // Type 91 shows its own amount instead of AppContext.amountForShow.
            amountValue.setText(AppContext.lsyAmountForShow);
        }

        TextView txtTitle = (TextView) layout.findViewById(R.id.main_head_title);
        txtTitle.setText(reOrFinancialLS);
        ImageView imgBack = (ImageView) layout.findViewById(R.id.main_head_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setImageResource(R.drawable.app_icon_small);

        TextView cancel = (TextView) layout.findViewById(R.id.main_head_right_text);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(getString(R.string.btn_cancel));
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The DEV_INTERACT_ERR case does not read the extra 555; it only finishes,
                // disconnecting first for type 91.
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);// 取消操作
                pwdEnterDialog.dismiss();
            }
        });

        final Button pinSure = (Button) layout.findViewById(R.id.pwd_ok_btn_14);
        pinSure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the raw text is handed over; the PIN block is built later on the main
                // thread in the CREATE_PINBLOK case, and an empty entry is allowed.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPwd.getText().toString());
                pwdEnterDialog.dismiss();
            }
        });
        this.pwdEnterDialog = new Dialog(BTbbposSwipAndPIN.this, R.style.MyDialogs);
        this.pwdEnterDialog.setContentView(layout);
        // Both cancel paths are switched off, so the dialog closes only through its cancel or
        // confirm button.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();

    }

    /**
     * Shared exit for the back button, the back and home keys and a failed read outside type 91;
     * it resets the reader, opens the screen that matches the business type and finishes.
     */
    private void cancelOperate() {
        MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
        MeTools.resetDevice(MeDevizeType.M188);
        MeA.i("bt-BBPOSSwipAndPIN device reset");

        // With the 12345 launch flag no screen is opened and the activity only finishes.
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(BTbbposSwipAndPIN.this, MeOrderScreen.class));
            } else if (currentBusinessType == 21) {
                // A VIP flag of "S" or "Y" leads to the VIP consume screen together with its
                // stored content.
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(BTbbposSwipAndPIN.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(BTbbposSwipAndPIN.this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(BTbbposSwipAndPIN.this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(new Intent(BTbbposSwipAndPIN.this, MeUINavi.class));
            } else if (currentBusinessType == 51) {

            } else if (currentBusinessType == 61) {

            } else if (currentBusinessType == 91) {
                // Type 91 only disconnects, on a worker thread through closeBbpos; types 51, 61
                // and 81 open nothing here.
                closeBbpos();
            }
        }

        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * 开始EMV交易
     */
    public void StartEMV(){
        // The EMV flow runs off the UI thread; the reader calls the five callbacks below, and the
        // last one decides whether the chip path continues.
        new Thread(){
            public void run() {
                try
                {
                    AppContext.mEBTbbposCaller.startEMV(new promptForAmountCallback() {

                        @Override
                        public void callback(int errorState) {
                            if (errorState == 0) {
                                // The device is asked to check AppContext.amountForShow; a false
                                // result reports failure "bb03" through TRANS_FAIL.
                                if (AppContext.mEBTbbposCaller.btBBPOScheckAmount(AppContext.amountForShow)) {
                                    MeA.i("BT BBPOS -- checkamount succ");
                                } else {
                                    UIHelper.sendMsgToHandler(handler, TRANS_FAIL, "交易失败bb03");
                                    MeA.i("chekAmountOrOther-bt--ERR-" + AppContext.amount);
                                }
                            }
                        }
                    },new onRequestPinEntryCallback() {

                        @Override
                        public void callback(int errorState,
                                             PinEntrySource pinEntrySource) {
                            MeA.i("2--输入假密码000000");
                            // The device PIN request is answered by enterPin on the reader; the
                            // cardholder's PIN is collected later in the app's own dialog.
                            AppContext.mEBTbbposCaller.enterPin();
                        }
                    },new onRequestFinalConfirmBTcallback() {

                        @Override
                        public void callback(int errorState) {
                            AppContext.mEBTbbposCaller.confimamount();
                            MeA.i("3--确认金额");
                        }
                    },new onRequestOnlineProcessCallback() {

                        @Override
                        public void callback(int errorState, String onlineResponseData) {
                            if(errorState==0){
                                // Tlv must be stored before sendOnlineProcessResultBT, because the
                                // batch-data callback that follows leads to GET_TLV_SUCCESS, which
                                // reads Tlv.
                                Tlv = onlineResponseData;
                                AppContext.mEBTbbposCaller.sendOnlineProcessResultBT();
                                MeA.i("4-onRequestOnlineProcessCallback-继续处理");
                            }else{
                                UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
                            }

                        }
                    },new onReturnBatchDataCallback() {

                        @Override
                        public void callback(int errorState, String tlv) {
                            if(errorState==0){
                                MeA.i("onReturnBatchDataCallback---BT--tlv received");
                                // AppContext.field55 gets the batch TLV here, but
                                // CalculationTlvGetCardNO overwrites it with Tlv once all its tags
                                // parse.
                                field55ForSign =  tlv;
                                AppContext.field55 = field55ForSign;
                                UIHelper.sendMsgToHandler(handler, GET_TLV_SUCCESS);
                            }else{
                                UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
                            }
                        }
                    });

                }catch (Exception e)
                {

                }
            }
        }.start();
    }

    /**
     * Created when the activity is built on the main thread, so every case runs there even when
     * posted from the reader or network threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READ_MIC_SUCC: {
                    // Type 92 must pass the server card check first; the dialog shown here stays
                    // open until CHECK_SUCCESS or CHECK_FAILED arrives.
                    if (currentBusinessType == 92) {// 如果是认证支付，需要先核对信用账户
                        MeTools.showDialog(BTbbposSwipAndPIN.this);
                        checkCreditCard(AppContext.debitCardNoField2);
                    } else {// 其它业务直接输入密码页面
                        cardNumber.setText(AppContext.creditCardNoForShow);
                        enterPIN();
                    }
                    break;
                }

                case START_SWIP: {
                    // Ping-pong timing: swipe at 0 ms, insert at 2000 ms, swipe again at 4000 ms,
                    // and so on; removing the other code first keeps only one step pending.
                    startSwip(0);
                    // handler is set to null in onDestroy, so these checks stop the loop from
                    // rescheduling after the activity is gone.
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                }
                case START_INSERT: {
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                }
                case STOP_ALL_ANIM: {
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    break;
                }
                // Runs when the PIN dialog's confirm button is pressed, with the typed text in
                // msg.obj.
                case CREATE_PINBLOK: {
                    String truePwd = (String) msg.obj;
                    // 转账支付
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "0";
                        Intent intent = new Intent(BTbbposSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);

                        // The plain block is built from the PIN and the stored PAN, then
                        // encrypted; both results are also written to AppContext.pinBlock.
                        String pinBlock = creatPinBlok(truePwd);
                        String pinblokpd = encryptionPinblok(pinBlock);// 加密后的PIN Block
                        AppContext.pinBlock = pinblokpd;
                        BTbbposSwipAndPIN.this.startActivity(intent);
                        // After storing the encrypted block, type 81 resets the device, opens the
                        // payer screen with the same bean and closes this one.
                        MeTools.resetDevice(MeDevizeType.C821);
                        BTbbposSwipAndPIN.this.finish();
                    } else {
                        if (TextUtils.isEmpty(truePwd)) {
                            // An empty PIN gives an empty block, so the next activity receives ""
                            // as pinblock.
                            AppContext.pinBlock = "";// 密码为空不发送密码
                            MeA.i("CREATE_PINBLOK--true-pwd---null----");
                        } else {
                            String pinBlock = creatPinBlok(truePwd);
                            // The return value is not needed because encryptionPinblok stores its
                            // result in AppContext.pinBlock itself.
                            encryptionPinblok(pinBlock);
                        }
                        nextBusiness();
                    }

                    break;
                }
                case CHECK_SUCCESS: {
                    MeTools.closeDialog();
                    // "00" opens the PIN dialog, "01" and "02" each show their own message and
                    // close the screen; any other resultCode leaves the screen open after the
                    // progress dialog closes.
                    if ("00".equals(resultCode)) {
                        cardNumber.setText(AppContext.creditCardNoForShow);
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                        return;
                    } else if ("02".equals(resultCode)) {
                        MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                        return;
                    }
                    break;
                }
                case CHECK_FAILED: {
                    MeTools.showToast(BTbbposSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                }
                // Posted by getCardNum once the chip card number is known; type 92 keeps the
                // progress dialog open until the server check answers.
                case GET_CARDNUM_SUCCESS: {
                    if (currentBusinessType == 92) {
                        // 认证支付,需要核对信用账户
                        checkCreditCard(AppContext.debitCardNoField2);
                    } else {
                        MeTools.closeDialog();
                        cardNumber.setText(AppContext.creditCardNoForShow);
                        enterPIN();
                    }
                    break;
                }
                case POS_ERR: {
                    MeTools.closeDialog();
                    MeTools.showToast(BTbbposSwipAndPIN.this, (String) msg.obj);
                    break;
                }

                // Also reached from the PIN dialog's cancel button and from a failed
                // startBusiness.
                case DEV_INTERACT_ERR: {
                    if (currentBusinessType == 91) {
                        AppContext.mEBTbbposCaller.disconnectBTv2();
                    }
                    finish();
                    break;
                }
                // With arg1 600 the screen is closed; the toast after this block runs for every
                // arg1, so the message is always shown.
                case TRANS_FAIL: {
                    MeTools.closeDialog();

                    String msg_info = (String) msg.obj;
                    if (msg.arg1 == 600) {
                        MeTools.showToast(BTbbposSwipAndPIN.this, msg_info);
                        if (currentBusinessType == 91) {
                            AppContext.mEBTbbposCaller.disconnectBTv2();
                            finish();
                        } else {
                            cancelOperate();
                        }
                    }
                    MeTools.showToast(BTbbposSwipAndPIN.this, msg_info);
                    break;
                }
                case SWIP_FAILED: {
                    MeTools.closeDialog();
                    // A missing message object becomes an empty string so the toast text never
                    // contains "null".
                    String swipFaildMsg = msg.obj == null ? "" : (String) msg.obj;

                    // -100 is treated as a user cancel and -200 as a read failure; both leave the
                    // screen, and only -200 goes through cancelOperate outside type 91.
                    if (msg.arg1 == -100) {
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
                        finish();
                        break;
                    } else if (msg.arg1 == -200) {
                        MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.read_card_failed01));
                        if (currentBusinessType == 91) {

                            AppContext.mEBTbbposCaller.disconnectBTv2();
                            finish();
                        } else {
                            cancelOperate();
                        }
                        return;
                    }
                    // 400 and 500 are retried by starting a new card read after showing the code
                    // and text; any other value ends the screen.
                    if (msg.arg1 == 400) {
                        MeTools.showToast(BTbbposSwipAndPIN.this, msg.arg1 + swipFaildMsg);
                        startBusiness();
                    }else if(msg.arg1 == 500) {
                        MeTools.showToast(BTbbposSwipAndPIN.this, msg.arg1 + swipFaildMsg);
                        startBusiness();
                    } else {
                        MeTools.showToast(BTbbposSwipAndPIN.this, msg.arg1 + swipFaildMsg);
                        if (currentBusinessType == 91) {
                            AppContext.mEBTbbposCaller.disconnectBTv2();
                        }
                        finish();
                    }
                    break;
                }
                // getCardNum works asynchronously and answers with GET_CARDNUM_SUCCESS or
                // GET_CARDNUM_FAIL, while the TLV parse runs right away on this thread.
                case GET_TLV_SUCCESS: {
                    getCardNum(Tlv);
                    CalculationTlvGetCardNO(Tlv);
                    break;
                }
                case GET_TLV_FAIL: {
                    // After a failed EMV data step only a message is shown; the screen stays open
                    // with no new read started.
                    MeTools.closeDialog();
                    MeTools.showToast(BTbbposSwipAndPIN.this, "读卡错误bb10");
                    break;
                }
                case GET_CARDNUM_FAIL: {
                    MeTools.closeDialog();
                    MeTools.showToast(BTbbposSwipAndPIN.this, "POS异常bb13");

                    break;
                }
                case RE_SWIP: {
                    MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.trans_mode_1));
                    // A new read starts right after the prompt, so the user can swipe or insert
                    // again without leaving the screen.
                    startBusiness();
                    break;
                }
            }
        }
    };

    /**
     * 卡号与密码异或得到的pinblock
     *
     * @param truePwd
     * @return
     */
    private String creatPinBlok(String truePwd) {
        // Returns "" when the PAN is missing or too short or the PIN is empty, so callers then get
        // an empty block.
        String creatPwdBlink = "";
        String truePasswordBcd = "";
        try {
            String pdPan = AppContext.debitCardNoField2;
            // Drops the last PAN digit and keeps the 12 digits before it; with PAN
            // "6222021234567890123" this gives "123456789012", and a PAN under 13 digits throws
            // and ends in the catch.
            String pdCardNo1 = pdPan.substring(0, pdPan.length() - 1);
            String newpdPan = pdCardNo1.substring(pdCardNo1.length() - 12,
                    pdCardNo1.length());
            // Prefixing "0000" makes 16 hex digits, which hexStringToByte turns into 8 bytes.
            String password = "0000" + newpdPan;
            // 密码不为空时按长度组装
            if (!TextUtils.isEmpty(truePwd)) {
                if (truePwd.length() == 6) {
                    // A 6-digit PIN such as "123456" becomes "06123456FFFFFFFF", also 16 hex
                    // digits, so both operands are 8 bytes.
                    truePasswordBcd = "06" + truePwd + "FFFFFFFF";
                } else {
                    // Every other length takes the "12" prefix and two F digits; a 12-character
                    // PIN gives 16 hex digits here.
                    truePasswordBcd = "12" + truePwd + "FF";
                }

            }
            if (!TextUtils.isEmpty(truePasswordBcd) && !TextUtils.isEmpty(password)) {
                // The two byte arrays are XORed, and the result is turned back into a hex string
                // for encryptionPinblok.
                byte[] pinc = ISO8583Utile.getXorbyte(
                        ISO8583Utile.hexStringToByte(password),
                        ISO8583Utile.hexStringToByte(truePasswordBcd));
                creatPwdBlink = ISO8583Utile.bytesToHexString(pinc);
            }
        } catch (Exception e) {
            MeA.e("bbpos_get_pinblok-err--" + e);
        }

        return creatPwdBlink;
    }

    /**
     * 加密pinblok
     *
     * @param pinblok
     * @return
     */
    private String encryptionPinblok(String pinblok) {
        String pinblokpd = "";
        String pdRandom = "";
        // The plain block is stored first, so an empty input leaves AppContext.pinBlock empty and
        // the method returns "".
        AppContext.pinBlock = pinblok;
        String random = AppContext.randomNumber;

        if (!TextUtils.isEmpty(random)) {
            // Only the last four characters of the reader's random value are used; an empty value
            // adds nothing to the key.
            pdRandom = random.substring((random.length() - 4), random.length());
        }
        if (!TextUtils.isEmpty(pinblok)) {
            try {
                String bbpsSn = AppContext.getBBPOSuid();
                // The key string is the session id, the four random characters and "FFFF"; with
                // the usual 24-character id from createUUID that is 32 characters.
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(ISO8583Utile.compute3DES(bbpsSn + pdRandom + "FFFF", pinblok));
                pinblokpd = AppContext.pinBlock;
            } catch (Exception e) {
                MeA.e("encryptionPinblok---" + e);
                // On an encryption error the shared block is cleared, so nothing half-built is
                // sent on.
                AppContext.pinBlock = "";
            }
        }
        return pinblokpd;
    }

    /**
     * 从55域TLV中取出有效期、卡序列号和二磁道数据
     *
     * @param field55
     * @return
     */
    private Map<String, Tlv> CalculationTlvGetCardNO(String field55) {
        // Lookups below use the tags C4, 5F34, 5F24, C2 and C8; a missing tag makes get return
        // null and the call throws.
        Map<String, Tlv> tlvMap = TlvUtils.builderTlvMap(field55);
        try {
            String cardNo = tlvMap.get("C4").getValue();
            String panSerial = tlvMap.get("5F34").getValue();
            String expiry = tlvMap.get("5F24").getValue();
            tlvMap.get("C2").getValue();
            String track2 = tlvMap.get("C8").getValue();
            // 5F24 holds the expiry as YYMMDD, so the first four characters give YYMM; for example
            // "251231" becomes "2512".
            String validity = expiry.substring(0, 4);
            // The four shared values are written only after every lookup has succeeded, so a
            // missing tag leaves all of them unchanged.
            AppContext.track2Data = track2;
            AppContext.panSerial = panSerial;
            AppContext.validity = validity;
            AppContext.field55 = field55;
            if ("F".equals(cardNo.substring(cardNo.length() - 1, cardNo.length()))) {
                cardNo.substring(0, cardNo.length() - 1);
            }
        } catch (Exception e) {
            MeA.i("GET CRAR_NO from TLV err--" + e);
        }
        return tlvMap;
    }

    /**
     * Asks the reader for the chip card number on a worker thread and reports through
     * GET_CARDNUM_SUCCESS or GET_CARDNUM_FAIL.
     */
    private void getCardNum(final String tlv) {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.mEBTbbposCaller.getCardNum(new onReturnEmvCardNumberBTcallback() {
                        @Override
                        public void callback(int errorState, String cardNo) {
                            if (errorState == 0) {
                                AppContext.creditCardNoField48 = cardNo;
                                // As on the stripe path, one number fills both the credit and the
                                // debit fields so creatPinBlok and checkCreditCard see it.
                                AppContext.debitCardNoField2 = cardNo;
                                AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                                // The random value taken from the EMV data replaces any earlier
                                // one, and encryptionPinblok uses its last four characters in the
                                // key.
                                AppContext.randomNumber = AppContext.mEBTbbposCaller.getBTICRandom(tlv);
                                MeA.i("creditCardNoField48--" + AppContext.creditCardNoForShow);
                                UIHelper.sendMsgToHandler(handler, GET_CARDNUM_SUCCESS);
                            } else {
                                UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    try {
                        MeA.e("getCardNum--AppContext.bbPosCaller.getCardNO--" + e);
                        UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
                    } catch (Exception e1) {
                        MeA.e("getCardNum-RUN-" + e1);
                        UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
                    }
                }
            }
        }.start();
    }

    /**
     * 有卡核对信用账户
     *
     * @param debitCardNo
     */
    private void checkCreditCard(final String debitCardNo) {
        // Posts the server's answer as CHECK_SUCCESS or CHECK_FAILED; the parsed fields are
        // written before the message is posted.
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    String checkRet = null;
                    Map<String, String> entityMap = new HashMap<String, String>();

                    // The request sends AppContext.debitCardNoField2, the same value both callers
                    // pass in as debitCardNo.
                    entityMap.put("cardNo", AppContext.debitCardNoField2);
                    MeA.i("cardNo------------------->"+ AppContext.debitCardNoForShow);

                    try {
                        String url = MeA.LEFU_CUSTOMERAPP + "validCreditAndBank";
                        checkRet = Caller.doPost1(entityMap, "", "Android",
                                url);
                        // A reply that is not valid JSON throws and is reported as CHECK_FAILED.
                        JSONObject json = new JSONObject(checkRet);
                        code = json.optString("code");
                        resultCode = json.optString("resultCode");
                        msg = json.optString("msg");
                        // Only the top-level code is checked here; resultCode is read later in
                        // CHECK_SUCCESS.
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


    @Override
    public void onClick(View v) {
        // Type 91 disconnects on this thread and closes; every other type goes through
        // cancelOperate.
        if (v.getId() == R.id.main_head_back) {
            if (currentBusinessType == 91) {
                AppContext.mEBTbbposCaller.disconnectBTv2();
                this.finish();
            } else {
                cancelOperate();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing handler stops the animation loop from rescheduling; the dialog reference is
        // dropped with it.
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    // BBPOS：断开连接
    public void closeBbpos() {
        // Disconnects on a worker thread so the Bluetooth call does not run on the UI thread.
        new Thread() {
            public void run() {
                AppContext.mEBTbbposCaller.disconnectBTv2();
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MeA.i("keyCode:" + keyCode);
        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 音量减小
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 音量增大
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {// HOME

            if (currentBusinessType == 91) {
                AppContext.mEBTbbposCaller.disconnectBTv2();
                this.finish();
            } else {
                cancelOperate();
            }
            return true;

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {

            if (currentBusinessType == 91) {
                AppContext.mEBTbbposCaller.disconnectBTv2();
                this.finish();
            } else {
                cancelOperate();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the session id used in encryptionPinblok's key: two 8-digit random strings followed
     * by the first and last four characters of AppContext.getSn(), 24 characters in all.
     */
    private void createUUID() {
        String iuuid = "";
        StringBuilder uuid = new StringBuilder();
        try
        {
            for (int i = 0; i < 2; i++) {
                // Each call returns 8 distinct digits, so the two parts together give 16 digits,
                // though a digit may appear in both.
                uuid.append(random(4 + 4));
            }
            String sn = AppContext.getSn();
            // For a serial such as "ABCD12345678" this keeps "ABCD" and "5678"; a serial under
            // four characters throws and the id becomes "".
            sn = sn.substring(0, 4)
                    + sn.substring(sn.length() - 4, sn.length());
            uuid.append(sn);
            iuuid = new String(uuid);
            AppContext.setBBPOSuid(this, iuuid);
        } catch (Exception e) {
            MeA.i("createUUID--ERRR");
            // On failure the id is stored as "", so the key then holds only the random characters
            // and "FFFF".
            AppContext.setBBPOSuid(this, "");
        }
    }

    // 生成由互不相同的数字组成的随机串
    private static String random(int bits) {
        // Only ten distinct digits exist, so more than 10 could never finish; values outside 1 to
        // 10 are rejected.
        if (bits < 1 || bits > 10) {
            throw new IllegalArgumentException("cannot random " + bits
                    + " bit number");
        }
        Random random = new SecureRandom();
        if (bits == 1) {
            // A single digit needs no uniqueness check.
            return String.valueOf(random.nextInt(10));
        }
        int bitField = 0;
        char[] chs = new char[bits];
        for (int i = 0; i < bits; i++) {
            while (true) {
                int k = random.nextInt(10);
                // Bit k of bitField marks digit k as used; after drawing 3 the field is 8, and a
                // second 3 is rejected and drawn again.
                if ((bitField & (1 << k)) == 0) {
                    bitField |= 1 << k;
                    chs[i] = (char) (k + '0');
                    break;
                }
            }
        }
        return new String(chs);
    }

}
