/*
 * Runs one card purchase and then routes the user to either the signature screen or the failure
 * screen. A worker thread started by startBusiness builds the purchase message from AppContext
 * values, encodes it, sends it, decodes the reply and posts a result code to the main-thread
 * handler, while a 60-second countdown runs on screen. On success, magnetic-card sales go straight
 * to ICSign. IC-card sales first hand the host's IC data back to the card reader, rebuild a field
 * 55 string from the card's reply and stop the card session, then go to ICSign. Fields such as
 * responseCode, ICSystemRelated, TCvalue and mac are written on worker or device-callback threads
 * and read later on the main thread, and the sending flag controls the back key and what happens
 * when the countdown ends.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易
 */
public class ICKcTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * 发送开始重签名Handler msg
     */
    private static final int START_SIGN = 300;
    /**
     * 发送交易成功Handler msg
     */
    private static final int TRADE_SUCCESS = 100;
    /**
     * 发送交易失败Handler msg
     */
    private static final int TRADE_FAILED = -100;
    /**
     * 发送交易失败后状态码Handler msg
     * For Sign Start Error
     */
    private static final int TRADE_AFTER_FAILED = -101;
    /**
     * MAC error for phone code
     */
    private static final int MAC_ERROR_PHONE = -600;
    /**
     * MAC error for 8583 msg code
     */
    private static final int MAC_ERROR_MSG8583 = -700;
    /**
     * 交易超时
     */
    private static final int TIME_OUT = -200;
    /**
     * 倒计时
     */
    private TextView second;
    private TextView countDown;
    /**
     * Created only in startBusiness and only after both checks pass, so it can still be null;
     * every cancel call is guarded with a null check.
     */
    private MyCountDown countDownTimer;
    /**
     * 交易日期
     */
    private String dateSettlement;
    /**
     * 检索参考号
     */
    private String retrievalReferenceNumber;

    /**
     * 响应码
     */
    private String responseCode = "99";

    /**
     * 系统相关数据
     */
    private String ICSystemRelated;

    /**
     * 正在交易具体状态
     */
    private boolean sending = true;
    /**
     * Hex string of the card data returned by the reader's online processing, set in the device
     * callback just before makeSignIC55 reads it; null until then, in which case makeSignIC55
     * returns an empty string.
     */
    private String TCvalue;

    /**
     * mac holds the value last returned by generateMacWithPos, and oldMac holds the latest value
     * written by the device callback; a non-null oldMac that differs from mac is taken as the new
     * result.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * Built by makeSignIC55 only when the reader returns card data; if it stays null or empty,
     * beginSignProcess sends AppContext.field55 instead.
     */
    private String field55ForSign;

    /**
     * The layout must be set before setupView looks up the countdown view, and setupView must run
     * before startBusiness, because the timer's ticks write into that view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();  //加载控件
        startBusiness();
    }

    /**
     * 网络连接，计时器和发送数据方法启动
     */
    private void startBusiness() {
        // Both checks run before any timer exists, so a failure here opens the fail screen and
        // finishes with countDownTimer still null.
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        if (!MeTools.checkBtLink(MeDevizeType.IC)) {
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }
        //计时启动
        countDownTimer = new MyCountDown(60 * 1000, 1000);
        // Counts down 60 s with one tick per second; onTick shows the whole seconds left.
        countDownTimer.start();
        // Set before the worker starts so the back key is blocked and onFinish keeps the screen
        // open while the request is in flight.
        sending = true;
        // The blocking network call and the MAC wait run on this thread, not the main thread.
        // sendTradeData catches its own errors, so this outer catch only sees what escapes it and
        // reports it as TRADE_FAILED with the code ":E45".
        new Thread() {
            public void run() {
                try {
                    sendTradeData();
                } catch (Exception e) {
                    //交易失败
                    UIHelper.sendMsgToHandler(
                            handler, TRADE_FAILED,
                            ":E45");
                }
            }
        }.start();
    }

    /**
     * 发送交易数据
     */
    private void sendTradeData() {
        // Builds a PURCHASE request; the amount and the trace number come from AppContext, as set
        // by earlier screens.
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        bean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);


        // pos entry code & pin
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // For magnetic cards, a pin block equal to the sixteen-F constant selects entry mode
            // "022" and sends no PIN. Any other value selects "021" and adds the pin block and the
            // security control info.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // The IC branch follows the same pin-block rule with "052" and "051", and also sets a
            // PIN capture code. Only this branch sends the PAN, expiry, card sequence number, the
            // IC data from AppContext.field55 and the extra IC fields.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            //ICSystemRelated
            unionPayBean.setICSystemRelated(AppContext.field55);
            //network manage info code
            unionPayBean.setNetMngInfoCode("000");
            //终端交易能力
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        //pos condition mode
        unionPayBean.setPosConditionCode("00");
        // The fields from here on are set for every card type, including track 2, terminal and
        // merchant codes, currency, batch number and the location data from AppContext.
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());          //自动设置终端号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());             //自动设置商户号
        unionPayBean.setCurrencyCode("156");                                        //自设为人民币
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        bean.setUnionPayBean(unionPayBean);
        try {
            // This activity is passed in as the InteractWithPos, whose generateMacWithPos here
            // blocks while the reader computes the MAC. A MacCheckException raised here or in
            // decoding is split by errorType in the catch below.
            byte[] posMessageBytes = PosMessageEncoder.encoding(bean, this);
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            request.setData(posMessageBytes);
            BusinessKcAccountImol businessKcAccountImol = new BusinessKcAccountImol();
            // timeTrace first holds the start time and is then replaced by the elapsed
            // milliseconds of send; for example, a start of 1000 and an end of 1850 leave 850.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean response = businessKcAccountImol.send(request);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // There are two layers of codes. The outer transport code "00" means a reply message
            // arrived and is decoded; "01" or "02" is reported as a phone MAC error, and anything
            // else as a generic error. Inside the decoded message, responseCode "00" alone means
            // the purchase succeeded.
            if ("00".equals(response.responseCode)) {
                //pos响应成功
                UnionPayBean unionPayBeanResp = PosMessageDecoder.decoding(response.msg8583, this);
                responseCode = unionPayBeanResp.responseCode;                            //响应码
                // Kept for both success and failure, but only tradeSuccessProcess reads it, where
                // it is passed back to the card reader.
                ICSystemRelated = unionPayBeanResp.ICSystemRelated;
                if ("00".equals(responseCode)) {//成功
                    this.dateSettlement = unionPayBeanResp.getDateSettlement();
                    // A null settlement date or reference number is replaced with a fixed value,
                    // so the uniqueSrc extra built in beginSignProcess never contains the text
                    // "null".
                    this.dateSettlement = (this.dateSettlement == null ? "1111" : this.dateSettlement);
                    this.retrievalReferenceNumber = unionPayBeanResp
                            .getRetrievalReferenceNumber();//检索参考号
                    this.retrievalReferenceNumber = (this.retrievalReferenceNumber == null ?
                            "203671381757" : this.retrievalReferenceNumber);
                    // 交易成功
                    UIHelper.sendMsgToHandler(
                            handler, TRADE_SUCCESS);
                    // The return keeps a success message and a failure message from both being
                    // posted for one reply.
                    return;
                }

                // 交易失败
                String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
                        CodeType.TRANS);
                MeA.i("debug-98 errorMsg:" + errorMsg);

                UIHelper.sendMsgToHandler(
                        handler, TRADE_FAILED,
                        errorMsg);
            } else {
                if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
                    //pos响应mac有误
                    MeA.e("Trading-0");
                    UIHelper.sendMsgToHandler(
                            handler, TRADE_FAILED,
                            getString(R.string.error_phone_mac));
                    return;
                } else {
                    //pos响应其它错误
                    MeA.e("Trading-1");
                    UIHelper.sendMsgToHandler(
                            handler, TRADE_FAILED,
                            getString(R.string.error_other_code));
                    return;
                }
            }
        } catch (TimeOutException timeOutEx) {
            // A send timeout becomes TIME_OUT, which shows the same network-timeout message as the
            // countdown running out.
            MeA.e("Trading-2", timeOutEx);
            //交易超时
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 means the phone failed to compute a MAC and maps to MAC_ERROR_PHONE. Any
            // other type maps to MAC_ERROR_MSG8583, the response MAC check.
            if (1 == e.errorType) {
                //phone calculate mac error
                UIHelper.sendMsgToHandler(
                        handler, MAC_ERROR_PHONE);
            } else {
                //phone check pos response mac error
                UIHelper.sendMsgToHandler(
                        handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            MeA.e("Trading-4", e);
            //交易失败
            UIHelper.sendMsgToHandler(
                    handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功流程
     */
    private void tradeSuccessProcess() {
        // Only IC-card sales need the second round with the card. It runs on a new thread because
        // this method is called from the handler on the main thread.
        if ("IC_CARD".equals(AppContext.cardType)) {
            //IC卡交易

            new Thread() {
                @Override
                public void run() {
                    try {
                        // The host's IC data is given both to the constructor and to
                        // setOnlineData, with the host response code as the authorization response
                        // code.
                        PBOCOnlineData onlineData = new PBOCOnlineData(ICSystemRelated,
                                ICSystemRelated);
                        onlineData.setAuthRespCode(responseCode);
                        onlineData.setOnlineData(ICSystemRelated);
                        MeA.i("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        // A failure to build the data or start the device call skips signing and
                        // goes straight to the fail screen, with the text made from error_call_dev
                        // with ":E48" followed by error_conform_order.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
            return;
        }
        //刷卡
        beginSignProcess();
    }

    /**
     * online process succ callback
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        // Every callback path below ends with START_SIGN, so the signature screen opens whether
        // online processing fails, returns no card data, or the stop call fails. Only non-null
        // card data produces field55ForSign.
        AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            @Override public void onError(int i, String s) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] iccardByte = result.getiCCardData();
                if (iccardByte == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // TCvalue must be set before makeSignIC55 runs, and the PBOC stop is issued
                    // only after field55ForSign has been built from it.
                    TCvalue = ISO8583Utile.bytesToHexString(iccardByte);
                    MeA.i("onPBOCOnlineDataProcess,TCvalue：" + TCvalue);
                    field55ForSign = makeSignIC55();
                    AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {
                        @Override public void onError(int i, String s) {
                            MeA.i("交易失败2：" + i + s);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override public void onPBOCStopSuccess() {
                            MeA.i("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }
        });
    }

    /**
     * 跳转重签名界面
     */
    private void beginSignProcess() {
        // Set before leaving, so the order list is reloaded once the sale reaches the server.
        AppContext.updateOrders = true;                 //更新订单列表
        Intent intent = new Intent(ICKcTrading.this, ICSign.class);
        //插入信息到重签名activity

        // 'dateSettlement + retrievalReferenceNumber' as unique source
        if ("IC_CARD".equals(AppContext.cardType)) {
            // For IC cards, the rebuilt field 55 is preferred, and an empty or null one falls back
            // to the field 55 sent with the request; magnetic-card sales get no field55ForSign
            // extra.
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign",
                        AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // Joins the settlement date and the reference number; for example, with both fallbacks in
        // use the value is "1111" followed by the twelve-digit fallback number.
        intent.putExtra("uniqueSrc",
                dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

        // The timer is cancelled before finish so onFinish cannot open the fail screen after the
        // user has moved on to signing.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        intent.putExtra("activity_flag", "kc");
        startActivity(intent);
        finish();
    }

    /**
     * 交易失败的具体操作
     */
    private void tradeFailedProcess(String error) {
        // Clears sending and stops the timer around the shared failure exit; tradeFailedStatus
        // itself also clears sending.
        sending = false;
        tradeFailedStatus(error);
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    /**
     * 重签名数据,域55
     */
    private String makeSignIC55() {
        // Rebuilds a TLV string from TCvalue in a fixed tag order: 9F26, 95, 4F, 5F34, 9B, 9F36,
        // 82, 9F37 and 50. A missing tag is still written with length "00". Any exception is
        // logged and the partly built text is dropped, so the result is "".
        String iCSignature = "";
        try {
            StringBuilder builder = new StringBuilder();
            if (TCvalue == null) {
                return "";
            }
            Map<String, TlvModel> data = TlvTools.builderTlvMap(TCvalue);
            TlvModel model = data.get("9F26");
            if (model != null) {
                // For 9F26, 95, 9F36, 82 and 9F37, the length byte is a fixed part of the literal
                // and the stored value is appended unchanged.
                builder.append("9F2608" + model.getValue());
            } else {
                builder.append("9F2600");
            }

            model = data.get("95");
            if (model != null) {
                builder.append("9505" + model.getValue());
            } else {
                builder.append("9500");
            }

            model = data.get("4F");
            if (model != null) {
                // Each character of the 4F value becomes two hex digits. For a value "A0", the
                // bytes 0x41 0x30 give temp "4130", and the length part is Integer.toHexString(4)
                // upper-cased and given to StringFillLeftZero with width 2.
                String temp = ISO8583Utile.bytesToHexString(model.getValue().getBytes());
                String length = ISO8583Utile.StringFillLeftZero(Integer.toHexString(temp.length()).toUpperCase(), 2);
                builder.append("4F" + length + temp);
            } else {
                builder.append("4F" + "00");
            }
            model = data.get("5F34");
            String value = model == null ? null : model.getValue();
            if (value != null) {
                // 5F34 and 9B are checked for a null value as well as a missing tag. The 5F34
                // value goes through StringFillLeftZero with width 4 before the fixed length "02".
                value = ISO8583Utile.StringFillLeftZero(value, 4);
                builder.append("5F3402" + value);
            } else {
                builder.append("5F3400");
            }

            model = data.get("9B");
            value = model == null ? null : model.getValue();
            if (value != null) {
                builder.append("9B02" + value);
            } else {
                builder.append("9B00");
            }

            model = data.get("9F36");
            if (model != null) {
                builder.append("9F3602" + model.getValue());
            } else {
                builder.append("9F3600");
            }

            model = data.get("82");
            if (model != null) {
                builder.append("8202" + model.getValue());
            } else {
                builder.append("8200");
            }

            model = data.get("9F37");
            if (model != null) {
                builder.append("9F3704" + model.getValue());
            } else {
                builder.append("9F3700");
            }

            model = data.get("50");
            if (model != null) {
                value = model.getValue();
                int len = 0;
                // The tag 50 length is the byte count of its hex value, with an odd digit count
                // rounded up. For example, 10 digits give 5 and 7 digits give 4, which is then
                // written in upper-case hex such as "1A" for 26.
                if (value.length() % 2 == 0) {
                    len = value.length() / 2;
                } else {
                    len = (value.length() / 2) + 1;
                }
                builder.append("50" + ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2) + value);
            } else {
                builder.append("5000");
            }
            iCSignature = builder.toString();
        } catch (Exception e) {
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + iCSignature);
        return iCSignature;
    }

    /**
     * 判断是否需要上传基站信息
     */
    private boolean needSendBaseStationInfo() {
        // Decides whether location data is due, using the saved time split at the space into a
        // date and an HH:mm:ss part. An empty value or a different day returns true. On the same
        // day, a send after 18:00 returns false; a send between 12:00 and 18:00 returns true only
        // once now is past 18:00; a send between 06:00 and 12:00 returns true only once now is
        // past 12:00; any earlier send falls through to false. Each true path saves the current
        // time first.
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            //首次发送
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        } else {
            String currentDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!currentDay.equals(sendTime.split(" ")[0])) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                return true;
            }
            Date sendTimePoint = null;
            Date eighteenOClock = null;
            Date twelveOClock = null;
            Date sixOClock = null;
            Date now = null;
            try {
                sendTimePoint = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(
                        sendTime.split(" ")[1]);
                // The current time is formatted and parsed again so that it shares the parse's
                // base date with the other values, which makes every compareTo a time-of-day
                // comparison. For example, a send at 13:05:00 and a now of 18:30:00 return true.
                now = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(
                        new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                eighteenOClock = new SimpleDateFormat("HH:mm:ss", Locale.US).parse("18:00:00");
                twelveOClock = new SimpleDateFormat("HH:mm:ss", Locale.US).parse("12:00:00");
                sixOClock = new SimpleDateFormat("HH:mm:ss", Locale.US).parse("06:00:00");
            } catch (ParseException e) {
                MeA.e("Trading-6", e);
            }
            // Date.compareTo returns -1 only when the left time is earlier, so a send at exactly
            // 18:00:00 does not count as after 18:00.
            if (eighteenOClock.compareTo(sendTimePoint) == -1) {
                MeA.i("send time > 18:00!");
                return false;
            } else {
                if (twelveOClock.compareTo(sendTimePoint) == -1) {
                    if (eighteenOClock.compareTo(now) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        return false;
                    }
                } else {
                    if (sixOClock.compareTo(sendTimePoint) == -1) {
                        if (twelveOClock.compareTo(now) == -1) {
                            AppContext.setLastLocateTime(this);
                            MeA.i("send time 06:00 - 12:00 and now time > 12:00  "
                                    + "sending..");
                            return true;
                        } else {
                            MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String generateMacWithPos(String macTxt) {
        // Sixteen zero hex digits are appended to macTxt before it is turned into bytes for the
        // reader. The answer arrives asynchronously in onCalcMacSucc as an ASCII string stored in
        // oldMac, so this method must run on the worker thread, because it sleeps while it waits.
        AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macTxt+"0000000000000000"), new CalcMacListener() {

            @Override
            public void onError(int i, String s) {
                // On error, oldMac is not changed, so the loop below runs to its limit and returns
                // the previous mac, which is null on the first call.
                MeA.i("计算mac失败:"+i+","+s);
            }

            @Override
            public void onCalcMacSucc(byte[] bytes) {
                try {
                    oldMac=new String(bytes,"US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:"+oldMac);
            }
        });
        // wait for the device callback to deliver a new mac
        int i = 0;
        // Polls every 200 ms for at most 101 rounds, about 20 seconds in all, and stops early once
        // a new non-null value appears.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" +oldMac+",mac:"+mac);
                if(oldMac!=null&&!oldMac.equals(mac)) {
                    mac=oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupt clears sending, which frees the back key and lets the countdown's
                // end open the fail screen; polling then carries on.
                sending = false;
            }
        }

        MeA.i("generate mac: " + mac );
        return mac;
    }

    /**
     * 交易失败的界面转向
     */
    private void tradeFailedStatus(String message) {
        // The shared failure exit opens UIKcSuccessOrFail with state "fail" and the message, then
        // finishes, so the back key cannot return to this screen.
        AppContext.updateOrders = true;
        sending = false;
        Intent intent = new Intent(ICKcTrading.this,
                UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", message);
        startActivity(intent);
        finish();
    }

    /**
     * Created in a field initializer of the activity, so its messages run on the main thread.
     * Every message first clears sending and stops the countdown, so any result ends the timer.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            sending = false;
            if (null != countDownTimer) {
                countDownTimer.cancel();
            }
            switch (msg.what) {
                // TIME_OUT uses the same message text as the countdown's onFinish.
                case TIME_OUT:
                    //交易超时
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    //交易成功
                    tradeSuccessProcess();
                    break;
                // TRADE_FAILED also passes through tradeFailedProcess, while TRADE_AFTER_FAILED
                // goes straight to the fail screen; both end in UIKcSuccessOrFail.
                case TRADE_FAILED:
                    //交易失败
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    //交易失败(其他原因)
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                // Posted from the reader callbacks so that beginSignProcess and its startActivity
                // run on the main thread.
                case START_SIGN:
                    beginSignProcess();
                    break;
            }
        }
    };

    /**
     * 绑定控件
     */
    private void setupView() {
        // Only the countdown text is bound here, and the timer's ticks write into it.
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //联系我们
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this,
                        R.style.check_device_dialog);
                contactDialog.show();
                break;
            //继续刷卡
            case R.id.swipe_continue:
                // A VIP flag of "S" or "Y" returns to ConsumeScreenVip with the VIP content, and
                // any other value returns to ConsumeScreen; the back key below uses the same rule.
                if(TextUtils.equals("S",AppContext.getVipFlag())||TextUtils.equals("Y",AppContext.getVipFlag())){
                    Intent intent = new Intent(this,ConsumeScreenVip.class);
                    intent.putExtra("content",AppContext.getVipContent());
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
            default:
                break;
        }
    }

    /* 拦截按键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 音量减小键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Both volume keys are consumed so they do nothing on this screen.
            return true;
        }
        // 音量增大键
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, the back key only shows a toast. Once a result has
            // cleared sending, it returns to the matching consume screen.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
                return true;
            }
            if(TextUtils.equals("S",AppContext.getVipFlag())||TextUtils.equals("Y",AppContext.getVipFlag())){
                Intent intent = new Intent(this,ConsumeScreenVip.class);
                intent.putExtra("content",AppContext.getVipContent());
                startActivity(intent);
            }else{
                startActivity(new Intent(this, ConsumeScreen.class));
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * 倒计时类
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction; for example, 59500 ms left shows 59.
            long time = millisUntilFinished / 1000;
            second.setText(time + "");
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (null != countDownTimer) {
                countDownTimer.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            //交易超时
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }
}
