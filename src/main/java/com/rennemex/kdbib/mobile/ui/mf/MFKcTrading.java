/*
 * Runs one card purchase against the host and sends the outcome to the signature screen or the
 * failure screen. onCreate starts a 60-second on-screen countdown and a worker thread. That thread
 * builds an ISO 8583 purchase message from values held in AppContext, encodes it with this
 * activity as the InteractWithPos callback, sends it and decodes the reply. Every outcome is
 * posted as a message code to handler, which runs on the main thread, clears the sending flag and
 * picks the next step. For chip cards, the host reply goes back to the card device before the
 * signature screen opens, and the card data it returns is reduced to a field 55 for signing.
 */
package com.rennemex.kdbib.mobile.ui.mf;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSign;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MFKcTrading extends BasicActivity implements View.OnClickListener, InteractWithPos{

    /**
     * Hex of the card data the device returns after online processing; makeSignIC55 parses it.
     */
    private String TCvalue;
    /**
     * Field 55 for the signature screen. It stays null or empty when the device gives no card data
     * or parsing fails, and beginSignProcess then falls back to AppContext.field55.
     */
    private String field55ForSign;
    /**
     * Message codes posted to handler. The derived values are TRADE_SUCCESS 100, TRADE_FAILED
     * -100, TRADE_AFTER_FAILED -101 and TIME_OUT -200, so all seven codes are distinct.
     */
    private static final int MAC_ERROR_PHONE = -600;//手机端MAC校验错误
    private static final int MAC_ERROR_MSG8583 = -700;//8583报文校验错误
    private static final int START_SIGN = 300;// 开始签名
    private static final int TRADE_SUCCESS = START_SIGN - 200;// 交易成功
    private static final int TRADE_FAILED = START_SIGN - 400;// 交易
    private static final int TRADE_AFTER_FAILED = START_SIGN - 401;// 交易
    private static final int TIME_OUT = START_SIGN - 500;// 交易超时
    private String ICSystemRelated;
    /**
     * Host response code from the decoded reply. It keeps its initial value when no reply is
     * decoded, and it is handed to the card device on both success and failure.
     */
    private String responseCode="99";
    /**
     * True while the host request may still be in flight. Every handler message clears it, and so
     * does the failure path. While it is true, the back key is refused and the end of the
     * countdown does not close the screen.
     */
    private boolean sending = true;
    /**
     * Last MAC that generateMacWithPos returned; a device result counts as new only when it
     * differs from this value.
     */
    private String mac=null;
    
    /**
     * Written by the device callback in generateMacWithPos and read by its polling loop on another
     * thread.
     */
    private String oldMac=null;
    /**
     * Runs on the main thread after TRADE_SUCCESS. Chip cards first go through the device's online
     * data processing, which ends by posting START_SIGN. Other cards open the signature screen at
     * once.
     */
    private void tradeSuccessProcess(){
        if("IC_CARD".equals(AppContext.cardType)){
            new Thread(){
                public void run() {
                    try {
                        // Gives the device the host's response code and the chip data from the
                        // host reply so the card can finish the chip transaction.
                        PBOCOnlineData onlineData= new PBOCOnlineData();
                        onlineData.setAuthRespCode(responseCode);
                        onlineData.setOnlineData(ICSystemRelated);
                        AppConfig2.logInfo("responseCode:"+responseCode+"ICSystemRelated:"+ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    }catch(Exception e){
                       // Any exception still leads to the signature screen, which then uses the
                       // fallback field 55.
                       UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }   
                }
            }.start();
            
        }else{
           beginSignProcess();
        }
    }
    
   /**
    * Every callback branch here ends by posting START_SIGN, so the signature screen opens whether
    * the device succeeds, fails or returns no data. Only the branch with card data fills TCvalue
    * and field55ForSign first.
    */
   private  void onlineProcessSucc(PBOCOnlineData onlineData){ 
       AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener(){
            //联机数据处理回调函数
            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] iccarddata=result.getICCardData();
                if(null==iccarddata){
                   UIHelper.sendMsgToHandler(handler, START_SIGN);
                }else{
                    String cardScript=ISO8583Utile.bytesToHexString(iccarddata);
                    // TCvalue must be set before makeSignIC55 is called, because that method
                    // parses it.
                    MFKcTrading.this.TCvalue=cardScript;
                    // The device's card session is stopped after this, and both stop outcomes post
                    // START_SIGN, so the signature step waits for the stop call to answer.
                    MFKcTrading.this.field55ForSign=makeSignIC55();
                    //结束读卡  停止读卡
                    AppContext.mfapi.MfPBOCStop(new PBOCStopListener() {
                        @Override
                        public void onPBOCStopSuccess() {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int i, String s) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }    
            }
            
            //联机数据处理过程出错
           @Override
            public  void onError(int errorCode, String errorMessage) {
               UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        }); 
   }
    
   /**
    * Builds a TLV string from nine tags of TCvalue, in a fixed order and mostly with fixed
    * lengths. A missing tag makes get return null, so the next call throws. The catch then logs,
    * and the method returns the empty string, never a partial result.
    */
   private String makeSignIC55(){
       
       //从TC数据中取部分tag组装签名用的55域，解析出错时返回空串
       String sign55 = "";
       try {
           StringBuilder sb = new StringBuilder();
           // Throws when TCvalue is null or not valid TLV, which also ends in the empty result.
           Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);
           
           TlvModel t9F26 = map.get("9F26");
           sb.append("9F2608").append(t9F26.getValue());
           
           TlvModel t95 = map.get("95");
           sb.append("9505").append(t95.getValue());
           
           sb.append("4F");
           
           // The 4F value is treated as text and its characters' bytes are hex-encoded. Its length
           // byte is the hex digit count of that encoding: a 5-character value gives 10 hex
           // digits, so the length written is 0A.
           String hex4F = ISO8583Utile.bytesToHexString(map.get("4F").getValue().getBytes());
           String len4F = Integer.toHexString(hex4F.length()).toUpperCase();
           len4F = ISO8583Utile.StringFillLeftZero(len4F, 2);
           sb.append(len4F).append(hex4F);

           // 5F34 goes through StringFillLeftZero with width 4 to match the fixed length 02
           // written before it, as the 4F length does with width 2.
           String x5F34 =  map.get("5F34").getValue();
           sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(x5F34, 4));
           
           // The values of 9B, 9F36, 82 and 9F37 are appended as stored behind fixed lengths; they
           // are not compared with those lengths.
           String x9B =  map.get("9B").getValue();
           sb.append("9B02").append(x9B);
           
           TlvModel t9F36 = map.get("9F36");
           sb.append("9F3602").append(t9F36.getValue());
           
           TlvModel t82 = map.get("82");
           sb.append("8202").append(t82.getValue());
           
           TlvModel t9F37 = map.get("9F37");
           sb.append("9F3704").append(t9F37.getValue());
           
           sb.append("50");
           String x50 = map.get("50").getValue();
           int len = x50.length();
           // The 50 length is the value's hex digit count halved and rounded up, then written in
           // hex. For example, 15 digits give 8, written 08, and 32 digits give 16, written 10.
           len = len % 2 == 0 ? len / 2 : len / 2 + 1;
           String hexString = Integer.toHexString(len).toUpperCase();
           sb.append(ISO8583Utile.StringFillLeftZero(hexString, 2)).append(x50);

           sign55 =  sb.toString();
       } catch (Exception e) {
           AppConfig2.logError("TC value error data:" + TCvalue);
       }
       AppConfig2.logInfo("field55 for sign:"+sign55);
       return sign55;
   }

    /**
     * Runs on the worker thread started in startBusiness. Builds the purchase request, sends it
     * with the session keys from AppContext, and posts an outcome code to handler on each path;
     * the catches below map exceptions to codes.
     */
    private void sendTradeData() {
        ExtendPayBean extend = new ExtendPayBean();
        UnionPayBean union = new UnionPayBean();
        extend.setTransType(TransType.PURCHASE);
        union.setProcessCode("000000");// 处理码
        union.setAmount(AppContext.amount);// 金额
        union.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 流水号
        
        // Stays true for magnetic cards and for any other card type; only chip cards set it false
        // and get the chip fields below. A card type that is neither magnetic nor chip gets no
        // entry mode, PIN or chip fields.
        boolean sameToSwiper = true;
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // An all-F PIN block takes the no-PIN branch. Any other value is sent as the PIN
            // together with the security control information.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 刷卡(无PIN)
                union.setPosEntryModeCode("022");
            } else {
                // 刷卡(有PIN)
                union.setPosEntryModeCode("021");
                union.setPin(AppContext.pinBlock);
                union.setSecurityControlInfo("2000000000000000");
            }
        }else if ("IC_CARD".equals(AppContext.cardType)) {
            sameToSwiper = false;
             if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                 // 插卡(无PIN)
                 union.setPosEntryModeCode("052");
             } else {
                 // 插卡(有PIN)
                 union.setPosEntryModeCode("051");// 服务点输入码
                 union.setPosPinCaptureCode("12");// 服务点PIN获取码
                 union.setPin(AppContext.pinBlock);// 个人标示码
                 union.setSecurityControlInfo("2000000000000000");// 安全控制信息
             }
         }
        union.setPosConditionCode("00");// 服务点条件码

        union.setTrack2(AppContext.track2Data);// 二轨数据
        // Chip-only fields: card number, expiry, sequence number and the field 55 read from the
        // card. beginSignProcess also uses that field 55 as its fallback.
        if (!sameToSwiper) {
            union.setPan(AppContext.debitCardNoField2);// 帐号
            union.setDateExpiration(AppContext.validity);// 帐号有效期/ 有效期
            union.setCardSequenceNumber(AppContext.panSerial);// 卡序列号
            union.setICSystemRelated(AppContext.field55); //ic系统相关数据
            union.setNetMngInfoCode("000");// 网络管理信息码
            union.setTerminalAbility("5");// 终端能力
            union.setCardConditionCode("0");// IC卡条件代码  
        }

        union.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端ID
        union.setCardAcceptorId(AppContext.getStoreCode());// 商户ID
        // 156 is the ISO 4217 numeric currency code for the Chinese yuan.
        union.setCurrencyCode("156");// 货币代码

        // 以下是设置可变的报文
        union.setMsgTypeCode("22");
        union.setBatchNo(AppContext.batchNo);
        union.setOperator("01 ");// 可变
        union.setCustomField632(AppContext.getLocateData());
        extend.setUnionPayBean(union);

        try {
            // Passing this activity gives the encoder access to generateMacWithPos, which blocks
            // the calling thread while it polls the device for a MAC.
            byte[] msg8583=PosMessageEncoder.encoding(extend, MFKcTrading.this);
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(msg8583);
            BusinessKcAccountImol business = new BusinessKcAccountImol();
            // timeTrace holds the start time before send and the elapsed milliseconds after it. If
            // send throws, it keeps the start time.
            AppContext.timeTrace=System.currentTimeMillis();  
            ResponseTransBean responseBean = business.send(requestBean);
            AppContext.timeTrace=System.currentTimeMillis()-AppContext.timeTrace;  
            
            // Two codes are checked: the transport code on responseBean and the ISO 8583 code
            // inside the decoded reply. Only 00 at both levels counts as success.
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean bean = PosMessageDecoder.decoding(responseBean.msg8583, MFKcTrading.this);
                responseCode = bean.responseCode;
                ICSystemRelated=bean.ICSystemRelated;
                
                if ("00".equals(responseCode)) {

                    dateSettlement = bean.getDateSettlement();
                    // The settlement date and reference number fall back to fixed literals when
                    // the reply lacks them, so beginSignProcess never joins a null into uniqueSrc.
                    dateSettlement = dateSettlement==null?"1111":dateSettlement;
                    
                    retrievalReferenceNumber = bean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber==null?"203671381757":retrievalReferenceNumber;
                    
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String msgError = AppContext.msgCodeMap.getByCode(responseCode,CodeType.TRANS);
                    AppConfig2.logInfo("debug-98 errorMsg:" + msgError);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msgError);
                }
            } else if("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)){
                // Transport codes 01 and 02 are reported with the phone MAC message; any other
                // non-00 transport code gets the generic message.
                AppConfig2.logError("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }else{
                AppConfig2.logError("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {
            AppConfig2.logError("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);// net-work error
        } catch (MacCheckException e) {
            AppConfig2.logError("Trading-3", e);
            // errorType 1 selects the phone MAC message; any other type selects the 8583 MAC
            // message.
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);//phone error
            }else{
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);//8583 error
            }     
        } catch (Exception e) {
            AppConfig2.logError("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Ends the screen on failure. It stops the countdown so its finish cannot fire later, opens
     * the result screen in fail state with errMsg, and finishes this activity. The failure codes,
     * tradeFailedProcess and the early checks in startBusiness all end here.
     */
    private void tradeFailedStatus(String errMsg) {
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
        }

        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        MFKcTrading.this.finish();
    }

    /**
     * Opens the signature screen and finishes this one. For chip cards it passes field55ForSign,
     * or AppContext.field55 when that is null or empty, for example after a device error or a
     * parse failure in makeSignIC55.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, MFSign.class);
        if("IC_CARD".equals(AppContext.cardType)){
            if(TextUtils.isEmpty(field55ForSign)){
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        
        // uniqueSrc joins the settlement date and the reference number; a 4-character date and a
        // 12-character reference give a 16-character key.
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        intent.putExtra("activity_flag", "kc");
        startActivity(intent);
        MFKcTrading.this.finish();
    }

    /**
     * Drives the seconds display. onTick shows whole seconds left, truncated, so 59999 ms shows
     * 59.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long log = millisUntilFinished / 1000;
            second.setText("" + log);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null)
                mc.cancel();
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));// 超时
        }
    }

    /**
     * Created only when the network and device checks pass, so it can be null on the failure
     * paths, which check it before cancelling.
     */
    private MyCountDown mc;
    private TextView countDown, second;
    private String dateSettlement;
    private String retrievalReferenceNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);

        setupView();

        startBusiness();
    }

    /**
     * Checks the network first, then the card device link. Either failure goes straight to the
     * result screen without starting the countdown or the request.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if(Tools.checkBtLink(DevizeType.MF)) {
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();

                // Set before the thread starts, so the back key and the countdown end see a
                // request in flight from the first moment.
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Fallback for anything that escapes sendTradeData; the code text is
                            // shown as the failure message.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED , ":E45");
                        }
                    }
                }.start();
            }else{
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }

    }

    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.swipe_continue:
            // VIP flags S and Y pass the VIP content to the consume screen; the back key makes the
            // same choice.
            if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                Intent intent = new Intent(this, ConsumeScreen.class);
                intent.putExtra("content", AppContext.getVipContent());
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ConsumeScreen.class));
            }
            finish();
            break;
        case R.id.contact:
            ContactDialog contact = new ContactDialog(this,R.style.check_device_dialog);
            contact.show();
        }
    }

    /**
     * Runs on the main thread. Clearing sending on every message lets the back key work and lets
     * the end of the countdown close the screen from then on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
            case TRADE_SUCCESS:
                tradeSuccessProcess();
                break;
            case TRADE_FAILED:
                // TRADE_FAILED goes through tradeFailedProcess so that chip cards notify the
                // device; TRADE_AFTER_FAILED skips that step and only shows the failure.
                String failMsg = msg.obj == null?"":(String)msg.obj;
                tradeFailedProcess(failMsg);
                break;
            case MAC_ERROR_PHONE:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case MAC_ERROR_MSG8583:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;    
            case TRADE_AFTER_FAILED:
                tradeFailedStatus(msg.obj == null?"":(String)msg.obj);
                break;
            case TIME_OUT:
                tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                break;
            case START_SIGN:
                beginSignProcess();
                break;    
            default:
                break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed. Back is refused with a toast while a request is in flight;
        // otherwise it returns to the consume screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                MFKcTrading.this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference on destroy, so posts made after that by worker threads or
        // device callbacks pass a null handler to UIHelper.
        handler = null;
        super.onDestroy();
    }
    
    /**
     * For chip cards, a separate thread first gives the device the host's response code so it can
     * close the chip transaction. The failure screen opens right away without waiting for that.
     * Only an exception from that call posts a further TRADE_AFTER_FAILED.
     */
    private  void tradeFailedProcess(final String errMsg){  
        if("IC_CARD".equals(AppContext.cardType)){
            new Thread(){
                public void run() {
                    try {
                       final  PBOCOnlineData onlineData=new PBOCOnlineData();
                       AppConfig2.logError("-=-=-=-=-=-=error:"+responseCode);
                       onlineData.setAuthRespCode(responseCode);
                       AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                           @Override
                           public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                           }
                        
                           //联机数据处理过程出错
                           @Override
                            public  void onError(int errorCode, String errorMessage){
                               AppConfig2.logInfo("arg1++++++=="+errorMessage);
                            }
                       });               
                    }catch(Exception e){
                        AppConfig2.logError("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED ,getString(R.string.transaction_error));
                    }
                }
            }.start();
        }
        sending = false;
        tradeFailedStatus(errMsg);
        
        if (mc != null) {
            mc.cancel();
        }
    }
    
    
    /**
     * Takes hex data and appends 16 zero hex digits, which are 8 zero bytes, before sending it to
     * the device. The device answers through a callback, so the method polls every 200 ms for up
     * to 101 rounds, about 20 seconds. It returns the first MAC that differs from the last one
     * returned; if none arrives, it returns the previous value of mac, which is null on the first
     * call.
     */
    @Override
    public String generateMacWithPos(String dataString){
        AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(dataString+"0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] data) {
                try {
                    oldMac = new String(data, "US-ASCII");  
                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void onError(int count, String detail) {
            } });
        
        
        // 轮询等待设备回调返回新的MAC
        int timeCount =0;
        while(timeCount<=100){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt skips the count increment, so interrupted rounds do not shorten the
                // wait.
                continue;
            }
            // Comparing with the last returned MAC keeps a result left over from an earlier call
            // from being returned again.
            if(oldMac!=null && !oldMac.equals(mac)){
                mac = oldMac;
                break;
            }
            timeCount++;
        }  
        return mac;   
    }
    
    /**
     * Decides whether base-station data goes out, at most once per time band of the day. The
     * stored last-send time holds a date and a time separated by a space, and it is compared with
     * today's date and with 06:00, 12:00 and 18:00. Every true result first stores the current
     * time as the new last-send time.
     */
    private  boolean needSendBaseStationInfo(){ //如果返回false不发送基站定位信息
        String dbSendDate=AppContext.getLastLocateTime();
        AppConfig2.logInfo("field63 sendTime:"+dbSendDate);
        
        if("".equals(dbSendDate)){//如果未传过
           AppContext.setLastLocateTime(this);
           AppConfig2.logInfo("no send time saved! sending..");
           return true;
        }else{
            
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String mydate = format.format(new Date());
            // A different date, such as the first call of a new day, always sends.
            String ds=dbSendDate.split(" ")[0];
            if(!mydate.equals(ds)){//如果不是当天发的
                AppContext.setLastLocateTime(this);
                AppConfig2.logInfo("no current day! sending..");
                return true;
            }
            
            format = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date lastTime = null;
            Date currentTime = null;
            Date max = null;
            Date middle = null;
            Date min = null;
            
            try {
                // Only times of day are compared. The current time is formatted and parsed back so
                // that it lands on the same base day as the band limits.
                lastTime = format.parse(dbSendDate.split(" ")[1]);  //发送时间
                currentTime = format.parse(format.format(new Date())); //当前时间
                max = format.parse("18:00:00");
                middle = format.parse("12:00:00");
                min = format.parse("06:00:00");
            } catch (ParseException e) {
                AppConfig2.logError("Trading-6",e);
            }
            // If parsing fails, lastTime or max stays null, and this line throws a
            // NullPointerException.
            if (max.compareTo(lastTime) == -1){ //如果发送时间>18点 则本天不再发送
                 AppConfig2.logInfo("send time > 18:00!");
                 return false;
            }else if(middle.compareTo(lastTime) == -1){//发送时间是[12,18]之间
                // Example: a last send at 13:30 with the time now 18:10 sends and stores the new
                // time; at 17:59 nothing is sent.
                if(max.compareTo(currentTime) == -1 ){//当前时间>18:00
                   AppContext.setLastLocateTime(this);
                   AppConfig2.logInfo("send time 12:00 - 18:00 and now time > 18:00 sending..");
                   return true; 
                }else{
                    AppConfig2.logInfo("send time 12:00 - 18:00 and now time < 18:00");
                    return false;
                }
            }else if(min.compareTo(lastTime) == -1){//发送时间是[6,12]之间
                if(middle.compareTo(currentTime) == -1 ){//当前时间>12:00
                   AppContext.setLastLocateTime(this);
                   AppConfig2.logInfo("send time 06:00 - 12:00 and now time > 12:00  sending..");
                   return true; 
                }else{
                    AppConfig2.logInfo("send time 06:00 - 12:00 and now time < 12:00");
                    return false;
                }
            }else{//发送时间是[0,6]之间
                // A last send at or before 06:00 today blocks sending for the rest of the day, as
                // a send after 18:00 does, because the stored time is not updated.
                return false;
            }
        }
    }
    
}
