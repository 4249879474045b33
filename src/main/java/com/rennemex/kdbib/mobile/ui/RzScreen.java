/*
 * Amount-entry screen for a card payment: an on-screen keypad builds an amount from an integer
 * part of up to six digits and a two-digit decimal part. On OK, startConsume checks the network, a
 * non-zero amount and a bound, initialized device, stores the amount in AppContext, then either
 * connects the current device over Bluetooth or posts REQ_SUCCESS to the handler. For N38 it
 * configures the device and requests a card swipe on a background thread. REQ_SUCCESS may start a
 * location fix, then opens the swipe-and-PIN screen for the device type and finishes. The sending
 * flag blocks double submission; handler messages, device timeouts and EventBus failure events
 * clear it.
 */
package com.rennemex.kdbib.mobile.ui;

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
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.bbpos.BBTools;
import com.rennemex.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.mf.MFNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消费金额录入
 */
public class RzScreen extends BasicActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Amount display. keyboardAction writes integer + "." + decimal into it, and startConsume
     * reads the text back as the amount to charge.
     */
    private TextView result;
    private Vibrator vibe;
    private Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, btDelete, dotBtn, okBtn;
    /**
     * Set by processSucc so that onResume clears the entered amount whenever this instance returns
     * to the foreground.
     */
    private boolean resetAmount = false;
    /**
     * Re-entry guard for startConsume. It is set once all checks begin to pass, and cleared by
     * every handler message, by the failure cases in onMessage, by device timeout callbacks and by
     * each early return.
     */
    private boolean sending = false;
    /**
     * Created while the activity is constructed, so it runs on that thread's looper. Device
     * callbacks that post REQ_SUCCESS or REQ_FIALED from other threads therefore reach the views
     * on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String tips;
            // Any message, success or failure, ends the in-flight request, so OK can be pressed
            // again afterwards.
            sending = false;
            switch (msg.what) {
                case REQ_SUCCESS:
                    // beginLoc only starts a fix when needLocate allows it and does not wait for
                    // the result before processSucc runs.
                    beginLoc();
                    processSucc();
                    break;
                case REQ_FIALED:
                    // The failure text travels in msg.obj. A message without one shows an empty
                    // toast.
                    tips = msg.obj == null ? "" : (String) msg.obj;
                    Tools.showToast(RzScreen.this, tips);
                    break;
            }
        }
    };

    /**
     * Digits before the point. It is never empty and has no leading zero unless it is exactly "0".
     */
    private String integer = "0";//整数部分
    /**
     * Always exactly two characters, so the display always has two decimals.
     */
    private String decimal = "00";//小数部分
    /**
     * This is static, so the dot state is shared by every instance of this screen and outlives it.
     * onCreate, onResume and delete reset it explicitly for that reason.
     */
    private static boolean isdot = false;//小数点是否按下
    private String total;//最后结果
    private static final String ZERO = "0.00";
    /**
     * Decimal digits typed since the dot was pressed, at most two. It is null when none have been
     * typed in the current dot session, or when integer entry has resumed.
     */
    private StringBuffer sb = new StringBuffer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consume_layout);
        isdot = false;
        setupViews();
    }

    /**
     * 验证成功，跳转刷卡页面
     */
    private void processSucc() {
        // Makes onResume reset the amount if this instance is shown again.
        resetAmount = true;
        // Only the device types listed below open a swipe screen. Each one receives the same
        // businessType extra, 92.
        DevizeType type = AppContext.getCurrDevizeType();
        if (type == DevizeType.N38) {
            Intent intent = new Intent(this, N38SwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.M35
                || type == DevizeType.LD18) {
            Intent intent = new Intent(this, LDSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.C821) {
            Intent intent = new Intent(this, STSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.ME30) {
            Intent intent = new Intent(this, NLSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.M188) {
            Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.TY) {
            Intent intent = new Intent(this, TYSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.MF) {
            Intent intent = new Intent(this, MFNewSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.Qpos) {
            Intent intent = new Intent(RzScreen.this, QPSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.IC) {
            Intent intent = new Intent(this, ICSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        } else if (type == DevizeType.DL) {
            Intent intent = new Intent(this, DLSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        }

        // Runs even when no branch matched, so an unlisted device type closes this screen without
        // opening a swipe screen.
        finish();
    }

    /**
     * Binds the header, the keypad buttons and the display, routing every key to onClick and
     * delete's long press to onLongClick.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_title_rzconsume);
        ((View) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
        ((View) findViewById(R.id.main_head_back)).setOnClickListener(this);

        // Used for the 50 ms tap feedback in onClick and the 100 ms feedback on a long press of
        // delete.
        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        result = (TextView) findViewById(R.id.result);
        // With no input type and no cursor, the system keyboard cannot edit the amount; only
        // keyboardAction changes it.
        result.setInputType(InputType.TYPE_NULL);
        result.setCursorVisible(false);
        // startConsume treats this exact text as "no amount entered".
        result.setText(ZERO);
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
        // Delete is the only key with a long-press action, which clears the amount.
        btDelete.setOnLongClickListener(this);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click vibrates, including back and OK.
        vibe.vibrate(50);
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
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
                // "-1" is the sentinel that keyboardAction treats as delete.
                keyboardAction("-1");
                break;
            case R.id.dot:
                // Pressing the dot only switches to decimal mode and drops the decimal buffer; the
                // display changes on the next digit. Example: "12.00", then dot, then 5 gives sb
                // "5", decimal "50", and the display shows "12.50".
                isdot = true;
                sb = null;
                break;
            case R.id.ok:
                startConsume();
                break;
        }
    }

    /**
     * 确定按钮点击，执行消费操作
     */
    private void startConsume() {
        // 1. check network
        if (!Tools.isNetAvail(this)) {
            sending = false;
            Tools.toastNoNetWork(this);
            return;
        }
        // A second OK press while a request is in flight is ignored.
        if (sending) {
            return;
        } else {
            sending = true;
        }
        String amount = result.getText().toString();
        // keyboardAction always writes two decimals and no leading integer zeros, so any zero
        // amount reads exactly "0.00". For example, dot then 0 gives "0" + "." + "00".
        if (amount.equals(ZERO)) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            result.startAnimation(shake);
            Tools.showToast(this, getString(R.string.consume_amount_hint));
            sending = false;
            return;
        }
        // 判断是否绑定设备
        if (!AppContext.isDeviceIsBind()) {
            Tools.showToast(this, getString(R.string.bind_one_device_tip));
            sending = false;
            return;
        }
        if (!AppContext.isInitSuccess()) {
            Tools.showToast(this, getString(R.string.init_device_tips));
            sending = false;
            return;
        }

        // N38 skips the Bluetooth connect step: it needs AppContext.posExist and then goes
        // straight to configuring the device and requesting a swipe off the main thread.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            if (!AppContext.posExist) {
                Tools.showToast(this, getString(R.string.connect_device_tips));
                sending = false;
                return;
            }
            // amountForShow keeps the display text, which reqSwipCard passes to the device. amount
            // holds the form produced by Tools.formatAmount.
            AppContext.amountForShow = result.getText().toString();
            AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
            startReqSwipe();
        } else {
            AppContext.amountForShow = result.getText().toString();
            AppContext.amount = Tools.formatAmount(AppContext.amountForShow);

            // Bluetooth device types follow one pattern. If the link is down, build the device's
            // tools object and connect; onMessage turns a later 100 event into REQ_SUCCESS and the
            // failure events into a cleared flag. If the link is up, go straight to REQ_SUCCESS.
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                // M35 and LD18 both test the link with the M35 type.
                if (!Tools.checkBtLink(DevizeType.M35)) {
                    LandiTools params = new LandiTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                    // These branches clear sending at once, so OK can be pressed again while the
                    // connection attempt is still running.
                    sending = false;
                } else {
                    // The link already exists, so no connect is needed and the handler moves
                    // straight to locating and the swipe screen.
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                if (!Tools.checkBtLink(DevizeType.C821)) {
                    CenterBtTools params = new CenterBtTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                    sending = false;
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                if (!Tools.checkBtLink(DevizeType.ME30)) {
                    NewLandTools params = new NewLandTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                    sending = false;
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                // M188 tests its link through the AppContext.btBbposConnectState flag instead of
                // Tools.checkBtLink.
                if (!AppContext.btBbposConnectState) {
                    BBTools params = new BBTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    if (!AppContext.isInitSuccess()) {
                        // 手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                    sending = false;
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                // Unlike the branches above, the TY, MF, Qpos, IC and DL connect paths leave
                // sending set. It is cleared when the handler later receives a message or when
                // onMessage receives a failure event.
                if (!Tools.checkBtLink(DevizeType.TY)) {
                    TyTools posParams = new TyTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    if (!AppContext.isInitSuccess()) {
                        // 手动输入金额未签到，直接连蓝牙，然后签到
                        posParams.connect(true, 0);
                    } else {
                        posParams.connect(true, 200);
                    }
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                if (!Tools.checkBtLink(DevizeType.MF)) {
                    MFTools params = new MFTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));//实例化连接蓝牙的参数类
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                if (!Tools.checkBtLink(DevizeType.Qpos)) {
                    QpsTools params = new QpsTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));//实例化连接蓝牙的参数类
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                if (!Tools.checkBtLink(DevizeType.IC)) {
                    IcTools params = new IcTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));//实例化连接蓝牙的参数类
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {

                if (!Tools.checkBtLink(DevizeType.DL)) {
                    DongLianTools params = new DongLianTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));//实例化连接蓝牙的参数类
                    if (!AppContext.isInitSuccess()) {
                        //手动输入金额未签到，直接连蓝牙，然后签到
                        params.connect(true, 0);
                    } else {
                        params.connect(true, 200);
                    }
                } else {
                    UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                }

            }
        }
    }

    /**
     * configDevice and reqSwipCard call the device on this new thread. Their outcomes return
     * through the handler, or through the timeout callbacks, which only touch the sending flag.
     */
    public void startReqSwipe() {
        new Thread() {
            @Override
            public void run() {
                configDevice();
            }
        }.start();
    }

    /**
     * 初始化设备
     */
    private void configDevice() {
        // The first run writes the device configuration, marks the device configured and then
        // requests the swipe. Later runs go straight to reqSwipCard.
        AppConfig2.logInfo("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
        if (!AppContext.isDeviceIsConfiged()) {
            // The timeout listener is registered before writeConfigs. Its only effect is to clear
            // sending, so a timed-out configuration shows no message.
            AppContext.deviceDao.setOperationTimeoutListener(
                    240,
                    new EventListener.OperationTimeOutListener() {
                        @Override
                        public void isTimeout(boolean timeout) {
                            sending = false;
                        }

                        @Override
                        public void setOperationTimeout(boolean timeoutEnable) {
                        }
                    });

            AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE,
                    new EventListener.PosWriteConfigs() {
                        @Override
                        public void writeConfigs(int configs) {
                            // Persisted through AppContext, so later OK presses skip the
                            // configuration step.
                            AppContext.setDeviceIsConfiged(RzScreen.this, true);
                            reqSwipCard();
                        }

                        @Override
                        public void isTimeout(boolean timeout) {
                            sending = false;
                        }
                    });
        } else {
            reqSwipCard();
        }
    }

    private void reqSwipCard() {
        // The amount sent to the device is the display text stored by startConsume, for example
        // "12.50".
        AppContext.deviceDao.reqSwipeCardListener("123456",
                AppContext.amountForShow, "123", 2, 3,
                new EventListener.SwiperCardListener() {
                    @Override
                    public void swipeCard(int state) {
                        // States -2, -3 and -4 (device not active, amount too large, keys error)
                        // and state 0, meaning success, are acted on. Any other state leaves
                        // sending set until the timeout callback runs.
                        switch (state) {
                            case -2:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED,
                                        getString(R.string.device_not_active));
                                break;
                            case -3:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED,
                                        getString(R.string.error_amount_too_large));
                                break;
                            case -4:
                                UIHelper.sendMsgToHandler(handler, REQ_FIALED,
                                        getString(R.string.keys_error));
                                break;
                            // A successful swipe request goes through the same REQ_SUCCESS path as
                            // a Bluetooth connect, opening the N38 swipe screen.
                            case 0:
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void isTimeout(boolean timeout) {
                        // A callback reporting false is ignored; only a real timeout ends the
                        // request and shows the standby toast.
                        if (timeout) {
                            sending = false;
                            posStandBy();
                        }
                    }
                }
        );
    }

    /**
     * 处理数字键盘输入，更新金额显示
     */
    private void keyboardAction(String str) {
        // Handles delete ("-1") and digits 0–9, mutating integer, decimal, sb and isdot, and then
        // always rebuilds the display from integer and decimal.
        if ("-1".equals(str)) {
            //删除动作
            if (result.getText().toString().equals(ZERO)) {
                isdot = false;
                integer = "0";
                decimal = "00";
                sb = null;
            } else {
                if (isdot) {
                    // Decimal digits are removed first, one at a time. The test looks at decimal,
                    // so zeros typed after the dot (decimal still "00") fall through to integer
                    // deletion.
                    if (sb != null && !"00".equals(decimal)) {
                        // Example: "12.35" with sb "35" becomes sb "3", decimal "30", display
                        // "12.30".
                        if (sb.length() == 2) {
                            //计算小数点后是否输入,01~99
                            sb.deleteCharAt(1);
                            decimal = sb.substring(0, 1) + "0";
                        } else if (sb.length() == 1) {
                            //小数点后两个全删除后，恢复非小数状态，且小数变为初始状态00
                            sb.deleteCharAt(0);
                            decimal = "00";
                            isdot = false;
                        }
                    } else {
                        //整数删除，最后一位被删除后，则整数初始值为0，返回非小数状态
                        if (integer.length() == 1) {
                            integer = "0";
                        } else {
                            integer = integer.subSequence(0, integer.length() - 1).toString();
                        }
                        //防止点了点后小数位全删除，再删除最后一位整数，出现整数小数都为初始值
                        isdot = false;
                    }
                } else {
                    //删除模式非小数下
                    if (integer.length() == 1) {
                        //删除整数
                        integer = "0";
                    } else {
                        integer = integer.subSequence(0, integer.length() - 1).toString();
                    }
                }
            }
        } else {
            //输入整数与小数
            if (isdot) {
                // A dot press or a delete reset leaves sb null, so the first decimal digit starts
                // a new buffer.
                if (sb == null) {
                    sb = new StringBuffer();
                }
                // The first digit fills the tenths and pads with 0; the second fills the
                // hundredths. A third digit matches neither branch and is ignored. Example: dot,
                // 4, 7, 9 gives decimal "47".
                if (sb.length() == 0) {
                    sb.append(str);
                    decimal = sb.toString() + "0";
                } else if (sb.length() == 1) {
                    sb.append(str);
                    decimal = sb.toString();
                }
            } else {
                // Typing integer digits discards the decimal buffer without changing decimal
                // itself.
                sb = null;
                // The integer part is capped at six digits, so the largest amount is 999999.99; a
                // seventh digit is ignored.
                if (integer.length() < 6) {
                    //输入时做输入的数字过大的判断，防止越界
                    if (integer.equals("0")) {
                        //初始状态时输入其他数字，0被冲败
                        integer = str;
                    } else {
                        integer = integer + str;
                    }
                }
            }
        }
        // The display is always rebuilt from both parts, for example integer "12" and decimal "50"
        // give "12.50".
        total = integer + "." + decimal;
        result.setText(total);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears every amount part after processSucc has run, so a reused instance starts from
        // "0.00".
        if (resetAmount) {
            integer = "0";
            decimal = "00";
            result.setText(ZERO);
            isdot = false;
            sb = null;
        }
        // Enabled here and disabled in onPause, so the N38 check dialog is active only while this
        // screen is in the foreground.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(true, this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Clears the decimal part and shows "0.00". Returning false leaves the long press
        // unconsumed, so Android also delivers the click on release. That runs
        // keyboardAction("-1") on a "0.00" display, which resets integer, isdot and sb as well.
        if (v.getId() == R.id.btDelete) {
            sb = null;
            decimal = "00";
            vibe.vibrate(100);
            result.setText(ZERO);
        }
        return false;
    }

    /**
     * Ends a timed-out swipe request: closes any progress dialog, clears sending and tells the
     * user the device is on standby.
     */
    private void posStandBy() {
        Tools.closeDialog();
        sending = false;
        Tools.showToast(this, getString(R.string.pos_standby));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(false, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK result goes through the same path as a successful connect: locate, then
        // open the swipe screen.
        if (resultCode == RESULT_OK) {
            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Drops the handler and removes this screen's listener from the shared location client,
        // which lives in AppContext and outlives the activity.
        handler = null;
        if (AppContext.locClient != null && locListener != null)
            AppContext.locClient.unRegisterLocationListener(locListener);
        super.onDestroy();
    }

    /**
     * Message codes shared by the handler and UIHelper.sendMsgToHandler; REQ_FIALED carries an
     * error text in obj.
     */
    private static final int REQ_SUCCESS = 100;
    private static final int REQ_FIALED = -100;
    /**
     * This screen's current registration on the shared AppContext.locClient. locate replaces it
     * and onDestroy removes it.
     */
    private BDLocationListener locListener;

    /**
     * 定位
     */
    private void beginLoc() {
        // The last-locate time is saved before the fix starts, so the 30-minute throttle in
        // needLocate counts from the request, not from the result.
        if (needLocate()) {
            AppContext.setLastLocateTime(this);
            locate();
        }
    }

    /**
     * 启动定位
     */
    private void locate() {
        try {
            // The shared client is created lazily on the application context, and the re-creation
            // is recorded as a statistics event.
            if (AppContext.locClient == null) {
                AppContext.locClient = new LocationClient(AppContext.appContext);
                Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_get_baidu_code_er_id, "百度定位需重新初始化");
            }
            if (AppContext.locClient != null) {
                // A new listener is registered on every call, replacing this screen's previous one,
                // and it stops the client after its first fix. That makes the 1 ms scan span below
                // behave as a single request.
                if (locListener != null)
                    AppContext.locClient.unRegisterLocationListener(locListener);
                locListener = new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // Stored as "T", latitude, "|", longitude, each with five decimals.
                        // Example: 39.9042 and 116.4074 give "T39.90420|116.40740".
                        String latLngInfo = "T" + String.format("%.5f", location.getLatitude()) + "|" + String.format("%.5f", location.getLongitude());
                        AppConfig2.logInfo("## latitude,lontitude: " + latLngInfo);
                        AppContext.setLocateData(RzScreen.this, latLngInfo);
                        // The city code is cleared first, so the empty check below detects a
                        // failed lookup from the city name and retries with the city taken from
                        // the full address.
                        AppContext.setLocateCity(RzScreen.this, "");

                        if (location != null && !TextUtils.isEmpty(location.getCity())) {
                            //通过汉字地址查询城市变换码
                            seekCityCode(location.getCity());
                            //如果定位获取的城市名查不到编码，从详细地址中再次获取一次
                            if (TextUtils.isEmpty(AppContext.getLocateCity())) {
                                seekCityCode(Tools.lefuGetCify(location.getAddrStr()));
                            }
                        }
                        // Stopping after the first delivered fix turns the repeating request into
                        // a single one.
                        if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                            AppConfig2.logInfo("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                    }
                };
                AppContext.locClient.registerLocationListener(locListener);
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
                option.setCoorType("gcj02");//设置坐标类型
                option.setScanSpan(1);//设置发起定位请求的间隔时间
                option.setIsNeedAddress(true);//返回的定位结果包含地址信息
                option.setAddrType("all");//返回的定位结果包含地址信息
                AppContext.locClient.setLocOption(option);
                AppContext.locClient.start();
            }
        } catch (Exception e) {
            AppConfig2.logError("## locate SDK err", e);
        }
    }

    /**
     * 通过汉字地址查询城市变换码
     */
    private void seekCityCode(String city) {
        // An empty name sets nothing. For the four municipalities, the city code comes from the
        // name prefix: the exact trimmed name, for example "北京市", gives the urban code, and any
        // other name with that prefix gives the surrounding-area code.
        if (TextUtils.isEmpty(city)) return;

        System.out.println("==============++++++++++++++++++++++++===============" + city);
        if (city.startsWith("北京")) {
            if (city.trim().equals("北京市")) {
                AppContext.setLocateCity(this, "1101");//北京市城区
            } else {
                AppContext.setLocateCity(this, "1102");//北京周边
            }
            return;
        }
        if (city.startsWith("天津")) {
            if (city.trim().equals("天津市")) {
                AppContext.setLocateCity(this, "1201");//天津市城区
            } else {
                AppContext.setLocateCity(this, "1202");//天津周边
            }
            return;
        }
        if (city.startsWith("重庆")) {
            if (city.trim().equals("重庆市")) {
                AppContext.setLocateCity(this, "5001");//重庆市城区
            } else {
                AppContext.setLocateCity(this, "5002");//重庆周边
            }
            return;
        }
        if (city.startsWith("上海")) {
            if (city.trim().equals("上海市")) {
                AppContext.setLocateCity(this, "3101");//上海市城区
            } else {
                AppContext.setLocateCity(this, "3102");//上海周边
            }
            return;
        }

        try {
            // Reads the whole asset into one buffer sized by available(), decodes it as GB2312 and
            // looks up the trimmed city name as a JSON key.
            InputStream is = getAssets().open("city_json3.txt");
            byte[] buff = new byte[is.available()];
            is.read(buff);
            is.close();
            String response = new String(buff, "GB2312");
            JSONObject jobj = new JSONObject(response);
            // getString throws JSONException for a name that is not in the file. The catch below
            // records the failure, and the city code stays as it was.
            String value = jobj.getString(city.trim());
            AppContext.setLocateCity(this, TextUtils.isEmpty(value) ? "" : value);
        } catch (IOException e) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_io_ex_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        } catch (JSONException e) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_json_ex_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        } catch (Exception e) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_json_ex_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        }
        // Any lookup that leaves the city code empty, whether from a missing key or a read error,
        // records an extra statistics event with the city name.
        if (TextUtils.isEmpty(AppContext.getLocateCity())) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_city_code_id,
                    TextUtils.isEmpty(city) ? "城市编码为空" : city);
        }
    }


    /**
     * 是否该获取定位信息
     */
    private boolean needLocate() {
        // Returns true when no locate time is stored, or when at least 30 whole minutes have
        // passed. It returns false otherwise, including when the stored time fails to parse.
        boolean rtnVal = false;
        String lastTime = AppContext.getLastLocateTime();
        AppConfig2.logInfo("## loc lastTime:" + lastTime);
        if ("".equals(lastTime)) {
            AppConfig2.logInfo("## no send time saved! locating..");
            return true;
        } else {
            try {
                SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date dLast = sdfFormat.parse(lastTime);
                Date dNow = new Date();
                //时间差转换为分钟
                long minutes = (dNow.getTime() - dLast.getTime()) / (60 * 1000);
                if (minutes >= 30) {
                    AppConfig2.logInfo("## minutes >= 30! locating..");
                    return true;
                } else {
                    AppConfig2.logInfo("## minutes < 30! ignore..");
                }
            } catch (ParseException e) {
                AppConfig2.logError("calcute locate time err", e);
            }
        }

        return rtnVal;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus delivery to onMessage is active only between onStart and onStop, so device
        // events sent while this screen is stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        String errTips;
        switch (msg.what) {
            case -300://设备打开失败
                sending = false;
                errTips = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(RzScreen.this, "设备打开失败，原因：" + errTips);
                } else {
                    Tools.showFailedMultiple(RzScreen.this);
                }
                break;
            case -100://初始化错误
                sending = false;
                AppContext.setInitSuccess(RzScreen.this, false);
                errTips = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(RzScreen.this, "设备初始化失败，原因：" + errTips);
                } else {
                    Tools.showFailedMultiple(RzScreen.this);
                }
                break;
            case 100://初始化成功
                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                break;
            case -2://签到失败
                sending = false;
                AppContext.setInitSuccess(RzScreen.this, false);
                errTips = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(RzScreen.this, "签到失败原因" + errTips);
                } else {
                    Tools.showFailedMultiple(RzScreen.this);
                }
                break;
            case 818://蓝牙连接失败
                sending = false;
                errTips = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(RzScreen.this, "蓝牙连接失败，原因：" + errTips);
                } else {
                    Tools.showFailedMultiple(RzScreen.this);
                }
                break;
        }
    }

}
