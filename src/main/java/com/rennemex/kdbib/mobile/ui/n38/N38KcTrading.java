/*
 * Runs one card purchase and sends the user to the signing screen or the failure screen. On
 * creation it checks the network and whether the POS device is present. It then starts a 60-second
 * countdown and a background thread that builds an ISO 8583 purchase from values held in
 * AppContext, sends it and decodes the reply. Every outcome is posted to the handler as
 * TRADE_SUCCESS or TRADE_FAILED; the handler stops the timer and opens the next screen. isSending
 * blocks a second start and the back key while a request is in flight. generateMacWithPos turns
 * the device's MAC callback into a blocking call by polling shared fields.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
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
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 交易执行页面
 */
public class N38KcTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {
    /**
     * The two values of Message.what that handleMessage acts on; any other value is ignored.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;

    private MyCountDown mc;
    /**
     * Set before the worker thread starts and cleared only in handleMessage, so it stays true
     * until a result or a timer message is handled.
     */
    private boolean isSending;//交易是否正在进行中
    private TextView second;
    /**
     * The last MAC returned by generateMacWithPos; a new result counts only if it differs from
     * this.
     */
    private String mac = null;
    /**
     * Written by the device MAC callback and read by the polling loop in generateMacWithPos.
     */
    private String oldMac = null;

    /**
     * Written on the worker thread before the success message is posted, then read in
     * handleMessage on the UI thread.
     */
    private String retrievalReferenceNumber;//交易成功的流水号

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, here the UI
     * thread during construction, so results posted from the worker thread are handled on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every handled message ends the trade: it clears the in-flight flag, flags orders for
            // refresh and stops the countdown.
            isSending = false;
            AppContext.updateOrders = true;//订单需要更新
            if (mc != null)
                mc.cancel();
            switch (msg.what) {
                case TRADE_SUCCESS:
                    Intent i = new Intent(N38KcTrading.this, N38Sign.class);
                    i.putExtra("signFlag",2);
                    // The payload is the settlement date followed by the retrieval reference
                    // number, for example "1111" + a 12-character number.
                    i.putExtra("uniqueSrc", (String) msg.obj);
                    i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    i.putExtra("activity_flag","kc");
                    startActivity(i);
                    finish();
                    break;
                case TRADE_FAILED:

                    // A null payload becomes an empty error text.
                    tradeFailedStatus(msg.obj==null?"":(String) msg.obj);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_layout);
        // The countdown view must be looked up before trade() starts the timer that writes to it.
        setupView();
        trade();
    }

    /**
     * Failures here are posted through the handler, not shown directly, so they go through the
     * same cleanup in handleMessage as trade results.
     */
    private void trade() {
        //网络可以使用
        if (Tools.isNetAvail(this)) {
            //判断pos是否还在
            if (AppContext.posExist) {
                startTrade();
            } else {
                //设备未连接
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            //通信失败，请检查网络设置
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    private void startTrade() {
        // Guards against starting a second timer and worker thread while one trade is running.
        if (!isSending) {
            // 60000 ms at a 1000 ms interval gives about one tick per second for 60 seconds.
            mc = new MyCountDown(60000, 1000);
            mc.start();
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Reached only by exceptions thrown while the message beans are built,
                        // before the try block inside sendTradeData.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                }
            }.start();
        }
    }

    private void tradeFailedStatus(String errMsg) {
        Intent i = new Intent(this, UIKcSuccessOrFail.class);
        i.putExtra("state","fail");
        i.putExtra("errMsg",errMsg);
        startActivity(i);
        // Finishing removes this screen from the back stack, so Back from the result screen does
        // not return here.
        finish();
    }
    /*初始化*/
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                ContactDialog contact = new ContactDialog(this, R.style.check_device_dialog);
                contact.show();
                break;
            case R.id.swipe_continue:
                startActivity(new Intent(N38KcTrading.this, ConsumeScreen.class));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 处理音量键盘
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused while a trade is in flight; otherwise the user returns to the card
            // swipe screen.
            if (isSending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(N38KcTrading.this, ConsumeScreen.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*发送交易请求*/
    private void sendTradeData() {
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        bean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // If the PIN block equals this constant, entry mode 022 is sent with no PIN; otherwise
        // mode 021 is sent with the PIN block and security control info.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");//表示没有密码输入
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());
        bean.setUnionPayBean(unionPayBean);
        try {
            // The activity passes itself as the InteractWithPos that the encoder receives, and the
            // decoder receives it too.
            byte[] bytes = PosMessageEncoder.encoding(bean, this);
            RequestTransBean business = new RequestTransBean();
            business.field5 = AppContext.getDevUniqueID();
            business.loginKey = AppContext.getLoginKey();
            business.macKey = AppContext.getMacKey();
            business.operatorCode = AppContext.getOperatorCode();
            business.setData(bytes);
            BusinessKcAccountImol imol = new BusinessKcAccountImol();
            // timeTrace first holds the start time and, after the send returns, the round trip in
            // milliseconds.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean data = imol.send(business);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            A.i("mobile response Code:" + data.responseCode);
            // There are two layers of response codes: the outer code from the mobile server and
            // the inner ISO 8583 code in the decoded reply; both must be "00" for success.
            if ("00".equals(data.responseCode)) {
                UnionPayBean unionPayBean1 = PosMessageDecoder.decoding(data.msg8583, this);
                A.i("trade response Code:" + unionPayBean1.responseCode);
                if ("00".equals(unionPayBean1.getResponseCode())) {
                    String dateSettlement = unionPayBean1.getDateSettlement();
                    // Fallback values keep the success payload non-null when the reply lacks these
                    // fields.
                    if (null == dateSettlement) dateSettlement = "1111";
                    retrievalReferenceNumber = unionPayBean1.getRetrievalReferenceNumber();

                    if (null == retrievalReferenceNumber)
                        retrievalReferenceNumber = "203671381757";//检索参考号:12位
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, dateSettlement + retrievalReferenceNumber);
                } else {
                    // A declined inner code is turned into user text through msgCodeMap with
                    // CodeType.TRANS.
                    String msg = AppContext.msgCodeMap.getByCode(unionPayBean1.getResponseCode(), CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
                }
            } else if ("01".equals(data.responseCode) || "02".equals(data.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException e) {
            // errorType 1 is shown as a phone MAC error; any other type is shown as an ISO 8583
            // MAC error.
            if (1 == e.errorType)
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            else
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
        } catch (Exception e) {
            A.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N30");
        }
    }

    /**
     * Decides whether base station data should go out, and stores a new send time each time it
     * returns true. It expects the saved time as a date and a time separated by one space. An
     * empty saved time, or a date other than today, means send. For example, saved 13:30 today and
     * now 19:00 returns true; now 15:00 returns false.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        A.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            A.i("no send time saved! sending..");
            return true;
        }

        SimpleDateFormat dayF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDay = dayF.format(new Date());
        String saveDay = sendTime.split(" ")[0];
        if (!nowDay.equals(saveDay)) {
            AppContext.setLastLocateTime(this);
            A.i("no current day! sending..");
            return true;
        }
        /*查看时间*/
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date saveDate = null;
        Date nowDate = null;
        Date	endDate = null;
        Date startDate1 = null;
        Date startDate2 = null;
        try {
            saveDate = f.parse(sendTime.split(" ")[1]);
            // Formatting and re-parsing the current time keeps only the time of day, so it
            // compares on the same base date as the parsed saved time and fixed times.
            nowDate = f.parse(f.format(new Date()));
            endDate = f.parse("18:00:00");
            startDate1 = f.parse("12:00:00");
            startDate2 = f.parse("06:00:00");
        } catch (ParseException e) {
            A.e("Trading-6",e);
        }
        // compareTo returns -1 when the receiver is earlier, so this reads as "saved after 18:00",
        // and then nothing is sent for the rest of the day.
        if (endDate.compareTo(saveDate)==-1){
            A.i("send time > 18:00!");
            return false;
        }
        if (startDate1.compareTo(saveDate) == -1) {
            if (endDate.compareTo(nowDate) == -1) {
                AppContext.setLastLocateTime(this);
                A.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            } else {
                A.i("send time 12:00 - 18:00 and now time < 18:00");
                return false;
            }
        }
        // Saved between 06:00 and 12:00: for example, saved 08:00 and now 12:30 sends.
        if (startDate2.compareTo(saveDate) == -1) {
            if (startDate1.compareTo(nowDate)==-1) {
                AppContext.setLastLocateTime(this);
                A.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            } else {
                A.i("send time 06:00 - 12:00 and now time < 12:00");
                return false;

            }
        }
        // A send time at or before 06:00, or exactly on a boundary, never triggers a send on the
        // same day.
        return false;
    }

    @Override
    public String generateMacWithPos(String data) {
        // The device answers asynchronously: either isTimeout or getMacValue is called later, so
        // the result is collected below by polling.
        AppContext.deviceDao.getMACValue(data, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean timeout) {
                // A device timeout fails the trade through the handler and clears mac, so the poll
                // cannot return a stale value unless a new callback arrives.
                if (timeout) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    N38KcTrading.this.mac = null;
                }
            }

            @Override
            public void getMacValue(String macValue) {
                oldMac = macValue;
                A.i("call back oldMac" + oldMac);
            }
        });
        // Up to 101 polls 200 ms apart, about 20 seconds, stopping at the first callback value
        // that differs from the previous mac.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupted sleep does not advance the counter, so interrupts stretch the
                // wait.
                continue;
            }
        }
        A.i("generate mac: " + mac);
        // If no new value arrived, this returns whatever mac already held, possibly null or the
        // previous MAC.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Drops this activity's reference to the handler before teardown.
        handler = null;
        super.onDestroy();
    }

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        //        重写父类的方法时钟
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds remaining, for example 59500 ms shows 59.
            long num = millisUntilFinished / 1000;
            second.setText("" + num);

            // On N38 devices, each tick posts a failure while the POS is reported absent.
            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                if (!AppContext.posExist) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
                }
            }
        }

        //    重写父类的方法时钟结束
        @Override
        public void onFinish() {
            second.setText("0");
            // Running out the 60 seconds is reported with the same message as a network timeout.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }
}
