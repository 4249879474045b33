/*
 * Shows the user's current limit, name, avatar and credit-card authentication state, and routes
 * taps to help, profile completion or card authentication. Each resume shows a progress dialog,
 * reloads the avatar and requests the limit data; mGetMyBaseInfo fills the views and stores the
 * result in myBaseInfoBean. Tapping the card row first fetches a switch into
 * isCanNotTransWithoutSettleCard. checkCreditCardAuth then uses the stored data to choose between
 * a hint dialog, a settle-card dialog and the authentication screen. The card tap therefore has an
 * effect only after a limit request has succeeded.
 */
package com.rennemex.kdbib.mobile.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.login.UIModifyInformation;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MyLimitNewBean;
import com.rennemex.kdbib.okhttp.responseBean.SwitchBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 我的权益
 */
public class UIMyRightsNew extends FragmentActivity implements View.OnClickListener {

    private SimpleDraweeView mHeaderImage;
    private TextView mCheckState;
    private TextView mCheckDesc;
    // 继续按钮
    private ImageView mEnterArrow;
    // 信用卡认证
    private RelativeLayout mCardIdentify;
    private TextView mCardIdentifyDesc;
    private TextView mCardIdentifyState;
    private RelativeLayout mRlIdentifyAll;
    private RelativeLayout mRlPartTwo;
    private CustomerAppModel mModel;
    private TextView mUserName;
    private TextView mLimit;
    private RigntsHintDialog dialog;
    private LinearLayout mPartThree;
    /**
     * Starts false and changes only when a switch response with code "0000" arrives, so a failed
     * switch request keeps the previous value.
     */
    private boolean isCanNotTransWithoutSettleCard;
    /**
     * Null until the first successful limit response; checkCreditCardAuth does nothing while it is
     * null.
     */
    private MyLimitNewBean myBaseInfoBean;

    /**
     * 获取额度信息 回调
     */
    private SimpleObserver<JSONEntity<MyLimitNewBean>> mGetMyBaseInfo = new SimpleObserver<JSONEntity<MyLimitNewBean>>() {

        @Override
        public void onParse(JSONEntity<MyLimitNewBean> entity) {
            // Closes the progress dialog shown in onResume before any branch, so it also goes away
            // on error codes.
            Tools.closeDialog();
            // Only code "0000" updates the views. Other results are checked against the return
            // code, which is a separate field of the entity.
            if ("0000".equals(entity.getCode())) {
                myBaseInfoBean = entity.getObject();
                if (myBaseInfoBean != null) {
                    // 	当前额度
                    DecimalFormat df = new DecimalFormat();
                    // Groups thousands and keeps two decimals: 12345.6 shows as 12,345.60 and 0 as
                    // 0.00.
                    String style = "##,##0.00";
                    df.applyPattern(style);
                    mLimit.setText(df.format(Tools.parse(myBaseInfoBean.getCurrentLimit())));
                    // 用户名
                    String userName = myBaseInfoBean.getUserName();
                    mUserName.setText(userName);
                    // 信用卡认证状态信息
                    mCardIdentifyDesc.setText(myBaseInfoBean.getCreditTipContent());
                    // Status "1" and "2" share one color with different texts; any other value,
                    // null included, gets the third text and the other color.
                    if ("1".equals(myBaseInfoBean.getCreditCardAuthStatus())) {
                        // 信用卡认证状态
                        mCardIdentifyState.setText(getResources().getString(R.string.identify_audit_already));
                        mCardIdentifyState.setTextColor(getResources().getColor(R.color._0096FF));
                    } else if ("2".equals(myBaseInfoBean.getCreditCardAuthStatus())) {
                        mCardIdentifyState.setText(getResources().getString(R.string.identify_audit_unwanted));
                        mCardIdentifyState.setTextColor(getResources().getColor(R.color._0096FF));
                    } else {
                        mCardIdentifyState.setText(getResources().getString(R.string.identify_audit_never));
                        mCardIdentifyState.setTextColor(getResources().getColor(R.color._FF323C));
                    }
                }
            } else if ("E0".equals(entity.getReturnCode()) || "23".equals(entity.getReturnCode())) {
                // 重新登录
                AppContext.logout(getApplicationContext());
                // Return codes "E0" and "23" log the user out, start the login screen and then
                // call AppManager's exit.
                startActivity(new Intent(getApplicationContext(),
                        UILogin.class));
                AppManager.getInstance().exit();
            } else {
                // Any other response shows the server's message.
                Tools.showNotify(getApplicationContext(), entity.getMsg());
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // A failure only closes the progress dialog; the views keep their previous values.
            Tools.closeDialog();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mModel and the views must be ready before onResume sends the first request, so both are
        // set here.
        setContentView(R.layout.activity_my_rights_new);
        // 初始化Model
        mModel = CustomerAppModel.getInstance();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this); // 统计时长
        // 显示处理中的dialog
        Tools.showDialog(this);
        // The avatar URL is rebuilt on every resume from the current login key, customer number
        // and phone number.
        setCacheHImg();
        // 我的额度请求
        mModel.myLimit_new(AppContext.getUserName(), mGetMyBaseInfo);

    }

    /**
     * 初始化 views
     */
    private void initViews() {
        // 友盟统计
        Tools.figureCount(this, "load_mine_promote_quota");
        // 返回按钮
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        // 信用卡认证介绍
        findViewById(R.id.iv_identify_question).setOnClickListener(this);
        // 第三部分
        mPartThree = (LinearLayout) findViewById(R.id.ll_part_three);
        // 信用卡认证
        mCardIdentify = (RelativeLayout) findViewById(R.id.rl_card_identify);
        mRlIdentifyAll = (RelativeLayout) findViewById(R.id.rl_identify_all);
        // 第二部分 - RelativeLayout
        mRlPartTwo = (RelativeLayout) findViewById(R.id.rl_part_two);
        // 头像
        mHeaderImage = (SimpleDraweeView) findViewById(R.id.sv_header_img);
        // 审核状态
        mCheckState = (TextView) findViewById(R.id.tv_review_state);
        // 审核状态描述
        mCheckDesc = (TextView) findViewById(R.id.tv_check_desc);
        // 继续按钮
        mEnterArrow = (ImageView) findViewById(R.id.iv_enter_arrow);
        // 信用卡认证描述
        mCardIdentifyDesc = (TextView) findViewById(R.id.tv_card_identify_des);
        // 信用卡认证状态
        mCardIdentifyState = (TextView) findViewById(R.id.tv_card_identify_state);
        // 监听信用卡认证事件
        mCardIdentify.setOnClickListener(this);
        // 监听具体状态事件
        mRlPartTwo.setOnClickListener(this);
        // 用户名
        mUserName = (TextView) findViewById(R.id.tv_user_name);
        // 当前可用额度
        mLimit = (TextView) findViewById(R.id.tv_my_limit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, "promote_limit", "back", "返回");
                // 返回按钮
                finish();
                break;
            case R.id.iv_identify_question:
                // 信用卡认证问题
                Tools.dataCount(this, "promote_limit", "showH5", "展示h5");
                Intent intent4 = new Intent(getApplicationContext(),
                        UIMyRightsIntroductionShow.class);
                this.startActivity(intent4);

                break;
            case R.id.rl_part_two:
                // 完善信息
                Intent intent5;
                // Starts the profile screen only while the row is clickable, so the row's
                // clickable state gates this path.
                if (mRlPartTwo.isClickable()) {
                    Tools.dataCount(this, "promote_limit", "wsxx", "审核失败完善信息");
                    intent5 = new Intent(getApplicationContext(),
                            UIModifyInformation.class);
                    this.startActivity(intent5);
                }
                break;
            case R.id.rl_card_identify:
                Tools.dataCount(this, "promote_limit", "xykrz", "信用卡认证");
                // 显示处理中的dialog
                Tools.showDialog(this);
                // 校验开关
                mModel.switchSwipCard(checkSwitchObserver);
                break;
            default:
                break;
        }
    }

    private void setCacheHImg() {
        String headImgUrl = A.LEFU_MES + "user/downloadHeadImg?loginKey=" + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" + AppContext.getUserName();
        mHeaderImage.setImageURI(Uri.parse(headImgUrl));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this); // 统计时长
        // 关闭正在处理中的dialog
        Tools.closeDialog();
    }

    /**
     * 校验开关回调 信用卡认证
     */
    private SimpleObserver<JSONEntity<SwitchBean>> checkSwitchObserver = new SimpleObserver<JSONEntity<SwitchBean>>() {

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // A failed switch request still continues to the authentication check, using the
            // flag's earlier value.
            checkCreditCardAuth();
        }

        @Override
        public void onParse(JSONEntity<SwitchBean> entity) {
            // A null entity ends here without calling checkCreditCardAuth, so the tap has no
            // further effect.
            if (entity != null) {
                SwitchBean switchBean = entity.getObject();
                if ("0000".equals(entity.getCode())) {
                    // Only the exact string "true" sets the flag; "TRUE", null or any other value
                    // clears it.
                    isCanNotTransWithoutSettleCard = "true".equals(switchBean.canNotTransWithoutSettleCard);
                    A.i("isCanNotTransWithoutSettleCard=====" + isCanNotTransWithoutSettleCard);
                    checkCreditCardAuth();
                } else {
                    checkCreditCardAuth();
                }
            }
        }

        @Override
        public void onCompleted() {
            Tools.closeDialog();
            super.onCompleted();
        }
    };

    /**
     * 信用卡认证
     */
    private void checkCreditCardAuth() {
        // 额度信息尚未加载
        if (myBaseInfoBean == null) {
            return;
        }
        // Any status other than "0", null included, shows the hint dialog; its tip is empty unless
        // the status is "1" or "2".
        if (!"0".equals(myBaseInfoBean.getCreditCardAuthStatus())) {
            String tip = "";
            if ("1".equals(myBaseInfoBean.getCreditCardAuthStatus())) {
                tip = "认证成功";
            } else if ("2".equals(myBaseInfoBean.getCreditCardAuthStatus())) {
                tip = "无需认证";
            }
            // The dialog's callback does nothing, so the dialog only informs.
            dialog = new RigntsHintDialog(UIMyRightsNew.this, "16",
                    myBaseInfoBean.getCreditTipContent(),
                    () -> {

                    }, tip);
            dialog.show();
        } else if (("TRANS_CUS".equals(AppContext.getCustomerType())) && isCanNotTransWithoutSettleCard) {
            showAddSettleCard();
        } else {
            // 信用卡认证
            Intent intent = new Intent(getApplicationContext(), UIMyCreditCardAuthInfo.class);
            // Passes the name shown on screen, which mGetMyBaseInfo set from the same response as
            // myBaseInfoBean.
            intent.putExtra("user_name", mUserName.getText().toString());
            this.startActivity(intent);
        }
    }

    private void showAddSettleCard() {
        // Stored in the same dialog field as the hint dialog, replacing any earlier reference.
        dialog = new RigntsHintDialog(UIMyRightsNew.this, "14");
        dialog.show();
    }
}
