/*
 * Lists the customer numbers offered after login and completes login for the one chosen. The list
 * arrives in the "list" extra and is handed to AdptLoginCustomer. A posted EventBus Message with
 * what == 1 carries the chosen LoginBean. onEvent saves that bean into AppContext through
 * loginSuccess, then calls loginMultiple, whose observer stores the returned keys and opens UINavi
 * or MeUINavi depending on the new-person flag saved in the first step.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.login.AdptLoginCustomer;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobilelrModel;
import com.rennemex.kdbib.mobile.service.DevStatcSrvc;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择客户号列表界面
 */

public class UIChooseCustomer extends BaseActivity {

    private LoginBean mBean;
    private String loginPhoneNumber;
    private AdptLoginCustomer mAdapter;

    @BindView(R.id.rv_customer_list)
    RecyclerView mRvList;

    @Override
    public void initViews() {
        setTitle(R.string.choose_customer);
        mVLine.setVisibility(View.VISIBLE);

        ArrayList customerList = (ArrayList) getIntent().getSerializableExtra("list");
        loginPhoneNumber = getIntent().getStringExtra("loginphonenumber");

        mAdapter = new AdptLoginCustomer();
        mRvList.setLayoutManager(new LinearLayoutManager(mRvList.getContext()));
        mRvList.setAdapter(mAdapter);
        mAdapter.setCustomerList(customerList);
    }

    @Override
    protected void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; messages with any other what value are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        if (msg.what == 1) {
            mBean = (LoginBean) msg.obj;
            // loginSuccess must run before the loginMultiple response arrives, because the
            // observer reads the new-person flag that it stores.
            loginSuccess(mBean);
            //选择完客户号后再调用一次登录的接口，更新loginKey
            MobilelrModel model = new MobilelrModel();
            model.loginMultiple(mBean, mLoginMultipleObserver);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_choose_customer;
    }

    private void loginSuccess(LoginBean result) {
        // 以LFT开头的客户号不保存
        if (!TextUtils.isEmpty(result.cn) && result.cn.startsWith("LFT")) {
            AppContext.setCustomerNo(this, "");
        }
        else {
            AppContext.setCustomerNo(this, result.cn);
        }
        AppContext.setCustomerName(this, result.customerName);
        AppContext.setCustomerType(this, result.ct);
        AppContext.setOperatorType(this, result.ot);
        AppContext.setLoginStatus(this, true);

        String newOC = result.oc;
        // resetOC runs when no operator code is stored or when the stored one differs from
        // result.oc. For example, stored "A1" with new "A1" keeps the device data, while new "B2"
        // clears it.
        if (!TextUtils.isEmpty(AppContext.getOperatorCode())) {
            if (!AppContext.getOperatorCode().equals(newOC)) {
                resetOC(newOC);
            }
        }
        else {
            resetOC(newOC);
        }

        statisticLogin("", "SUCCESS");

        // CN 为空则不启动监控服务
        if (!TextUtils.isEmpty(result.cn)) {
            startService(new Intent(this, DevStatcSrvc.class));
            startService(new Intent(this, com.rennemex.merchantedition.kdbib.mobile.service.DevStatcSrvc.class));
        }

        //记录是否是新用户的标志
        AppContext.setIsNewPerson(getBaseContext(), result.isPerson);
    }

    /**
     * Clears the init and argument-update flags and deletes all stored devices before saving the
     * new operator code, so later steps start from false flags and no devices.
     */
    private void resetOC(String operatorCode) {
        AppContext.setInitSuccess(this, false);
        AppContext.setUpdateArgsSucc(this, false);
        AppContext.setOperatorCode(this, operatorCode);
        AppContext.delAllDev(this);
    }

    private void statisticLogin(String loginPhoneNumber, String result) {
    }

    @Override
    @OnClick(R.id.tv_header_left_btn)
    public void onClick(View v) {
        // Reopens UILogin and finishes this screen.
        if(v.getId()==R.id.tv_header_left_btn) {
            startActivity(new Intent(getBaseContext(), UILogin.class));
            finish();
        }
    }

    private SimpleObserver<LoginBean> mLoginMultipleObserver = new SimpleObserver<LoginBean>() {
        @Override
        public void onParse(LoginBean loginMultipleRespBean) {
            // Any resultCode other than "00" leaves the screen open with no keys stored.
            if (!"00".equals(loginMultipleRespBean.resultCode)) {
                return;
            }

            AppContext.setPhoneList(AppContext.getUserName());
            // The same lk value is stored as both LoginKey and LtLoginKey.
            AppContext.setLoginKey(getBaseContext(), loginMultipleRespBean.lk);
            AppContext.setLtLoginKey(getBaseContext(), loginMultipleRespBean.lk);
            AppContext.setMacKey(getBaseContext(), loginMultipleRespBean.mk);
            AppContext.setPKey(getBaseContext(), loginMultipleRespBean.pk);

            // The flag that loginSuccess saved from result.isPerson decides the next screen: "Y"
            // opens UINavi, and anything else opens MeUINavi.
            if (TextUtils.equals(AppContext.getIsNewPerson(), "Y")) {
                startActivity(new Intent(getBaseContext(), UINavi.class));
            }
            else {
                startActivity(new Intent(getBaseContext(), MeUINavi.class));
            }
            finish();
        }
    };
}
