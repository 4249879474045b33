/*
 * Runs one card purchase on screen. onCreate checks the network and the reader link, starts a
 * 60-second countdown and a worker thread. That thread fills an ISO 8583 request from AppContext
 * values, encodes it, sends it and decodes the reply. The thread never touches views: it posts
 * result codes to the handler, which updates the UI on the main thread. After an approved IC-card
 * trade, the host reply goes back to the card reader, a field 55 string is built from the reader's
 * answer, and LsyLDSign is opened. The shared `sending` flag decides whether the back key and the
 * countdown's end may close or fail the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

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
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the encoder's and decoder's InteractWithPos, so MAC requests from them reach
 * generateMacWithPos on this activity.
 */
public class LsyLDTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler. Positive values move the flow forward and negative
     * values end in the failure screen.
     */
    private static final int START_SIGN = 300;
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int MAC_ERROR_PHONE = -600;
    // UI
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private TextView countDownLabel;
    private TextView secondLabel;
    private TextView second;
    private Button swipeContinue;
    private ImageView transactionResult;
    private TextView failReason;
    // 联系客服
    private ImageView contact;
    private TextView failLabel;
    private MyCountDown mc;
    // 8583返回的参数
    private String responseCode = "99";
    /**
     * Field 55 from the host reply. tradeSuccessProcess hands it to the reader as hex bytes.
     */
    private String ICSystemRelated;
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * TLV string built by makeSignIC55 from the reader's online result. It stays null when the
     * reader returns no IC data, and beginSignProcess then sends AppContext.field55 instead.
     */
    private String field55ForSign;
    private String TCvalue;
    /**
     * True while a request or the post-approval device work is still running. While it is true,
     * the back key is refused and the countdown's end does not show a timeout.
     */
    private boolean sending = true;
    // 计算mac用的变量
    private String mac = null;
    /**
     * oldMac is written by the reader's MAC callback and mac holds the last value handed out. A
     * new result is detected only when the two differ.
     */
    private String oldMac = null;
    /**
     * Each message first clears sending and cancels the countdown, so a late timer tick cannot
     * overwrite the result. TRADE_SUCCESS sets sending back to true because reader and sign steps
     * still follow.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    sending = true;
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // tradeFailedProcess also calls tradeFailedStatus, so the failure view is set
                    // twice with the same reason.
                    tradeFailedProcess((null == msg.obj) ? "" : (String) msg.obj);
                    tradeFailedStatus((null == msg.obj) ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((null == msg.obj) ? "" : (String) msg.obj);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupView looks up the views. setupView must finish
        // before startBusiness, which may call tradeFailedStatus right away.
        setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
    }

    private void startBusiness() {
        // If there is no network or no M35 link, the failure screen shows at once and no timer or
        // thread is started.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.M35)) {
                // 60-second limit with ticks every second; while the worker thread still waits for
                // the network, onFinish leaves the timeout to it.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // The blocking send runs off the main thread. Any exception that escapes
                // sendTradeData still reaches the handler as a failure tagged ":E45".
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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

    private void sendTradeData() {
        ExtendPayBean extendBean = new ExtendPayBean(); // 最终结果
        UnionPayBean unionBean = new UnionPayBean(); // iso8583标签
        // Builds the purchase request. Fields common to all cards are set after the card-type
        // branch. A cardType other than the two shown leaves the entry-mode code unset.
        extendBean.setTransType(TransType.PURCHASE);
        unionBean.setProcessCode("000000"); // 交易处理码
        unionBean.setAmount(AppContext.amount); // 交易金额
        MeA.e("上送金额------------------->"+AppContext.amount);
        unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 受卡方系统跟踪号
        // 服务点输入方式码
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 磁条卡交易
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // A pin block equal to the all-F value sets no PIN and no security info, only the
                // other entry code. Each card type has its own pair of codes.
                unionBean.setPosEntryModeCode("022"); // 服务点输入方式码
            } else {
                unionBean.setPosEntryModeCode("021"); // 服务点输入方式码
                unionBean.setPin(AppContext.pinBlock);
                unionBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionBean.setPosEntryModeCode("052"); // 服务点输入方式码
            } else {
                unionBean.setPosEntryModeCode("051"); // 服务点输入方式码
                unionBean.setPosPinCaptureCode("12");
                unionBean.setPin(AppContext.pinBlock);
                unionBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards carry PAN, expiry, card sequence number and field 55. Magnetic cards
            // rely on track 2, which is set for both types below.
            unionBean.setPan(AppContext.debitCardNoField2); // 主账号
            unionBean.setDateExpiration(AppContext.validity); // 有效期
            unionBean.setCardSequenceNumber(AppContext.panSerial); // 卡序列号
            unionBean.setICSystemRelated(AppContext.field55); // 55域
            unionBean.setNetMngInfoCode("000");
            unionBean.setTerminalAbility("5");
            unionBean.setCardConditionCode("0");
        }
        unionBean.setPosConditionCode("00"); // 服务点条件码
        unionBean.setTrack2(AppContext.track2Data); // 2磁道数据
        unionBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode()); // 受卡方终端标识码
        unionBean.setCardAcceptorId(AppContext.getLsyStoreCode()); // 受卡方日式商户标识码
        unionBean.setCurrencyCode("156");
        unionBean.setMsgTypeCode("22"); // 消息类型
        unionBean.setBatchNo(AppContext.batchNo); // 批次号
        unionBean.setOperator("01 "); // 操作员
        unionBean.setCustomField632(AppContext.getLocateData()); // 地理位置信息
        extendBean.setUnionPayBean(unionBean);
        try {
            // Encoding gets this activity as the InteractWithPos, so MAC work during encoding goes
            // through generateMacWithPos.
            byte[] msg8583 = PosMessageEncoder.encoding(extendBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();

            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            BusinessInterface<ResponseTransBean, RequestTransBean> handle = new LsyBusinessIshuaAPITransImpl();
            // 请求
            MeA.e("AppContext.extOrderNo------------->" + AppContext.extOrderNo );
            // The encoded 8583 bytes travel with AppContext.extOrderNo and a fixed tag string. The
            // login key, MAC key, operator and device ID are set above.
            requestTransBean.setData(msg8583, AppContext.extOrderNo, "B02|LSY");
            // 计算交易时间
            AppContext.timeTrace = System.currentTimeMillis();
            // 打印log
            printLog(requestTransBean);
            // Blocks until the host answers. A TimeOutException or MacCheckException from here
            // lands in the matching catch below.
            ResponseTransBean responseTransBean = handle
                    .send(requestTransBean);
            // timeTrace starts as a timestamp and becomes the elapsed milliseconds of the send.
            // For example, a start at 1000 and an end at 3400 leave 2400.
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked. The outer one belongs to the transport envelope, and
            // only "00" there leads to decoding the inner ISO 8583 message and its own response
            // code.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean responseBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                // responseCode and ICSystemRelated are stored before branching, because the
                // success and failure paths later pass them to the reader. If the outer code is
                // not "00", responseCode keeps its initial "99".
                responseCode = responseBean.responseCode;
                ICSystemRelated = responseBean.ICSystemRelated;
                if ("00".equals(this.responseCode)) {
                    // 交易成功
                    AppContext.amount = "";
                    AppContext.amountForShow = "";
                    // On approval, the settlement date and retrieval reference number fall back to
                    // fixed strings when absent. Their concatenation becomes the uniqueSrc extra
                    // in beginSignProcess.
                    this.dateSettlement = responseBean.getDateSettlement();
                    this.dateSettlement = (null == dateSettlement) ? "1111"
                            : dateSettlement;
                    AppContext.externalId = responseBean.getRetrievalReferenceNumber();
                    AppContext.externalId = (null == AppContext.externalId) ? "203671381757"
                            : AppContext.externalId;
                    this.retrievalReferenceNumber = AppContext.externalId;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // The host's decline code is turned into display text through the message code
                    // map. That text becomes the failure reason shown on screen.
                    String msg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + msg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Outer codes "01" and "02" are both reported with the phone-MAC message. Any
                // other non-"00" code gets the generic error text.
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 is reported as a phone-side MAC error. Every other type is reported as
            // an 8583 message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    private void beginSignProcess() {
        // Marks the order list for refresh before leaving this screen. tradeFailedStatus sets the
        // same flag.
        AppContext.updateOrders = true;
        Intent i = new Intent(this, LsyLDSign.class);
        // Only IC-card trades pass field55ForSign. Magnetic-card trades start the sign screen
        // without it.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (!TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", field55ForSign);
            } else {
        	// Without a built TLV, the extra carries
        	// AppContext.field55.
        	i.putExtra("field55ForSign", AppContext.field55);
            }
        }
        // dateSettlement + retrievalReferenceNumber is passed as uniqueSrc;
        // retrievalReferenceNumber is set when the trade succeeds.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // The countdown is stopped before finishing, so its callbacks cannot touch this screen
        // after it closes.
        if (mc != null) {
            mc.cancel();
        }
        startActivity(i);
        finish();
    }

    private void tradeSuccessProcess() {
        // IC cards must first finish the card session with the host reply. That reader call runs
        // on a new thread and later posts START_SIGN. Other cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {

                @Override
                public void run() {
                    try {
                        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                        // The reader receives the host's response code as bytes and field 55 from
                        // the reply converted from hex. Any exception while building or sending
                        // them shows the ":E48" failure.
                        pbocOnlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        pbocOnlineData.setOnlineData(MeTools.toByteArray(ICSystemRelated));
                        MeA.i("responseCode:" + responseCode + "ICSystemRelated:"
                                + ICSystemRelated);
                        onlineProcessSucc(pbocOnlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E48")
                                + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    /**
     * Reports a declined or failed trade. IC cards also get the decline code sent to the reader on
     * a background thread, while the failure view is shown at once on the calling thread.
     */
    private void tradeFailedProcess(String failedReason) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                        MeA.e("-=-=-=-=-=-=error:" + responseCode);
                        // On a transport failure responseCode is still "99", so the reader
                        // receives that code. No online data is set on this path.
                        pbocOnlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        AppContext.landiMPOS.onlineDataProcess(pbocOnlineData,
                                new PBOCOnlineDataProcessListener() {
                                    @Override
                                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                                    }

                                    @Override
                                    public void onError(int erroCode, String msg) {
                                        // Only reader errors are shown, tagged ":E50#" plus the
                                        // error code. A normal reader result is ignored because
                                        // the screen already shows the failure.
                                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                                getString(R.string.error_call_dev, ":E50#")
                                                        + erroCode
                                                        + getString(R.string.error_conform_order));
                                    }

                                });
                    } catch (Exception e) {
                        MeA.e("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E51")
                                        + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        // sending is cleared here so the back key works even before the reader thread finishes.
        sending = false;
        tradeFailedStatus(failedReason);
        if (mc != null) {
            mc.cancel();
        }
    }

    private void onlineProcessSucc(PBOCOnlineData pbocOnlineData) {
        // Every branch below ends by posting START_SIGN, whether the reader succeeds, fails or
        // returns no IC data. TCvalue and field55ForSign are filled only when IC data comes back.
        AppContext.landiMPOS.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
            @Override public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
                byte[] icDate = onlineDataProcessResult.getICCardData();
                // With no IC data, field55ForSign stays empty and the card session is not stopped
                // before signing.
                if (icDate == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    TCvalue = ISO8583Utile.bytesToHexString(icDate);
                    MeA.i("onPBOCOnlineDataProcess,TCvalue："+TCvalue);
                    // field55ForSign is built before PBOCStop is called, so it is ready when
                    // either stop callback triggers the sign step.
                    field55ForSign = makeSignIC55();
                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                        @Override public void onError(int i, String s) {
                            MeA.i("交易失败2："+ i + s);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override public void onPBOCStopSuccess() {
                            MeA.i("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }

            @Override
            public void onError(int loadKeyErrorCode, String msg) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }


        });
    }

    /**
     * Parses TCvalue as TLV and writes a fixed sequence of tags into a new hex TLV string: 9F26,
     * 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50. Each tag found is written with its length and value,
     * and each tag missing is written with length 00. Any parse failure returns an empty string.
     */
    private String makeSignIC55() {
        String retStr = "";
        try {
            StringBuilder str = new StringBuilder();
            // The lengths for 9F26, 95, 5F34, 9B, 9F36, 82 and 9F37 are fixed literals. The value
            // is appended without checking that it matches the literal length.
            Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);
            TlvModel model9F26 = map.get("9F26");
            if (model9F26 != null) {
                str.append("9F2608").append(model9F26.getValue());
            } else {
                str.append("9F2600");
            }
            TlvModel model95 = map.get("95");
            if (model95 != null) {
                str.append("9505").append(model95.getValue());
            } else {
                str.append("9500");
            }
            TlvModel model4F = map.get("4F");
            if (model4F != null) {
                // 4F is re-encoded as the hex of its string's bytes, and the length is counted in
                // characters of that hex. For example, a 2-character value becomes 4 hex
                // characters, so the length field is "04".
                String value4F = ISO8583Utile.bytesToHexString(model4F.getValue().getBytes());
                String len4F = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(value4F.length()).toUpperCase(), 2);
                str.append("4F").append(len4F).append(value4F);
            } else {
                str.append("4F00");
            }
            TlvModel model5F34 = map.get("5F34");
            String value5F34 = model5F34 == null ? null : model5F34.getValue();
            if (value5F34 != null) {
                // Left-pads with zeros to 4 characters, so a value "1" is written as "5F3402"
                // followed by "0001".
                value5F34 = ISO8583Utile.StringFillLeftZero(value5F34, 4);
                str.append("5F3402").append(value5F34);
            } else {
                str.append("5F3400");
            }
            TlvModel model9B = map.get("9B");
            String value82 = model9B == null ? null : model9B.getValue();
            if (value82 != null) {
                str.append("9B02").append(value82);
            } else {
                str.append("9B00");
            }
            TlvModel model9F36 = map.get("9F36");
            if (model9F36 != null) {
                str.append("9F3602").append(model9F36.getValue());
            } else {
                str.append("9F3600");
            }
            TlvModel modelByte82 = map.get("82");
            if (modelByte82 != null) {
                str.append("8202").append(modelByte82.getValue());
            } else {
                str.append("8200");
            }
            TlvModel model9F37 = map.get("9F37");
            if (model9F37 != null) {
                str.append("9F3704").append(model9F37.getValue());
            } else {
                str.append("9F3700");
            }
            TlvModel model50 = map.get("50");
            if (model50 != null) {
                String value50 = model50.getValue();
                int value50Length = value50.length();
                // Counts bytes by rounding the hex character count up. For example, 13 characters
                // give 7, written as "07". The value itself is appended unpadded.
                int value50LengthHex = value50Length % 2 == 0 ? value50Length / 2
                        : value50Length / 2 + 1;
                String len50 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(value50LengthHex)
                        .toUpperCase(), 2);

                str.append("50").append(len50).append(value50);
            } else {
                str.append("5000");
            }
            retStr = str.toString();
        } catch (Exception e) {
            retStr = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + retStr);
        return retStr;
    }

    /**
     * Decides whether location data should be sent now. It uses the stored "date time" string
     * split on a space, and when it returns true it stores the current time as the new send time.
     */
    private boolean needSendBaseStationInfo() {
        String sendTimeStr = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTimeStr);
        // A stored date from an earlier day, or no stored value at all, always leads to sending.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = sdf.format(new Date());
        Date sendTime = null;
        Date nowTime = null;
        Date date18 = null;
        Date date12 = null;
        Date date6 = null;
        // 没有发送记录,记录时间并发送
        if ("".equals(sendTimeStr)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        }
        // 有发送时间,当前日期不等于发送日期,重新发起一次
        if (!nowDate.equals(sendTimeStr.split(" ")[0])) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        } else {
            // 当天已有发送,比较发送时间
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            try {
                // The send time and the current time are both reduced to a time of day, so they
                // can be compared with the fixed 06:00, 12:00 and 18:00 marks.
                sendTime = sdf.parse(sendTimeStr.split(" ")[1]);
                nowTime = sdf.parse(sdf.format(new Date()));
                date18 = sdf.parse("18:00:00");
                date12 = sdf.parse("12:00:00");
                date6 = sdf.parse("06:00:00");
            } catch (ParseException e) {
                MeA.e("Trading-6", e);
            }
            // 18:00之后已发送,不发送
            if (date18.compareTo(sendTime) == -1) {
                // Date.compareTo returns -1 when the mark is earlier. This branch is taken when
                // the last send was after 18:00 today, so nothing more is sent today.
                MeA.i("send time > 18:00!");
                return false;
            }
            // 发送时间在12:00到18:00之间
            else if (date12.compareTo(sendTime) == -1) {
                // For example, a last send at 13:05 and a current time of 19:00 fall here and lead
                // to sending. The same send time with a current time of 17:00 does not.
                if (date18.compareTo(nowTime) == -1) {
                    AppContext.setLastLocateTime(this);
                    MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    return true;
                } else {
                    MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                    return false;
                }
            }
            // 发送时间在06:00到12:00之间
            else if (date6.compareTo(sendTime) == -1) {
                if (date12.compareTo(nowTime) == -1) {
                    AppContext.setLastLocateTime(this);
                    MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    return true;
                } else {
                    MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                    return false;
                }
            } else {
                // A send at or before 06:00 never leads to another send on the same day. A send
                // exactly at a mark counts toward the window below it.
                return false;
            }
        }
    }

    @Override
    public String generateMacWithPos(String dataToCalc) {
        // Sixteen zero characters are appended before the hex is converted to bytes. For example,
        // "AB" becomes "AB0000000000000000", which is 9 bytes.
        dataToCalc = dataToCalc + "0000000000000000";
        byte[] data = MeTools.hexString2ByteArray(dataToCalc);
        // The reader answers asynchronously. Its success callback only stores the ASCII text in
        // oldMac, and the loop below waits for that value.
        AppContext.landiMPOS.calculateMac(data, new BasicReaderListeners.CalcMacListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("计算mac失败:" + errorCode + ","
                        + errorMsg);
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }
        });
        // Polls every 200 ms for at most 101 rounds, about 20.2 seconds. It stops as soon as
        // oldMac is set and differs from the MAC last returned. If nothing new arrives, the
        // previous mac is returned, which is null on the first call.
        int count = 0;
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if ((oldMac != null) && (!oldMac.equals(mac))) {
                    mac = oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: " + mac);
        // This method blocks its caller while it polls, so it must not be called on the main
        // thread.
        return mac;
    }

    private void tradeFailedStatus(String reason) {
        // Shows the failure layout: it hides the countdown views, shows the reason, the wrong
        // icon, the contact icon and the continue-swipe button. It touches views, so every caller
        // runs on the main thread.
        AppContext.updateOrders = true;
        sending = false;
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
        failReason.setText(reason);
    }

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
    }

    @Override
    public void onClick(View v) {
        // The contact icon opens the contact dialog. The continue button returns to UILeShouYin
        // and closes this screen.
        switch (v.getId()) {
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this,
                        R.style.check_device_dialog);
                contactDialog.show();
                break;
            case R.id.swipe_continue:
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Both volume keys are consumed so they do nothing here. Back is also consumed, and it only
     * leaves the screen once sending is false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 音量减按键
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 音量加按键
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {// 不能在发送期间取消
                MeTools.showToast(LsyLDTrading.this, getString(R.string.trading));
            } else {
                startActivity(new Intent(LsyLDTrading.this, UILeShouYin.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 倒数类
    class MyCountDown extends CountDownTimer {
        /**
         * @param millisInFuture 从开始调用start()到倒计时完成并onFinish（）方法被调用的毫秒数。
         * @param countDownInterval 接收onTick（长）回调之间的间隔毫秒数。
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds remaining, rounded down by integer division. For example, 59500
            // ms shows as 59.
            long time = millisUntilFinished / 1000;
            second.setText(time + "");
        }

        @Override
        public void onFinish() {// 时间到,交易失败,进入失败界面
            // When the countdown ends the display is set to 0. A failure is shown only if no
            // request or post-approval step is still marked as sending.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the handler reference cuts off later posts from worker threads and reader
        // callbacks that still hold this activity.
        handler = null;
        super.onDestroy();
    }

    private void printLog(RequestTransBean requestTransBean) {
        // Builds one log line of the request context. The MAC key, login key, track 2 data and pin
        // block are written as "***", and the other values are logged as they are.
        StringBuffer str = new StringBuffer();
        str.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode);
        str.append("  requestTransBean.macKey : " + "***");
        str.append(" requestTransBean.loginKey " + "***");
        str.append(" requestTransBean.field5 " + requestTransBean.field5);
        str.append(" .idNoForCCPB " + AppContext.idNoForCCPB );
        str.append(" .batchNo " + AppContext.batchNo);
        str.append(" .creditCardNoField48 " + AppContext.creditCardNoField48);
        str.append(" .getStoreCode " + AppContext.getLsyStoreCode());
        str.append(" .getTerminalCode " + AppContext.getLsyTerminalCode());
        str.append(" .track2Data " + "***");
        str.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber);
        str.append(" .amount " + AppContext.amount);
        str.append(" .field55 " + AppContext.field55);
        str.append(" .panSerial " + AppContext.panSerial);
        str.append(" .validity " + AppContext.validity);
        str.append(" .pinBlock " + "***");
        MeA.i(str.toString());
    }

}
