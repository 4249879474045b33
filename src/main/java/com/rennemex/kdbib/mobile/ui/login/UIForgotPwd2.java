/*
 * Runs the newer second step of password recovery. The customer list and phone from the intent
 * decide which form parts are shown, and setPasswordNew sets a new password for the chosen
 * customer. Each of five fields owns one bit in checkState, set while the field holds text.
 * validateState() computes the mask the form requires, and the next button is enabled only while
 * the two are equal. With several customers, the choice arrives as an EventBus Message in onEvent,
 * which swaps the visible parts and recomputes the mask; validate() then checks the field contents
 * before sending.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.rennemex.kdb.util.VerifyTools;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.login.AdptCustomerInfo;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.DropdownView;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UIForgotPwd2 extends BaseActivity {

    @BindView(R.id.dv_view)
    DropdownView mDvState;
    @BindView(R.id.et_forgot_card)
    EditText mEtCard;
    @BindView(R.id.et_forgot_id)
    EditText mEtIdNo;
    @BindView(R.id.et_forgot_new_pwd)
    EditText mEtNewPwd;
    @BindView(R.id.et_forgot_repwd)
    EditText mEtRePwd;
    @BindView(R.id.rl_part1)
    View mRlPart1;
    @BindView(R.id.rl_part2)
    View mRlPart2;
    @BindView(R.id.rv_customer_list)
    RecyclerView mRvList;
    @BindView(R.id.tv_choose_custom)
    TextView mTvName;
    @BindView(R.id.tv_next)
    View mTvNext;

    private AdptCustomerInfo mAdapter;
    /**
     * Bits of the fields that currently hold text: 1 customer name, 2 ID number, 4 settlement
     * card, 8 new password, 16 repeated password.
     */
    private int checkState;
    /**
     * The exact bit set that checkState must equal for the next button to be enabled.
     */
    private int validateState;

    private String phone;
    private String customerNo;
    /**
     * Sent as isPerson in setPasswordNew: "Y" while isBigPos is false and "N" while it is true; it
     * is null until validateState() first runs.
     */
    private String isPerson;
    private boolean isBigPos;
    private boolean isSingleCustom;

    private SimpleObserver<JSONEntity> observer = new SimpleObserver<JSONEntity>() {

        @Override
        public void onParse(JSONEntity jsonEntity) {
            // On "0000" a success notice is shown and the screen closes; any other code shows the
            // server message.
            if ("0000".equals(jsonEntity.getReturnCode())) {
                Tools.showNotify(getBaseContext(), getString(R.string.chg_success));
                finish();
            } else {
                Tools.showNotify(getBaseContext(), jsonEntity.getReturnMsg());
            }
        }
    };

    @Override
    protected void registerEventBus() {
        // Registering lets onEvent receive Message objects posted to the default EventBus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_forgot_pwd2;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initViews() {
        mVLine.setVisibility(View.VISIBLE);
        setTitle(R.string.login_find_pwd);
        phone = getIntent().getStringExtra("phone");

        ArrayList<CustomBean> customList = (ArrayList<CustomBean>) getIntent().getSerializableExtra("bean");
        // A null or empty list leaves both parts hidden, validateState at 0 and isPerson null.
        if (customList != null && !customList.isEmpty()) {
            if (customList.size() == 1) {
                isSingleCustom = true;
                CustomBean customer = customList.get(0);
                customerNo = customer.getCustomerNo();
                // A lone customer whose isPerson is "N" shows both form parts and needs every bit;
                // any other lone customer shows neither part, so only the two passwords are
                // required.
                if ("N".equals(customer.getIsPerson())) {
                    isBigPos = true;
                    mRlPart1.setVisibility(View.VISIBLE);
                    mRlPart2.setVisibility(View.VISIBLE);
                    mTvName.setText(customer.getFullName());
                    validateState = 0b11111;
                }
            } else {
                // With several customers, the name row and the dropdown are shown and the list
                // adapter is filled; the choice arrives later in onEvent.
                isSingleCustom = false;
                mRlPart1.setVisibility(View.VISIBLE);
                mDvState.setVisibility(View.VISIBLE);

                mAdapter = new AdptCustomerInfo();
                mRvList.setLayoutManager(new LinearLayoutManager(mRvList.getContext()));
                mRvList.setAdapter(mAdapter);
                mAdapter.setCustomerList(customList);
            }
            // For example, a single person customer ends with mask 0b11000, so the two password
            // fields alone enable next; several customers give 0b11001, which adds the name.
            validateState();
        }

        mDvState.setOnCheckedChangedListener(new DropdownView.OnCheckedChangedListener() {
            @Override
            public void onChanged(boolean isChecked) {
                // The list is hidden while the dropdown reports checked and shown while it does
                // not.
                mRvList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * A customer whose isPerson is "N" needs 0b11111. Otherwise a single customer needs 0b11000,
     * and one chosen from several needs 0b11001.
     */
    private void validateState() {
        if (!isBigPos) {
            isPerson = "Y";
            if (isSingleCustom) {
                validateState = 0b11000;
            } else {
                validateState = 0b11001;
            }
        } else {
            isPerson = "N";
            validateState = 0b11111;
        }
    }

    @OnTextChanged(value = R.id.tv_choose_custom, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onCustomerName(CharSequence text, int arg0, int arg1, int arg2) {
        valid(TextUtils.isEmpty(text), 1);
    }

    @OnTextChanged(value = R.id.et_forgot_id, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onIDCard(CharSequence text, int arg0, int arg1, int arg2) {
        valid(TextUtils.isEmpty(text), 2);
    }

    @OnTextChanged(value = R.id.et_forgot_card, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onSettleCard(CharSequence text, int arg0, int arg1, int arg2) {
        valid(TextUtils.isEmpty(text), 4);
    }

    @OnTextChanged(value = R.id.et_forgot_new_pwd, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onNewPwd(CharSequence text, int arg0, int arg1, int arg2) {
        valid(TextUtils.isEmpty(text), 8);
    }

    @OnTextChanged(value = R.id.et_forgot_repwd, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onRePwd(CharSequence text, int arg0, int arg1, int arg2) {
        valid(TextUtils.isEmpty(text), 16);
    }

    private void valid(boolean flag, int key) {
        // Text becomes non-empty: the bit is set. Text becomes empty: the bit is cleared.
        // Example: checkState 0b11000 with the repeat cleared gives 0b01000.
        checkState = flag ? checkState & ~key : checkState | key;
        // Equality is exact, so any set bit outside the mask also keeps the button off; for
        // example, mask 0b11001 with checkState 0b11011 stays disabled.
        mTvNext.setEnabled(checkState == validateState);
    }

    @Override
    @OnClick({R.id.tv_next, R.id.tv_choose_custom})
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_next:
                // The bit mask only decides whether the button is enabled; the field contents are
                // checked here, on submit.
                if (validate()) {
                    CustomerAppModel.getInstance().setPasswordNew(phone, Tools.s(mEtNewPwd),
                            Tools.s(mEtRePwd), customerNo, Tools.s(mEtIdNo), Tools.s(mEtCard),
                            isPerson, observer);
                }
                break;
            case R.id.tv_choose_custom:
                mDvState.slideToggle();
                break;
        }
    }

    private boolean validate() {

        String newPwd = Tools.s(mEtNewPwd);

        // Checks stop at the first failure. The name and ID tests run only when Tools.bitContains
        // reports their bit in checkState. The VerifyTools.isRealPwd rule and the exact match of
        // the repeated password always run.
        if (Tools.bitContains(checkState, 1) && TextUtils.isEmpty(Tools.s(mTvName))) {
            Tools.showNotify(getBaseContext(), getString(R.string.find_pwd_choose_custom));
            return false;
        }
        if (Tools.bitContains(checkState, 2) && !VerifyTools.isIDCard(Tools.s(mEtIdNo))) {
            Tools.showNotify(getBaseContext(), getString(R.string.regist_id_card_rules));
            return false;
        }
        if (!VerifyTools.isRealPwd(newPwd)) {
            Tools.showNotify(getBaseContext(), getString(R.string.password_rule));
            return false;
        }
        if (!newPwd.equals(Tools.s(mEtRePwd))) {
            Tools.showNotify(getBaseContext(), getString(R.string.chg_not_equal_pwd_hint));
            return false;
        }
        return true;
    }

    private void clearForm() {
        // Each setText("") fires that field's text-changed callback, which clears its bit in
        // checkState.
        mTvName.setText("");
        mEtCard.setText("");
        mEtIdNo.setText("");
        mEtNewPwd.setText("");
        mEtRePwd.setText("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        // Only what == 1 is handled, and obj is then cast to CustomBean without a check.
        if (msg.what == 1) {
            CustomBean customer = (CustomBean) msg.obj;
            customerNo = customer.getCustomerNo();
            mTvName.setText(customer.getFullName());
            // A customer picked from the list never counts as single, so the name bit joins the
            // required mask.
            isSingleCustom = false;
            if ("Y".equals(customer.getIsPerson())) {
                isBigPos = false;
                // Clearing the hidden ID and card fields fires their callbacks and drops bits 2
                // and 4, which a person's mask of 0b11001 does not allow.
                mEtIdNo.setText("");
                mEtCard.setText("");
                mRlPart2.setVisibility(View.GONE);
            } else {
                isBigPos = true;
                mRlPart2.setVisibility(View.VISIBLE);
            }
            mRvList.setVisibility(View.GONE);
            mDvState.reset();
            validateState();
            // The mask can change with no text change, so the button state is refreshed here
            // directly.
            mTvNext.setEnabled(checkState == validateState);
        }
    }
}
