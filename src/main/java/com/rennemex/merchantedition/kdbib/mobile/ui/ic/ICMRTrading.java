/*
 * Runs one mobile recharge payment as an Android screen, from the first checks through to a result
 * view. On creation it checks the network and the IC device link, then starts a 60 second
 * on-screen countdown and a worker thread. The worker builds a UnionPayBean from values held in
 * AppContext, encodes it, sends it through BusinessMRImpl and decodes the reply. Each outcome is
 * posted to a main-thread handler, which switches the screen to the result layout. The shared
 * sending flag blocks the back key and the countdown's timeout while a request is in flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import android.annotation.SuppressLint;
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

import com.elvotro.android.lib.Logger;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

/**
 * @Description：sjcz trading
 * **/
public class ICMRTrading extends Activity implements View.OnClickListener,InteractWithPos {
    /**
     * Result codes that the worker posts as msg.what; the handler turns each one into success or a
     * specific failure text.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int MAC_ERROR_PHONE=-6;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_AFTER_FAILED=-101;

    private RelativeLayout rl_sjcz;
    private ImageView imv_sjcz;
    private TextView tv_state;
    
    private TextView countDown;
    private TextView sjczResult;
    /**
     * Last mac returned by generateMacWithPos; a device result counts as new only when it differs
     * from this value.
     */
    private String mac = null;
    /**
     * Written by the device callback on whatever thread delivers it, and read by the polling loop
     * in generateMacWithPos.
     */
    private String oldMac = null;

    private ResponseTransBean responseTransBean;

    private RelativeLayout sjczSendingLayout;

    private RelativeLayout sjczResultLayout;
    /**
     * Both are copied from the decoded reply only on the inner "00" success path.
     */
    private String code39;
    private String icSystemRelatedData;
    
    @SuppressLint("HandlerLeak")
    private Handler handler;

    {
        // The no-argument Handler binds to the looper of the thread constructing the activity, so
        // messages sent from the worker thread run where views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                boolean flag_sending = false;
                // Every message clears sending first, so after any result the back key leaves the
                // screen instead of showing the trading toast.
                sending = flag_sending; // can back
                switch (msg.what) {
                    case MAC_ERROR_PHONE:
                        tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                        break;
                    case MAC_ERROR_MSG8583:
                        tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                        break;
                    case TRADE_SUCCESS:
                        tradeSuccessStatus();
                        break;
                    case TRADE_FAILED:
                        // A null obj becomes an empty string, which tradeFailedStatus formats as a
                        // blank reason.
                        tradeFailedStatus((String)(msg.obj == null? "" : msg.obj));
                        break;
                    case TRADE_AFTER_FAILED:
                        String msg_31 = msg.obj == null ? "" : (String)msg.obj;
                        tradeFailedStatus(msg_31);
                        break;
                    case TIME_OUT:
                        tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private MyCountDown countDownTimer;


    /**
     * Starts true so the back key is blocked until startBusiness either starts the worker or shows
     * a failure.
     */
    private boolean sending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        Logger.getInstance(ICMRTrading.class).setDebug(true);
        // Views must be bound before startBusiness, because its failure branches call
        // tradeFailedStatus, which writes to them immediately.
        setupView();
        startBusiness();
    }

    private void setupView()
    {
        sjczSendingLayout = (RelativeLayout)findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout)findViewById(R.id.sjcz_result_layout);
        
        rl_sjcz=(RelativeLayout)findViewById(R.id.rl_sjcz);
        countDown = (TextView)findViewById(R.id.second_change);
        sjczResult = (TextView)findViewById(R.id.sjcz_result_001);
        tv_state=(TextView)findViewById(R.id.tv_state);
        imv_sjcz=(ImageView)findViewById(R.id.imv_sjcz);
        
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     *@Description check net connect and data connect
     **/
    private void startBusiness()
    {
        // The network is checked before the device link; either failure clears sending and shows
        // its own message without starting the timer or the thread.
        if(MeTools.isNetAvail(ICMRTrading.this))
        {
            if(MeTools.checkBtLink(MeDevizeType.IC))
            {
                // 60 second limit with one tick per second. When it expires while the worker is
                // still waiting for a reply, the timeout is left to the network.
                countDownTimer = new MyCountDown(60 * 1000,1000);
                countDownTimer.start();
                sending = true; // can not back
                // Network and device work run off the main thread; anything that escapes
                // sendTradeData is reported as TRADE_FAILED with the ":E45" text.
                new Thread(){

                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,":E45");
                        }
                    }

                }.start();
            }
            else
            {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        }
        else
        {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     *@Description send data to mobile pay
     **/
    private void sendTradeData() {
        try {
            // Request fields come from AppContext; amount and trace number are set for every card
            // type.
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            
            // The card type picks the entry mode, and the pin block picks PIN handling: when it
            // equals the all-F string, no PIN fields are set. For example, an IC card with any
            // other pin block gets entry mode "051", capture code "12", the pin and security
            // control info.
            if("MAGNETIC_CARD".equals(AppContext.cardType))
            {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {

					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
            }else if("IC_CARD".equals(AppContext.cardType)){
            	if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
            	// Only IC cards carry PAN, expiry, card sequence number, field55 chip data and the
            	// IC condition codes.
            	unionPayBean.setPan(AppContext.debitCardNoField2);
            	unionPayBean.setDateExpiration(AppContext.validity);
            	unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            	unionPayBean.setICSystemRelated(AppContext.field55);
            	unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
            	unionPayBean.setCardConditionCode("0");//IC卡条件码

            }
            // These fields are common to both card types; a cardType matching neither string gets
            // only these, with no entry mode.
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // The recharge phone number travels in additional data field 48.
            unionPayBean.setAdditionalData48(AppContext.phonenumber); // set phone number
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("002000");
           
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            //assemble ExtendPayBean
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);
            // This activity is passed as the InteractWithPos implementation, whose method shown
            // here is generateMacWithPos.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
            MeA.i("sendData length:"+sendData.length);
            RequestTransBean requestBean = new RequestTransBean();
            // Device id and session keys accompany the encoded message in the transport request.
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(sendData);
            MeA.i("ccpb trading send..");
            // Blocks this worker thread until a reply arrives or an exception is thrown.
            ResponseTransBean responseTransBean =  new BusinessMRImpl().send(requestBean);
            MeA.i("mobile recharge trading receive,responseTransBean.responseCode:"+responseTransBean.responseCode);
            // Two levels of response code are checked. Outer "00" with inner "00" means success;
            // outer "00" with inner "A0", or outer "08", opens InitializationIC; outer "01"/"02"
            // shows the phone mac error; outer "10" or any other value shows the timeout text.
            if("00".equals(responseTransBean.responseCode))
            {
                UnionPayBean unionPayBean1 = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                if("00".equals(unionPayBean1.responseCode))
                {
					handler.sendEmptyMessage(TRADE_SUCCESS);
					icSystemRelatedData = unionPayBean1.ICSystemRelated;
					code39 = unionPayBean1.responseCode;
				}
				else if ("A0".equals(unionPayBean1.getResponseCode())) {
					// No handler message is sent on this path; the activity hands over to
					// InitializationIC and finishes.
					startActivity(new Intent(this, InitializationIC.class));
					finish();
				} else {
					// Any other inner code is mapped to display text through the message code map
					// under the RCG type.
					String msgCode = AppContext.mEMsgCodeMap.getByCode(unionPayBean1.getResponseCode(), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler,TRADE_FAILED,msgCode);
                }
            }
            else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_phone_mac));
            }
            else if("10".equals(responseTransBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
            else if ("08".equals(responseTransBean.responseCode)) {
				startActivity(new Intent(this, InitializationIC.class));
				finish();
            }
            else
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
            
        } catch (TimeOutException ex) {
            MeA.e("Trading failed-2", ex);
            UIHelper.sendMsgToHandler(handler,TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler,MAC_ERROR_PHONE);
            }else{
                UIHelper.sendMsgToHandler(handler,MAC_ERROR_MSG8583);
            }
        } catch (Exception ex) {
            MeA.e("Trading failed-2", ex);
            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_other_code));
        }
    }

    /**
     *@Description sjcz trade is successful
     **/
    private void tradeSuccessStatus()
    {
        // Cancelling the timer stops later ticks and prevents onFinish from replacing the success
        // view with a timeout.
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     *@Description sjcz trade failed
     **/
    private void tradeFailedStatus(String reason) {
    	 // The same teardown as success: clearing sending and cancelling the timer keep onFinish
    	 // from firing a second failure over this one.
    	 sending = false;
         if (countDownTimer != null) {
             countDownTimer.cancel();
         }

        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // A null or empty reason is formatted as "", so the failure template still renders.
        String errorDetail = getString(R.string.cz_result_failed,TextUtils.isEmpty(reason)?"":reason);
        // The failure icon is set as both background and image source.
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setText(errorDetail);
        imv_sjcz.setImageResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
        
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // Resets the IC device before returning to the recharge screen, so the next swipe
            // starts from a reset reader.
            case R.id.swipe_continue:
                startActivity(new Intent(ICMRTrading.this,MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.IC); // in case trading failed
                finish();
                break;
            case R.id.result_back:
                Intent intent = new Intent(ICMRTrading.this,MeUINavi.class);
                // The page selector must be set before MeUINavi starts, so it opens on the TOOL
                // page; the back key path below does the same.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
    
    @Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
      
		 // Volume keys are consumed so they have no effect on this screen.
		 if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {  
		        return true;  
		      
		    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {  
		        return true;  
		      
		    }
    	 // Back is always consumed. While sending, it only shows a toast; otherwise it navigates
    	 // like the result_back button.
    	 if(KeyEvent.KEYCODE_BACK  == keyCode)
         {
             if(sending)
             {
                MeTools.showToast(ICMRTrading.this, getString(R.string.trading));
             }
             else
             {
                 Intent intent = new Intent(ICMRTrading.this,MeUINavi.class);
                 AppContext.mEWhichPage = MeNaviPage.TOOL;
                 startActivity(intent);
                 finish();
             }
             return true;
         }
         return super.onKeyDown(keyCode, event);
	}

    /**
     * The counter
     * **/
    class MyCountDown extends CountDownTimer
    {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 59999 ms remaining shows "59".
            long tempSecond = millisUntilFinished / 1000;

            countDown.setText(tempSecond + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached only when sending is already false at expiry; it then shows the network
            // timeout failure.
            tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }
    }

    @Override
    public String generateMacWithPos(String mac1) {
        // Sixteen hex zeros are appended to mac1 before hex-to-byte conversion. The device answers
        // asynchronously, and onError only logs, which leaves oldMac unchanged.
        AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(mac1 + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int i, String s) {
                MeA.i("计算mac失败:" + i + "," + s);
            }

            @Override
            public void onCalcMacSucc(byte[] bytes) {
                try {
                    // US-ASCII is a charset every Java platform must support, so the empty catch
                    // is not reached in practice.
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                MeA.i("get mac:" + oldMac);

            }
        });
        // poll until the device callback delivers a new mac; interrupted waits are not counted
        for (int i = 0; i <= 100; ) {

            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;

            } catch (InterruptedException e) {
                // An interrupted sleep clears sending and does not advance i, so the wait is
                // extended.
                sending = false;
            }

        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onDestroy() {
        // A reply that arrives after destruction finds handler null.
        handler = null;
        super.onDestroy();
    }
    
    
}
