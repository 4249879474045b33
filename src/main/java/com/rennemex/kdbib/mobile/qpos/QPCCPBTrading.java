/*
 * Runs one credit card repayment from sending the request to showing the result. startBusiness
 * starts a countdown and a worker thread. sendTradeData builds the request fields from the card
 * data held in AppContext, packs and sends them, decodes the reply and posts exactly one outcome
 * code to handler, or none for an unlisted transport code. handler runs on the main thread and
 * updates the shared AppContext flags. It then swaps the progress layout for the result layout,
 * and after a chip card approval it starts the reader step. While the request is packed,
 * generateMacWithPos blocks the worker thread until the reader listener stores a new MAC.
 */
package com.rennemex.kdbib.mobile.qpos;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessCCPBImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.service.UpLoadCreditCardInfoService;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.dspread.xpos.QPOSService;

/**
 * Credit card repayment with the A19 (QPOS) reader: the repayment of the card that QPSwipAndPIN /
 * QPNewSwipAndPIN read, the reader computing the MAC (calcMacSingleAll, answered in
 * onRequestCalculateMac); a chip card then gets the host's answer (or a reset on refusal).
 */
public class QPCCPBTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {

    /**
     * The listener is held in a field so that onResume can reattach the same instance. Its
     * override writes oldMac from the reader's callback thread, and generateMacWithPos polls that
     * field from the worker thread.
     */
    private final QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener() {
        @Override
        public void onRequestCalculateMac(String calMac) {
            // Only the first 8 characters of the reader's MAC are kept, as QPTrading does.
            oldMac = calMac.substring(0, 8);
        }
    };

    private String mac = null; //最终的mac
    private String oldMac = null; //传递过来的临时保存的mac
    private boolean isSuccess; // 是否成功
    private RelativeLayout payBackingLayout;// 圆圈样式
    private RelativeLayout paybackResultLayout;// 成功or失败样式
    private MyCountDown mc;
    private TextView countDown; // 倒计时
    private TextView transactionResult; // 交易结果
    private Button resultback;// 继续还款or确定
    /**
     * True from creation until a result screen shows or the network check fails. While it is true,
     * the back key only shows a notice.
     */
    private boolean sending = true;
    private CreditInfoForUpLoad infoForUpload;
    /**
     * Overwritten only once a reply has been decoded. It is saved before the approval check, so it
     * also holds the host's code on a refusal.
     */
    private String responseCode = "99"; // 响应码，IC卡脚本使用
    /**
     * Stays empty unless the decoded reply carries IC data. In that case processIcCard sends only
     * the 8A tag to the reader.
     */
    private String ICSystemRelated = ""; // 应答55域，IC卡使用
    /**
     * Volatile because the worker thread sets it and the countdown reads it on the main thread. It
     * becomes true for every outcome of sendTradeData, including exceptions.
     */
    private volatile boolean requestDone = false;
    // 全局handler
    private Handler handler = new Handler() {
        // Every outcome first clears sending and marks the repayment data and history in
        // AppContext for refresh. It also records the field 48 card number as the one to refresh.
        public void handleMessage(Message msg) {
            sending = false; //防按返回
            AppContext.needUpdatePayBackData = true; //需要更新还款数据标志
            AppContext.whichCardNo = AppContext.creditCardNoField48; // 记录当前卡号
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    isSuccess = true;
                    // The chip card step runs on its own thread and returns at once, so the
                    // success screen appears before the reader answers. If that step fails, a
                    // later TRADE_AFTER_FAILED replaces this screen.
                    tradeAfterProcess(); //IC卡执行脚本
                    tradeSuccessStatus();
                    // infoForUpload comes from the starting intent and may be null, in which case
                    // no upload service starts.
                    if (null != infoForUpload) {
                        Intent intent = new Intent(QPCCPBTrading.this, UpLoadCreditCardInfoService.class);
                        intent.putExtra("infoForUpload", infoForUpload);
                        startService(intent);
                    }
                    break;
                case TRADE_FAILED:
                    isSuccess = false;
                    // Only this failure case resets a chip card reader; TIME_OUT and both MAC
                    // cases leave its state as it is.
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.qpos.resetPosStatus();
                    }
                    // A message posted without text shows the failure screen with an empty reason.
                    String tradeErrorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(tradeErrorMsg);
                    break;
                case TIME_OUT:
                    isSuccess = false;
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    isSuccess = false;
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    isSuccess = false;
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                // Arrives after the success screen is already shown. Setting isSuccess to false
                // here makes the button and the back key just close the screen instead of opening
                // the search page.
                case TRADE_AFTER_FAILED:
                    isSuccess = false;
                    String tradeAfterErrorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(tradeAfterErrorMsg);
                    break;

                default:
                    break;
            }
        }
    };

    private static final int TRADE_SUCCESS = 0; // 交易成功
    private static final int TRADE_FAILED = -1;// 交易失败(外部错误信息）
    private static final int TIME_OUT = -2;// 交易超时
    private static final int MAC_ERROR_PHONE = -6; // mac校验错误
    private static final int MAC_ERROR_MSG8583 = -7; // 8583mac校验错误
    private static final int TRADE_AFTER_FAILED = -101; // IC卡脚本用命令执行错误


    /**
     * setupView must run before startBusiness, because the no-network path and the countdown write
     * to the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        setupView();
        startBusiness();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader object is shared: another screen may have set its own listener meanwhile.
        AppContext.qpos.initListener(listener);
    }

    /**
     * 给页面控件赋值
     */
    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultback = (Button) findViewById(R.id.result_back);

        Intent intent = getIntent();
        // 获取上传数据
        infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
        AppConfig2.logInfo("infoForUpload------" + (infoForUpload != null));

        resultback.setOnClickListener(this);
    }

    /**
     * 开始还款业务
     */
    private void startBusiness() {
        // Without a network, the failure screen shows at once and no countdown or thread starts.
        // mc stays null and requestDone stays false.
        if (Tools.isNetAvail(this)) {
            // This is a 60-second UI timeout that ticks once per second. It does not stop the send
            // thread. If it fires while the request is still in flight, it starts again and waits
            // for the reply.
            mc = new MyCountDown(60000L, 1000L); //开始计时
            mc.start();
            // The request runs off the main thread because both the network send and the MAC wait
            // block. Results come back only through handler.
            new Thread() {
                public void run() {
                    sendTradeData(); // 发送交易报文
                }
            }.start();
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送交易报文
     */
    private void sendTradeData() {
        try {
            // 8583消息体
            UnionPayBean unionPayBean = new UnionPayBean();

            // Only the PIN variants carry the PIN block and the security control info. A chip card
            // also adds its expiry date, sequence number, field 55 data and the three fixed codes
            // below, whether or not a PIN was entered.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // 磁条卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    //无密
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021"); //服务点输入方式码
                    unionPayBean.setPin(AppContext.pinBlock); //PIN
                    unionPayBean.setSecurityControlInfo("1000000000000000"); //安全控制信息
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                // IC卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    //无密
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

                // 卡片过期日期
                unionPayBean.setDateExpiration(AppContext.validity);
                // IC 卡序列号
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                // IC系统相关数据55域
                unionPayBean.setICSystemRelated(AppContext.field55);

                //网络管理信息码
                unionPayBean.setNetMngInfoCode("000");
                //终端能力
                unionPayBean.setTerminalAbility("5");
                //卡条件代码
                unionPayBean.setCardConditionCode("0");
            }
            // 交易金额
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); //受卡方系统跟踪号
            unionPayBean.setPosConditionCode("00"); //服务点条件码
            // 二磁道数据
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); //受卡方终端标识码
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); //受卡方标识码
            // 附加数据48域
            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
            //货币代码
            unionPayBean.setCurrencyCode("156");
            //交易处理码
            unionPayBean.setProcessCode("003000");
            //消息类型
            unionPayBean.setMsgTypeCode("22");
            //批次号
            unionPayBean.setBatchNo(AppContext.batchNo);

            // Only big-bank repayments carry a source batch number, and it is filled from
            // idNoForCCPB.
            if (AppContext.isBigBankCCPB) {
                //设置源批次号
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }

            // ExtendPayBean pairs the fields with CREDIT_CARD_PAY, which TransTypeMapping maps to
            // "0200". The encoder also receives this activity as its InteractWithPos.
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            // 设置交易类型
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

            // 编码8583报文
            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);

            // The request wraps the packed message with the device ID, login key, MAC key and
            // operator code taken from AppContext.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID(); // 设备内部唯一识别ID
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msg8583); // 设置请求8583
            printLog(requestTransBean);
            // 发送交易请求
            ResponseTransBean responseTransBean = new BusinessCCPBImpl().send(requestTransBean);
            // This is the transport-level code. Only "00" leads to decoding the returned 8583
            // message and checking its own response code.
            if ("00".equals(responseTransBean.responseCode)) {
                // 交易上送报文成功
                // 解析8583
                unionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = unionPayBean.getResponseCode();  //保存返回的响应码，IC卡使用
                if (unionPayBean.ICSystemRelated != null) {
                    ICSystemRelated = unionPayBean.ICSystemRelated;
                }
                if ("00".equals(unionPayBean.getResponseCode())) {
                    // 交易成功
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // 交易失败(返回码不为"00")
                    String responseMsg = AppContext.msgCodeMap.getByCode(unionPayBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, responseMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Transport codes "01" and "02" show the phone MAC text, but they go through
                // TRADE_FAILED. Unlike MAC_ERROR_PHONE, this path resets a chip card reader.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                // 交易上送报文失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
        } catch (TimeOutException e) {
            // Each exception type maps to its own handler code. Only the final catch-all goes
            // through TRADE_FAILED.
            AppConfig2.logError("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppConfig2.logError("Trading failed-2", e);
            // errorType 1 is the phone message MAC; any other value is treated as the 8583 MAC.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            // Any other failure, including one while encoding or decoding, ends as TRADE_FAILED
            // with the generic error text.
            AppConfig2.logError("Trading failed-2", e);
            // 交易失败(外部错误信息)
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        } finally {
            // Set in finally so that the countdown stops restarting, whatever the outcome.
            requestDone = true;
        }
    }

    /**
     * Writes the request's operator code and device ID, plus the AppContext values that identify
     * this repayment, as one info log line.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer logInfo = new StringBuffer();
        logInfo.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.idNoForCCPB)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount);

        AppConfig2.logInfo(logInfo.toString());
    }

    /**
     * 交易后的后续步骤
     */
    private void tradeAfterProcess() {
        // Magnetic stripe cards need no step after approval.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡处理
            processIcCard();
        }
    }

    /**
     * IC卡分支: an approval goes back to the card (8A "00" and the host's field 55).
     */
    private void processIcCard() {
        // Runs on a new thread because handler calls this on the main thread. When ICSystemRelated
        // is empty, the reader receives only the 8A tag.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.qpos.sendOnlineProcessResult("8A023030" + ICSystemRelated);
                } catch (Exception e) {
                    // An exception here replaces the success screen that is already shown with the
                    // device error and a notice to confirm the order.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    AppConfig2.logError("onlineDataProcess error:", e);
                }
            }

        }.start();
    }

    /**
     * 还款成功
     */

    private void tradeSuccessStatus() {
        // Cancelling the countdown stops its onFinish from later overwriting this result with the
        // timeout failure.
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
        // onClick chooses its action from isSuccess, not from this button text.
        resultback.setText("\u786e\u5b9a");
    }

    /**
     * 还款失败
     */
    private void tradeFailedStatus(String msg) {
        // Shared by every failure path: handler's failure codes, the no-network case and the
        // countdown's timeout.
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // A null or empty reason becomes "", so the formatted text never contains "null".
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        String resultMsg = getString(R.string.ccpb_pay_result_failed, msg);
        transactionResult.setText(resultMsg);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
        resultback.setText("\u7ee7\u7eed\u8fd8\u6b3e");
    }

    /**
     * 还款后点击按钮
     */
    public void onClick(View v) {
        // After success, the button opens the navigation screen on its search page and closes this
        // one. After any failure, it only closes this screen.
        if (v.getId() == R.id.result_back) {
            if (!isSuccess) {
                finish();
            } else {
                Intent intent = new Intent(QPCCPBTrading.this, UINavi.class);
                AppContext.whichPage = NaviPage.SEARCH;
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * 还款中屏蔽按键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed, so the volume panel never shows on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 不显示音量界面
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused while the request is out. Afterwards it does the same as the result
            // button.
            if (sending) {
                Tools.showNotify(this, getString(R.string.trading));
            } else {
                if (!isSuccess) {
                    finish();
                } else {
                    Intent intent = new Intent(QPCCPBTrading.this, UINavi.class);
                    AppContext.whichPage = NaviPage.SEARCH;
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called on the worker thread and blocks it. The encoder and decoder both receive this
     * activity as their InteractWithPos.
     */
    @Override
    public String generateMacWithPos(String dataToMac) {
        // The reader MACs the XOR block as its 16 ASCII hex digits; the answer arrives in the
        // listener, so this thread polls every 200 ms for a new value (about 20 seconds).
        byte[] block = QPOSUtil.ecb(Tools.hexString2ByteArray(dataToMac));
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(block), 5);
        int times = 0;
        // times runs from 0 to 100, so there are at most 101 sleeps of 200 ms, about 20.2 seconds,
        // before the loop gives up.
        while (times <= 100) {
            try {
                Thread.sleep(200);
                // A value equal to the last accepted mac counts as not yet arrived. For example,
                // on the first call mac is null, and when the listener stores "1A2B3C4D" it
                // differs from null, so it is taken.
                if (oldMac == null || oldMac.equals(mac)) {
                    times++;
                } else {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
            }
        }
        // If no new value arrives, the previous mac is returned, which is null on the first call.
        return mac;
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * 倒计时类
     *
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the value, so 59,999 ms left shows "59".
            long seconds = millisUntilFinished / 1000;
            countDown.setText(seconds + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (!requestDone) {
                start();
                return;
            }
            // Reached only when the request finished and no result cancelled the timer, as happens
            // for a transport code other than "00", "01", "02" or "10".
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

}
