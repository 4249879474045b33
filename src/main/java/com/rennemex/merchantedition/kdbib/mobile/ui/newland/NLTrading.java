/*
 * Runs one card purchase on screen: onCreate checks the network and the card reader link, starts a
 * 60-second countdown and a worker thread that builds an ISO 8583 purchase from values held in
 * AppContext, sends it and decodes the reply. Each outcome comes back to the UI thread as a code
 * posted to the handler, which stops the countdown and either shows the failure panel or
 * continues. After approval, IC cards run a second authorization and end the PBOC flow on the
 * device before the signature screen opens, while magnetic cards go straight to it. The shared
 * `sending` flag, read by the countdown and the back key, marks a request still in flight. The
 * activity also serves as the encoder's InteractWithPos, so generateMacWithPos asks the device for
 * MACs during encoding.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import android.app.Activity;
import android.content.Intent;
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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class NLTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Codes posted to the handler: every negative value ends in the failure panel, START_SIGN
     * opens the signature screen and TRADE_SUCCESS starts post-approval device work.
     */
    private final static int MAC_ERROR_MSG8583 = -700;
    private final static int MAC_ERROR_PHONE = -600;
    private final static int TIME_OUT = -200;
    private final static int TRADE_FAILED = -100;
    private final static int TRADE_AFTER_FAILED = -101;
    private final static int START_SIGN = 300;
    private final static int TRADE_SUCCESS = 100;
    /**
     * Read from the launching intent in setupView and only forwarded to the signature screen; null
     * when the extra is absent.
     */
    private String ICFlag = "";
    /**
     * Set from the decoded reply on approval and joined after dateSettlement to form the signature
     * screen's uniqueSrc.
     */
    private String retrievalReferenceNumber;
    private TextView tradeTitle, // 交易状态显示
            failReason, // 交易失败时显示失败原因
            second, // 显示倒计时
            secondLabel, // 显示"秒"字样
            failLabel; // 失败原因提示框,"失败原因"
    private String TCvalue; // 二次授权返回的TLV
    private ImageView contact, // 联系客服
            transactionResult;
    private RelativeLayout contentRL; // 交易等待整体背景，失败时需要修改背景
    private TextView countDownLabel; // 倒计时
    private MyCountDown mc;
    /**
     * Replaced by the host's response code once a reply is decoded; it is then handed unchanged to
     * the device in startSecondPBOC.
     */
    private String responseCode = "99"; // 缺省有问题
    /**
     * The host's IC data from the reply, passed to the device for the second authorization.
     */
    private String ICSystemRelated; // 55域
    private Button swipeContinue;
    private int currentBusinessType; // 当前业务类型
    /**
     * Starts true and is cleared by every handler message, by tradeFailedStatus and when
     * startBusiness cannot start; while true the back key only shows a toast and the countdown's
     * finish does nothing.
     */
    private boolean sending = true;
    /**
     * generateMacWithPos treats a listener result as new only when it differs from this last
     * returned MAC, so the two fields together detect a fresh answer.
     */
    private String mac = null; // MAC
    private String oldMac = null; // 监听返回的MAC

    private String dateSettlement; // 清算日期
    /**
     * Built by makeSignIC55 after the second authorization; when null or empty, beginSignProcess
     * sends the card's original AppContext.field55 instead.
     */
    private String field55ForSign; // 签名的55域

    /**
     * Created with the UI thread's looper during field initialization, so worker threads and
     * device listeners reach the views only through this handler; each message first clears
     * sending and stops the countdown so the timer cannot overwrite the result shown.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {// 此方法在ui线程运行
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
            // 8583报文签名错误时，直接显示失败信息
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
                    break;
                case TRADE_FAILED:
                    // Only TRADE_FAILED also ends the device's PBOC flow for IC cards;
                    // TRADE_AFTER_FAILED comes from steps after approval and just shows its
                    // reason.
                    tradeFailedProcess();
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Device listener results are routed here so that beginSignProcess starts the next
                // activity from the UI thread.
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
    }

    /**
     * A missing network or card reader link skips both the countdown and the worker and shows the
     * failure panel at once, with sending cleared so the back key can leave the screen.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // 60-second visible countdown; on finish it shows a network timeout failure unless
                // the worker thread is still waiting for the host.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start(); // 倒计时
                sending = true;
                new Thread() {// 网络访问子线程
                    public void run() {
                        try {
                            // sendTradeData catches its own send errors, so this catch mainly
                            // covers exceptions thrown while the request beans are being filled
                            // in; they appear as a failure whose reason text is the code ":D46".
                            sendTradeData(); // 发送交易数据并处理返回
                        } catch (Exception e) {
                            // 未知异常
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
                        }
                    }
                }.start();
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));// 检查蓝牙连接
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));// 检查网络连接
        }
    }

    // 发送交易数据并处理返回

    private void sendTradeData() {
        // Fills a purchase request from AppContext, encodes it, sends it and decodes the reply;
        // every outcome of the send step posts exactly one code to the handler, which the UI
        // thread then acts on.
        ExtendPayBean payBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        payBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount); // 交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 检查卡的种类
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // With an all-F PIN block no PIN or security control info is set and entry mode 022 is
            // used; any other PIN block gives mode 021 and carries the PIN with its security
            // control info.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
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
            unionPayBean.setICSystemRelated(AppContext.field55);
            // 大额消费需要设置的特殊条件
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // A VIP flag of "S" or "Y" becomes a single BER-TLV with tag DF42 whose value is that
        // flag's byte, hex-encoded into the cardholder ID check field; any other flag leaves the
        // field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject tlvDF42 = new BerTlvObject("DF42", "S".getBytes());
            BerTlvObject[] objects = {tlvDF42};
            BerTlvEncoder tlvEncoder = new BerTlvEncoder();
            byte[] dataRecv = tlvEncoder.encode(objects);
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(dataRecv));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject tlvDF42 = new BerTlvObject("DF42", "Y".getBytes());
            BerTlvObject[] objects = {tlvDF42};
            BerTlvEncoder tlvEncoder = new BerTlvEncoder();
            byte[] dataRecv = tlvEncoder.encode(objects);
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(dataRecv));
        }
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        // 63域填写定位信息
        unionPayBean.setCustomField632(AppContext.getLocateData());

        payBean.setUnionPayBean(unionPayBean);
        try {
            // 1.编码8583消息
            byte[] data8583 = PosMessageEncoder.encoding(payBean, this);
            // 2.构造发送数据
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);
            // 3.调用业务接口，开始发送
            BusinessTransImpl businessImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and is then replaced by the elapsed
            // milliseconds, e.g. start 1000 and end 1350 leave 350; if send throws, it keeps the
            // raw start timestamp.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // 4.检查返回请求码(0:成功, 1:失败, 2:失败)
            if ("00".equals(responseTransBean.responseCode)) {
                // 5.解码8583消息
                UnionPayBean decodeBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = decodeBean.responseCode;
                ICSystemRelated = decodeBean.ICSystemRelated;
                // 6.检查响应码
                if ("00".equals(responseCode)) {
                    dateSettlement = decodeBean.getDateSettlement();
                    // Fallbacks keep uniqueSrc and the retrieval extra from containing "null": a
                    // missing settlement date becomes "1111" and a missing retrieval number a
                    // fixed 12-digit value.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = decodeBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A declined host code is turned into display text through the TRANS code
                    // table and becomes the failure reason.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // 手机本地MAC计算错误
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                // 其他错误，通讯失败
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException toe) {
            MeA.e("Trading-2", toe);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException mce) {
            // 验签错误分两种：1.非服务端验签 2.服务器端验签
            MeA.e("Trading-3", mce);
            // errorType 1 is reported as the phone's MAC error; any other value is reported as a
            // MAC error in the 8583 message.
            if (1 == mce.errorType) {
                // 非服务端验签 :本地验签错误，可能是手机上mac计算错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {// 服务端验签
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // 交易成功,IC卡先进行二次授权,再进入签名

    private void tradeSuccessProcess() {
        // Runs on its own thread so the device call does not block the UI; for magnetic cards
        // beginSignProcess is called from this thread, and any exception while starting the device
        // step is shown as failure ":D49".
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        // 开始pboc二次授权
                        startSecondPBOC();
                    } else {
                        // 刷卡手机直接进入签名
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
                }
            }
        }.start();
    }

    // 发起二次授权

    private void startSecondPBOC() {
        // The device answers through the listener: code 0 with no returned data goes straight to
        // signing with field55ForSign still unset, so the original field 55 is used; 4007 reports
        // a forced card removal; other codes show the device error text tagged ":D51".
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
            @Override
            public void result(byte[] s9C, int code) {
                if (0 == code) {
                    if (null == s9C) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    } else {
                        // 按协议格式,将得到的TLV转16进制字符串
                        TCvalue = ISO8583Utile.bytesToHexString(s9C);
                        MeA.i("PBOC二次授权结果：" + TCvalue);
                        // 拼接二次授权的签名
                        field55ForSign = makeSignIC55();
                        // 结束二次授权
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int code) {
                                if (0 == code) {
                                    MeA.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                } else {
                                    MeA.i("二次授权结束err：" + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }
                            }
                        });
                    }
                } else if (4007 == code) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D51")
                            + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL)
                            + getString(R.string.error_conform_order));
                }
            }
        });
    }

    /**
     * Marks the order list for refresh and passes the settlement date plus retrieval number as
     * uniqueSrc, e.g. "0815" and "123456789012" give "0815123456789012"; cancelling the countdown
     * and finishing keep the timer from firing on a closed screen and take this screen out of the
     * back stack.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true; // 标识更新订单列表
        Intent i = new Intent(this, NLSign.class);
        // Only IC cards send a field55ForSign extra; magnetic card signatures carry none.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {// 没有二次授权结果时直接传原55域
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // 清算日期+检索参考号作为唯一标识
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        i.putExtra("ICFlag", ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);
        if (mc != null) {
            mc.cancel();
        }
        startActivity(i);
        finish();
    }

    // 交易失败,IC卡需要结束PBOC流程

    private void tradeFailedProcess() {
        // The PBOC end result is ignored here; because the handler shows the decline reason right
        // after starting this thread, an exception posts ":D54" text that replaces the reason
        // already on screen.
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i) {
                            }
                        });

                    }
                } catch (Exception e) {
                    MeA.e("onlineDataProcess error:", e);
                    // 二次授权错误
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D54")
                            + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * 验签用55域
     */

    private String makeSignIC55() {

        // Stays empty if parsing TCvalue throws, and beginSignProcess then falls back to
        // AppContext.field55.
        String field55 = "";
        StringBuilder builder = new StringBuilder();
        try {
            // 9F26
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
            TlvModel temp = tlvMap.get("9F26");
            if (null != temp) { // 9F26
                builder.append("9F2608");
                builder.append(temp.getValue());
            } else {
                builder.append("9F2600");
            }

            temp = tlvMap.get("95");
            if (null != temp) { // 95
                builder.append("9505");
                builder.append(temp.getValue());
            } else {
                builder.append("9500");
            }

            temp = tlvMap.get("4F");
            if (null != temp) { // AID
                // The AID value's characters are hex-encoded again, and the length header is the
                // hex of the resulting string's character count, e.g. a 16-character result gives
                // "10", padded to two characters.
                String aid = ISO8583Utile.bytesToHexString(temp.getValue().getBytes());
                String lenthHex = ISO8583Utile.StringFillLeftZero(Integer.toHexString(aid.length()).toUpperCase(), 2);
                builder.append("4F");
                builder.append(lenthHex);
                builder.append(aid);
            } else {
                builder.append("4F00"); // 此项必备
            }

            temp = tlvMap.get("5F34");
            String s5F34 = temp == null ? null : temp.getValue();
            if (null != s5F34) { // 卡片序列号
                builder.append("5F3402");
                // The card sequence number is padded to four characters behind its fixed length
                // "02".
                builder.append(ISO8583Utile.StringFillLeftZero(s5F34, 4));
            } else {
                builder.append("5F3400");
            }

            temp = tlvMap.get("9B");
            String s9B = temp == null ? null : temp.getValue();
            if (null != s9B) { // TSI
                builder.append("9B02");
                builder.append(s9B);
            } else {
                builder.append("9B00");
            }

            temp = tlvMap.get("9F36");
            if (null != temp) { // 交易计数器
                builder.append("9F3602");
                builder.append(temp.getValue());
            } else {
                builder.append("9F3600");
            }

            temp = tlvMap.get("82");
            if (null != temp) { // 应用交互特征
                builder.append("8202");
                builder.append(temp.getValue());
            } else {
                builder.append("8200");
            }

            temp = tlvMap.get("9F37");
            if (null != temp) { // 不可预知数
                builder.append("9F3704");
                builder.append(temp.getValue());
            } else {
                builder.append("9F3700"); // 此项必备
            }

            temp = tlvMap.get("50");
            if (null != temp) { // app lable
                String s50 = temp.getValue();
                int len = s50.length();
                // The byte length is half the hex string's length rounded up, e.g. 20 characters
                // give 10, written "0A", and 11 characters give 6, written "06".
                int s50ByteLen = len % 2 == 0 ? len / 2 : len / 2 + 1;
                String lenthHex = ISO8583Utile.StringFillLeftZero(Integer.toHexString(s50ByteLen).toUpperCase(), 2);
                builder.append("50");
                builder.append(lenthHex);
                builder.append(s50);
            } else {
                builder.append("5000");
            }

            field55 = builder.toString();

        } catch (Exception e) {
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + field55);

        return field55;
    }

    /*
     * 计算是否需要发送地资信息 规则：没有发送过或不是当天发送过则发送；当天则按06:00、12:00、18:00分时段，上次发送之后跨过下一个时间点才发送
     */

    private boolean needSendBaseStationInfo() {
        // Each true result also stores the current time as the new send time, so calling this has
        // a side effect; the stored value is split on a space into a date compared with yyyy-MM-dd
        // and a time parsed as HH:mm:ss.
        String lastSendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + lastSendTime);
        // 缺省情况从来没有发送地资信息
        if ("".equals(lastSendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        }
        // 如果不是当前日期，则需要发送，同时设置当前时间为发送时间
        SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentTime = sdfyyyyMMdd.format(new Date());
        String sendTime = lastSendTime.split(" ")[0];
        if (!currentTime.equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        }
        // 如果是当天，根据最后一次发送所在时段和当前时间判断是否发送
        SimpleDateFormat sdfHHMMss = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String lastSendtime = lastSendTime.split(" ")[1];
        Date lastSendDate = null;
        Date date18 = null;
        Date currentDate = null;
        Date date12 = null;
        Date date6 = null;
        try {
            lastSendDate = sdfHHMMss.parse(lastSendtime);
            currentDate = sdfHHMMss.parse(sdfHHMMss.format(new Date()));
            date18 = sdfHHMMss.parse("18:00:00");
            date12 = sdfHHMMss.parse("12:00:00");
            date6 = sdfHHMMss.parse("06:00:00");
        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }
        // 检查最后一次发送是否在 > 18:00
        if (date18.compareTo(lastSendDate) == -1) {
            MeA.i("last send time > 18:00!, no send!");
            return false;
        }
        // 检查最后一次发送是否在12:00-18:00 && 当前时间 > 18:00
        if (date12.compareTo(lastSendDate) == -1 && date18.compareTo(currentDate) == -1) {
            AppContext.setLastLocateTime(this);
            MeA.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
            return true;
        }
        if (date12.compareTo(lastSendDate) == -1) {
            MeA.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
            return false;
        }
        // 检查最后一次发送是否在06:00:00-12:00:00 && 当前时间 > 12:00:00
        if (date6.compareTo(lastSendDate) == -1 && date12.compareTo(currentDate) == -1) {
            AppContext.setLastLocateTime(this);
            MeA.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
            return true;
        }
        if (date6.compareTo(lastSendDate) == -1) {
            MeA.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
            return false;
        }
        // 否则不发送
        return false;
    }

    // 生成MAC

    @Override
    public String generateMacWithPos(String data) {

        // The device answers asynchronously; a successful result is stored in oldMac, while a
        // failure is only logged and leaves oldMac unchanged.
        AppContext.newLandPos.getMAC(data, new GetMACListener() {
            @Override
            public void result(String s, int i) {
                if (0 == i) {
                    oldMac = s;
                    MeA.i("get mac:" + oldMac);
                } else {
                    MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));
                }
            }
        });
        // 每轮循环等200毫秒,直到监听返回与上次不同的MAC
        int i = 0;
        // Blocks the calling thread, polling every 200 ms until oldMac is non-null and differs
        // from the MAC returned last time; after 101 misses, about 20 seconds, it returns the
        // previous mac, which is null on the first call. An interrupted sleep does not count as a
        // miss.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac == null || oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                mac = oldMac;
                break;
            } catch (InterruptedException e) {
                continue;
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;

    }

    /**
     * Touches views, so it runs only on the UI thread: from the handler, from startBusiness and
     * from the countdown's finish; clearing sending lets the back key leave the screen.
     */
    private void tradeFailedStatus(String failReasoner) {
        AppContext.updateOrders = true; // 标识更新订单列表
        sending = false;
        // 根据相关UI调整页面,显示错误信息
        contentRL.setBackgroundResource(R.drawable.check_blank_bg); // 修改整体背景
        countDownLabel.setVisibility(View.GONE); // 隐藏倒计时
        second.setVisibility(View.GONE); // 隐藏"秒"字样前面的显示倒计时数
        secondLabel.setVisibility(View.GONE); // 隐藏"秒"字样
        swipeContinue.setVisibility(View.VISIBLE);// 显示"继续刷卡"
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));// 修改title为交易失败
        swipeContinue.setText(R.string.btn_continue_swipe);// 显示"继续刷卡"
        failLabel.setVisibility(View.VISIBLE);// 显示失败原因提示框
        failReason.setVisibility(View.VISIBLE);// 显示失败原因
        transactionResult.setImageResource(R.drawable.wrong);// 显示"×"号标记
        contact.setVisibility(View.VISIBLE);// 显示联系客服图标
        failReason.setText(failReasoner);// 设置错误原因
    }

    // 设置背景样式

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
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

        // A missing business type defaults to 21; type 92 sends the retry button and the back key
        // to UIRzSwipCardOne instead of the consume screens.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                ContactDialog dialog = new ContactDialog(this, R.style.check_device_dialog);
                dialog.show();
                break;
            case R.id.swipe_continue:
                // Retry opens the consume screen, or its VIP variant with the VIP content when the
                // flag is "S" or "Y"; only the type-92 path adds posType "SMALL", which the back
                // key path leaves out.
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                if (!TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent consumeIntent = new Intent(NLTrading.this, ConsumeScreen.class);
                    startActivity(consumeIntent);
                } else {
                    Intent consumeIntent = new Intent(NLTrading.this, ConsumeScreenVip.class);
                    consumeIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(consumeIntent);
                }
                }
                finish();
                break;
        }
    }

    /**
     * 处理特定按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen; back shows a toast while a
        // request is in flight and otherwise leaves the same way as the retry button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                // 返回主页面
                if (currentBusinessType == 92) {
                    Intent intentRZ = new Intent(NLTrading.this, UIRzSwipCardOne.class);
                    startActivity(intentRZ);
                } else {
                if (!TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(NLTrading.this, ConsumeScreen.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NLTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                }
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 释放工作

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 59,999 ms remaining shows 59.
            long second = millisUntilFinished / 1000;// 转换成秒
            NLTrading.this.second.setText(second + "");
        }

        @Override
        public void onFinish() {
            NLTrading.this.second.setText("0");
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
