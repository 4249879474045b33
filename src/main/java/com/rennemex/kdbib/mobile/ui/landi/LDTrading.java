/*
 * Runs one card trade on a screen: it checks the network and the Bluetooth reader link, starts a
 * 60-second countdown and sends the trade on a pool thread. Results come back through the
 * InteractWithPos callbacks, which store any host values in fields and post a message code to a
 * main-thread Handler. The handler either switches the screen to a failure layout or moves on. On
 * success a chip card first gives the host response to the reader's PBOC online processing and
 * builds a signature field 55 from the reader's reply; every path of that step then opens LDSign,
 * and other card types go there directly. The sending flag is shared by the handler, the countdown
 * and the Back key, and marks a trade still in flight.
 */
package com.rennemex.kdbib.mobile.ui.landi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The callbacks write host results into fields before they post a message, so the handler and
 * beginSignProcess read values that are already set.
 */
public class LDTrading extends BaseTrans implements View.OnClickListener, InteractWithPos {

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to that thread's Looper
     * and all view changes for an outcome run there.
     */
    private Handler handler;
    private ImageView transactionResult;
    private TextView tradeTitle;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;

    /**
     * Handler message codes: START_SIGN opens signing, TRADE_SUCCESS starts post-trade processing,
     * and the negative codes are failure kinds; code 96 is matched directly in the handler.
     */
    private static final int START_SIGN = 300;
    private static final int TIME_OUT = -200;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_SUCCESS = 100;

    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;

    private MyCountDown mc;
    private ImageView contact;
    /**
     * Holds "99" until transSuccess stores the host's code; for chip cards its bytes become the
     * authorization response code given to the reader.
     */
    private String responseCode = "99";
    private static final int NEED_INITIALIZE_MACHINE = -800;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int MAC_ERROR_PHONE = -600;

    /**
     * Hex text from the host, turned into bytes by Tools.toByteArray and passed to the reader as
     * online data.
     */
    private String ICSystemRelated;
    private RelativeLayout contentRL;
    private String ICFlag = "";
    /**
     * True while a trade is in flight: the countdown then does not report a timeout and Back only
     * shows a notice.
     */
    private boolean sending = true;

    /**
     * mac is the value generateMacWithPos last returned and oldMac is the reader callback's latest
     * value; a new MAC counts as arrived only when the two differ.
     */
    private String mac = null;
    private String oldMac = null;

    /**
     * Analytics strings; uMengValue is built in onCreate from customer, device and app data, and a
     * MAC failure prepends its details to it.
     */
    private String prefix = "ld";
    private static String TAG = "trading_err_ld";
    private String uMengValue = "";
    /**
     * Comes from the intent with 21 as default; the value 92 sends continue and Back to
     * UIRzSwipCardOne instead of ConsumeScreen.
     */
    private int currentBusinessType;

    private String dateSettlement;
    private String retrievalReferenceNumber;
    private String transErrCode;
    /**
     * Built from the reader's reply to online processing; when it is empty beginSignProcess sends
     * AppContext.field55 instead.
     */
    private String field55ForSign;


    @Override
    public void transSuccess(String responseCode, String ICSystemRelated,
                             String dateSettlement, String retrievalReferenceNumber) {
        this.responseCode = responseCode;
        this.ICSystemRelated = ICSystemRelated;
        this.dateSettlement = dateSettlement;
        this.retrievalReferenceNumber = retrievalReferenceNumber;
        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
    }

    @Override
    public void transFail4NeedInit() {
        UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
    }

    @Override
    public void transFail4Msg(String errorMsg) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
    }

    /**
     * Forwards the caller's Message unchanged, so it reaches the handler's case 96 only when its
     * what is 96; its obj carries the code for Dict.get96Error.
     */
    @Override
    public void transFail96(Message msg) {
        handler.sendMessage(msg);
    }

    @Override
    public void transFail4TransErrCode(String code, String msg) {
        // Kept so that tradeFailedStatus can show this code when the failure text is empty.
        this.transErrCode = code;
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        setupView();
        // Every outcome is handled here; each message first clears sending, and only the success
        // case sets it again.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                sending = false;
                switch (msg.what) {
                    case NEED_INITIALIZE_MACHINE:
                        Tools.showNotify(LDTrading.this, getString(R.string.trans_error_tips));
                        LDTrading.this.finish();
                        break;
                    case MAC_ERROR_MSG8583:
                        tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                        break;
                    case MAC_ERROR_PHONE:
                        tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                        break;
                    case START_SIGN:
                        beginSignProcess();
                        break;
                    case TIME_OUT:
                        tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                        break;
                    case TRADE_FAILED:
                        // A missing obj becomes "", which tradeFailedStatus replaces with its
                        // fallback text.
                        tradeFailedProcess(null == msg.obj ? "" : (String) msg.obj);
                        Tools.figureCount(LDTrading.this, "load_trade_fail");
                        break;
                    case TRADE_SUCCESS:
                        AppContext.undoCount++;
                        // Stays true through chip processing and the move to signing, so a
                        // countdown that ends meanwhile shows no timeout and Back stays blocked.
                        sending = true;
                        tradeSuccessProcess();
                        Tools.figureCount(LDTrading.this, "load_trade_suc");
                        break;
                    case TRADE_AFTER_FAILED:
                        tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
                        break;
                    // A present obj is a code turned into a message by Dict.get96Error; without
                    // one the field-fetch failure text is shown.
                    case 96:
                        if (msg != null && msg.obj != null) {
                            String code = msg.obj.toString();
                            tradeFailedProcess(Dict.get96Error(code));
                        } else {
                            tradeFailedProcess(getString(R.string.get_51_field_fail));
                        }
                        break;
                }
            }
        };

        // Context attached to analytics events, mainly MAC failures in generateMacWithPos.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() +
                ",版本: " + Tools.getUmengAppVersion(LDTrading.this) + ",手机型号: " +
                android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT +
                ",版本号:" + android.os.Build.VERSION.RELEASE;


        // The trade starts as soon as the screen opens, after the handler exists, because every
        // result is posted to it.
        startBusiness();
    }

    /**
     * Checks run in order: no network, then no reader link, each end in the failure layout without
     * starting the timer or the send.
     */
    private void startBusiness() {
        if (!Tools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else {
            if (Tools.checkBtLink(DevizeType.M35)) {
                // 60 000 ms with 1 000 ms ticks, so the label counts down in whole seconds until
                // onFinish writes 0.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // sendTradeData runs on the shared pool instead of the UI thread; its results
                // return through the InteractWithPos callbacks.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData(LDTrading.this);
                        } catch (Exception e) {
                            // Any exception from the send is shown as a failure with the text
                            // ":E45".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                });
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        }
    }

    /**
     * Hands the trade to LDSign and closes this screen; reached from the handler's START_SIGN case
     * or directly for non-chip cards.
     */
    private void beginSignProcess() {

        A.i("BBPOS-TRANS_SUCC-------");

        // Set on success here and on every failure in tradeFailedStatus.
        AppContext.updateOrders = true;
        Intent intent = new Intent(LDTrading.this, LDSign.class);

        // Only chip cards pass field 55; the reader-built value wins, and AppContext.field55 is
        // used when building it failed or never ran.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }

        // Plain string concatenation of the two host values, so a null part appears as the text
        // "null".
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);
        // The timer is cancelled before leaving, so onFinish does not later change views of a
        // finished screen.
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);
        this.finish();
    }


    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * When the timeout expires with no result and no request in flight, the trade is shown as
         * a network timeout.
         */
        @Override
        public void onFinish() {
            // Writes 0 because the last onTick can show 1 rather than 0.
            second.setText("0");
            if (LDTrading.this.mc != null) {
                LDTrading.this.mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates: 59 500 ms left shows 59.
            long quot = millisUntilFinished / (1000);
            second.setText(quot + "");
        }

    }

    /**
     * Chip cards go through the reader's online processing on a pool thread before signing; any
     * other card type goes to signing at once.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            Tools.dataCount(LDTrading.this, "success_rate", "trade_suc", "芯片卡");
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The host's response code and related data are packed for the reader's
                        // PBOC online step.
                        PBOCOnlineData data = new PBOCOnlineData();
                        data.setAuthRespCode(Tools.getBytes(responseCode));
                        data.setOnlineData(Tools.toByteArray(ICSystemRelated));
                        A.i("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
                        onlineProcessSucc(data);
                    } catch (Exception e) {
                        // If building or sending the online data throws, the chip step is skipped
                        // and signing starts anyway.
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                }
            });
        } else {
            Tools.dataCount(LDTrading.this, "success_rate", "trade_suc", "磁条卡");
            beginSignProcess();
        }
    }

    /**
     * Clears sending and cancels the timer around the failure layout; used by the handler's
     * TRADE_FAILED and 96 cases.
     */
    private void tradeFailedProcess(String errorMsg) {
        sending = false;
        tradeFailedStatus(errorMsg);
        if (null != mc) {
            mc.cancel();
        }
    }

    /**
     * Every outcome here ends in START_SIGN: no card data, a reader error, or either result of
     * PBOCStop, so signing never waits on the chip step succeeding.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] rawData = result.getICCardData();
                if (rawData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // TCvalue must be set before makeSignIC55, which parses it.
                    TCvalue = ISO8583Utile.bytesToHexString(rawData);
                    A.i("onPBOCOnlineDataProcess,TCvalue：" + TCvalue);
                    field55ForSign = makeSignIC55();
                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                        @Override
                        public void onPBOCStopSuccess() {
                            A.i("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int i, String s) {
                            A.i("交易失败2：" + i + s);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }

            }

            @Override
            public void onError(int i, String s) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    private String TCvalue;

    /**
     * Parses TCvalue into a tag map and writes selected tags in a fixed order: 9F26, 95, 4F, 5F34,
     * 9B, 9F36, 82, 9F37, 50; each missing tag is written with length 00, for example "9500".
     */
    private String makeSignIC55() {
        String field55ForSign = "";
        try {
            StringBuilder signFile = new StringBuilder();
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlvModel = tlvMap.get("9F26");
            if (tlvModel != null) {
                // Length bytes for 9F26, 95, 5F34, 9B, 9F36, 82 and 9F37 are fixed in the text;
                // the value is appended as the map holds it.
                signFile.append("9F2608").append(tlvModel.getValue());
            } else {
                signFile.append("9F2600");
            }

            tlvModel = tlvMap.get("95");
            if (tlvModel != null) {
                signFile.append("9505").append(tlvModel.getValue());
            } else {
                signFile.append("9500");
            }

            tlvModel = tlvMap.get("4F");
            if (tlvModel != null) {
                // The 4F value's characters are converted to hex and the length counts hex
                // characters: a value "AB" gives "4142", length 4, written in hex as "4" before
                // StringFillLeftZero with width 2.
                String hex = ISO8583Utile.bytesToHexString(tlvModel.getValue().getBytes());
                String aid = ISO8583Utile.StringFillLeftZero(Integer.toHexString(hex.length()).toUpperCase(), 2);
                signFile.append("4F").append(aid).append(hex);
            } else {
                signFile.append("4F00");
            }

            tlvModel = tlvMap.get("5F34");
            String field5F34 = tlvModel == null ? null : tlvModel.getValue();
            if (field5F34 != null) {
                // The 5F34 value goes through StringFillLeftZero with width 4 to fill its fixed
                // two-byte slot.
                signFile.append("5F3402").append(ISO8583Utile.StringFillLeftZero(field5F34, 4));
            } else {
                signFile.append("5F3400");
            }

            tlvModel = tlvMap.get("9B");
            String Field9B = tlvModel == null ? null : tlvModel.getValue();
            if (Field9B != null) {
                signFile.append("9B02").append(Field9B);
            } else {
                signFile.append("9B00");
            }

            tlvModel = tlvMap.get("9F36");
            if (tlvModel != null) {
                signFile.append("9F3602").append(tlvModel.getValue());
            } else {
                signFile.append("9F3600");
            }


            tlvModel = tlvMap.get("82");
            if (tlvModel != null) {
                signFile.append("8202").append(tlvModel.getValue());
            } else {
                signFile.append("8200");
            }

            tlvModel = tlvMap.get("9F37");
            if (tlvModel != null) {
                signFile.append("9F3704").append(tlvModel.getValue());
            } else {
                signFile.append("9F3700");
            }

            tlvModel = tlvMap.get("50");
            if (null != tlvModel) {
                String appName = tlvModel.getValue();
                int length = appName.length();
                // The 50 length is half the value's character count rounded up: 10 characters give
                // 5, 7 characters give 4, then written in hex.
                if (length % 2 == 0) {
                    length = length / 2;
                } else {
                    length = (length / 2) + 1;
                }
                String length1 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(length).toUpperCase(), 2);
                signFile.append("50").append(length1).append(appName);
            } else {
                signFile.append("5000");
            }
            field55ForSign = signFile.toString();
        } catch (Exception e) {
            // Any parse or build error yields "", so beginSignProcess falls back to
            // AppContext.field55.
            field55ForSign = "";
            A.e("TC value error data:" + TCvalue);
        }
        A.i("field55 for sign:" + field55ForSign);
        return field55ForSign;
    }

    @Override
    public String generateMacWithPos(String sourceData) {
        // Eight zero bytes, written as 16 hex zeros, are appended to the source data before it is
        // turned into bytes.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(sourceData + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] mac_data) {
                try {
                    // The reader's bytes are read as ASCII text; this becomes the MAC string
                    // returned to the caller.
                    oldMac = new String(mac_data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                A.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int code, String msg) {
                // Only records analytics; oldMac stays unchanged, so the polling loop runs out its
                // attempts.
                uMengValue = prefix + "计算mac失败" + code + msg + "  " + uMengValue;
                Tools.dataCount(LDTrading.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                Tools.dataCount(LDTrading.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(LDTrading.this, Tools.getUmengAppVersion(LDTrading.this), AppContext.event_get_mac_err_id, uMengValue);

                A.i("计算mac失败:" + code + "," + msg);
                Tools.figureCount(LDTrading.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(LDTrading.this, AppContext.event_machines_type_id, AppContext.getUserDevizeType(), AppContext.event_count_mac_error_id);
                Tools.figureCount(LDTrading.this, AppContext.event_version_id, Tools.getUmengAppCode(LDTrading.this), AppContext.event_count_mac_error_id);
            }
        });
        // Up to 101 counted waits of 200 ms, about 20 seconds, before giving up.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A value equal to the one returned last time is treated as not yet arrived; when
                // none arrives, the previous mac, or null on the first call, is returned.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted wait does not count as an attempt
            }
        }
        A.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Shows the failure layout with the given reason; an empty reason becomes a generic text, or
     * one carrying transErrCode when the host sent one.
     */
    private void tradeFailedStatus(String errorMsg) {
        if (TextUtils.isEmpty(errorMsg)) {
            if (TextUtils.isEmpty(transErrCode)) {
                errorMsg = "交易失败 ：server err";
            } else {
                errorMsg = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        // Clears the in-flight state and stops the countdown, so Back returns to the entry screen
        // and no timeout follows.
        sending = false;
        if (null != mc) {
            mc.cancel();
        }
        // Hides the countdown and shows the result icon, failure reason, contact button and the
        // continue button.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(errorMsg);
    }

    /**
     * Binds the views and click listeners; it must run before the handler or the countdown touch
     * any of these views.
     */
    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);

        contact = (ImageView) findViewById(R.id.contact);

        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);

        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
        // Reads the same two intent extras as onCreate, with the same default of 21.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View view) {
        // Contact opens a dialog; continue returns to the card entry screen for the business type
        // and closes this one.
        switch (view.getId()) {
            case R.id.contact:
                new ContactDialog(LDTrading.this, R.style.check_device_dialog).show();
                break;
            case R.id.swipe_continue:
                if (currentBusinessType == 92) {
                    startActivity(new Intent(LDTrading.this, UIRzSwipCardOne.class));
                } else {
                    startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                }
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // While a trade is in flight Back only shows a notice; otherwise it returns to the entry
        // screen, just as the continue button does.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showNotify(LDTrading.this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(LDTrading.this, UIRzSwipCardOne.class));
                } else {
                    startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The handler reference is cleared as the screen goes away.
        handler = null;
        super.onDestroy();
    }

    /**
     * Gathers the request bean's operator code and field5 with trade values held in AppContext
     * into one line for A.i.
     */
    private void printLog(RequestTransBean requestTransBean) {
        // keys, track data and PIN block are masked
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + "***")
                .append(" requestTransBean.loginKey " + "***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.idNoForCCPB)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + AppContext.creditCardNoField48)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + "***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 " + AppContext.field55)
                .append(" .panSerial " + AppContext.panSerial)
                .append(" .validity " + AppContext.validity)
                .append(" .pinBlock " + "***");
        A.i(sb.toString());
    }

}
