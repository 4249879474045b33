/*
 * Collects the amount and receiver name for a card-to-card transfer and shows the fee as the
 * amount is typed. When the amount is valid, it hands a filled UIMoneyBean to the swipe-and-PIN
 * screen of the current card reader. The receiver card number, bank name and name arrive as Intent
 * extras, and the fee is recomputed on each text change. Pressing next validates the input, stores
 * the amount in the bean and AppContext, and calls initDevice. initDevice either opens the
 * reader's swipe screen or starts a Bluetooth connection, whose outcome arrives as an EventBus
 * Message in onMessage. Both the header back button and the back key return to
 * UIImportCodeActivity.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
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
import com.rennemex.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 输入转账金额页面，计算手续费
 */
public class UIMoneyActivity extends BasicActivity implements View.OnClickListener {
    /**
     * extra holds the receiver card number from the "code_num" extra; jsname prefills the receiver
     * name field.
     */
    private String extra, receiverBankName, jsname, bname;
    private ImageView main_head_back;
    private LinearLayout impart_next;
    private EditText et_impart_name, et_turn_money;
    private TextView main_head_title, tv_code_num, tv_yh_name, tv_poundage;
    private String money;
    private String amount = "0";
    /**
     * Last fee computed by handler_money, already held between 2 and 10 before rounding.
     */
    Double money_num;
    /**
     * Filled on a valid next click and sent as the "bean" extra to the swipe screen; it is created
     * once, so a repeated click overwrites the same object.
     */
    UIMoneyBean money_bean = new UIMoneyBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        // The extras are read before initview because initview writes them straight into the
        // views.
        extra = getIntent().getStringExtra("code_num");
        receiverBankName = getIntent().getStringExtra("receiverBankName");
        bname = getIntent().getStringExtra("bname");
        jsname = getIntent().getStringExtra("jsname");

        A.i("----extra=:" + extra);
        initview();
    }

    //控件初始化
    private void initview() {
        Tools.figureCount(this, "load_card_to_card_input_amount");
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        impart_next = (LinearLayout) findViewById(R.id.impart_next);
        et_impart_name = (EditText) findViewById(R.id.et_impart_name);
        et_turn_money = (EditText) findViewById(R.id.et_turn_money);
        tv_poundage = (TextView) findViewById(R.id.tv_poundage);
        Tools.setPricePoint(et_turn_money);
        et_turn_money.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text, for example after deleting every digit, skips the recalculation, so
                // the fee label keeps its previous value.
                if (!TextUtils.isEmpty(et_turn_money.getText().toString())) {
                    handler_money();
                }
            }

            // The fee is 0.2% of the amount, capped at 10 and floored at 2, then rounded half-up
            // to two decimals. For 3000 the raw fee is 6.0 and shows 6.00. For 500 it is 1.0 and
            // becomes 2.00. For 8000 it is 16.0 and becomes 10.00. For 1234.56 it is 2.46912 and
            // shows 2.47.
            public void handler_money() {
                //输入的转账金额
                double money_num_one = Tools.parse(et_turn_money.getText().toString());
                //获取的手续费=转账金额*0.2%
                money_num = money_num_one * 0.002;
                // The cap is applied before the floor and the two ranges don't overlap, so any
                // value at or above 10 ends as 10 and any value at or below 2 ends as 2.
                if (money_num >= 10) {
                    money_num = 10.00;
                }
                if (money_num <= 2) {
                    money_num = 2.00;
                }
                // The BigDecimal takes the double's exact binary value, and setScale rounds that
                // value to two places for the label.
                BigDecimal bigDecimal = new BigDecimal(money_num);
                BigDecimal newNum = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                tv_poundage.setText(newNum.toString() + "元");

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tv_code_num = (TextView) findViewById(R.id.tv_code_num);
        tv_yh_name = (TextView) findViewById(R.id.tv_yh_name);

        // The card number is masked only on screen; the full number in extra is what goes into the
        // bean.
        tv_code_num.setText(Tools.hideCardNo(extra));
        tv_yh_name.setText(receiverBankName);
        et_impart_name.setText(jsname);
        main_head_title.setText("卡卡转账");
        main_head_back.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);
        impart_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // Back starts UIImportCodeActivity explicitly and closes this screen, rather than
                // just returning to whatever is below it.
                Intent intent = new Intent(this, UIImportCodeActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.impart_next:
                //转账金额
                if (TextUtils.isEmpty(et_turn_money.getText().toString())) {
                    Tools.showNotify(getApplicationContext(),
                            getString(R.string.hqb_text_hintin_tips));
                    return;
                }
                //收款人姓名
                if (TextUtils.isEmpty(et_impart_name.getText().toString())) {
                    Tools.showNotify(getApplicationContext(),
                            getString(R.string.hqb_text_hintin_name));
                    return;

                }

                // Only the range checks use this parsed number; the bean and AppContext receive
                // the text itself.
                double money_double = Tools.parse(et_turn_money.getText().toString());

                //输入金额为0，给出提示
                if (0 == money_double) {
                    Tools.showNotify(this, getString(R.string.hqb_money_text1));
                    return;
                }
                if (money_double <= 2) {
                    Tools.showNotify(this,
                            "转账金额必须大于2元");
                    return;
                }
                if (money_double > 20000) {

                    Tools.showNotify(this,
                            "单笔转账金额不能超过20000元");
                    return;

                }

                //封装转账参数
                money_bean.setAmount(et_turn_money.getText().toString());
                money_bean.setReceiverName(et_impart_name.getText().toString());
                money_bean.setReceiverBankCard(extra);
                money_bean.setReceiverBankName(receiverBankName);
                // The fee is copied from the label text, so it includes the "元" suffix exactly as
                // displayed.
                money_bean.setCommissionCharge(tv_poundage.getText().toString());
                //带小数点的金额，显示用
                AppContext.amountForShow = et_turn_money.getText().toString();
                AppContext.amount = Tools.formatAmount(AppContext.amountForShow);

                // Runs only after every check has passed and the bean is filled, so each swipe
                // screen receives a complete bean.
                initDevice();
                break;
        }
    }

    /**
     * 初始化硬件信息
     **/
    private void initDevice() {
        // Without a network nothing is attempted, including the N38 path.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        //如果是N38设备
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            // An N38 reader must already be present, otherwise a notice is shown and the method
            // stops. This test sits in its own if, apart from the else-if chain below, and that
            // chain matches none of the N38 type values.
            if (!AppContext.posExist) {
                Tools.showNotify(getApplicationContext(),
                        getString(R.string.connect_device_tips));
                return;
            }
            reqSwipe();
        }
        //m35
        if (AppContext.getCurrDevizeType() == DevizeType.M35
                || AppContext.getCurrDevizeType() == DevizeType.LD18
                ) {
            // Each branch follows the same pattern. If the reader's Bluetooth link is already up,
            // its swipe-and-PIN screen opens with businessType 81 and the bean. Otherwise that
            // reader's tool object is built from the stored Bluetooth device info and
            // connect(true, 202) is called, and the outcome comes back later through onMessage.
            // M35 and LD18 share this branch and both test the M35 link.
            if (Tools.checkBtLink(DevizeType.M35)) {
                Intent intent = new Intent(this,
                        LDSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                LandiTools posTools = new LandiTools(this, AppContext
                        .getDevizeInfo(this, AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }
        }
        else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
            if (Tools.checkBtLink(DevizeType.C821)) {
                Intent intent = new Intent(this,
                        STSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                CenterBtTools posTools = new CenterBtTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }

        }
        else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
            if (Tools.checkBtLink(DevizeType.ME30)) {
                Intent intent = new Intent(this,
                        NLSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                NewLandTools posTools = new NewLandTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }

        }
        else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
            // M188 is the one branch that tests AppContext.btBbposConnectState instead of
            // Tools.checkBtLink.
            if (AppContext.btBbposConnectState) {
                Intent intent = new Intent(this,
                        BTbbposSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                BBTools posTools = new BBTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }

        }
        else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
            if (Tools.checkBtLink(DevizeType.TY)) {
                Intent intent = new Intent(this,
                        TYSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                TyTools posTools = new TyTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }

        }
        //Qps 蓝牙连接
        else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
            if (Tools.checkBtLink(DevizeType.Qpos)) {
                Intent intent = new Intent(this,
                        QPSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                QpsTools posTools = new QpsTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }
        }
        //IC 蓝牙连接
        else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
            if (Tools.checkBtLink(DevizeType.IC)) {
                Intent intent = new Intent(this,
                        ICSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                IcTools posTools = new IcTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }
        }
        //dl蓝牙连接
        else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
            if (Tools.checkBtLink(DevizeType.DL)) {
                Intent intent = new Intent(this,
                        DLSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                DongLianTools posTools = new DongLianTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }
        }
        //mf蓝牙连接
        else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
            if (Tools.checkBtLink(DevizeType.MF)) {
                Intent intent = new Intent(this,
                        MFSwipAndPIN.class);
                intent.putExtra("businessType", 81);
                intent.putExtra("bean", money_bean);
                startActivity(intent);

            } else {
                MFTools posTools = new MFTools(this,
                        AppContext.getDevizeInfo(this,
                                AppContext.getCurrDevizeType(),
                                DevizeMode.BLUETOOTH));
                posTools.connect(true, 202);
            }
        }
    }

    //N38设备请求刷卡
    public void reqSwipe() {
        // Code 0 opens N38SwipAndPIN with businessType 81 and the bean. Codes -2, -3 and -4 each
        // show their matching error string, and any other code is ignored.
        EventListener.SwiperCardListener listener = new EventListener.SwiperCardListener() {
            @Override
            public void swipeCard(int code) {
                switch (code) {
                    case 0:
                        A.i("刷卡终于成功了 ，太高兴了 ！！！！");
                        Intent intent = new Intent(UIMoneyActivity.this, N38SwipAndPIN.class);
                        intent.putExtra("businessType", 81);
                        intent.putExtra("bean", money_bean);
                        startActivity(intent);
                        break;
                    case -2:
                        Tools.showNotify(UIMoneyActivity.this, getString(R.string.device_not_active));
                        break;
                    case -3:
                        Tools.showNotify(UIMoneyActivity.this, getString(R.string.error_amount_too_large));
                        break;
                    case -4:
                        Tools.showNotify(UIMoneyActivity.this, getString(R.string.keys_error));
                        break;
                }
            }

            @Override
            public void isTimeout(boolean status) {
                // A timeout reported with status true only shows a standby toast; false does
                // nothing.
                if (status) {
                    Tools.showToast(UIMoneyActivity.this, getString(R.string.pos_standby));
                }
            }
        };
        AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3, listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also returns to UIImportCodeActivity; super still runs afterwards, so the
        // default back handling applies as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, UIImportCodeActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog that Tools left open before the activity goes away.
        Tools.closeDialog();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is registered only between onStart and onStop, so Messages posted while it
        // is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        String msg_cont = "";
        // For the failure codes, obj is cast to String as the reason. With a single bound device
        // the reason is shown; otherwise the generic multiple-device failure view is used. Only
        // -100 and -2 also mark initialisation as failed, while -300 and 818 leave that flag
        // unchanged. Code 100 shows the success view, and any other code is ignored.
        switch (msg.what) {
            case -100:// 设备初始化失败
                AppContext.setInitSuccess(this, false);
                msg_cont = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + msg_cont);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -300:// 设备打开失败
                msg_cont = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + msg_cont);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 818:// 蓝牙连接失败
                msg_cont = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + msg_cont);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 100:
                Tools.showSuc(this);
                break;
            case -2:// 签到失败
                AppContext.setInitSuccess(this, false);
                msg_cont = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + msg_cont);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
        }
    }
}
