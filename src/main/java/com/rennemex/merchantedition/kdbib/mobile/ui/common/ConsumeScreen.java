/*
 * Amount-entry screen for a merchant card payment. A custom keypad builds the amount from an
 * integer part of up to six digits and a two-digit fraction, and shows it in the result view. On
 * OK, startConsume checks the network, the 15 to 100000 range, device binding and initialisation,
 * then stores the amount in AppContext. For N38 it runs a configure-then-swipe sequence on a
 * background thread; for other device types it opens a Bluetooth search screen when no link
 * exists. Success paths post REQ_SUCCESS to the handler, which opens the device's swipe-and-PIN
 * screen and then may record a location at most once per 30 minutes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.VipDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 商家版金额输入
 */
public class ConsumeScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The two message codes the handler switches on. A message with any other code is ignored, but
     * it still closes the progress dialog and clears sending.
     */
    private static final int REQ_SUCCESS = 100;
    private static final int REQ_FIALED = -100;
    /**
     * Compared with the displayed text. A delete pressed while the display shows exactly this
     * resets every part of the entry state.
     */
    private static final String ZERO = "0.00";
    /**
     * This is static, so the fraction-entry mode is shared by every instance of this screen.
     * onCreate clears it for each new screen, and onResume clears it after a successful request.
     */
    private static boolean isdot = false; // 判断是否点了小数点
    /**
     * Set by processSucc so that onResume clears the typed amount when the user comes back from
     * the swipe screen. Nothing sets it back to false, so every later onResume also clears the
     * entry.
     */
    private boolean resetAmount = false;
    /**
     * Re-entry guard for startConsume. It is set when a request begins and cleared by each
     * rejection, by opening a search screen, by the handler on any message, and by the device
     * timeout callbacks.
     */
    private boolean sending = false;
    /**
     * Created during activity construction, so it is bound to the main thread's looper. Device
     * callbacks post here so that toasts and startActivity run on the UI thread. Each message
     * first closes the progress dialog and clears sending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            sending = false;
            switch (msg.what) {
                case REQ_FIALED:
                    // A message without text still produces a toast, with empty content.
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    MeTools.showToast(ConsumeScreen.this, errorMsg);
                    break;
                case REQ_SUCCESS:
                    // The swipe screen is started first. beginLoc then runs in the same message,
                    // while the next activity is still starting.
                    processSucc();
                    beginLoc();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The integer half of the amount. It has no leading zero except "0" itself and is capped at
     * six digits. Example: typing 1, 2, dot, 5 gives integer "12", decimal "50" and display
     * "12.50".
     */
    private String integer = "0";
    /**
     * Always exactly two characters, padded with "0" when only one fraction digit has been typed.
     */
    private String decimal = "00";
    /**
     * Holds only the zero to two fraction digits actually typed after the dot. Null means none
     * have been typed since the dot was pressed or since fraction mode was left.
     */
    private StringBuffer sb = new StringBuffer();
    /**
     * The text most recently written to result by keyboardAction.
     */
    private String total;
    private Vibrator vibe;
    private TextView result;
    private Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, dotBtn, btDelete, okBtn;
    //vip相关
    private String vipContent;
    private VipDialog vipDialog;
    /**
     * The listener this screen registered on the shared location client. It is kept so that locate
     * and onDestroy can unregister it.
     */
    private BDLocationListener locListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_consume_layout);
        isdot = false;
        vipContent = getIntent().getStringExtra("content");
        System.out.println("-----------------------------------------" + vipContent);
        setupViews();
    }

    /**
     * Picks the swipe-and-PIN activity for the current device type and starts it with businessType
     * 21. M35 and LD18 share one screen. A type missing from the chain starts nothing, but
     * resetAmount is still set.
     */
    private void processSucc() {
        resetAmount = true;
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            Intent it = new Intent(ConsumeScreen.this, N38SwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            Intent it = new Intent(ConsumeScreen.this, LDSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
            Intent it = new Intent(ConsumeScreen.this, STSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            Intent it = new Intent(ConsumeScreen.this, NLSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
            Intent it = new Intent(ConsumeScreen.this, BTbbposSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            Intent it = new Intent(ConsumeScreen.this, TYSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            Intent it = new Intent(ConsumeScreen.this, MFSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            Intent it = new Intent(ConsumeScreen.this, QPSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            Intent it = new Intent(ConsumeScreen.this, ICSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            Intent it = new Intent(ConsumeScreen.this, DLSwipAndPIN.class);
            it.putExtra("businessType", 21);
            startActivity(it);
        }
    }

    private void setupViews() {
        TextView headText = (TextView) findViewById(R.id.main_head_title);
        headText.setText(R.string.tool_title_consume);

        View headBackView = (View) findViewById(R.id.main_head_back);
        headBackView.setVisibility(View.VISIBLE);
        headBackView.setOnClickListener(this);

        TextView orderView = (TextView) findViewById(R.id.main_head_right_text);
        orderView.setVisibility(View.VISIBLE);
        orderView.setText(R.string.tool_title_order);
        orderView.setOnClickListener(this);

        // Gives key feedback: 50 ms on every click and 100 ms on a long press of delete.
        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        result = (TextView) findViewById(R.id.result);
        result.setInputType(InputType.TYPE_NULL);  //在不弹出键盘的情况下设置输入框可用
        result.setCursorVisible(false);  //隐藏光标

        bt0 = (Button) findViewById(R.id.bt0);
        bt1 = (Button) findViewById(R.id.bt1);
        bt2 = (Button) findViewById(R.id.bt2);
        bt3 = (Button) findViewById(R.id.bt3);
        bt4 = (Button) findViewById(R.id.bt4);
        bt5 = (Button) findViewById(R.id.bt5);
        bt6 = (Button) findViewById(R.id.bt6);
        bt7 = (Button) findViewById(R.id.bt7);
        bt8 = (Button) findViewById(R.id.bt8);
        btDelete = (Button) findViewById(R.id.btDelete);
        bt9 = (Button) findViewById(R.id.bt9);
        dotBtn = (Button) findViewById(R.id.dot);
        okBtn = (Button) findViewById(R.id.ok);

        bt0.setOnClickListener(this);
        bt0.setOnClickListener(this);
        bt1.setOnClickListener(this);
        bt2.setOnClickListener(this);
        bt3.setOnClickListener(this);
        bt4.setOnClickListener(this);
        bt5.setOnClickListener(this);
        bt6.setOnClickListener(this);
        bt7.setOnClickListener(this);
        bt8.setOnClickListener(this);
        bt9.setOnClickListener(this);
        dotBtn.setOnClickListener(this);
        btDelete.setOnClickListener(this);
        // Only the delete key has a long-click listener.
        btDelete.setOnLongClickListener(this);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every click vibrates, including the header back and order views, before the switch
        // decides what the click does.
        vibe.vibrate(50);
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.main_head_right_text:
                startActivity(new Intent(ConsumeScreen.this, MeOrderScreen.class));
                break;
            case R.id.bt0:
                keyboardAction("0");
                break;
            case R.id.bt1:
                keyboardAction("1");
                break;
            case R.id.bt2:
                keyboardAction("2");
                break;
            case R.id.bt3:
                keyboardAction("3");
                break;
            case R.id.bt4:
                keyboardAction("4");
                break;
            case R.id.bt5:
                keyboardAction("5");
                break;
            case R.id.bt6:
                keyboardAction("6");
                break;
            case R.id.bt7:
                keyboardAction("7");
                break;
            case R.id.bt8:
                keyboardAction("8");
                break;
            case R.id.bt9:
                keyboardAction("9");
                break;
            case R.id.btDelete:
                // "-1" is the value keyboardAction treats as delete. Digits are passed as
                // one-character strings.
                keyboardAction("-1");
                break;
            case R.id.ok:

        		// Only empty text is refused here. Any other text goes to startConsume, which
        		// parses it with Double.parseDouble.
        		if(!TextUtils.isEmpty(result.getText().toString())){
                    startConsume();
                }else{
                    MeTools.showToast(ConsumeScreen.this, getString(R.string.consume_amount_hint));
                }
                break;
            case R.id.dot://开始输入小数部分
                // Pressing the dot drops any fraction digits already typed, so the next digit
                // restarts the fraction. The display changes only on the next key. Example:
                // "12.34", then dot, then 5 gives "12.50".
                isdot = true;
                sb = null;
                break;
            default:
                break;
        }

    }

    /**
     * Checks run in this order: parse, network, the sending guard, minimum and maximum, zero,
     * binding, initialisation, then the device-specific path. Each rejection clears sending before
     * returning. Both limits are inclusive: "14.99" is refused and "15.00" passes.
     */
    private void startConsume() {
        double amt = Double.parseDouble(result.getText().toString());
        // This check runs before the sending guard. It applies, and clears sending, even while an
        // earlier request is still running.
        if (!MeTools.isNetAvail(this)) {
            sending = false;
            MeTools.toastNoNetWork(this);
            return;
        }
        // While sending is true, a second OK press does nothing.
        if (!sending) {
            sending = true;
            if (amt < 15.0) {
                Tools.showNotify(getBaseContext(), "单笔最低交易金额15.00元");
                sending = false;
                return;
            }else if(amt > 100000){
                Tools.showNotify(getBaseContext(), "单笔最高交易金额100,000.00元");
                sending = false;
                return;
            }
            if (result.getText().toString().equals(ZERO)) {

                //输入框摇晃
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                result.startAnimation(shake);
                MeTools.showToast(ConsumeScreen.this, getString(R.string.consume_amount_hint));
                sending = false;
            } else if (!AppContext.isDeviceIsBind()) {
                MeTools.showToast(ConsumeScreen.this, getString(R.string.bind_one_device_tip));
                sending = false;
            } else if (!AppContext.isInitSuccess()) {
                MeTools.showToast(ConsumeScreen.this, getString(R.string.init_device_tips));
                sending = false;
            } else {
                // N38 requires posExist. It then shows the progress dialog and hands off to a
                // background thread. sending stays true until the handler or a timeout callback
                // clears it.
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                    if (!AppContext.posExist) {
                        MeTools.showToast(ConsumeScreen.this, getString(R.string.connect_device_tips));
                        sending = false;
                    } else {
                        MeTools.showDialog(this);
                        // Both values are written before the swipe starts, because reqSwipCard
                        // reads amountForShow from AppContext.
                        AppContext.amountForShow = result.getText().toString();
                        AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
                        startReqSwipe();
                    }
                } else {
                    // For these device types the amount is stored before the link check. It is
                    // therefore already in AppContext when a search screen returns RESULT_OK and
                    // onActivityResult posts REQ_SUCCESS.
                    AppContext.amountForShow = result.getText().toString();
                    AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
                    // Each branch follows the same pattern. Without a link, it opens that type's
                    // search screen for result with request code 200 and clears sending. Otherwise
                    // it posts REQ_SUCCESS at once. LD18 is checked with the M35 type.
                    if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                        if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                            Intent it = new Intent(this, BtSearchLandi.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        } else {
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                        if (!MeTools.checkBtLink(MeDevizeType.C821)) {
                            Intent it = new Intent(this, BtSearchDralero.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        } else {
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                        if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
                            Intent it = new Intent(this, BtSearchNewLand.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        } else {
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                        // M188 uses the connection flag kept in AppContext instead of
                        // MeTools.checkBtLink.
                        if (!AppContext.btBbposConnectState) {
                            Intent it = new Intent(this, BtSearchBTbbpos.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        } else {
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                        // As in the branches above, sending is cleared once the search screen
                        // opens.
                        if(!MeTools.checkBtLink(MeDevizeType.TY)) {
                            Intent it = new Intent(this, BtSearchTy.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        }else{
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                        if(!MeTools.checkBtLink(MeDevizeType.MF)) {
                            Intent it = new Intent(this, BtSearchMF.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        }else{
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                        if(!MeTools.checkBtLink(MeDevizeType.Qpos)) {
                            Intent it = new Intent(this, QPBtSearchQpos.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        }else{
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }
                    }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                        if(!MeTools.checkBtLink(MeDevizeType.IC)) {
                            Intent it = new Intent(this, BtSearchIC.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        }else{
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }

                    }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                        if(!MeTools.checkBtLink(MeDevizeType.DL)) {
                            Intent it = new Intent(this, BtSearchDL.class);
                            it.putExtra("REQUEST_CODE", 200);
                            startActivityForResult(it, 200);
                            sending = false;
                        }else{
                            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        }

                    }
                }
            }
        }
    }

    /**
     * configDevice and the device calls it makes run off the main thread. Results reach the UI
     * only through handler messages, apart from the sending flag, which the callbacks write
     * directly.
     */
    public void startReqSwipe() {
        new Thread() {
            @Override
            public void run() {
                configDevice();
            }
        }.start();
    }

    private void configDevice() {
        MeA.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
        // Configuration is written only once. After writeConfigs calls back, the saved flag sends
        // later requests straight to reqSwipCard. The operation-timeout listener registered first
        // only clears sending.
        if (!AppContext.isDeviceIsConfiged()) {
            AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {

                @Override
                public void setOperationTimeout(boolean arg0) {
                }

                @Override
                public void isTimeout(boolean arg0) {
                    sending = false;
                }
            });
            AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
                @Override
                public void writeConfigs(int retmsg) {
                    // The flag is saved whatever retmsg holds. The swipe request then follows
                    // inside the same callback.
                    AppContext.setDeviceIsConfiged(ConsumeScreen.this, true);
                    reqSwipCard();
                }

                @Override
                public void isTimeout(boolean isTimeout) {
                    // On a configuration timeout, the handler closes the dialog and shows the
                    // standby text.
                    sending = false;
                    UIHelper.sendMsgToHandler(handler,
                            REQ_FIALED,
                            getString(R.string.pos_standby));
                }
            });
        } else {
            reqSwipCard();
        }
    }

    private void reqSwipCard() {// 消费无附加数据

        // The amount given to the device is the display string from amountForShow, for example
        // "25.00", not the formatted AppContext.amount.
        AppContext.deviceDao.reqSwipeCardListener(
                "123456",
                AppContext.amountForShow,
                "123",
                2,
                3,
                new EventListener.SwiperCardListener() {

                    @Override
                    public void isTimeout(boolean isTimeout) {
                        // Only a true timeout is acted on. posStandBy then closes the dialog and
                        // shows the standby text directly from this callback.
                        if (isTimeout) {
                            sending = false;
                            posStandBy();
                        }
                    }

                    @Override
                    public void swipeCard(int retmsg) {
                        // Only 0 (proceed), -2 (device not active), -3 (amount too large) and -4
                        // (keys error) are acted on. Any other code leaves the dialog open and
                        // sending set.
                        switch (retmsg) {
                            case 0:
                                // The handler reacts to REQ_SUCCESS by opening N38SwipAndPIN,
                                // because the device type is still N38.
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                break;
                            case -2:
                                UIHelper.sendMsgToHandler(handler,
                                        REQ_FIALED,
                                        getString(R.string.device_not_active));
                                break;
                            case -3:
                                UIHelper.sendMsgToHandler(handler,
                                        REQ_FIALED,
                                        getString(R.string.error_amount_too_large));
                                break;
                            case -4:
                                UIHelper.sendMsgToHandler(handler,
                                        REQ_FIALED,
                                        getString(R.string.keys_error));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * 只操作 单笔金额这一部分
     *
     * @param num
     */
    private void keyboardAction(String num) {
        //"-1" 为删除按钮
        if (num.equals("-1")) {
            //金额显示0.00，直接置空
            if (result.getText().toString().equals(ZERO)) {
                // All entry state returns to its defaults, and the display is rebuilt below as
                // "0.00".
                isdot = false;
                integer = "0";
                decimal = "00";
                sb = null;
            } else {
                if (isdot) { //点击了dot
                    // Deleting in the fraction part works only on digits actually typed (held in
                    // sb). Once sb is null or empty, a delete removes an integer digit instead and
                    // leaves fraction mode.
                    if (sb != null && sb.length() > 0) { //出现输入了0.33，删掉了3，解决删0.33为0.30的问题
                        // With two fraction digits typed, delete drops the second and pads with
                        // "0". Example: "12.34" leaves sb as "3" and shows "12.30".
                        if (sb.length() == 2) {
                            sb.deleteCharAt(1);
                            decimal = sb.substring(0, 1) + "0";
                        } else if (sb.length() == 1) { //出现输入0.3，删掉3，变成了0.30,这样直接delete，置零，
                            // The last typed fraction digit is removed and fraction mode is left.
                            // Example: "12.30" becomes "12.00", and the next digit goes to the
                            // integer part.
                            sb.deleteCharAt(0);
                            decimal = "00";
                            isdot = false;
                        }

                    } else {
                        // The fraction already shown is kept here. Example: "12.34", dot, delete
                        // gives integer "1" and shows "1.34". A single integer digit becomes "0",
                        // never empty.
                        if (integer.length() == 1) {
                            integer = "0";
                        } else {
                            integer = integer.subSequence(0, integer.length() - 1).toString();
                        }
                        isdot = false;
                    }
                } else {
                    // Integer mode removes the last integer digit and leaves decimal alone.
                    // Example: "12.50" becomes "1.50", and "7.50" becomes "0.50".
                    if (integer.length() == 1) {
                        integer = "0";
                    } else {
                        integer = integer.subSequence(0, integer.length() - 1).toString();
                    }
                }
            }
        } else {
            // The first fraction digit fills the tenths place with a "0" pad, and the second
            // completes it. A third is ignored because sb then has length 2. Example: dot, 5, 7, 9
            // shows "12.50", then "12.57", then stays "12.57".
            if (isdot) {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                if (sb.length() == 0) {
                    sb.append(num);
                    decimal = sb.toString() + "0";
                } else if (sb.length() == 1) {
                    sb.append(num);
                    decimal = sb.toString();
                }
            } else {
                // The leading "0" is replaced rather than appended to. Digits beyond six are
                // ignored, so "999999" stays "999999".
                sb = null;
                if (integer.length() < 6) {
                    if (integer.equals("0")) {
                        integer = num;
                    } else {
                        integer += num;
                    }
                }
            }
        }
        // The display is rebuilt from both halves on every key, even when the key changed nothing.
        total = integer + "." + decimal;
        result.setText(total);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is cleared here, but result keeps its old text. The next key press rebuilds
        // the display from "0" and "00".
        if (resetAmount) {
            integer = "0";
            decimal = "00";
            result.setHint("单笔金额15.00元 - 50000.00元");
            isdot = false;
            sb = null;
        }
        // For N38 the check dialog is enabled only while this screen is in the foreground. onPause
        // disables it again.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(true, this);
        }
    }



    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the event unconsumed, so the click is also delivered on release.
        // That delete sees "0.00" and resets the integer part, fraction mode and sb as well.
        if (v.getId() == R.id.btDelete) {
            sb = null;
            decimal = "00";
            vibe.vibrate(100);
            result.setText("0.00");
        }
        return false;
    }

    /**
     * Performs the same cleanup the handler does for a failure, but runs it directly from the
     * device callback.
     */
    private void posStandBy() {
        MeTools.closeDialog();
        sending = false;
        MeTools.showToast(ConsumeScreen.this, getString(R.string.pos_standby));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(false, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so RESULT_OK from any of the search screens leads to
        // processSucc. Other results leave the screen idle, with sending already cleared.
        if (resultCode == Activity.RESULT_OK) {
            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        // The anonymous listener holds a reference to this activity. Removing it from the shared
        // client stops the client from keeping the activity.
        if (AppContext.locClient != null && locListener != null)
            AppContext.locClient.unRegisterLocationListener(locListener);
        super.onDestroy();
    }

    /**
     * 每次交易后更新位置信息，loc间隔至少要30分钟
     */
    private void beginLoc() {
        if (needLocate()) {
            // The time is saved before locating. The 30-minute window therefore counts from this
            // request, even if no fix arrives.
            AppContext.setLastLocateTime(ConsumeScreen.this);
            locate();
        }
    }

    /**
     * 开始定位，定位成功之后自动停止客户端，记录位置信息
     */
    private void locate() {
        try {
            // A single LocationClient is shared through AppContext. A new listener is registered
            // on every call, replacing this screen's previous one.
            if (AppContext.locClient == null) {
                AppContext.locClient = new LocationClient(AppContext.appContext);
            }

            // Replacing the listener keeps at most one listener from this screen registered on the
            // shared client.
            if (AppContext.locClient != null) {
                if (locListener != null)
                    AppContext.locClient.unRegisterLocationListener(locListener);
                locListener = new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(
                            BDLocation location) {
                        // The stored value has the form "T" plus latitude, "|" and longitude, each
                        // with five decimals. Example: 31.2304 and 121.4737 give
                        // "T31.23040|121.47370".
                        String loc = "T"
                                + String.format("%.5f", location.getLatitude())
                                + "|"
                                + String.format("%.5f", location.getLongitude());
                        MeA.i("## latitude,lontitude: " + loc);
                        AppContext.setLocateData(ConsumeScreen.this, loc);

                        // 定位成功后停止客户端
                        if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                            MeA.i("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                    }
                };
                AppContext.locClient.registerLocationListener(locListener);
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
                option.setCoorType("gcj02");// 坐标类型
                option.setScanSpan(1);
                option.setIsNeedAddress(false);// 不需要地址信息
                AppContext.locClient.setLocOption(option);
                AppContext.locClient.start();
            }
        } catch (Exception e) {
            MeA.e("## locate SDK err", e);
        }
    }

    /**
     * 两次定位间间隔至少为30分钟
     */
    private boolean needLocate() {
        String lastTime = AppContext.getLastLocateTime();
        MeA.i("## loc lastTime:" + lastTime);
        // A stored time equal to the empty string is treated as never having located.
        if ("".equals(lastTime)) {
            MeA.i("## no send time saved! locating..");
            return true;
        }

        try {
            // The stored time must match this pattern. If it cannot be parsed, the method returns
            // false and no location is taken.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date d1 = formatter.parse(lastTime);
            Date d2 = new Date();
            long diff = d2.getTime() - d1.getTime();
            // Integer division truncates the minutes. Example: last time 10:00:00 and now 10:29:59
            // gives 1,799,000 ms, so 29 minutes and false. At 10:30:00 the result is 30 and true.
            long minutes = diff / (1000 * 60);
            if (minutes >= 30) {
                MeA.i("## minutes >= 30! locating..");
                return true;
            }
            MeA.i("## minutes < 30! ignore..");
            return false;
        } catch (ParseException e) {
            MeA.e("calcute locate time err", e);
            return false;
        }
    }

    /**
     * Does nothing for a null activity or while the dialog is already showing. The dialog is built
     * once with vipContent and then reused. A later call's callBack is not attached, because only
     * the first builder's button listener is ever used.
     */
    private void showVipDialog(Activity activity, final DialogCallBack callBack) {
        if (activity == null) return;
        if (vipDialog != null && vipDialog.isShowing()) return;
        VipDialog.Builder builder = new VipDialog.Builder(activity);
        builder.setPositiveButton(activity.getResources().getString(R.string.vip_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                callBack.onClickPositiveButton();
            }
        });
        if (vipDialog == null) {
            vipDialog = builder.create(vipContent);
        }
        vipDialog.show();
    }

    /**
     * Called after the positive button has dismissed the dialog.
     */
    public interface DialogCallBack {
        void onClickPositiveButton();
    }
}
