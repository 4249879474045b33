/*
 * Shows settlement limits, times and fees for the current product type from
 * AppContext.getProductType() ("MD", "T1" or "ZZTX") in up to two sections of one layout. onCreate
 * finds the views, sets listeners and labels the product type. Each onResume first requests the
 * user's rights. Only when that reply has code "0000" and a non-null object are the statuses
 * stored, a dialog shown and the settlement request sent through requestNetwork. That request's
 * observer then fills the sections through updateView, or shows the network-error panel and hides
 * both sections. The lift-quota entries open UIMyRightsNew and the header back button closes the
 * screen.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsNew;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MyRightsBean;
import com.rennemex.kdbib.okhttp.responseBean.SettleAccountInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

/**
 * The activity is its own click listener; onClick tells the three clickable views apart by id.
 */
public class UISettlementInfo extends BasicActivity implements View.OnClickListener {
    //front data
    ImageView leftBtn;
    RelativeLayout headerRL;
    TextView productTypeTV;
    TextView productOneTV;
    TextView productTwoTV;

    TextView settlementAmountOneTv;
    TextView settlementAmountTwoTv;
    TextView singleSettlementAmountOneTV;   //单笔结算额度
    TextView singleSettlementAmountTwoTV;

    TextView settlementTimeOneTV;   //结算时间
    TextView settlementTimeTwoTV;

    TextView settlementOneFee;  //结算手续费
    TextView settlementTwoFee;

    TextView oneTips;   //for miao dao or t+1  depend on product type
    LinearLayout oneContentLL;  //for miao dao or t+1  depend on product type
    LinearLayout oneTitleLL;//for miao dao or t+1  depend on product type

    TextView twoTips;   //for zztx
    LinearLayout liftQuotaOneLL;  //提额入口ll

    LinearLayout twoTitleLL;
    LinearLayout twoContentLL;
    LinearLayout netErrorLL;

    LinearLayout liftQuotaTwoLL;//提额入口ll2

    //back data
    private CustomerAppModel mModel;
    /**
     * Filled from the rights reply in mGetMyRights; in this class the two status strings below are
     * read only in log output.
     */
    private MyRightsBean myRightsBean; //我的权益bean
    private String checkStatus;
    private String authenticStatus;

    //数据统计
    private String event_id = "settle_info_page";
    //Event Handler：  Observer  interaction
    //结算信息
    private SimpleObserver<SettleAccountInfoBean> settleAccountInfoBeanObserver = new SimpleObserver<SettleAccountInfoBean>() {

        // On a failed request the error panel is shown, the product label becomes "...", both
        // sections are hidden and a failure toast appears.
        @Override
        public void onError(Throwable e) {
            AppConfig2.logInfo("---------------------------- UISettlementInfo Observer  -->  onError " + e.toString());
            super.onError(e);
            netErrorLL.setVisibility(View.VISIBLE);
            productTypeTV.setText("...");
            changeSecondPartState(false);
            changeOnePartState(false);
            Tools.showToast(UISettlementInfo.this, UISettlementInfo.this.getResources().getString(R.string.settlement_info_failed));
        }

        @Override
        public void onParse(SettleAccountInfoBean settleAccountInfoBean) {
            AppConfig2.logInfo("----------------------------UISettlementInfo Observer  -->  onNext " + settleAccountInfoBean.object.toString());
            // Closes the dialog that mGetMyRights opened just before calling requestNetwork.
            Tools.closeDialog();
            netErrorLL.setVisibility(View.GONE);
            // Only a return code equal to "0000" after trimming counts as success; an empty or
            // other code shows a toast and leaves the sections as they were.
            if (TextUtils.isEmpty(settleAccountInfoBean.returnCode) || !settleAccountInfoBean.returnCode.trim().equals("0000")) {
                Tools.showToast(UISettlementInfo.this, UISettlementInfo.this.getResources().getString(R.string.settlement_info_failed));
            } else {
                updateView(settleAccountInfoBean);
            }
        }
    };

    //提额 - 我的权益 reqponse
    private SimpleObserver<JSONEntity<MyRightsBean>> mGetMyRights = new SimpleObserver<JSONEntity<MyRightsBean>>() {
        @Override
        public void onParse(JSONEntity<MyRightsBean> myRightsBeanJSONEntity) {
            // A null reply returns silently and a non-"0000" reply shows the server message; in
            // both cases no settlement request is made on this resume.
            if (myRightsBeanJSONEntity == null || !"0000".equals(myRightsBeanJSONEntity.getCode())) {
                if (myRightsBeanJSONEntity != null) {
                    Tools.showNotify(getApplicationContext(), myRightsBeanJSONEntity.getMsg());
                }
                return;
            }
            myRightsBean = myRightsBeanJSONEntity.getObject();
            // The settlement request depends on this branch, so a missing object in a successful
            // reply leaves the page without settlement data.
            if (myRightsBean != null) {
                checkStatus = myRightsBean.getCheckStatus();
                authenticStatus = myRightsBean.getAuthenticStatus();
                AppConfig2.logError("checkStatus---" + checkStatus + "--authenticStatus--" + authenticStatus);
                // The dialog opened here is closed in the settlement observer's onParse.
                Tools.showDialog(UISettlementInfo.this);
                requestNetwork();
            }
        }
    };

    /**
     * Runs on first display and every time the screen comes back, for example after UIMyRightsNew,
     * so rights and settlement info are requested again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);

        //提额 - 我的权益
        mModel.myRights(AppContext.getUserName(), mGetMyRights);
    }

    /**
     * 页面onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android calls onCreate before onResume, so mModel and the views exist before the rights
        // request in onResume uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_settlement_info);
        mModel = CustomerAppModel.getInstance();
        // initView must come first: initListeners and initData both use views it looks up.
        initView();
        initListeners();
        initData();
    }

    private void initData() {
        Tools.figureCount(this, "load_mine_settlt_info");
        // The product type is trimmed before comparing; any other value leaves productTypeTV with
        // its layout text.
        if (AppContext.getProductType().trim().equals("MD")) {
            productTypeTV.setText(getResources().getString(R.string.ui_tradedetail_miaodao));
        } else if (AppContext.getProductType().trim().equals("T1")) {
            productTypeTV.setText(getResources().getString(R.string.ui_tradedetail_t1));
        } else if (AppContext.getProductType().trim().equals("ZZTX")) {
            productTypeTV.setText(getResources().getString(R.string.ui_tradedetail_cash_t1));
        }
    }

    private void initView() {
        leftBtn = (ImageView) findViewById(R.id.iv_header_left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setImageResource(R.drawable.icon_return_white);
        productTypeTV = (TextView) findViewById(R.id.product_type_tv);
        productOneTV = (TextView) findViewById(R.id.product_one_tv);
        productTwoTV = (TextView) findViewById(R.id.product_two_tv);

        settlementAmountOneTv = (TextView) findViewById(R.id.settlement_amount_one_tv);
        settlementAmountTwoTv = (TextView) findViewById(R.id.total_settlement_amount_two_tv);

        singleSettlementAmountOneTV = (TextView) findViewById(R.id.single_settlement_amount_one_tv);
        singleSettlementAmountTwoTV = (TextView) findViewById(R.id.single_settlement_amount_two_tv);

        settlementTimeOneTV = (TextView) findViewById(R.id.settlement_time_one_tv);
        settlementTimeTwoTV = (TextView) findViewById(R.id.settlement_time_two_tv);

        settlementOneFee = (TextView) findViewById(R.id.settlement_one_fee);
        settlementTwoFee = (TextView) findViewById(R.id.settlement_two_fee);

        oneTips = (TextView) findViewById(R.id.one_tips);
        oneContentLL = (LinearLayout) findViewById(R.id.one_content_ll);
        oneTitleLL = (LinearLayout) findViewById(R.id.one_title_ll);

        twoTips = (TextView) findViewById(R.id.two_tips);
        liftQuotaOneLL = (LinearLayout) findViewById(R.id.lift_quota_one_ll);
        twoTitleLL = (LinearLayout) findViewById(R.id.two_title_ll);
        twoContentLL = (LinearLayout) findViewById(R.id.two_content_ll);
        headerRL = (RelativeLayout) findViewById(R.id.rl_header_new);
        // The header bar is recoloured red.
        headerRL.setBackgroundColor(getResources().getColor(R.color.red));
        netErrorLL = (LinearLayout) findViewById(R.id.net_error_ll);
        liftQuotaTwoLL = (LinearLayout) findViewById(R.id.lift_quota_two_ll);
    }


    /**
     * Shows or hides the second section's title, tips, content, time and fee together; GONE also
     * removes them from the layout.
     */
    private void changeSecondPartState(boolean isShow) {
        if (isShow) {
            twoTitleLL.setVisibility(View.VISIBLE);
            twoTips.setVisibility(View.VISIBLE);
            twoContentLL.setVisibility(View.VISIBLE);
            settlementTimeTwoTV.setVisibility(View.VISIBLE);
            settlementTwoFee.setVisibility(View.VISIBLE);
        } else {
            twoTitleLL.setVisibility(View.GONE);
            twoTips.setVisibility(View.GONE);
            twoContentLL.setVisibility(View.GONE);
            settlementTimeTwoTV.setVisibility(View.GONE);
            settlementTwoFee.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the first section as a group; settlementAmountOneTv and singleSettlementAmountOneTV
     * are not part of it, and updateView hides those one by one.
     */
    private void changeOnePartState(boolean isShow) {
        if (isShow) {
            oneTitleLL.setVisibility(View.VISIBLE);
            oneTips.setVisibility(View.VISIBLE);
            oneContentLL.setVisibility(View.VISIBLE);
            settlementTimeOneTV.setVisibility(View.VISIBLE);
            settlementOneFee.setVisibility(View.VISIBLE);
        } else {
            oneTitleLL.setVisibility(View.GONE);
            oneTips.setVisibility(View.GONE);
            oneContentLL.setVisibility(View.GONE);
            settlementTimeOneTV.setVisibility(View.GONE);
            settlementOneFee.setVisibility(View.GONE);
        }
    }

    /**
     * All three views share this activity's onClick.
     */
    private void initListeners() {
        liftQuotaOneLL.setOnClickListener(this);
        liftQuotaTwoLL.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
    }

    /**
     * Fills the sections for the current product type; each branch decides which section is shown
     * and which settlement fields it uses.
     */
    public void updateView(SettleAccountInfoBean bean) {
        AppConfig2.logError("ProductType--" + AppContext.getProductType());
        // "MD" shows only the first section, using upperAmount, singleLimit, productSettleTime and
        // fee.
        if (AppContext.getProductType().trim().equals("MD")) {
            changeOnePartState(true);
            changeSecondPartState(false);
            productOneTV.setText("秒到");
            //tips
            oneTips.setText(getResources().getString(R.string.settlement_info_md_tips));
            //结算额度
            settlementAmountOneTv.setText(getResources().getString(R.string.settlement_info_amount) + bean.object.upperAmount + "元");
            // The limit is parsed to compare it with 60000: for example "50000" with isAllAuth
            // false shows the lift-quota entry, while "60000" or a fully authenticated user hides
            // it.
            double dd = Tools.parse(bean.object.upperAmount);
            AppConfig2.logError("checkStatus---" + checkStatus + "--authenticStatus--" + authenticStatus + "--dd--" + dd);
            if (dd < 60000) {
                if (AppContext.isAllAuth) {
                    //认证成功
                    liftQuotaOneLL.setVisibility(View.GONE);
                } else {
                    //认证失败
                    liftQuotaOneLL.setVisibility(View.VISIBLE);
                }
            } else {
                liftQuotaOneLL.setVisibility(View.GONE);
            }
            //单笔限额
            singleSettlementAmountOneTV.setText(getResources().getString(R.string.settlement_info_single_amount) + bean.object.singleLimit);
            //结算时间
            settlementTimeOneTV.setText(getResources().getString(R.string.settlement_info_time) + bean.object.productSettleTime);
            //结算手续费
            settlementOneFee.setText(getResources().getString(R.string.settlement_info_fee) + bean.object.fee);
        } else if (AppContext.getProductType().trim().equals("T1")) {
            // Unlike the MD and ZZTX branches, this branch does not call changeOnePartState, so
            // the first section keeps whatever visibility it already had.
            changeSecondPartState(false);
            //隐藏结算额度
            settlementAmountOneTv.setVisibility(View.GONE);
            settlementAmountOneTv.setText(getResources().getString(R.string.settlement_limit_amount) + bean.object.lowerLimit);
            singleSettlementAmountOneTV.setVisibility(View.GONE);
            liftQuotaOneLL.setVisibility(View.GONE);
            productOneTV.setText("T+1");
            //tips
            oneTips.setText(getResources().getString(R.string.settlement_info_t1_tips));
            //结算时间
            settlementTimeOneTV.setText(getResources().getString(R.string.settlement_info_time) + bean.object.settleTime);
        } else if (AppContext.getProductType().trim().equals("ZZTX")) {
            // "ZZTX" shows both sections: the first as T+1 with settleTime only, the second as
            // self-service cash with upperAmount, singleLimit, productSettleTime and fee.
            changeOnePartState(true);
            changeSecondPartState(true);
            oneTips.setText(getResources().getString(R.string.settlement_info_t1_tips));
            twoTips.setText(getResources().getString(R.string.settlement_info_zztx_tips));
            singleSettlementAmountOneTV.setVisibility(View.GONE);
            settlementOneFee.setVisibility(View.GONE);
            liftQuotaOneLL.setVisibility(View.GONE);
            productOneTV.setText("T+1");
            settlementTimeOneTV.setText(getResources().getString(R.string.settlement_info_time) + bean.object.settleTime);
            settlementAmountOneTv.setVisibility(View.GONE);
            settlementAmountOneTv.setText(getResources().getString(R.string.settlement_limit_amount) + bean.object.lowerLimit);
            productTwoTV.setText("自助提现");
            // The same 60000 threshold and isAllAuth check as in the MD branch, but it drives the
            // second section's lift-quota entry.
            double dd = Tools.parse(bean.object.upperAmount);
            AppConfig2.logError("checkStatus---" + checkStatus + "--authenticStatus--" + authenticStatus + "--dd--" + dd);
            if (dd < 60000) {
                if (AppContext.isAllAuth) {
                    //认证成功
                    liftQuotaTwoLL.setVisibility(View.GONE);
                } else {
                    //认证失败
                    liftQuotaTwoLL.setVisibility(View.VISIBLE);
                }
            } else {
                liftQuotaTwoLL.setVisibility(View.GONE);
            }
            settlementAmountTwoTv.setText(getResources().getString(R.string.settlement_info_amount) + bean.object.upperAmount);
            singleSettlementAmountTwoTV.setText(getResources().getString(R.string.settlement_info_single_amount) + bean.object.singleLimit);
            settlementTimeTwoTV.setText(getResources().getString(R.string.settlement_info_time) + bean.object.productSettleTime);
            settlementTwoFee.setText(getResources().getString(R.string.settlement_info_fee) + bean.object.fee);
        } else {
            // Any other product type hides both sections.
            changeOnePartState(false);
            changeSecondPartState(false);
        }
    }

    private void requestNetwork() {
        // The product type is passed untrimmed, while the comparisons in this class trim it.
        mModel.getSettleAccountInfo(AppContext.getProductType(), settleAccountInfoBeanObserver);
    }

    @Override
    public void onClick(View v) {
        // Each click first records an analytics event under event_id with a label string, then
        // acts.
        switch (v.getId()) {
            case R.id.iv_header_left_btn:       //返回
                Tools.dataCount(this, event_id, "settleinfo", getResources().getString(R.string.btn_back));
                // Closing the screen returns to the previous activity; any request still in flight
                // is not cancelled here.
                finish();
                break;
            case R.id.lift_quota_one_ll:
            // Both lift-quota entries lead to the same rights screen; on return onResume reloads
            // this page's data.
            case R.id.lift_quota_two_ll:
                Tools.dataCount(this, event_id, "settleinfo", getResources().getString(R.string.raise_limit_title));
                Intent intentLift = new Intent(this, UIMyRightsNew.class);
                startActivity(intentLift);
                break;
            default:
                break;
        }
    }

}
