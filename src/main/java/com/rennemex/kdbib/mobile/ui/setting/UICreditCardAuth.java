/*
 * Shows the credit limit and the credit card verification state that the server holds for the
 * signed-in user. initViews looks up the three text views, opens the progress dialog and requests
 * the limit. mLimitObserver then closes the dialog and fills those views, so the fields must be
 * assigned before the request is sent.
 */
package com.rennemex.kdbib.mobile.ui.setting;

import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MyLimitNewBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.text.DecimalFormat;

/**
 * 信用卡认证结果: after a chip credit card passed the verification, the limit and the
 * verification state that the server now holds for the user.
 */
public class UICreditCardAuth extends BaseActivity {

    private TextView mLimit;
    private TextView mState;
    private TextView mTip;

    @Override
    public int layoutResId() {
        return R.layout.activity_credit_card_auth;
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.xinyong_card_title));
        findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
        mLimit = (TextView) findViewById(R.id.tv_credit_auth_limit);
        mState = (TextView) findViewById(R.id.tv_credit_auth_state);
        mTip = (TextView) findViewById(R.id.tv_credit_auth_tip);
        // The dialog is closed again at the start of onParse, on both the success and the failure
        // path.
        Tools.showDialog(this);
        CustomerAppModel.getInstance().myLimit_new(AppContext.getUserName(), mLimitObserver);
    }

    @Override
    public void destroy() {
    }

    private SimpleObserver<JSONEntity<MyLimitNewBean>> mLimitObserver = new SimpleObserver<JSONEntity<MyLimitNewBean>>() {
        @Override
        public void onParse(JSONEntity<MyLimitNewBean> entity) {
            Tools.closeDialog();
            MyLimitNewBean bean = entity.getObject();
            // Only code "0000" with a non-null bean counts as success. Otherwise the server's
            // message is shown and the views keep their layout text.
            if (!"0000".equals(entity.getCode()) || bean == null) {
                Tools.showNotify(UICreditCardAuth.this, entity.getMsg());
                return;
            }
            // The pattern groups thousands and keeps two decimals, so 12345.6 reads "12,345.60"
            // and 0 reads "0.00".
            mLimit.setText(new DecimalFormat("##,##0.00").format(Tools.parse(bean.getCurrentLimit())));
            // "1" and "2" each select their own label; any other value, null included, falls
            // through to identify_audit_never.
            if ("1".equals(bean.getCreditCardAuthStatus())) {
                mState.setText(R.string.identify_audit_already);
            } else if ("2".equals(bean.getCreditCardAuthStatus())) {
                mState.setText(R.string.identify_audit_unwanted);
            } else {
                mState.setText(R.string.identify_audit_never);
            }
            mTip.setText(bean.getCreditTipContent());
        }
    };
}
