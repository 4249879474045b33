/*
 * Runs one mobile recharge payment for a card already read by a Bluetooth card reader. On create
 * it checks the network and the reader link, then starts a 60-second countdown. A worker thread
 * builds an ISO 8583 request from values held in AppContext, sends it and decodes the reply. The
 * worker only posts a result code to the handler, which runs on the main thread and swaps the
 * sending layout for a success or failure layout. The shared sending flag keeps the back key from
 * closing the screen while a request is in flight, and the card reader computes the MAC and later
 * gets the IC reply data.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessMRImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;

/**
 * Implements InteractWithPos so that PosMessageEncoder, which is given this activity during
 * encoding, can call back into it for a MAC.
 */
public class LDMRTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes posted to the handler; TRADE_AFTER_FAILED is displayed exactly like
     * TRADE_FAILED.
     */
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int TIME_OUT = -2;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_SUCCESS = 0;
    /**
     * Response code of the decoded reply, kept so tradeSuccessProcess can pass it to the IC card
     * as the authorisation response code.
     */
    private String code39;
    private TextView countDown;
    /**
     * IC system-related data from the decoded reply, converted to bytes and handed back to the
     * reader for an IC card.
     */
    private String icCardData;
    private ImageView imv_sjcz;
    private MyCountDown countDownTimer;
    private ResponseTransBean responseTransBean;
    private RelativeLayout rl_sjcz;
    private TextView sjczResult;
    private RelativeLayout sjczResultLayout;
    private RelativeLayout sjczSendingLayout;
    private TextView tv_state;

    /**
     * The MAC last returned to the encoder; oldMac is written by the reader callback, and a new
     * MAC counts as arrived only when oldMac differs from this value.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * True while a request may still be in flight; set false by every result path so the back key
     * can close the screen.
     */
    private boolean sending = true;
    /**
     * Created on the main thread, so messages posted from the worker are handled on the UI thread
     * where views may be changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            // Any result ends the sending state before the screen is updated.
            sending = false;
            switch (message.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure may carry a display string in obj; without one an empty string is
                    // used.
                    String msgCodeExt = "";
                    if (message.obj != null) {
                        msgCodeExt = (String) message.obj;
                    }
                    tradeFailedStatus(msgCodeExt);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_AFTER_FAILED:
                    msgCodeExt = "";
                    if (message.obj != null) {
                        msgCodeExt = (String) message.obj;
                    }
                    tradeFailedStatus(msgCodeExt);
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        setupView();
        // Views must be bound before startBusiness, because its failure branches update them at
        // once.
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = findViewById(R.id.sjcz_result_layout);
        rl_sjcz = findViewById(R.id.rl_sjcz);
        countDown = findViewById(R.id.second_change);
        sjczResult = findViewById(R.id.sjcz_result_001);
        tv_state = findViewById(R.id.tv_state);
        imv_sjcz = findViewById(R.id.imv_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);

    }

    private void startBusiness() {
        // Without network or a linked M35 or LD18 reader, no request is sent and the failure
        // screen is shown directly on the main thread.
        if (MeTools.isNetAvail(this)) {
            //通信设备
            if (MeTools.checkBtLink(MeDevizeType.M35) || MeTools.checkBtLink(MeDevizeType.LD18)) {
                //开启倒计时
                countDownTimer = new MyCountDown(60000, 1000);
                // The timer runs alongside the request; every result path cancels it, so onFinish
                // only fires if no result arrived within 60 seconds.
                countDownTimer.start();
                sending = true;
                // The network call and the reader MAC wait both block, so they run off the main
                // thread.
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Anything escaping sendTradeData is reported as a generic failure
                            // tagged ":E45".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // The entry mode code depends on card type and on whether the pin block equals the
            // all-F value; only in the other case are the PIN and security control info set.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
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
                // IC cards also carry PAN, expiry, card sequence number and the field 55 chip data
                // collected during card reading.
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
                MeA.i("23---IC card fields set");

            }
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("002000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            ExtendPayBean bean = new ExtendPayBean();
            bean.setUnionPayBean(unionPayBean);
            bean.setTransType(TransType.MOBILE_CHARGE);

            // Encoding passes this activity, so MAC generation happens inside this call through
            // generateMacWithPos and may block it for up to about 20 seconds.
            byte[] msg8583 = PosMessageEncoder.encoding(bean, this);

            MeA.i("sendData-LDdddddddd--length:" + (msg8583 == null ? 0 : msg8583.length));

            // The 8583 bytes are wrapped with device and session keys from AppContext before going
            // to the server.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msg8583);

            MeA.i("ccpb trading send..");
            responseTransBean = new BusinessMRImpl().send(requestTransBean);
            MeA.i("联迪手机充值返回值-----:" + responseTransBean.responseCode);
            MeA.i("联迪手机充值返回值-2----:" + requestTransBean.operatorCode);

            // Two response codes are checked: the outer one from the server transport and, only
            // when that is "00", the one inside the decoded 8583 reply.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean beanRecive = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                if ("00".equals(beanRecive.responseCode)) {
                    icCardData = beanRecive.ICSystemRelated;
                    code39 = beanRecive.responseCode;
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // A non-"00" reply code is turned into display text through the RCG code map.
                    String currentStatus = AppContext.mEMsgCodeMap.getByCode(beanRecive.getResponseCode(), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, currentStatus);
                }
            } else if ("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // MacCheckException errorType 1 is reported as a phone MAC error; any other type as an
            // 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Runs on the main thread via the handler; starts the IC follow-up, shows the success layout
     * and stops the countdown.
     */
    private void tradeSuccessStatus() {
        tradeSuccessProcess();
        AppContext.DisplayDev("交易成功");
        sending = false;
        //停止倒计时
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Also calls tradeSuccessProcess, then shows the failure layout; an empty or null msgCode is
     * formatted into cz_result_failed as "".
     */
    private void tradeFailedStatus(String msgCode) {
        tradeSuccessProcess();
        AppContext.DisplayDev("交易失败");
        sending = false;
        //停止倒计时
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        String msg4Display = getString(R.string.cz_result_failed, TextUtils.isEmpty(msgCode) ? "" : msgCode);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setText(msg4Display);
        tv_state.setVisibility(View.INVISIBLE);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Used only when the countdown ends after a response code was received: shows the OK result
     * text with msgCode as a status line and hides the result icon.
     */
    private void tradeFailedStatusCZZ(String msgCode) {
        AppContext.DisplayDev("充值中...");
        sending = false;
        //停止倒计时
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        String msg4Display = TextUtils.isEmpty(msgCode) ? "" : msgCode;
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(msg4Display);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.result_back:
                finish();
                break;

            case R.id.swipe_continue:
                // Going on to a new recharge opens the recharge screen, resets the M35 reader and
                // closes this one.
                startActivity(new Intent(this, MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.M35);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        // Back only closes the screen once sending is false; during a request it shows a toast
        // instead.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String generateMacWithPos(String mac8583Base64) {
        // A fixed 16-character hex suffix is appended before the hex string is turned into bytes
        // for the reader.
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(mac8583Base64 + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {

            @Override
            public void onError(int i, String s) {
                MeA.i("计算mac失败:" + i + "," + s);
            }

            @Override
            public void onCalcMacSucc(byte[] calcMacData) {

                try {
                    // The reader returns the MAC as bytes, stored as an ASCII string for the
                    // polling loop below.
                    oldMac = new String(calcMacData, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }
        });
        // poll until the reader callback delivers a new MAC
        int sleepCnt = 0;
        // Polls every 200 ms for at most 101 checks, about 20.2 seconds; for example, a callback
        // arriving after 1 second is seen on the fifth check.
        while (sleepCnt <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A value equal to the MAC returned last time is treated as not yet delivered, so
                // each call waits for a different MAC.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                } else {
                    sleepCnt++;
                }
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        MeA.i("generate mac: " + mac);
        // If no new MAC arrives in time, the previous MAC is returned, or null on the first call.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler drops the activity's reference to it once the screen is destroyed.
        handler = null;
        super.onDestroy();
    }

    private void tradeSuccessProcess() {
        // Only IC card transactions hand reply data back to the reader; for magnetic cards this
        // does nothing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        // Builds the online data from code39 and icCardData on a separate thread,
                        // so the main-thread callers that reach this method are not held up by the
                        // reader.
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(MeTools.getBytes(code39));
                        byte[] result = MeTools.toByteArray(icCardData);
                        onlineData.setOnlineData(result);
                        MeA.i("responseCode:" + code39);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                    }
                }

            }.start();
        }
    }

    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        // Sends the host reply to the reader; once the result holds IC card data, the PBOC flow on
        // the reader is stopped.
        AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                if (result.getICCardData() != null) {
                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                        @Override
                        public void onPBOCStopSuccess() {
                            MeA.i("emv end..");
                        }

                        @Override
                        public void onError(int i, String s) {
                        }
                    });
                }
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }
    /**
     * Counts down in whole seconds on the countDown view, while the request runs, and decides what
     * to show if time runs out.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, e.g. 59400 ms left shows "59".
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // The pending status with the customer service hint is shown only if a response with a
            // non-empty code was received; otherwise the screen stays as it is.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }
    }
}
