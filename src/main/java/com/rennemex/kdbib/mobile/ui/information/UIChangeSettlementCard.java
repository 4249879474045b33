/*
 * Lets the user replace their settlement bank card and submit the new card with an SMS
 * verification code. The card number is typed or scanned, and the issuing bank is looked up from
 * it through getRegistBankCardInfo. Province and city come from a two-column popup picker, and the
 * branch comes from the UISearchBranch screen. Network callbacks and activity results fill shared
 * fields such as mBankCode, mAreaCode, mCnapsNo and clearNo, which the save tap passes to
 * changeSetttlementCard. After most of these steps checkisEmpty runs again, so the save button
 * turns on only once every required field has text.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.jf.bankcard.camera.Devcode;
import com.jf.smartvision_in.BankCardInfo;
import com.jf.smartvision_in.ScanInfo;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.bean.extra.AreaBean;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UISearchBranch;
import com.rennemex.kdbib.mobile.ui.UISubMain;
import com.rennemex.kdbib.mobile.ui.login.CompareBankCardInfo;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.DoubleSpinner;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;
import com.rennemex.kdbib.okhttp.responseBean.City;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBean;
import com.rennemex.kdbib.okhttp.responseBean.RegistBankInfo;
import com.rennemex.kdbib.okhttp.responseBean.UserInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UIChangeSettlementCard extends BaseActivity implements TextWatcher {

    @BindView(R.id.et_settlement_card_auth_code)
    EditText et_settlement_card_auth_code;
    @BindView(R.id.et_settlement_card_phone)
    EditText et_settlement_card_phone;
    /**
     * The get-code button, which MessageSendCountDownTimer disables and relabels while the
     * countdown runs.
     */
    @BindView(R.id.tv_settlement_card_get_authcode)
    TextView getVode;

    /**
     * Reuses the add-card layout; initViews hides the modify link until user info says it is
     * allowed.
     */
    @Override
    public int layoutResId() {
        return R.layout.activity_add_settlement_card;
    }

    /**
     * Left empty; the timer is cancelled in onDestroy instead.
     */
    @Override
    public void destroy() {

    }

    @BindView(R.id.tv_settlement_card_save) TextView mTvSave;
    @BindView(R.id.iv_settlement_card_scan) ImageView mIvScan;
    /**
     * Shows a masked name, while the full name lives in this view's tag and is what the save step
     * sends.
     */
    @BindView(R.id.tv_settlement_card_name) TextView mTvName;
    @BindView(R.id.tv_settlement_card_id_card) TextView mTvIdCardNo;
    @BindView(R.id.et_settlement_card_card_no) EditText mEtCardNo;
    @BindView(R.id.tv_settlement_card_open_bank) TextView mTvOpenBank;
    @BindView(R.id.tv_settlement_card_province) TextView mTvProvince;
    @BindView(R.id.tv_settlement_card_branch) TextView mTvBranch;
    @BindView(R.id.tv_settlement_card_hint) TextView mTvHint;
    @BindView(R.id.tv_header_right_btn) TextView mTvRight;
    @BindView(R.id.tv_settlement_modify) TextView mTvModify;

    private DoubleSpinner mDoubleChooser;
    private ScrollerObjectPicker mParentPicker;
    private ScrollerObjectPicker mSubPicker;
    private PopupWindow mDoubleWindow;
    private boolean init;

    /**
     * Filled by the bank lookup, the picker popup, the branch result and the user-info load, then
     * read together when the card is saved.
     */
    private String mIdCard, mBankCode, mCity, mAreaCode, mOptWay, mProvince, mBranchesBank,mBankSimpleName,clearNo;

    /**
     * A new timer is created each time a code is requested.
     */
    MessageSendCountDownTimer timer;
    /**
     * Index-aligned with the parent picker, so a picker index selects the matching name and code
     * here.
     */
    private ArrayList<AreaBean> provinceList = new ArrayList<>();
    /**
     * Mirrors the data last given to the sub picker, so a sub picker index is read from this list.
     */
    private List<City.DataBean> cityByCode = new ArrayList<>();
    private MobileExtraserverModel mMexModel;// 获取行政区域
    /**
     * Card record passed in by the caller under "infoBean"; the save call reads its card id from
     * here.
     */
    private MySettleCardBean mInfoBean;

    private CustomerAppModel mCustomerAppModel;

    @Override
    public void initViews() {

        setTitle(R.string.change_settlement_card_title);
        Tools.figureCount(this, "load_change_settlement_card");
        mTvModify.setVisibility(View.GONE);
        mCustomerAppModel = CustomerAppModel.getInstance();
        mMexModel = MobileExtraserverModel.getInstance();
        mEtCardNo.addTextChangedListener(this);
        mInfoBean = (MySettleCardBean) getIntent().getSerializableExtra("infoBean");//结算卡信息

        Devcode.setDevCode("YOUR_DEV_CODE");
        // Builds the popup once here, so it exists before a province tap tries to show it.
        initPopWindow();
    }

    @OnClick({R.id.et_settlement_card_card_no,R.id.iv_settlement_card_scan,
            R.id.tv_settlement_card_province,R.id.tv_settlement_card_open_bank,
            R.id.tv_header_right_btn, R.id.tv_settlement_modify,R.id.tv_settlement_card_save,
            R.id.tv_settlement_card_branch,R.id.tv_settlement_card_get_authcode})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.et_settlement_card_card_no:
                Tools.dataCount(this, "improve_main", "bank_way", "手动输入");
                break;
            case R.id.iv_settlement_card_scan:
                // Below API 23 runtime permissions are not requested, so the scanner starts at
                // once.
                if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
                    MPermissionUtils.requestPermissionsResult(UIChangeSettlementCard.this, 1,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    ScanInfo.scaningBankCard(UIChangeSettlementCard.this);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify(UIChangeSettlementCard.this, "未授权");
                                }
                            });
                } else {
                    ScanInfo.scaningBankCard(this);
                }
                // The scan-method event is logged whether or not permission is granted.
                Tools.dataCount(this, "improve_main", "bank_way", "扫描识别");
                break;

            case R.id.tv_double_choose_cancel:
                if (null != mDoubleWindow && mDoubleWindow.isShowing()) {
                    mDoubleWindow.dismiss();
                }
                break;

            case R.id.tv_double_choose_finish:
                if (null != mDoubleWindow && mDoubleWindow.isShowing()) {
                    mDoubleWindow.dismiss();
                    int parent = mParentPicker.getSelected();
                    int sub = mSubPicker.getSelected();
                    // The pickers' selected indexes are used straight into provinceList and
                    // cityByCode. Nothing is set until the city list has been loaded.
                    if (sub >= 0 && sub < cityByCode.size()) {
                        // The label shows the province name and city name joined with no
                        // separator.
                        mTvProvince.setText(provinceList.get(parent).getText() + cityByCode.get(sub).getText());
                        mCity = cityByCode.get(sub).getText();
                        mAreaCode = cityByCode.get(sub).getId();
                        mProvince = provinceList.get(parent).getText();
                    }
                }
                // Runs even when the popup was already closed, so the save button state is always
                // refreshed.
                checkisEmpty();
                break;

            case R.id.tv_header_right_btn:
                startActivity(new Intent(this, UISubMain.class));
                finish();
                break;
            case R.id.tv_settlement_card_branch:
                // The branch search needs the bank code and area code, so both the bank and the
                // province must be chosen first; the result returns under request 3004.
                if (TextUtils.isEmpty(Tools.s(mTvOpenBank)) || TextUtils.isEmpty(Tools.s(mTvProvince))) {
                    Tools.showNotify(this, getString(R.string.branch_open_hint));
                } else {
                    Intent intent = new Intent(this, UISearchBranch.class);
                    intent.putExtra("bankCode", mBankCode);
                    intent.putExtra("areaCode", mAreaCode);
                    startActivityForResult(intent, 3004);

                }
                break;
            case R.id.tv_settlement_card_get_authcode:
                // An empty or badly formed phone number stops here, before any request or
                // countdown starts.
                if (TextUtils.isEmpty(et_settlement_card_phone.getText())){
                    Tools.showToast(this, "手机号不能为空");
                    return;
                } else if (!Tools.isMobileNo(et_settlement_card_phone.getText().toString())) {
                    Tools.showToast(this, "请输入正确的手机号");
                    return;
                }
                 // The countdown starts straight away without waiting for the reply: 60 000 ms,
                 // ticking every 1 000 ms.
                 mCustomerAppModel.sendSetttleValidNum_new(et_settlement_card_phone.getText().toString(),vocodeSim);
                 timer = new MessageSendCountDownTimer(60 * 1000, 1000);
                timer.start();
                break;
            case R.id.tv_settlement_card_open_bank:
                if ("".equals(Tools.s(mEtCardNo))) {
                    Tools.showNotify(this, getString(R.string.add_settlement_card_null_hint));
                } else {
                    // A tap accepts any number of 15 or more digits, while the text watcher looks
                    // up the bank only at exactly 19. The bank label is cleared first, so a stale
                    // bank name can't satisfy checkisEmpty while the lookup runs.
                    if (Tools.s(mEtCardNo).length() >= 15) {
                        mTvOpenBank.setText("");
                        mCustomerAppModel.getRegistBankCardInfo(Tools.s(mEtCardNo), getBankCardInfoCall);
                    } else {
                        Tools.showNotify(this, getString(R.string.add_settlement_card_error_hint));
                    }
                }
                break;
            case R.id.tv_settlement_card_province:
                if (null != mDoubleWindow && mDoubleWindow.isShowing()) {
                    mDoubleWindow.dismiss();
                } else {
                    // Tapping the province row toggles the picker popup.
                    mDoubleWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.tv_settlement_card_save:
                A.e("====IdCardNo====" + mIdCard + "====getBankAccountName========getCardId====" + mInfoBean.getCardId() +
                        "====getCardType====" + mInfoBean.getCardType() + "====CardNo====" + Tools.s(mEtCardNo) + "====mBankCode====" +
                        "" + mBankCode + "====Branch====" + Tools.s(mTvBranch) + "====mCity====" + mCity + "====mCityCode====" + mAreaCode +
                        "====mProvince====" + mProvince + "====mCnapsNo====" + mCnapsNo + "clearNo" + clearNo);
                // Saving needs at least 15 digits and a real name in mTvName's tag. The tag is set
                // only after user info with a non-empty name has loaded; without it the tap does
                // nothing.
                if (Tools.s(mEtCardNo).length() >= 15) {
                    if (null == mTvName.getTag()) {
                        break;
                    }
                    // The progress dialog is closed in changeSettlementCardInfoCall.onCompleted.
                    Tools.showDialog(UIChangeSettlementCard.this);
                    // The unmasked name from the tag is sent, not the starred text shown on
                    // screen.
                    String bankAccountName = (String) mTvName.getTag();
                    mCustomerAppModel.changeSetttlementCard(mIdCard, bankAccountName.trim(), mInfoBean.getCardId(),
                            Tools.s(mEtCardNo), mBankSimpleName, Tools.s(mTvBranch), mCity, mAreaCode, mProvince, mCnapsNo,clearNo,et_settlement_card_phone.getText().toString()
                            ,et_settlement_card_auth_code.getText().toString(),
                            changeSettlementCardInfoCall);

                } else {
                    Tools.showNotify(this, getString(R.string.add_settlement_card_error_hint));
                }
                break;
            case R.id.tv_settlement_modify:
                finish();
                break;
        }
    }

    /**
     * 发送短信验证码回调
     */
    private SimpleObserver<JSONEntity<Object>> vocodeSim = new SimpleObserver<JSONEntity<Object>>() {

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MeTools.showToastLong(UIChangeSettlementCard.this,"获取验证码失败");
            timer.onFinish();
        }

        @Override
        public void onParse(JSONEntity<Object> data) {
            MeTools.showToastLong(UIChangeSettlementCard.this, getString(R.string.fu_veri_code_succ_tip));
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        Tools.showDialog(UIChangeSettlementCard.this);
        mCustomerAppModel.findUserInfo(mFindInfoCall);
    }

    /**
     * "0000" marks success. The bank name, bank code and provider code are stored only when
     * checkBankCard accepts the card, and the provider code is later sent on save as
     * mBankSimpleName.
     */
    private SimpleObserver<JSONEntity<RegistBankInfo>> getBankCardInfoCall = new SimpleObserver<JSONEntity<RegistBankInfo>>() {
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<RegistBankInfo> entity) {
            if (null != entity) {
                if ("0000".equals(entity.getCode())) {
                    RegistBankInfo info = entity.getObject();
                    if (checkBankCard(info)) {
                        mTvOpenBank.setText(info.getAgencyName());//开户银行
                        mBankCode = info.getBankNum();
                        mBankSimpleName = info.getProviderCode();
                    }
                } else {
                    // A failed lookup clears the bank label, which keeps the save button disabled.
                    Tools.showNotify(UIChangeSettlementCard.this, entity.getMsg());
                    mTvOpenBank.setText("");//开户银行
                }
                checkisEmpty();
            }
        }
    };

    /**
     * 判断银行卡是否可以使用
     */
    private boolean checkBankCard(RegistBankInfo userInfo) {
        if ("true".equals(userInfo.getIsSupport())) {
            if ("DEBIT".equals(userInfo.getCardType())) {
                return true;
            } else {
                Tools.showNotify(this, getString(R.string.add_settlement_error_hint2));
                return false;
            }
        } else {
            Tools.showNotify(this, getString(R.string.add_settlement_error_hint1));
            return false;
        }
    }


    /**
     * Fills the masked name, the masked ID number and the modify link's visibility, and keeps the
     * raw ID in mIdCard for saving.
     */
    private SimpleObserver<JSONEntity<UserInfoBean>> mFindInfoCall = new SimpleObserver<JSONEntity<UserInfoBean>>() {
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }


        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<UserInfoBean> entity) {
            if (null != entity) {
                if ("0000".equals(entity.getCode())) {
                    UserInfoBean data = entity.getObject();
                    if (!TextUtils.isEmpty(data.getAccountName())) {
                        StringBuffer accName = new StringBuffer();
                        //拼接星号加后的一个字
                        for (int i = 0; i < (data.getAccountName().length() - 1); i++) {
                            accName.append("*");
                        }
                        //截取最后一个字的
                        accName.append(data.getAccountName().substring(data.getAccountName().length() - 1, data.getAccountName().length()));
                        mTvName.setTag(data.getAccountName());
                        mTvName.setText(accName.toString());
                    }
                    // Only the display is masked through Tools.encryptIdNo; the raw number is kept
                    // for the save request.
                    mTvIdCardNo.setText(Tools.encryptIdNo(data.getIdNo()));
                    mIdCard = data.getIdNo();
                    // The modify link appears only when the flag is the string "true".
                    if ("true".equals(data.getModifyIndentityFlag())) {
                        mTvModify.setVisibility(View.VISIBLE);
                    } else {
                        mTvModify.setVisibility(View.GONE);
                    }
                } else {
                    Tools.showNotify(UIChangeSettlementCard.this.getApplicationContext(), entity.getMsg());
                }
            }
        }
    };

    /**
     * Replaces the city list and resets the sub picker to its first entry, but only when the reply
     * has cities. An empty or null list leaves the previous province's cities in place.
     */
    private SimpleObserver<City> mFindCityObserver = new SimpleObserver<City>() {
        @Override
        public void onParse(City entity) {
            if (null != entity.data && !entity.data.isEmpty()) {
                cityByCode.clear();
                cityByCode.addAll(entity.data);
                mSubPicker.setData(entity.data);
                mSubPicker.setDefault(0);
            }
        }
    };

    /**
     * Reads getReturnCode and getReturnMsg rather than getCode and getMsg. On "0000" it shows the
     * message and closes the screen; any other code only shows the message.
     */
    private SimpleObserver<JSONEntity<Object>> changeSettlementCardInfoCall = new SimpleObserver<JSONEntity<Object>>() {
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<Object> entity) {
            if (null != entity) {
                if ("0000".equals(entity.getReturnCode())) {
                    Tools.showNotify(UIChangeSettlementCard.this, entity.getReturnMsg());
                    UIChangeSettlementCard.this.finish();
                } else {
                    Tools.showNotify(UIChangeSettlementCard.this, entity.getReturnMsg());

                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled scan, compare or branch search changes
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9999:
                    if (data != null) {
                        // The scan result's card number and "PicR" int array go on to the compare
                        // screen, whose answer comes back under 4005.
                        BankCardInfo info = (BankCardInfo) data.getSerializableExtra("bankCardInfo");
                        int[] pic = data.getIntArrayExtra("PicR");
                        Intent intent = new Intent(this, CompareBankCardInfo.class);
                        intent.putExtra("cardno", info.getCardNo());
                        intent.putExtra("pic", pic);
                        startActivityForResult(intent, 4005);
                    }
                    break;
                case 4005:
                    if (data != null) {
                        String cardno = data.getStringExtra("cardNo");
                        // Setting the text also fires onTextChanged, so a 19-digit result starts
                        // the bank lookup on its own.
                        mEtCardNo.setText(cardno);
                        checkisEmpty();
                    }
                    break;
                case 3004:
                    String bankName = data.getStringExtra("branchesBank");
                    mBranchesBank = data.getStringExtra("branchesBank");
                    // The CNAPS and clearing numbers from the branch search are stored only for
                    // the save request.
                    mCnapsNo = data.getStringExtra("cnapsNo");
                    clearNo = data.getStringExtra("clearNo");
                    mTvBranch.setText(bankName);
                    // Switches the branch label to title-text color once a branch has been chosen.
                    mTvBranch.setTextColor(getResources().getColor(R.color.title_text));
                    checkisEmpty();
                    break;
            }
        }
    }

    private String mCnapsNo;
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!"".equals(Tools.s(mEtCardNo))) {
            if (Tools.s(mEtCardNo).length() == 19) {
                mCustomerAppModel.getRegistBankCardInfo(Tools.s(mEtCardNo), getBankCardInfoCall);
            } else {
                mTvOpenBank.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @OnTextChanged(value = {R.id.et_settlement_card_auth_code}, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onTextChanged1(CharSequence s, int start, int before, int count) {
        checkisEmpty();
    }

    /**
     * 初始化开户省、开户市
     */
    public void initPopWindow() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_double_choose, null);
        mDoubleWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        v.setFocusable(true);
        mDoubleWindow.setOutsideTouchable(true);
        v.findViewById(R.id.tv_double_choose_finish).setOnClickListener(this);
        v.findViewById(R.id.tv_double_choose_cancel).setOnClickListener(this);
        TextView title = (TextView) v.findViewById(R.id.tv_double_choose_title);
        title.setText("请选择开户省市");
        mDoubleChooser = (DoubleSpinner) v.findViewById(R.id.dp_date_picker);
        mParentPicker = mDoubleChooser.getParentPicker();
        mSubPicker = mDoubleChooser.getSubPicker();

        String[] provinceName = getResources().getStringArray(R.array.province_array);
        String[] provinceCode = getResources().getStringArray(R.array.province_code);
        for (int i = 0; i < provinceName.length; i++) {
            provinceList.add(new AreaBean(provinceName[i], provinceCode[i]));
        }

        mParentPicker.setData(provinceList);

        mParentPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
            @Override
            public void endSelect(int id, String code, String text) {
                // When the province wheel settles, the cities for its code are fetched and fill
                // the sub picker through mFindCityObserver.
                mMexModel.findCitysByCode(code, mFindCityObserver);
            }

            @Override
            public void selecting(int id, String code, String text) {
            }
        });

        mSubPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
            @Override
            public void endSelect(int id, String code, String text) {
            }

            @Override
            public void selecting(int id, String code, String text) {

            }
        });


        // Starts the province wheel on its first entry.
        mParentPicker.setDefault(0);
    }

    /**
     * The save button is gray and not clickable unless all eight fields hold text: name, ID, card
     * number, bank, province, branch, phone and auth code.
     */
    private void checkisEmpty() {
        if (TextUtils.isEmpty(Tools.s(mTvName)) || TextUtils.isEmpty(Tools.s(mTvIdCardNo)) ||
                TextUtils.isEmpty(Tools.s(mEtCardNo)) || TextUtils.isEmpty(Tools.s(mTvOpenBank)) ||
                TextUtils.isEmpty(Tools.s(mTvProvince)) || TextUtils.isEmpty(Tools.s(mTvBranch))||TextUtils.isEmpty(et_settlement_card_phone.getText().toString())
                ||TextUtils.isEmpty(et_settlement_card_auth_code.getText().toString())) {
            mTvSave.setBackgroundResource(R.drawable.shape_bt_gray);
            mTvSave.setClickable(false);
        } else {
            mTvSave.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mTvSave.setClickable(true);
        }
    }

    /**
     * Counts down the resend wait on the get-code button.
     */
    private class MessageSendCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MessageSendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getVode.setEnabled(false);
            // Whole seconds come from integer division; for example, 45 500 ms left shows as
            // "45秒".
            getVode.setText(String.format(Locale.CHINA, "%d秒", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Also called directly from vocodeSim.onError to turn the button back on after a
            // failed send.
            getVode.setEnabled(true);
            getVode.setText("获取验证码");
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks from updating the button after the activity is
        // gone.
        super.onDestroy();
        if (null != timer) {
            timer.cancel();
        }
    }

}
