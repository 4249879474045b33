/*
 * Asks an operator to confirm a transaction revocation with their password, posts it with the
 * operator code to the revokeCheck endpoint, and on success opens the swipe-and-PIN screen for the
 * current card reader. The order id, order info and amount arrive as intent extras and are used
 * again only for the N38 reader, which first starts a card swipe through AppContext.deviceDao and
 * opens its screen only when the swipe reports state 0. The network callback does not navigate
 * itself; it posts CHECK_SUCCESS to the handler, which picks the target activity from
 * AppContext.getMeCurrDevizeType(). The header back button and the hardware Back key both go to
 * MeOrderScreen and finish this activity.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RepealCheckBean;

import okhttp3.Call;

/**
 * 交易撤销验证
 */
public class RepealCheck extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three extras are read before setContentView and may be null if the caller left them
        // out; only reqSwipe consumes them later.
        Intent intent = this.getIntent();
        orderId = intent.getStringExtra("orderId");
        orderInfo = intent.getStringExtra("orderInfo");
        amount = intent.getStringExtra("amount");
        setContentView(R.layout.me_repeal_check_layout);
        setupViews();
    }

    /**
     * Routes the header back button, the confirm button and the password field to this activity's
     * onClick, then asks for the soft keyboard on the password field.
     */
    private void setupViews() {
        //标题
        TextView subhead = (TextView) this.findViewById(R.id.main_head_title);
        subhead.setText(R.string.repeal_check);
        //返回键
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        backBtn = (ImageView) findViewById(R.id.main_head_back);
        //确定按钮
        checkBtn = (Button) findViewById(R.id.check_sure);
        //密码输入框
        passwordEt = (EditText) findViewById(R.id.repeal_check_password);
        backBtn.setOnClickListener(this);
        checkBtn.setOnClickListener(this);
        // The password field's id matches no case in onClick, so a tap on it falls through to
        // default and does nothing there.
        passwordEt.setOnClickListener(this);
        /*自动弹出键盘*/
        passwordEt.requestFocus();
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) passwordEt
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                // The request runs 300 ms after setup rather than at once, so the window has time
                // to take focus first; toggleSoftInput with SHOW_FORCED then forces the keyboard
                // open even if showSoftInput was not honoured.
                inputManager.showSoftInput(passwordEt, 0);
                inputManager.toggleSoftInput(
                        InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        }, 300);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // This does not pop back to whatever launched this screen; it starts MeOrderScreen
                // explicitly and finishes, the same as the hardware Back key in onKeyDown.
                Intent intent = new Intent(RepealCheck.this
                        , MeOrderScreen.class);//订单查询
                startActivity(intent);
                finish();
                break;
            case R.id.check_sure:
                String password = passwordEt.getText().toString();//操作员密码
                // An empty password never reaches the network and only shows a prompt toast;
                // network availability is checked next, and only then is the progress dialog
                // opened.
                if (!password.equals("")) {
                    if (MeTools.isNetAvail(RepealCheck.this)) {
                        // This dialog is closed by whichever path ends the attempt: either
                        // callback, the catch block, the handler or onPause.
                        MeTools.showDialog(RepealCheck.this);
                        isRepealCheck = true;
                        // Two form parameters are sent, operatorCode from AppContext and pwd as
                        // typed, and the JSON reply is parsed into RepealCheckBean by
                        // JsonGenericsSerializator.
                        String url = MeA.LEFU_MES+"revokeCheck";//脱机撤销验证
                        try {
                            /*校验操作员密码*/
                            OkHttpUtils.post().url(url).addParams("operatorCode", AppContext.getOperatorCode())//操作员
                                    .addParams("pwd", password)//密码
                                    .build()
                                    .execute(new GenericsCallback<RepealCheckBean>(new JsonGenericsSerializator()) {
                                        @Override
                                        public void onError(Call call, Exception e,int id) {
                                            // A failed request with no usable reply lands here; a
                                            // TimeOutException gets the dedicated timeout toast,
                                            // any other exception the generic request_failed text.
                                            isRepealCheck = false;
                                            MeTools.closeDialog();
                                            if (e instanceof TimeOutException) {
                                                MeTools.toastNetTimeOut(RepealCheck.this);
                                            } else {
                                                MeTools.showToast(RepealCheck.this
                                                        , getString(R.string.request_failed));
                                            }
                                        }

                                        @Override
                                        public void onResponse(RepealCheckBean response,int id) {
                                            MeTools.closeDialog();
                                            isRepealCheck = false;
                                            // A non-empty errCode or errMsg counts as a server
                                            // error and shows errMsg, or "系统异常!" when errMsg is
                                            // empty. With both empty, success "true" goes on to
                                            // the device hand-off, success "04" reports a wrong
                                            // password, and any other value shows reason or a
                                            // fallback text. Example: errCode and errMsg empty,
                                            // success "04" gives the wrong-password toast and no
                                            // navigation.
                                            if(TextUtils.isEmpty(response.errCode)&&(TextUtils.isEmpty(response.errMsg))){
                                                if (!TextUtils.isEmpty(response.success)
                                                        && response.success.equals("true")) {//校验成功
                                                    // The hand-off goes through handler, which is
                                                    // created with the activity on the main thread, so
                                                    // the device dispatch and the activity starts run
                                                    // there rather than inside the callback.
                                                    handler.sendEmptyMessage(CHECK_SUCCESS);
                                                } else if("04".equals(response.success)){
                                                    MeTools.showToast(RepealCheck.this,"密码错误！");
                                                }else {
                                                    if(!TextUtils.isEmpty(response.reason)){
                                                        MeTools.showToast(RepealCheck.this,response.reason);
                                                    }else{
                                                        MeTools.showToast(RepealCheck.this,"撤销失败！");
                                                    }
                                                }
                                            } else {
                                                String error = "系统异常!";
                                                if(!TextUtils.isEmpty(response.errMsg))error = response.errMsg;
                                                MeTools.showToast(RepealCheck.this,error);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            // Only exceptions thrown while building or dispatching the request
                            // reach here; the dialog is closed and no message is shown.
                            MeTools.closeDialog();
                        }
                    } else {
                        MeTools.toastNoNetWork(RepealCheck.this);
                    }
                } else {
                    MeTools.showToast(RepealCheck.this
                            , getString(R.string.repeal_check_input));
                }
                break;
            default:
                break;
        }
    }

    private Button checkBtn;//确定按钮
    private ImageView backBtn;//返回键
    private EditText passwordEt;//输入框
    /**
     * Set true as a request goes out and reset to false in both callbacks.
     */
    private boolean isRepealCheck = false;//是否校验 请求已发

    /**
     * Handles CHECK_SUCCESS only. It closes the dialog again, then opens the swipe-and-PIN
     * activity for the current device type with businessType 31 and finishes this screen. N38
     * instead starts a swipe through reqSwipe and stays here until the swipe reports back. A
     * device type that matches no branch leaves the user on this screen with nothing opened.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case CHECK_SUCCESS://撤销密码验证成功回调
                    // Each branch calls getMeCurrDevizeType() again; M35 and LD18 share
                    // LDSwipAndPIN.
                    if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                        reqSwipe(orderId, amount, orderInfo);
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){//M35
                        Intent intent = new Intent(RepealCheck.this, LDSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){//C821
                        Intent intent = new Intent(RepealCheck.this, STSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){// newland ME30
                        Intent intent = new Intent(RepealCheck.this, NLSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){//bbpos
                        Intent intent = new Intent(RepealCheck.this, BTbbposSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
                        Intent intent = new Intent(RepealCheck.this, TYSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                        Intent intent = new Intent(RepealCheck.this, MFSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {//Qpos
                        Intent intent = new Intent(RepealCheck.this, QPSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {//IC
                        Intent intent = new Intent(RepealCheck.this, ICSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }
                    else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                        Intent intent = new Intent(RepealCheck.this, DLSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private static final int CHECK_SUCCESS = 0;//撤销密码验证成功回调
    /**
     * orderId, orderInfo and amount are set only in onCreate; reqSwipe receives orderId as its
     * outNo argument.
     */
    private String orderId;//撤销交易
    private String orderInfo;// 账单id
    private String amount;// 金额

    /**
     * 调用刷卡
     */
    public void reqSwipe(String outNo, String amount, String orderInfo) {
        // Hands the order data and the fixed arguments 2 and 3 to the device layer. Only state 0
        // moves on to N38SwipAndPIN; -2, -3 and -4 each show one toast, while -1, -5, -6 and any
        // other code are ignored and leave the user here.
        AppContext.deviceDao.reqSwipeCardListener(outNo, amount, orderInfo
                , 2, 3, new EventListener.SwiperCardListener() {
                    @Override
                    public void swipeCard(int state) {
                        switch (state) {
                            case 0://0:成功
                                //隐藏键盘
                                InputMethodManager imm = (InputMethodManager) getSystemService
                                        (Context.INPUT_METHOD_SERVICE);
                                // getCurrentFocus() may return null if no view holds focus; the
                                // keyboard is then left as it is.
                                if (RepealCheck.this.getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(RepealCheck.this.getCurrentFocus()
                                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                Intent intent = new Intent(RepealCheck.this, N38SwipAndPIN.class);
                                intent.putExtra("businessType", 31);
                                startActivity(intent);
                                finish();
                                break;
                            case -1://-1:刷卡错误
                                break;
                            case -2://-2:设备未签到
                                MeTools.showToast(RepealCheck.this
                                        , getString(R.string.device_not_active));
                                break;
                            case -3://-3:金额过大
                                MeTools.showToast(RepealCheck.this
                                        , getString(R.string.error_amount_too_large));
                                break;
                            case -4://-4:密钥未签到
                                MeTools.showToast(RepealCheck.this
                                        , getString(R.string.keys_error));
                                break;
                            case -5://-5:密钥存储错误
                                break;
                            case -6://-6:参数错误
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void isTimeout(boolean b) {
                        // A false flag shows nothing; only true brings up the pos_standby message.
                        if (b) {
                            MeTools.showToast(RepealCheck.this, getString(R.string.pos_standby));
                        }
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog before the activity pauses, so it does not stay on screen
        // once another screen comes to the front.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by returning true and have no effect here; Back is rerouted to
        // MeOrderScreen like the header button; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent = new Intent(RepealCheck.this, MeOrderScreen.class);//订单查询
            startActivity(intent);
            finish();// 关闭Activity
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
