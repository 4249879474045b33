/*
 * Runs one card payment on a screen tied to the DevizeType.TY reader. It checks the network and
 * the reader link, starts a 60-second countdown and sends the trade data from a pool thread.
 * Results come back through the InteractWithPos callbacks, which post message codes to a Handler
 * that drives the screen. On success, chip cards first go through online data processing and a
 * field 55 rebuild on the reader before the sign screen opens, while magnetic cards go straight to
 * signing. On failure an error panel is shown. The sending flag decides whether the back key works
 * and whether the countdown's finish shows a timeout.
 */
package com.rennemex.kdbib.mobile.ui.ty;

import android.annotation.SuppressLint;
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
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TYTrading extends BaseTrans implements View.OnClickListener, InteractWithPos {
    /**
     * Codes posted to the handler; the negative ones lead to a failure screen or to closing the
     * screen, and the positive ones lead to signing.
     */
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int NEED_INITIALIZE_MACHINE = -800;

    private RelativeLayout contentRL;
    private TextView tradeTitle, countDownLabel, second, secondLabel, failLabel, failReason;
    private ImageView transactionResult;
    private Button swipeContinue;
    /**
     * Host authorisation response code; it stays "99" unless transSuccess stores the real one, and
     * it is passed to the reader on both the success and the failure paths.
     */
    private String responseCode = "99";
    /**
     * True from the start of the request until the handler receives any message; while true the
     * back key is refused and the countdown finish shows nothing.
     */
    private boolean sending = true;
    private static String TAG = "trading_err_ty";
    /**
     * oldMac is written by the reader's MAC callback, and mac holds the last value that
     * generateMacWithPos returned; a new MAC is noticed only when the two differ.
     */
    private String mac = null, oldMac = null, ICFlag = "";
    private DataContainer dataContainer = new DataContainer();
    private MyCountDown mc;
    private String prefix = "ty";
    private String uMengValue = "";

    private String ICSystemRelated;
    private String dateSettlement;
    private String retrievalReferenceNumber;

    /**
     * Field 55 rebuilt from the reader's data after online processing; when it is empty, the sign
     * screen gets AppContext.field55 instead.
     */
    private String field55ForSign;

    // ================ TRADE ================
    private static final int START_SIGN = 300;
    private static final int TIME_OUT = -200;
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;

    /**
     * Hex string of the chip data returned by online processing, which makeSignIC55 parses.
     */
    private String TCvalue;
    /**
     * Error code from the host; tradeFailedStatus shows it when the failure text is empty.
     */
    private String transErrCode;
    /**
     * Read from the launching intent with a default of 21; the value 92 sends the user back to
     * UIRzSwipCardOne instead of ConsumeScreen.
     */
    private int currentBusinessType;

    @Override
    public void transSuccess(String responseCode,
                             String ICSystemRelated,
                             String dateSettlement,
                             String retrievalReferenceNumber) {
        // The results are stored before the message is posted, so the handler's success path reads
        // values that are already set.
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
    public void transFail4Msg(String msg) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }

    @Override
    public void transFail96(Message msg) {
        // The message is forwarded unchanged, so its what field decides the branch; the handler's
        // case 96 handles it.
        handler.sendMessage(msg);
    }

    @Override
    public void transFail4TransErrCode(String code, String meesage) {
        // The code is kept for tradeFailedStatus, in case the message text turns out to be empty.
        this.transErrCode = code;
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, meesage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();

        // Device and app details sent along with the MAC failure statistics in generateMacWithPos.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + android.os.Build.MODEL
                + ",SDK:" + android.os.Build.VERSION.SDK_INT + ",版本号:"
                + android.os.Build.VERSION.RELEASE;

        startBusiness();
        dataContainer = new DataContainer();
    }

    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.TY)) {
                // 60-second countdown; when it finishes while a reply is still pending it leaves
                // the timeout to the request, otherwise the screen shows the timeout failure.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;

                // The send runs on the shared pool with a 2-second delay first; any exception
                // there, including an interrupted sleep, ends as TRADE_FAILED with ":E45".
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            sendTradeData(TYTrading.this);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                });
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    // ================ TRADE ================
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Any message counts as the reply to the request, so the back key is unlocked before
            // the switch runs.
            sending = false;

            switch (msg.what) {
                case TRADE_SUCCESS:
                    // Counted only on success, before the card-type-specific steps run.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    Tools.figureCount(TYTrading.this, "load_trade_suc");
                    break;
                case TRADE_FAILED:
                    Tools.figureCount(TYTrading.this, "load_trade_fail");
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;

                // Posted by transFail96; the message text comes from Dict.get96Error, and when
                // there is no object the text for a missing field 51 is used.
                case 96:
                    if ((msg == null) || (msg.obj == null)) {
                        tradeFailedProcess(getString(R.string.get_51_field_fail));
                    } else {
                        String err96 = msg.obj.toString();
                        String errMsg = Dict.get96Error(err96);
                        tradeFailedProcess(errMsg);
                    }
                    break;
                // Posted when telling the reader about the failure throws; it shows only the error
                // panel and skips a second reader notification.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case START_SIGN:
                    beginSignProcess(false);
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                // Shows a notice and closes the screen without showing the failure panel.
                case NEED_INITIALIZE_MACHINE:
                    Tools.showNotify(TYTrading.this, getString(R.string.trans_error_tips));
                    finish();
                    break;
            }
        }
    };

    private void beginSignProcess(boolean isNonContactClearSign) {
        A.i("BBPOS-TRANS_SUCC-------");

        AppContext.updateOrders = true;
        Intent intent = new Intent(TYTrading.this, TYSign.class);
        // Only chip cards carry field 55; a contactless clear sign (true) leaves it out entirely.
        if ("IC_CARD".equals(AppContext.cardType) || "NON_CONTACT_CARD".equals(AppContext.cardType)) {
            if (!isNonContactClearSign) {
                if (TextUtils.isEmpty(field55ForSign)) {
                    intent.putExtra("field55ForSign", AppContext.field55);
                } else {
                    intent.putExtra("field55ForSign", field55ForSign);
                }
            }
        }
        // The settlement date followed by the retrieval reference number serves as the key for the
        // signed record.
        intent.putExtra("uniqueSrc", this.dateSettlement + this.retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", this.retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);

        // The timer is stopped before leaving, so its finish cannot touch the screen afterwards.
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);
        finish();
    }

    private void tradeSuccessProcess() {

        // Chip and contactless cards return the host's answer to the reader on a separate thread;
        // each outcome of that step ends up at the sign screen.
        if ("IC_CARD".equals(AppContext.cardType) || "NON_CONTACT_CARD".equals(AppContext.cardType)) {
            Tools.dataCount(this, "success_rate", "trade_suc", "芯片卡");
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(TYTrading.this.responseCode);
                        onlineData.setOnlineData(ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        // If building or sending the online data throws, a contactless card goes
                        // to signing without field 55, while a contact chip card goes through the
                        // handler with field 55 taken from AppContext.
                        if ("NON_CONTACT_CARD".equals(AppContext.cardType)) {
                            beginSignProcess(true);
                        } else {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    }
                }
            }.start();
        } else {
            Tools.dataCount(this, "success_rate", "trade_suc", "磁条卡");
            beginSignProcess(false);
        }
    }

    private void tradeFailedProcess(String msg) {
        // For chip cards, the reader gets only the host's response code, so it can close the card
        // session; the outcomes of its callbacks are ignored.
        if ("IC_CARD".equals(AppContext.cardType) || "NON_CONTACT_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        A.e("-=-=-=-=-=-=error:" + responseCode);
                        onlineData.setAuthRespCode(TYTrading.this.responseCode);

                        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                            @Override
                            public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                                // nothing to do
                            }

                            @Override
                            public void onError(int arg0, String arg1) {
                                A.i("arg1++++++==" + arg1);
                            }
                        });
                    } catch (Exception e) {
                        A.e("onlineDataProcess error:", e);

                        // Only an exception thrown while calling the reader replaces the panel
                        // text, with the generic transaction error.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.transaction_error));
                    }
                }

            }.start();
        }
        // The failure panel is shown right away on the calling thread, without waiting for the
        // reader thread above.
        sending = false;
        tradeFailedStatus(msg);
        if (mc != null) {
            mc.cancel();
        }

    }

    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
                // A null result means there is no TC data; field55ForSign then stays unset and the
                // sign screen falls back to AppContext.field55.
                byte[] IcCardData = onlineDataProcessResult.getICCardData();
                if (IcCardData != null) {
                    TCvalue = ISO8583Utile.bytesToHexString(IcCardData);

                    // Built before the chip session is stopped, so it is ready by the time
                    // START_SIGN reaches the handler.
                    field55ForSign = makeSignIC55();

                    //结束IC交易
                    AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {

                        // Stopping the chip session leads to signing whether it succeeds or fails.
                        @Override
                        public void onError(int arg0, String arg1) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onPBOCStopSuccess() {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });

                } else {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                }

            }

            @Override
            public void onError(int arg0, String arg1) {
                // An online processing error still moves on to signing.
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    /**
     * Builds the field 55 TLV string sent to the sign screen from the card data returned after
     * online processing. Each tag is written as tag, one-byte hex length, hex value; a tag absent
     * from the parsed map is still written with length 00. Any exception yields "" and the caller
     * then falls back to AppContext.field55.
     */
    private String makeSignIC55() {
        String signField55 = "";
        try {
            StringBuilder field55 = new StringBuilder();
            Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);
            // Lengths are hard-coded for fixed-size tags (9F26 08, 95 05, 9B 02, 9F36 02, 82 02,
            // 9F37 04) and are written no matter how long the parsed value actually is.
            TlvModel entity9F26 = map.get("9F26");
            if (entity9F26 != null) {
                field55.append("9F2608");
                field55.append(entity9F26.getValue());
            } else {
                field55.append("9F2600");
            }
            TlvModel entity95 = map.get("95");
            if (entity95 != null) {
                field55.append("9505");
                field55.append(entity95.getValue());
            } else {
                field55.append("9500");
            }
            TlvModel entity4F = map.get("4F");
            if (entity4F != null) {
                // The value's string bytes are hex-encoded, and the length byte is the count of
                // hex characters; with two hex digits per byte, "A0" becomes "4130" and gets
                // length 04.
                String str = ISO8583Utile.bytesToHexString(entity4F.getValue().getBytes());
                String lengthStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(str.length()).toUpperCase(), 2);
                field55.append("4F").append(lengthStr).append(str);
            } else {
                field55.append("4F00");
            }
            String value5F34 = map.get("5F34") == null ? null : map.get("5F34").getValue();
            if (value5F34 != null) {
                field55.append("5F3402");
                // The value is left-filled with zeros to four characters, so "1" becomes "0001"
                // after "5F3402".
                field55.append(ISO8583Utile.StringFillLeftZero(value5F34, 4));
            } else {
                field55.append("5F3400");
            }
            String value9B = map.get("9B") == null ? null : map.get("9B").getValue();
            if (value9B != null) {
                field55.append("9B02");
                field55.append(value9B);
            } else {
                field55.append("9B00");
            }
            TlvModel entity9F36 = map.get("9F36");
            if (entity9F36 != null) {
                field55.append("9F3602");
                field55.append(entity9F36.getValue());
            } else {
                field55.append("9F3600");
            }
            TlvModel entity82 = map.get("82");
            if (entity82 != null) {
                field55.append("8202");
                field55.append(entity82.getValue());
            } else {
                field55.append("8200");
            }
            TlvModel entity9F37 = map.get("9F37");
            if (entity9F37 != null) {
                field55.append("9F3704");
                field55.append(entity9F37.getValue());
            } else {
                field55.append("9F3700");
            }
            TlvModel entity50 = map.get("50");
            if (entity50 != null) {
                String value50 = entity50.getValue();
                int len = value50.length();
                // The length is half the hex character count, rounded up: 20 characters give 10,
                // written "0A", and 15 characters give 8, written "08".
                String lengthStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len % 2 == 0 ? len / 2 : len / 2 + 1).toUpperCase(), 2);
                field55.append("50").append(lengthStr).append(value50);
            } else {
                field55.append("5000");
            }
            signField55 = field55.toString();
        } catch (Exception e) {
            signField55 = "";
            A.e("TC value error data:" + TCvalue);
        }

        A.i("field55 for sign:" + signField55);
        return signField55;
    }

    private boolean needSendBaseStationInfo() {

        // The stored value is expected to be "yyyy-MM-dd HH:mm:ss": the part before the space is
        // compared as a date and the part after it is parsed as a time.
        String lastTime = AppContext.getLastLocateTime();

        // With no earlier locate time, the current time is saved and a report is due.
        if ("".equals(lastTime)) {
            AppContext.setLastLocateTime(TYTrading.this);
            return true;
        }

        // Today's date is compared with the date part of the last locate time.
        String nowDateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!nowDateString.equals(lastTime.split(" ")[0])) {
            AppContext.setLastLocateTime(TYTrading.this);
            return true;
        }

        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date lastLocate = null;
        Date nowTime = null;
        Date time18 = null;
        Date time12 = null;
        Date time6 = null;
        try {
            // All times are parsed without a date, so only the time of day is compared; the
            // current time is formatted and parsed again to drop its date.
            lastLocate = df.parse(lastTime.split(" ")[1]);
            nowTime = df.parse(df.format(new Date()));
            time18 = df.parse("18:00:00");
            time12 = df.parse("12:00:00");
            time6 = df.parse("06:00:00");
        } catch (ParseException e) {
            A.e("Trading-6", e);
        }

        // Same day: report again only when the last locate lies in 06:00-18:00
        // and the following period has begun since then
        if (time18.compareTo(lastLocate) == -1) {
            return false;
        }

        // A locate time between 12:00 and 18:00 becomes due again after 18:00: a locate at 14:00
        // returns false at 17:00 and true at 19:00.
        if (time12.compareTo(lastLocate) == -1) {
            if (time18.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(TYTrading.this);
                return true;
            }

            return false;
        }

        // A locate time between 06:00 and 12:00 becomes due after 12:00, so a locate at 10:00
        // returns true at 13:00; a locate at or before 06:00 is never due again on the same day.
        if (time6.compareTo(lastLocate) == -1) {
            if (time12.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(TYTrading.this);
                return true;
            }

            return false;
        }

        return false;
    }

    @Override
    public String generateMacWithPos(String data64) {
        // Sixteen hex zeros (eight zero bytes) are appended to the data before it goes to the
        // reader.
        String signData = data64 + "0000000000000000";
        AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(signData), new CalcMacListener() {

            @Override
            public void onCalcMacSucc(byte[] arg0) {
                try {
                    // The reader returns the MAC as ASCII bytes; the string is picked up by the
                    // polling loop below.
                    oldMac = new String(arg0, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void onError(int arg0, String arg1) {
                uMengValue = prefix + "计算mac失败" + arg0 + arg1 + "  " + uMengValue;
                Tools.dataCount(TYTrading.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                Tools.dataCount(TYTrading.this, AppContext.event_swing_err_id, TAG, uMengValue);

                Tools.dataCount(TYTrading.this, Tools.getUmengAppVersion(TYTrading.this), AppContext.event_get_mac_err_id, uMengValue);
                Tools.figureCount(TYTrading.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_ty633_id);
                Tools.figureCount(TYTrading.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id, AppContext.event_count_mac_error_id);
                Tools.figureCount(TYTrading.this, AppContext.event_version_id, Tools.getUmengAppCode(TYTrading.this), AppContext.event_count_mac_error_id);
            }
        });

        // poll for the MAC delivered by the callback
        int timer = 0;
        // Up to 101 checks spaced 200 ms apart, about 20 seconds in all; the loop ends early once
        // a MAC different from the last one returned shows up.
        while (timer <= 100) {
            try {
                Thread.sleep(200);
                if ((oldMac != null) && (!oldMac.equals(mac))) {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
                continue;
            }

            timer++;
        }

        // If no new MAC arrives in time, the earlier value of mac is returned, which is null on
        // the first call.
        return mac;
    }

    private void tradeFailedStatus(String errorText) {
        // An empty text is replaced with a default that includes transErrCode when the host
        // supplied one.
        if (TextUtils.isEmpty(errorText)) {
            if (TextUtils.isEmpty(transErrCode)) {
                errorText = "交易失败 ：server err";
            } else {
                errorText = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        // Hides the countdown and shows the result icon, the reason and the continue-swipe button.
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
        failReason.setText(errorText);
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        swipeContinue.setOnClickListener(this);

        // Passed unchanged to the sign screen.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.swipe_continue:
                // Business type 92 returns to UIRzSwipCardOne with posType "SMALL"; every other
                // type returns to ConsumeScreen.
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽音量键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 监控/拦截/屏蔽音量键
            // Both volume keys are consumed, so they do nothing on this screen.
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 监控/拦截音量键
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is pending, back only shows a notice; after that it returns to the
            // same screens as the continue button, though without the posType extra.
            if (sending) {
                Tools.showNotify(TYTrading.this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this, UIRzSwipCardOne.class));
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }

                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Clears the handler reference when the screen is destroyed.
        handler = null;
        super.onDestroy();
    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds remaining, so 59,500 ms is shown as 59.
            long SECOND = millisUntilFinished / 1000;

            second.setText("" + SECOND);
        }

        @Override
        public void onFinish() {
            // Sets the display to 0, since the last tick can land above zero.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }

            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }
}
