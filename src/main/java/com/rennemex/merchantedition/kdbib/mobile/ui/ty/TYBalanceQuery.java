/*
 * Runs a balance inquiry for the card whose data sits in AppContext and shows the balance or an
 * error message. onCreate builds the view, then startBusiness checks the network and the TY device
 * link, starts a 60-second countdown and runs requestTrxPurchase on a worker thread. That method
 * fills a UnionPayBean, encodes it, sends it through BusinessBSImpl, decodes the reply and posts a
 * Handler message. The Handler runs on the UI thread: success and most failures cancel the timer,
 * run IC online processing for IC cards and swap the layout. generateMacWithPos, the
 * InteractWithPos method, asks the device for a MAC and polls for it, and the sending flag blocks
 * the back key until a result message arrives.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 天喻余额查询
 *
 */
public class TYBalanceQuery extends Activity implements InteractWithPos,
        View.OnClickListener
{

    /**
     * These values are the what codes of the Handler messages, so they must stay distinct, because
     * handleMessage switches on them.
     */
    private static final int TRADE_FAILED = -1; // 交易失败分支

    // 余额查询返回时超时的情况，无法查询实际结果。
    private static final int TIME_OUT = -2; // 余额查询返回时超时的情况，无法查询实际结果。
    private static final int TRADE_SUCCESS = 0; // 交易成功分支
    private static final int TRADE_AFTER_FAILED = -101; // 交易失败分支
    private static final int MAC_ERROR_PHONE = -6; // 终端验证分支
    private static final int MAC_ERROR_MSG8583 = -7; // 返回验证分支

    private Button resultBack;

    /**
     * oldMac is written by the device's MAC callback, and mac holds the value last returned by
     * generateMacWithPos, so a new MAC is one that differs from mac.
     */
    private String oldMac = null; // 天喻计算出来的8583报文的MAC
    private String mac = null; // 天喻计算出来的8583报文的MAC

    /**
     * It starts true and is cleared only in the Handler and the success and failure processing, so
     * the back key is blocked from creation until a result message arrives.
     */
    private boolean sending = true;

    /**
     * It is only created once the network and device-link checks pass.
     */
    private MyCountDown mc;

    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;

    private TextView countDown;
    private TextView transactionResult;

    /**
     * It is set on the worker thread and read later by processIcCard, which hands it to the device
     * as the authorization response code.
     */
    private String responseCode;

    private String cardBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);
        setupView();
        startBusiness();
    }

    // 控件初始化
    private void setupView()
    {
        // setupView also runs from tradeFailedStatus after the layout is reloaded, because
        // setContentView creates new views and these fields would otherwise point at the discarded
        // ones.
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);

        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);

        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TYBalanceQuery.this,
                        MeUINavi.class);
                // mEWhichPage is set before startActivity so that MeUINavi can pick the tool page
                // from it.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
        });
    }

    // 开始余额查询
    private void startBusiness()
    {
        if (MeTools.isNetAvail(this))
        {
            if (MeTools.checkBtLink(MeDevizeType.TY))
            {
                // 60000 ms in total with a 1000 ms interval gives about one onTick per second, and
                // onFinish shows an operator-timeout failure if no result arrives first.
                mc = new MyCountDown(60000L,
                        1000L);
                mc.start();
                sending = true;
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            requestTrxPurchase();
                        } catch (Exception e)
                        {
                            // requestTrxPurchase catches Exception inside its own try block, so
                            // this branch mainly sees exceptions from the bean-filling steps that
                            // run before that block.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E27");
                        }

                    }
                }.start();
            } else
            {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else
        {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 余额查询交易流程
     */
    public void requestTrxPurchase()
    {
        // The entry mode code depends on both the card type and the PIN. With the all-F pinBlock,
        // no PIN fields are added. With any other pinBlock, the PIN and security control info are
        // added. A cardType that is neither value leaves the entry mode unset.
        UnionPayBean unionPayRequest = new UnionPayBean();
        // 条件pos数据录入方式码赋值
        // 磁条卡
        if ("MAGNETIC_CARD".equals(AppContext.cardType))
        {
            // 传值决定了是否需要录入PIN密码

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
            {
                unionPayRequest.setPosEntryModeCode("022"); // pos数据录入方式码022
            } else
            {
                unionPayRequest.setPosEntryModeCode("021"); // pos数据录入方式码021
                unionPayRequest.setPin(AppContext.pinBlock);
                unionPayRequest.setSecurityControlInfo("2000000000000000");
            }
            // IC卡
        } else if ("IC_CARD".equals(AppContext.cardType))
        {

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
            {
                unionPayRequest.setPosEntryModeCode("052"); // pos数据录入方式码052
            } else
            {
                unionPayRequest.setPosEntryModeCode("051"); // pos数据录入方式码051
                unionPayRequest.setPosPinCaptureCode("12");
                unionPayRequest.setPin(AppContext.pinBlock);
                unionPayRequest.setSecurityControlInfo("2000000000000000");
            }
            // 根据条件赋值
            unionPayRequest.setPan(AppContext.debitCardNoField2); // 主账号 IC卡
            unionPayRequest.setDateExpiration(AppContext.validity); // 有效期IC卡
            unionPayRequest.setCardSequenceNumber(AppContext.panSerial); // 卡片序列号IC卡
            unionPayRequest.setICSystemRelated(AppContext.field55);// IC卡55域
            unionPayRequest.setNetMngInfoCode("000"); // 网络管理码IC卡
            unionPayRequest.setTerminalAbility("5"); // 终端读取能力IC卡
            unionPayRequest.setCardConditionCode("0"); // 条件码IC卡
        }
        // 固定值赋值
        unionPayRequest.setProcessCode("310000"); // 处理码
        unionPayRequest.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 受卡方系统跟踪号
        unionPayRequest.setPosConditionCode("00"); // pos条件码
        unionPayRequest.setTrack2(AppContext.track2Data); // 磁道二数据
        unionPayRequest.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 受卡方终端号
        unionPayRequest.setCardAcceptorId(AppContext.getStoreCode()); // 受卡方标识码
        unionPayRequest.setCurrencyCode("156"); // 交易货币代码
        unionPayRequest.setMsgTypeCode("01"); // 交易报文类型
        unionPayRequest.setBatchNo(AppContext.batchNo); // 批次号
        unionPayRequest.setOperator("01 ");// 操作员

        ExtendPayBean extendPayRequest = new ExtendPayBean();
        extendPayRequest.setUnionPayBean(unionPayRequest);
        // TransType.BALANCE tells the encoder which message layout to build from the wrapped bean.
        extendPayRequest.setTransType(TransType.BALANCE);

        try
        {
            // The encoder receives this activity as its InteractWithPos, so it can call back into
            // generateMacWithPos.
            byte[] field60 = PosMessageEncoder.encoding(extendPayRequest, this);
            // 发送8583信息到服务器
            // <1> 本请求bean
            RequestTransBean reqBean = new RequestTransBean();
            // <2> 设备验证
            reqBean.field5 = AppContext.getDevUniqueID();
            reqBean.loginKey = AppContext.getLoginKey();
            reqBean.macKey = AppContext.getMacKey();
            reqBean.operatorCode = AppContext.getOperatorCode();
            // <3> 本数据
            reqBean.setData(field60);
            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            // send blocks the worker thread until a reply arrives. A TimeOutException from it is
            // reported as TIME_OUT below, not as TRADE_FAILED.
            ResponseTransBean resBean = businessBSImpl.send(reqBean);

            // resBean.responseCode is the transport-level status from the business layer. Only
            // "00" means an 8583 reply was received, and that reply carries its own response code,
            // checked below. Other codes besides "01", "02" and "10" are reported as a generic
            // failure.
            if ("00".equals(resBean.responseCode))
            {
                // 获得了返回消息
                UnionPayBean unionPayResponse = PosMessageDecoder.decoding(
                        resBean.msg8583, this);
                // The code is kept in a field, not a local, because processIcCard reads it later
                // on another thread.
                responseCode = unionPayResponse.getResponseCode();
                if ("00".equals(responseCode))
                {
                    // cardBalance is assigned before the success message is posted, so
                    // tradeSuccessStatus on the UI thread reads the value that is already set.
                    cardBalance = formatBalance(unionPayResponse
                            .getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else
                {
                    // A non-"00" reply code becomes display text through mEMsgCodeMap, looked up
                    // under CodeType.BALANCE.
                    String errMsg = AppContext.mEMsgCodeMap.getByCode(
                            responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                }
            } else if ("01".equals(resBean.responseCode)
                    || "02".equals(resBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac)); // 手机MAC校验错误
            } else if ("10".equals(resBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out)); // 交易超时
            } else
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e)
        {
            // 交易超时
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT); // 交易超时
        } catch (MacCheckException e)
        {
            // MAC校验失败
            MeA.e("Trading failed-2", e);
            // errorType 1 maps to MAC_ERROR_PHONE, and any other value maps to MAC_ERROR_MSG8583.
            if (1 == e.errorType)
            {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE); // 终端验证失败
            } else
            {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583); // 返回验证失败
            }
        } catch (Exception e)
        {
            // 交易失败
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code)); // 未能识别的系统错误
        }
    }

    /**
     * The Handler is created with the activity on the main thread, so handleMessage runs there,
     * which lets the worker threads change views only by posting messages.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // sending is cleared for every message, including TRADE_AFTER_FAILED, so the back key
            // works once any result is shown.
            sending = false;
            switch (msg.what)
            {
                case TRADE_SUCCESS: // 交易成功分支
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED: // 交易失败分支
                    // TRADE_FAILED, timeouts and MAC errors go through tradeFailedProcess, which
                    // stops the timer and runs IC online processing.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED: // IC卡联机数据处理失败分支
                    // TRADE_AFTER_FAILED goes straight to tradeFailedStatus. Routing it through
                    // tradeFailedProcess would start processIcCard again for an IC card, and a
                    // repeated device error would repeat the cycle.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE: // 终端验证分支
                    tradeFailedProcess(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583: // 返回验证分支
                    tradeFailedProcess(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TIME_OUT: // 余额查询返回时超时的情况，无法查询实际结果。
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
            }
        }
    };

    // 交易成功处理
    private void tradeSuccessProcess()
    {
        sending = false;
        // Cancelling the timer stops onFinish from later replacing the result with a timeout
        // message.
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType))
        {
            // processIcCard runs on its own thread, so the success screen appears at once, and a
            // later device error replaces it through TRADE_AFTER_FAILED.
            processIcCard();
        }

        tradeSuccessStatus();
    }

    // IC卡联机数据处理
    private void processIcCard()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The device gets the reply's response code together with the same field 55
                    // data sent in the request.
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    MeA.i("undo trading, responseCode:" + responseCode);
                    AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
                            new PBOCOnlineDataProcessListener()
                            {
                                @Override
                                public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult result)
                                {
                                    // A successful online process is only logged, and the screen
                                    // already shown stays as it is.
                                    MeA.i("cdsccsa");
                                }

                                @Override
                                public void onError(int errorCode, String errMsg)
                                {
                                    MeA.i("arg1=========:" + errMsg);
                                    // The device's numeric errorCode is appended after the
                                    // formatted ":E30#" text, so a code of 5 ends the message with
                                    // ":E30#5".
                                    UIHelper.sendMsgToHandler(handler,
                                            TRADE_AFTER_FAILED, getString(
                                                    R.string.error_call_dev, ":E30#")
                                                    + errorCode);
                                }
                            });
                } catch (Exception e)
                {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E31"));
                    MeA.e("onlineDataProcess error:", e);
                }
            }

        }.start();
    }

    // 交易成功模块
    private void tradeSuccessStatus()
    {
        // The result layout replaces the whole view tree, and both of its back controls are routed
        // to onClick through this activity.
        setContentView(R.layout.me_balance_query_result);
        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        // The time shown is the phone's clock when the screen is built, not a value taken from the
        // reply.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(formatter
                .format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno))
                .setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    // 余额字符串转换为###.##元
    private String formatBalance(String balance)
    {
        String rmb = "\uffe5";
        // Only the last 12 characters are parsed, read as an amount in cents. For example,
        // "...000000012345" gives "000000012345", then 12345, then 123.45, then "123.45" after the
        // rmb prefix. A value shorter than 12 characters makes substring throw, which
        // requestTrxPurchase catches and reports as TRADE_FAILED.
        int balanceLen = balance.length();
        balance = balance.substring(balanceLen - 12, balanceLen);
        double balanceYuan = Double.parseDouble(balance);
        Double balanceDo = (balanceYuan / 100.0);
        balance = rmb + String.format("%.2f", balanceDo);
        return balance;
    }

    // 交易失败处理
    private void tradeFailedProcess(String errMsg)
    {
        sending = false;
        // Stopping the timer here matters because tradeFailedStatus rebuilds the countdown view,
        // and a running timer would keep updating it and later show its own timeout.
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType))
        {
            processIcCard();
        }

        tradeFailedStatus(errMsg);
    }

    // 交易失败后界面赋值
    private void tradeFailedStatus(String errMsg)
    {
        // 重新加载余额查询页面
        setContentView(R.layout.me_balance_query);
        // 初始化控件
        setupView();
        // 隐藏余额查询等待界面
        balancingLayout.setVisibility(View.INVISIBLE);
        // 显示余额查询交易结果界面
        balanceResultLayout.setVisibility(View.VISIBLE);
        // 设置失败提示信息
        String error = getResources().getString(R.string.balance_failed,
                errMsg);
        // 界面显示
        transactionResult.setText(error);
        // 设置提示颜色
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    // 实现generateMacWithPos接口

    @Override
    public String generateMacWithPos(String plainDataPack)
    {
        // Sixteen hex zeros are appended to the plain data before it is converted to bytes for the
        // device.
        String macType = "0000000000000000";
        plainDataPack = plainDataPack + macType;
        byte[] plainByte = MeTools.hexString2ByteArray(plainDataPack);
        // The device replies asynchronously through CalcMacListener, so this call returns before
        // any MAC exists, and the loop below waits for it.
        AppContext.lfMposApi.TYMposCalculateMac(plainByte,
                new CalcMacListener()
                {
                    @Override
                    public void onError(int errorCode, String errMsg)
                    {
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macBytes)
                    {
                        try
                        {
                            // This runs on the device callback's thread, and the polling loop sees
                            // the result only through the oldMac field.
                            oldMac = new String(macBytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e)
                        {
                        }
                    }

                });
        // 轮询等待设备返回新的MAC
        int i = 0;
        // The loop sleeps 200 ms per pass, and i counts only passes with no new MAC, so it waits
        // at most 101 passes, about 20.2 s.
        while (i <= 100)
        {
            try
            {
                Thread.sleep(200);
                // A MAC equal to the one returned last time counts as not yet arrived, so a stale
                // oldMac from an earlier call is never returned as fresh.
                if (oldMac != null && !oldMac.equals(mac))
                {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e)
            {
            }
        }
        // If the wait runs out, this returns the previous MAC, or null on the first call. It does
        // the same when the device reports an error, because onError sets nothing.
        return mac;
    }

    @Override
    public void onClick(View v)
    {
        // Both buttons do the same thing: mark the tool page in AppContext, open MeUINavi and
        // finish this activity.
        switch (v.getId())
        {
            case R.id.main_head_back: // 跳转至工具页面
                Intent intent = new Intent(TYBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();

                break;
            case R.id.balance_return: // 跳转至工具页面
                Intent intent2 = new Intent(TYBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent2);
                finish();

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The volume keys are consumed, so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // While a request is in flight, back only shows a toast, so the worker thread cannot
            // post into an activity that has already navigated away.
            if (sending)
            {
                MeTools.showToast(TYBalanceQuery.this, getString(R.string.trading));
            } else
            {
                Intent intent = new Intent(TYBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // 释放Handler
        handler = null;
        // The handler field is cleared before the platform teardown, so later sends through
        // UIHelper get a null handler, not this activity's.
        super.onDestroy();
    }

    // 使用计时器进行计时操作
    class MyCountDown extends CountDownTimer
    {

        /**
         * Ticks go to onTick on the thread that started the timer, which here is the UI thread
         * from onCreate, so the view can be updated directly.
         */
        public MyCountDown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division floors the remaining time, so 59999 ms shows as 59, and the last
            // ticks before finishing show 0.
            long l_MillisInFuture = millisUntilFinished / 1000;

            countDown.setText(l_MillisInFuture + "");
        }

        @Override
        public void onFinish()
        {
            countDown.setText("0");
            if (mc != null)
            {
                mc.cancel();
            }
            // onFinish shows the failure screen directly without clearing sending, so the back key
            // stays blocked until the worker thread posts a message.
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

}
