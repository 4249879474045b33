/*
 * Presents the user name passed in by the caller, with the single and accumulated limits before
 * and after credit card verification, and leads into card swiping. initViews binds the four limit
 * views and registers the start button with this activity as listener. It then asks the server for
 * the limit base info, which mLimitObserver later writes into those views, so they must be looked
 * up before the request goes out.
 */
package com.rennemex.kdbib.mobile.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MyLimitBaseInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * 信用卡认证说明: the user ("user_name") and the limits before and after the credit card
 * verification; the start button goes on to swiping the credit card.
 */
public class UIMyCreditCardAuthInfo extends BaseActivity {

    private TextView mSingleBefore;
    private TextView mTotalBefore;
    private TextView mSingleAfter;
    private TextView mTotalAfter;

    @Override
    public int layoutResId() {
        return R.layout.activity_my_credit_card_auth_info;
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.xinyong_card_title));
        Tools.figureCount(this, "load_credit_card_auth_info");
        findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_auth_user_name)).setText(getIntent().getStringExtra("user_name"));
        mSingleBefore = (TextView) findViewById(R.id.tv_auth_single_before);
        mTotalBefore = (TextView) findViewById(R.id.tv_auth_total_before);
        mSingleAfter = (TextView) findViewById(R.id.tv_auth_single_after);
        mTotalAfter = (TextView) findViewById(R.id.tv_auth_total_after);
        findViewById(R.id.bt_auth_start).setOnClickListener(this);
        Tools.showDialog(this);
        CustomerAppModel.getInstance().myLimitBaseInfo(AppContext.getUserName(), mLimitObserver);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every clicked view; only bt_auth_start gets extra
        // handling here.
        super.onClick(v);
        if (v.getId() == R.id.bt_auth_start) {
            Tools.dataCount(this, "promote_limit", "xykrz_start", "开始信用卡认证");
            startActivity(new Intent(this, UIRzSwipCardOne.class));
            // Finishing takes this screen off the back stack, so leaving the swipe flow does not
            // return to it.
            finish();
        }
    }

    private SimpleObserver<JSONEntity<MyLimitBaseInfoBean>> mLimitObserver = new SimpleObserver<JSONEntity<MyLimitBaseInfoBean>>() {
        @Override
        public void onParse(JSONEntity<MyLimitBaseInfoBean> entity) {
            Tools.closeDialog();
            MyLimitBaseInfoBean bean = entity.getObject();
            // Success needs code "0000" and a non-null bean. On anything else the server message
            // is shown and the limit views keep their layout text.
            if (!"0000".equals(entity.getCode()) || bean == null) {
                Tools.showNotify(UIMyCreditCardAuthInfo.this, entity.getMsg());
                return;
            }
            // All four values go through the same Tools.df formatter, so the before and after
            // figures read alike.
            mSingleBefore.setText(Tools.df.format(bean.getSingleLimitInit()));
            mTotalBefore.setText(Tools.df.format(bean.getAccumulatedLimitInit()));
            mSingleAfter.setText(Tools.df.format(bean.getSingleLimitAfterAuth()));
            mTotalAfter.setText(Tools.df.format(bean.getAccumulatedLimitAfterAuth()));
        }
    };
}
