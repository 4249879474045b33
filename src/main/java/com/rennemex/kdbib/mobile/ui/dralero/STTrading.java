/*
 * Runs one card-payment screen: it shows a 60-second countdown, sends the trade on a worker
 * thread, then moves to the signature screen on success or shows a failure panel with a retry
 * button. Results reach the screen as message codes posted to a single Handler; the transSuccess
 * and transFail methods only store values and post codes. A successful chip-card trade first does
 * a second authorization with the card reader, builds a field-55 string from its result, and ends
 * the reader session before signing. The sending flag and the countdown are shared state: every
 * handled message clears the flag and stops the timer, and the flag decides whether the back key
 * may leave.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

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

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Besides the activity callbacks, this class supplies generateMacWithPos so the trade sender can
 * ask the card reader for a MAC.
 */
public class STTrading extends BaseTrans implements View.OnClickListener, InteractWithPos {
    /**
     * Used as the event label when a MAC calculation failure is counted.
     */
    private static String TAG = "trading_err_st";

    /**
     * These values are message codes for the handler, not host response codes; code 96 is handled
     * as a bare literal in the same switch.
     */
    private static final int TIME_OUT = -200;// 超时
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -600; // 手机端MAC校验错误
    private static final int MAC_ERROR_MSG8583 = -700; // 8583报文MAC校验错误
    private static final int NEED_INITIALIZE_MACHINE = -800; // 需要初始化设备
    private static final int START_SIGN = 300;

    private RelativeLayout contentRL;
    private TextView tradeTitle, second, secondLabel, failLabel, countDownLabel,
            failReason;
    private Button swipeContinue;
    private ImageView transactionResult, contact;

    /**
     * ICFlag and currentBusinessType come from the launching intent and are passed on to the
     * signature screen; dateSettlement and retrievalReferenceNumber stay null until transSuccess
     * fills them.
     */
    private String ICFlag = "", transErrCode, dateSettlement,
            retrievalReferenceNumber;
    /**
     * Stays "99" until transSuccess replaces it, and is sent as bytes to the reader's second
     * authorization.
     */
    private String responseCode = "99";
    private String ICSystemRelated;
    /**
     * True while a request is outstanding; it blocks the back key and keeps the countdown's
     * onFinish from showing a timeout.
     */
    private boolean sending = true;
    private int currentBusinessType;
    private MyCountDown mc;
    private String prefix = "st";
    /**
     * Built once in onCreate from customer, device and OS details; each MAC failure prepends the
     * prefix and error text to it, so it grows with repeated failures.
     */
    private String uMengValue = "";

    // 第二次授权返回值
    private String TCvalue;
    /**
     * Hex TLV text from makeSignIC55; if it is empty, beginSignProcess falls back to
     * AppContext.field55.
     */
    private String field55ForSign;

    /**
     * Every outcome funnels through this handler, so UI changes and navigation happen in
     * handleMessage and not in the worker thread or device callbacks that post the codes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the flag and cancelling the timer first means any message, even an unknown
            // code, ends the countdown and re-enables the back key.
            sending = false;
            if (mc != null)
                mc.cancel();
            switch (msg.what) {
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    // The undo counter is bumped only on success, before the chip or
                    // magnetic-stripe follow-up starts.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    Tools.figureCount(STTrading.this, "load_trade_sign");
                    break;
                case NEED_INITIALIZE_MACHINE:
                    Tools.showNotify(STTrading.this,
                            getString(R.string.trans_error_tips));
                    finish();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_FAILED:
                    // Only this branch and case 96 call tradeFailedProcess, which ends the reader
                    // session; TRADE_AFTER_FAILED just redraws, so a reader error reported from
                    // tradeFailedProcess does not start it again.
                    Tools.figureCount(STTrading.this, "load_trade_fail");
                    // 消费失败
                    tradeFailedProcess();
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // msg.obj is expected to carry an error code that Dict.get96Error turns into text;
                // without it a generic field-51 message is shown.
                case 96:
                    if (msg != null && msg.obj != null) {
                        // 消费失败
                        tradeFailedProcess();
                        String error96 = msg.obj.toString();
                        tradeFailedStatus(Dict.get96Error(error96));
                    } else {
                        // 消费失败
                        tradeFailedProcess();
                        tradeFailedStatus(getString(R.string.get_51_field_fail));
                    }
                    break;
            }
        }
    };

    /**
     * The four values are stored before posting so that the handler, and the signature intent
     * built later, read the new ones.
     */
    public void transSuccess(String responseCode, String ICSystemRelated,
                             String dateSettlement, String retrievalReferenceNumber) {
        this.responseCode = responseCode;
        this.ICSystemRelated = ICSystemRelated;
        this.dateSettlement = dateSettlement;
        this.retrievalReferenceNumber = retrievalReferenceNumber;
        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
    }

    public void transFail4NeedInit() {
        UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
    }

    public void transFail4Msg(String msg) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }

    /**
     * The caller's Message is forwarded as is, so its what must be a code the handler knows (such
     * as 96); the null check covers calls after onDestroy cleared the handler.
     */
    public void transFail96(Message msg) {
        Handler h = handler;
        if (h != null) {
            h.sendMessage(msg);
        }
    }

    /**
     * The error code is kept on the instance; the message text becomes msg.obj and is shown as the
     * failure reason.
     */
    public void transFail4TransErrCode(String transErrCode,
                                       String transErrorMsg) {
        this.transErrCode = transErrCode;
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, transErrorMsg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // Joins customer number, device serial, app version, phone model, SDK level and OS release
        // into one comma-separated string.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
                + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT
                + ",版本号:" + Build.VERSION.RELEASE;
        setupView();
        // setupView must run first: startBusiness can call tradeFailedStatus synchronously, which
        // writes to the views bound there.
        startBusiness();
    }

    /**
     * Checks network first, then the C821 reader link; either failure shows the failure panel at
     * once and no countdown starts.
     */
    private void startBusiness() {
        // 检查网络是否畅通
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.C821)) {
                // 一分钟计时
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // 开始进行联网
                new Thread() {
                    public void run() {
                        try {
                            // Network work runs off the main thread; this activity is passed in so
                            // results come back through the transSuccess and transFail methods.
                            sendTradeData(STTrading.this);
                        } catch (Exception e) {
                            // Any exception from the send becomes a plain trade failure with
                            // reason ":E45".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E45");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Chip cards go through the second authorization before signing; any other card type goes
     * straight to the signature screen.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            Tools.dataCount(this, "success_rate", "trade_suc", "芯片卡");
            startSecondPBOC();
        } else {
            beginSignProcess();
            Tools.dataCount(this, "success_rate", "trade_suc", "磁条卡");
        }
    }

    /**
     * 进行pboc二次授权
     */
    private void startSecondPBOC() {
        // The response code goes as raw bytes and ICSystemRelated is converted from text to bytes.
        // Each path below, success or error at either stage, ends by posting START_SIGN, so
        // signing always follows.
        AppContext.controller.secondPBOC(Tools.getBytes(responseCode),
                Tools.toByteArray(ICSystemRelated),
                new MPOSControllerCallback() {
                    @Override
                    public void onSecondPbocSuc(byte[] data) {
                        // A null result skips building field 55 and ending the session, leaving
                        // field55ForSign empty so the stored AppContext.field55 is used.
                        if (data == null) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        } else {
                            // The hex text of the reader result is what makeSignIC55 parses as
                            // TLV.
                            TCvalue = ISO8583Utile.bytesToHexString(data);
                            A.i("PBOC二次授权结果：" + TCvalue);
                            field55ForSign = makeSignIC55();
                            AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                                        @Override
                                        public void onEndPBOCSuc() {
                                            A.i("emv end..");
                                            Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                                        }

                                        @Override
                                        public void onError(int i, String s) {
                                            A.i("二次授权结束err：" + i + s);
                                            Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        // On authorization error TCvalue may still be null, in which case
                        // makeSignIC55 returns an empty string.
                        field55ForSign = makeSignIC55();
                        A.i("c821-----ic卡55域签名信息！-----error----" + field55ForSign);

                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                                    @Override
                                    public void onEndPBOCSuc() {
                                        A.i("emv end..");
                                        Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        A.i("二次授权结束err：" + i + s);
                                        Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                                    }
                                }
                        );
                    }
                });
    }

    /**
     * 开始打开签名界面，进行签名
     */
    private void beginSignProcess() {
        // Sets the orders-refresh flag, passes settlement date plus reference number as one
        // concatenated key, cancels the timer and closes this screen so back does not return to
        // it.
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, STSign.class);
        // Field 55 is only sent for chip cards; an empty local value falls back to the app-wide
        // one.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // 低端机暂时接到上一次的值
            if (TextUtils.isEmpty(field55ForSign))
                intent.putExtra("field55ForSign", AppContext.field55);
            else
                intent.putExtra("field55ForSign", field55ForSign);
        }
        // 用于新写流水
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // 可发送撤销的标签
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 消费失败处理流程
     */
    private void tradeFailedProcess() {
        // Runs on its own thread; for chip cards it ends the reader session, and any failure is
        // reported as TRADE_AFTER_FAILED with code F521 or F51.
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                            @Override
                            public void onEndPBOCSuc() {
                                Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }

                            @Override
                            public void onError(int code, String msg) {
                                // The device error code is appended after the formatted ":F521"
                                // text.
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F521") + code);
                            }
                        });
                    }
                } catch (Exception e) {
                    A.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
                }
            }
        }.start();
    }

    /**
     * 组织签名时55域信息
     */
    private String makeSignIC55() {
        // Builds hex TLV text from the second-authorization result in a fixed tag order: 9F26, 95,
        // 4F, 5F34, 9B, 9F36, 82, 9F37, 50. A missing tag is still written with length "00", so
        // every tag appears even when TCvalue lacks it.
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            if (TCvalue == null) {
                return "";
            }
            // TCvalue is parsed as TLV into a tag-to-value map; a parse exception leaves the whole
            // result empty.
            Map<String, TlvModel> match = TlvTools.builderTlvMap(TCvalue);
            TlvModel tl = match.get("9F26");// 9F26 TC校验值
            if (tl != null) {
                // Most tags use a fixed length byte here (08, 05, 02, 04) and copy the value
                // unchanged, without checking its real length.
                sb.append("9F2608");
                sb.append(tl.getValue());
            } else {
                sb.append("9F2600");// 9F26 TC校验值
            }

            tl = match.get("95");// 95 终端验证结果
            if (tl != null) {
                sb.append("9505");
                sb.append(tl.getValue());
            } else {
                sb.append("9500");// 95 终端验证结果
            }

            tl = match.get("4F");// 4F 应用 ID
            if (tl != null) {
                // The 4F value is re-encoded from its characters to hex, and its length field is
                // two hex digits of that hex text's length: a value "A0" becomes "4130", length 4,
                // written "04".
                String str4f = ISO8583Utile.bytesToHexString(tl.getValue().getBytes());
                String l4f = ISO8583Utile.StringFillLeftZero(Integer.toHexString(str4f.length()).toUpperCase(), 2);
                sb.append("4F");
                sb.append(l4f);
                sb.append(str4f);
            } else {
                sb.append("4F00");// 4F 应用 ID
            }

            tl = match.get("5F34");
            String value5F34 = tl == null ? null : tl.getValue();// 5F34 主账号序列号
            if (value5F34 != null) {
                sb.append("5F3402");
                // The sequence number is left-padded to four characters, so "1" becomes "0001"
                // after "5F3402".
                sb.append(ISO8583Utile.StringFillLeftZero(value5F34, 4));
            } else {
                sb.append("5F3400");// 5F34 主账号序列号
            }

            tl = match.get("9B");
            String value9B = tl == null ? null : tl.getValue();// 9B 交易状态信息
            if (value9B != null) {
                sb.append("9B02");
                sb.append(value9B);
            } else {
                sb.append("9B00");// 9B 交易状态信息
            }

            tl = match.get("9F36");// 9F36 应用交易计数器（ATC）
            if (tl != null) {
                sb.append("9F3602");
                sb.append(tl.getValue());
            } else {
                sb.append("9F3600");// 9F36 应用交易计数器（ATC）
            }

            tl = match.get("82");// 82 应用交互特征(AIP)
            if (tl != null) {
                sb.append("8202");
                sb.append(tl.getValue());
            } else {
                sb.append("8200");// 82 应用交互特征(AIP)
            }

            tl = match.get("9F37");// 9F37 不可预知数
            if (tl != null) {
                sb.append("9F3704");
                sb.append(tl.getValue());
            } else {
                sb.append("9F3700");// 9F37 不可预知数
            }

            // 50– Application Label
            tl = match.get("50");
            if (tl != null) {
                String value50 = tl.getValue();
                // 如果=0则为0，如果为奇数那么加1
                int tmpValue50 = value50.length();
                int tempValue50f = 0;
                // The length is half the value's character count rounded up, in two hex digits: 20
                // characters gives 10, written "0A"; 15 characters gives 8, written "08".
                if (tmpValue50 % 2 == 0) {
                    tempValue50f = tmpValue50 / 2;
                } else {
                    tempValue50f = tmpValue50 / 2 + 1;
                }
                String l50 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(tempValue50f).toUpperCase(), 2);
                sb.append("50");
                sb.append(l50);
                sb.append(value50);
            } else {
                sb.append("5000");// 50– Application Label
            }

            result = sb.toString();
        } catch (Exception e) {
            result = "";
            A.e("TC value error data:" + TCvalue);
        }

        A.i("field55 for sign:" + result);
        return result;
    }

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59 999 ms left shows "59".
            long second = millisUntilFinished / 1000;
            STTrading.this.second.setText(second + "");
        }

        @Override
        public void onFinish() {
            // The label is forced to 0 because the last onTick can fire with close to a second
            // still left.
            STTrading.this.second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // 消费失败
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * Decides whether location data is due at most once per time window each day, and records the
     * current time whenever it answers true. The stored time is read as "yyyy-MM-dd HH:mm:ss"; a
     * missing value or a different date means send now.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        A.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(STTrading.this);
            A.i("no send time saved! sending..");
            return true;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // 判断一下是不是当天的
        String dateS = sdf1.format(new Date());
        String dateW = sendTime.split(" ")[0];
        if (!dateS.equals(dateW)) {
            AppContext.setLastLocateTime(STTrading.this);
            A.i("no current day! sending..");
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date onceSendTimeDate = null;
        Date middleLimit = null;
        Date nowTime = null;
        Date maxLimit = null;
        Date minLimit = null;
        try {
            // 发送过过的情况
            onceSendTimeDate = sdf.parse(sendTime.split(" ")[1]);
            // 当前时间
            nowTime = sdf.parse(sdf.format(new Date()));
            // 18:00、12:00、06:00 分界点
            maxLimit = sdf.parse("18:00:00");
            middleLimit = sdf.parse("12:00:00");
            minLimit = sdf.parse("06:00:00");
        } catch (ParseException e) {
            A.e("Trading-6", e);
        }

        // Date.compareTo gives -1 when the limit is earlier, so this reads "stored time after
        // 18:00". A stored 13:30 with now at 18:05 sends; a stored 19:00 waits for the next day; a
        // stored time at or before 06:00 returns false. A time exactly on a limit falls into the
        // lower window.
        if (maxLimit.compareTo(onceSendTimeDate) == -1) {
            A.i("send time > 18:00!");
            return false;
        } else if (middleLimit.compareTo(onceSendTimeDate) == -1) {
            // 如果上次发送记录在12:00-18:00之间 并且当前时间已经过了18:00 则发送
            if (maxLimit.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(STTrading.this);
                A.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            } else {
                A.i("send time 12:00 - 18:00 and now time < 18:00");
                return false;
            }
        } else if (minLimit.compareTo(onceSendTimeDate) == -1) {
            // 如果上次发送记录在06:00-12:00之间 并且当前时间已经过了12:00 则发送
            if (middleLimit.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(STTrading.this);
                A.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            } else {
                A.i("send time 06:00 - 12:00 and now time < 12:00");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * mac is the last value returned by generateMacWithPos; oldMac is what the reader callback
     * last wrote. A new MAC is recognised only when the two differ.
     */
    private String mac = null;
    private String oldMac = null;

    @Override
    public String generateMacWithPos(String input) {
        // The input is hex text; the reader gets its bytes and returns the MAC as ASCII
        // characters.
        byte[] macToSetBytes = StringUtil.hexStr2Bytes(input);
        AppContext.controller.calMac(0, macToSetBytes, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] bytes) {
                try {
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                A.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int i, String s) {
                A.i("计算mac失败:" + i + "," + s);
                // Failure details go into several counters keyed by event id, device type and app
                // version; oldMac is left as it was, so the wait below only ends on its limit.
                uMengValue = prefix + "计算mac失败" + i + s + "  " + uMengValue;
                Tools.dataCount(STTrading.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                Tools.dataCount(STTrading.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(STTrading.this, Tools.getUmengAppVersion(STTrading.this), AppContext.event_get_mac_err_id, uMengValue);

                Tools.figureCount(STTrading.this, AppContext.event_machines_step_4_id,
                        AppContext.event_count_mac_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(STTrading.this, AppContext.event_machines_type_id,
                        AppContext.getUserDevizeType(), AppContext.event_count_mac_error_id);
                Tools.figureCount(STTrading.this, AppContext.event_version_id,
                        Tools.getUmengAppCode(STTrading.this), AppContext.event_count_mac_error_id);
            }
        });
        // 轮询等待设备回调返回新的MAC，被中断的等待不计次数
        int i = 0;
        // Blocks the calling thread: up to 101 counted polls of 200 ms, about 20 seconds, so it
        // cannot run on the main thread.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // If the reader returns the same MAC as the previous call, this never matches and
                // the old value (null on the first call) is returned when the wait runs out.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        A.i("generate mac: " + mac);
        return mac;
    }

    private void tradeFailedStatus(String failReason) {
        // Clearing sending here lets the back key leave and stops a later countdown finish from
        // also being shown as a timeout.
        AppContext.updateOrders = true;
        sending = false;
        // Swaps the countdown layout for the failure layout: hides the timer views and shows the
        // result icon, reason text, contact icon and retry button.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        this.failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        this.failReason.setText(failReason);
    }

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

        // Read here, before startBusiness, because both values are later passed to the signature
        // screen.
        ICFlag = getIntent().getStringExtra("ICFlag");
        // Defaults to 21 when the launcher sets no type; 92 is the one value that changes where
        // retry and back lead.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType",
                21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                new ContactDialog(this, R.style.check_device_dialog).show();
                break;
            case R.id.swipe_continue:
                // Type 92 returns to the card-swipe screen with posType "SMALL"; every other type
                // goes to the consume screen.
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(STTrading.this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(STTrading.this, ConsumeScreen.class));
                }
                finish();
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) { // 返回键：交易中提示，否则回到刷卡界面
            // While a request is outstanding back only shows a notice; otherwise it follows the
            // same routing as retry, but opens the swipe screen without the posType extra.
            if (sending) {
                Tools.showNotify(this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(STTrading.this,
                            UIRzSwipCardOne.class));
                } else {
                    startActivity(new Intent(STTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dropping the handler is what the null check in transFail96 relies on after the screen
        // closes.
        handler = null;
        super.onDestroy();
    }
}
