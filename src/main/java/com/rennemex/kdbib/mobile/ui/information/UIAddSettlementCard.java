/*
 * Runs the settlement-card step of profile completion: the user enters or scans a card number, and
 * that number is looked up to fill the open bank. They then pick province and city from a popup,
 * choose a branch on a separate screen, and submit. Server replies come back through
 * SimpleObserver fields, which write into shared state (bank code, area code, branch, CNAPS
 * number) and re-run checkisEmpty so the save button is only clickable once all six displayed
 * fields are filled. Screen results return through onActivityResult under request codes 3004, 4005
 * and 9999, and the scan flow chains 9999 into 4005.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jf.bankcard.camera.Devcode;
import com.jf.smartvision_in.BankCardInfo;
import com.jf.smartvision_in.ScanInfo;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.bean.extra.AreaBean;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UISearchBranch;
import com.rennemex.kdbib.mobile.ui.login.CompareBankCardInfo;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.DoubleSpinner;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;
import com.rennemex.kdbib.okhttp.responseBean.City;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.responseBean.RegistBankInfo;
import com.rennemex.kdbib.okhttp.responseBean.UserInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 完善信息：添加结算卡
 */
public class UIAddSettlementCard extends BaseActivity implements TextWatcher {


    /**
     * Card number input; its text changes drive the automatic bank lookup in onTextChanged, and
     * its length gates the manual lookup and the submit.
     */
    @BindView(R.id.et_settlement_card_card_no)
    EditText mEtCardNo;
    @BindView(R.id.tv_settlement_card_name)
    TextView mTvName;
    @BindView(R.id.tv_settlement_card_id_card)
    TextView mTvIdCardNo;
    @BindView(R.id.tv_settlement_card_open_bank)
    TextView mTvOpenBank;
    @BindView(R.id.tv_settlement_card_hint)
    TextView mTvHint;
    @BindView(R.id.tv_settlement_modify)
    TextView mTvModify;
    @BindView(R.id.tv_header_right_btn)
    TextView mTvRight;
    @BindView(R.id.iv_settlement_card_scan)
    ImageView mIvScan;
    @BindView(R.id.tv_settlement_card_province)
    TextView mTvProvince;
    @BindView(R.id.tv_settlement_card_branch)
    TextView mTvBranch;
    @BindView(R.id.tv_settlement_card_save)
    TextView mTvSave;
    @BindView(R.id.settlement_card_phone_lin)
    RelativeLayout settlement_card_phone_lin;
    @BindView(R.id.tv_settlement_card_warning)
    TextView tv_settlement_card_warning;
    @BindView(R.id.settlement_card_authcode_lin)
    RelativeLayout settlement_card_authcode_lin;
    /**
     * Full-screen popup holding the province/city double picker; created once in initPopWindow, so
     * it is non-null by the time any click handler reads it.
     */
    private PopupWindow mDoubleWindow;
    private DoubleSpinner mDoubleChooser;//双选择控件
    /**
     * mCity, mAreaCode and mProvince are only set when the picker's finish button is pressed with
     * a valid city; mAreaCode is later passed to branch search and to submit.
     */
    private String mCity;
    private String mAreaCode;
    private String mProvince;
    private ScrollerObjectPicker mParentPicker;
    private ScrollerObjectPicker mSubPicker;
    /**
     * Province entries in the same order as the parent picker, so a picker position indexes
     * straight into this list; filled once in initPopWindow.
     */
    private ArrayList<AreaBean> provinceList = new ArrayList<>();
    /**
     * Cities of the currently chosen province, mirroring the sub picker's data; cleared whenever a
     * province selection ends, so it is empty while the city request is pending.
     */
    private List<City.DataBean> cityByCode = new ArrayList<>();
    private CustomerAppModel mCustomerAppModel;
    /**
     * mBankCode and mBankName are set only when a lookup succeeds and checkBankCard accepts the
     * card; mBankCode is sent to branch search and submit.
     */
    private String mBankCode;
    private String mBankName;
    private MobileExtraserverModel mMexModel;
    /**
     * mBranchesBank and mCnapsNo come back from the branch search screen (request 3004) and are
     * sent on submit.
     */
    private String mBranchesBank;
    private String mCnapsNo;
    /**
     * Read from the launching intent's "jumpFlag" extra; when true, the header's right button is
     * shown as a way to skip this step.
     */
    private boolean jumpFlag;
    private boolean init;
    //查询银行卡信息回调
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

        // On code 0000 the open bank is filled only if checkBankCard passes; otherwise the server
        // message is shown and the open bank is blanked. Either way, the save button state is
        // recomputed afterwards.
        @Override
        public void onParse(JSONEntity<RegistBankInfo> jsonEntity) {
            if (jsonEntity != null) {
                //            0000成功
                if ("0000".equals(jsonEntity.getCode())) {
                    RegistBankInfo info = jsonEntity.getObject();
                    if (checkBankCard(info)) {
                        mTvOpenBank.setText(info.getAgencyName());
                        mBankName = info.getAgencyName();
                        mBankCode = info.getBankNum();
                    }
                } else {
                    Tools.showNotify(UIAddSettlementCard.this, jsonEntity.getMsg());
                    // Blanking the open bank makes checkisEmpty disable saving until a valid card
                    // is looked up again.
                    mTvOpenBank.setText("");
                }
                checkisEmpty();
            }
        }
    };

    //查询用户信息回调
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

        // Fills the read-only name and ID number that checkisEmpty also requires, so saving stays
        // disabled until this reply has arrived.
        @Override
        public void onParse(JSONEntity<UserInfoBean> jsonEntity) {
            if (jsonEntity != null) {
                //            0000成功
                if ("0000".equals(jsonEntity.getCode())) {
                    UserInfoBean info = jsonEntity.getObject();
                    mTvName.setText(info.getAccountName());
                    // The ID number is passed through Tools.encryptIdNo before it is displayed.
                    mTvIdCardNo.setText(Tools.encryptIdNo(info.getIdNo()));
                    // The "modify" link is shown only when the server returns the string "true"
                    // for the identity-modify flag.
                    if ("true".equals(info.getModifyIndentityFlag())) {
                        mTvModify.setVisibility(View.VISIBLE);
                    } else {
                        mTvModify.setVisibility(View.GONE);
                    }
                } else {
                    Tools.showNotify(getApplicationContext(), jsonEntity.getMsg());
                }
            }
        }
    };

    //提交结算卡信息回调
    private SimpleObserver<JSONEntity<LoginBean>> submitSettlementCardInfoCall = new SimpleObserver<JSONEntity<LoginBean>>() {

        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        // On success, customer type is stored and the perfect-info marker is cleared before
        // leaving. If either the invite or the browser flag is "YES", the next screen is
        // WXPayEntryActivity; otherwise it is the main navigation.
        @Override
        public void onParse(JSONEntity<LoginBean> jsonEntity) {
            if (jsonEntity != null) {
                //            0000成功
                if ("0000".equals(jsonEntity.getCode())) {
                    //设置客户类型和资料是否需要完善
                    AppContext.setCustomerType(UIAddSettlementCard.this, jsonEntity.getObject().ct);
                    AppContext.setPerfectInfo(UIAddSettlementCard.this, null);
                    Tools.showNotify(UIAddSettlementCard.this, getString(R.string.add_settlement_card_suc));
                    if ("YES".equals(AppContext.isFromInvite) || "YES".equals(AppContext.isFromBrowser)) {
                        startActivity(new Intent(UIAddSettlementCard.this, WXPayEntryActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(UIAddSettlementCard.this, UINavi.class));
                        finish();
                    }
                } else {
                    Tools.showNotify(UIAddSettlementCard.this, jsonEntity.getMsg());
                }
            }
        }
    };

    //查询城市列表回调
    private SimpleObserver<City> mFindCityObserver = new SimpleObserver<City>() {

        // Replaces the city list only when the reply has at least one city; an empty or null list
        // leaves cityByCode empty (it was cleared on selection), so the popup will not reopen and
        // the finish button reports an error.
        @Override
        public void onParse(City city) {
            if (city.data != null && !city.data.isEmpty()) {
                cityByCode.clear();
                cityByCode.addAll(city.data);
                mSubPicker.setData(city.data);
                // Resets the sub picker to the first city so its selected index is valid for the
                // new list.
                mSubPicker.setDefault(0);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }
    };

    @Override
    public int layoutResId() {
        return R.layout.activity_add_settlement_card;
    }

    @Override
    public void initViews() {
        tv_settlement_card_warning.setVisibility(View.GONE);
        settlement_card_phone_lin.setVisibility(View.GONE);
        settlement_card_authcode_lin.setVisibility(View.GONE);
        setTitle(R.string.add_settlement_card_title);
        Tools.figureCount(this, "load_add_settlement_card");
        mTvRight.setText(R.string.add_settlement_card_jump);
        mTvRight.setTextColor(getResources().getColor(R.color.dark_blue));
        jumpFlag = getIntent().getBooleanExtra("jumpFlag", false);
        if (jumpFlag) {
            mTvRight.setVisibility(View.VISIBLE);
        } else {
            mTvRight.setVisibility(View.GONE);
        }
        Devcode.setDevCode("YOUR_DEVCODE");
        mCustomerAppModel = CustomerAppModel.getInstance();
        mMexModel = MobileExtraserverModel.getInstance();
        mEtCardNo.addTextChangedListener(this);
        initPopWindow();
        checkisEmpty();
    }

    @OnClick({R.id.et_settlement_card_card_no, R.id.tv_settlement_card_open_bank, R.id.tv_settlement_card_province,
            R.id.tv_settlement_card_branch,
            R.id.tv_settlement_card_save, R.id.tv_settlement_modify, R.id.iv_settlement_card_scan, R.id.tv_header_right_btn})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.et_settlement_card_card_no:
                Tools.dataCount(this, "improve_main", "bank_way", "手动输入");
                break;

            case R.id.iv_settlement_card_scan:
                // On API 23 and above, camera, storage and phone-state permissions are requested
                // first and scanning starts only in the granted callback; older versions scan
                // directly.
                if(Integer.valueOf(Build.VERSION.SDK_INT) >= 23){
                    MPermissionUtils.requestPermissionsResult(this, 1, new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE},
                            new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    ScanInfo.scaningBankCard(UIAddSettlementCard.this);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify(UIAddSettlementCard.this, "未授权");
                                }
                            });
                }else {
                    ScanInfo.scaningBankCard(this);
                }
                // The scan-path statistic is recorded as soon as the button is tapped, whether or
                // not permission is granted.
                Tools.dataCount(this, "improve_main", "bank_way", "扫描识别");
                break;

            case R.id.tv_double_choose_cancel:
                if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
                    mDoubleWindow.dismiss();
                }
                break;

            case R.id.tv_double_choose_finish:
                if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
                    mDoubleWindow.dismiss();
                    // Picker positions index provinceList and cityByCode directly.
                    int provincePosition = mParentPicker.getSelected();
                    int cityPosition = mSubPicker.getSelected();
                    // Guards against a stale or empty city list; for example, if a new province
                    // was just picked and its cities have not arrived, cityByCode has size 0, so
                    // any position fails and the error toast is shown.
                    if (cityPosition >= 0 && cityPosition < cityByCode.size()) {
                        // The display text joins province and city with no separator, while
                        // province, city and area code are kept separately for submit.
                        mTvProvince.setText(provinceList.get(provincePosition).getText() + cityByCode.get(cityPosition).getText());
                        mCity = cityByCode.get(cityPosition).getText();
                        mAreaCode = cityByCode.get(cityPosition).getId();
                        mProvince = provinceList.get(provincePosition).getText();
                    } else {
                        Tools.showToast(this, getString(R.string.request_city_code_err));
                    }
                }
                // Runs whenever the finish button is handled, so the save state reflects a newly
                // chosen or unchanged province.
                checkisEmpty();
                break;

            case R.id.tv_settlement_card_open_bank:
                // An empty number gives the "null" hint, and fewer than 15 characters gives the
                // "error" hint. At 15 or more the old bank name is cleared and a lookup is sent,
                // e.g. a 16-digit number that the 19-digit auto lookup skips.
                if (!"".equals(Tools.s(mEtCardNo))) {
                    if (Tools.s(mEtCardNo).length() >= 15) {
                        mTvOpenBank.setText("");
                        mCustomerAppModel.getRegistBankCardInfo(Tools.s(mEtCardNo), getBankCardInfoCall);
                    } else {
                        Tools.showNotify(UIAddSettlementCard.this, getString(R.string.add_settlement_card_error_hint));
                    }
                } else {
                    Tools.showNotify(UIAddSettlementCard.this, getString(R.string.add_settlement_card_null_hint));
                }
                break;

            case R.id.tv_settlement_card_province:
                // Acts as a toggle; the popup only opens when cities for the current province have
                // loaded.
                if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
                    mDoubleWindow.dismiss();
                } else {
                    if (cityByCode.size() == 0) {
                        Tools.showToast(this, getString(R.string.request_city_code_err));
                    } else {
                        mDoubleWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                    }
                }
                break;

            case R.id.tv_settlement_card_branch:
                // Branch search needs both an open bank and a province/city, because it is given
                // the bank code and area code; the result returns under request 3004.
                if (!TextUtils.isEmpty(Tools.s(mTvOpenBank)) && !TextUtils.isEmpty(Tools.s(mTvProvince))) {
                    intent = new Intent(this, UISearchBranch.class);
                    intent.putExtra("bankCode", mBankCode);
                    intent.putExtra("areaCode", mAreaCode);
                    startActivityForResult(intent, 3004);
                } else {
                    Tools.showNotify(this, getString(R.string.branch_open_hint));
                }
                break;

            case R.id.tv_settlement_card_save:
                // Only the card length is checked here; the other fields are enforced by
                // checkisEmpty leaving the button unclickable until they are all filled.
                if (Tools.s(mEtCardNo).length() >= 15) {
                    Tools.showDialog(this);
                    mCustomerAppModel.submitSetttlementCard(Tools.s(mEtCardNo), mProvince, mCity, mAreaCode, mBankCode,
                            mBranchesBank, mCnapsNo, submitSettlementCardInfoCall);
                } else {
                    Tools.showNotify(UIAddSettlementCard.this, getString(R.string.add_settlement_card_error_hint));
                }
                break;

            // Sends the user back to the identity-information screen and closes this one.
            case R.id.tv_settlement_modify:
                startActivity(new Intent(this, UIImproveInformation.class));
                finish();
                break;

            // Same exit rule as the hardware back key: a browser-origin user not from an invite
            // goes to the main navigation, and everyone else just finishes with isNeedClear set to
            // "YES".
            case R.id.tv_header_left_btn:
                if ("YES".equals(AppContext.isFromBrowser) && !"YES".equals(AppContext.isFromInvite)) {
                    startActivity(new Intent(this, UINavi.class));
                    finish();
                } else {
                    AppContext.isNeedClear = "YES";
                    finish();
                }
                break;

            // Skip button, visible only when jumpFlag is true; goes to the main navigation without
            // saving.
            case R.id.tv_header_right_btn:
                startActivity(new Intent(this, UINavi.class));
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        // User identity info is requested again each time the screen resumes, so name, ID and the
        // modify link refresh after returning from other screens.
        super.onResume();
        //查询用户实名认证信息
        mCustomerAppModel.findUserInfo(mFindInfoCall);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3004://查找银行分行
                    // Branch name and CNAPS number from the branch search; the text colour
                    // switches from the hint colour to normal text.
                    mBranchesBank = intent.getStringExtra("branchesBank");
                    mCnapsNo = intent.getStringExtra("cnapsNo");

                    mTvBranch.setText(mBranchesBank);
                    mTvBranch.setTextColor(getResources().getColor(R.color.title_text));
                    checkisEmpty();
                    break;

                case 4005://修改银行卡信息
                    if (intent != null) {
                        String cardNo = intent.getStringExtra("cardNo");
                        // Setting the text fires onTextChanged, so a returned 19-digit number
                        // triggers the bank lookup automatically.
                        mEtCardNo.setText(cardNo);
                        checkisEmpty();
                    }
                    break;
                case 9999:
                    //扫描银行卡照片信息返回
                    if (intent != null) {
                        // A scan result is not used directly. The recognised number and the "PicR"
                        // position array are sent to CompareBankCardInfo, whose confirmed number
                        // comes back under 4005.
                        BankCardInfo bcInfo = (BankCardInfo) intent.getSerializableExtra("bankCardInfo");
                        Intent nintent1 = new Intent(this, CompareBankCardInfo.class);
                        int[] position = intent.getIntArrayExtra("PicR");
                        nintent1.putExtra("cardno", bcInfo.getCardNo());
                        nintent1.putExtra("pic", position);
                        startActivityForResult(nintent1, 4005);
                    }
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!"".equals(Tools.s(mEtCardNo))) {
            //            联网查询开户行
            if (Tools.s(mEtCardNo).length() == 19) {
                mCustomerAppModel.getRegistBankCardInfo(Tools.s(mEtCardNo), getBankCardInfoCall);
            } else {
                mTvOpenBank.setText("");
                checkisEmpty();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void destroy() {

    }

    /**
     * Builds the province/city popup once. Province names and codes come from two parallel string
     * arrays, and ending a scroll on a province fetches that province's cities into the sub
     * picker.
     */
    public void initPopWindow() {
        //      窗口的设计，第一个参数是布局，后面是宽和高，ture是获取焦点，false不获取焦点
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_double_choose, null);
        // The popup is created non-focusable and covers the whole screen.
        mDoubleWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        //      设置外面可以点击
        mDoubleWindow.setOutsideTouchable(true);
        v.findViewById(R.id.tv_double_choose_finish).setOnClickListener(this);
        v.findViewById(R.id.tv_double_choose_cancel).setOnClickListener(this);
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_double_choose_title);
        tvTitle.setText("请选择开户省市");

        mDoubleChooser = (DoubleSpinner) v.findViewById(R.id.dp_date_picker);
        mParentPicker = mDoubleChooser.getParentPicker();
        mSubPicker = mDoubleChooser.getSubPicker();

        String[] provinceArray = getResources().getStringArray(R.array.province_array);
        String[] provinceCode = getResources().getStringArray(R.array.province_code);
        // Loops over the name array and reads the code array at the same index, so the code array
        // must be at least as long.
        for (int i = 0; i < provinceArray.length; i++) {
            provinceList.add(new AreaBean(provinceArray[i], provinceCode[i]));
        }
        mParentPicker.setData(provinceList);
        mParentPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
            @Override
            public void selecting(int index, String id, String text) {
            }

            // The list is cleared before the request so the finish and open paths cannot use the
            // previous province's cities while the new ones load.
            @Override
            public void endSelect(int index, String id, String text) {
                //                联网请求当前省下面的城市
                cityByCode.clear();
                mMexModel.findCitysByCode(id, mFindCityObserver);
            }
        });

        mSubPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
            @Override
            public void selecting(int index, String id, String text) {

            }

            @Override
            public void endSelect(int index, String id, String text) {

            }
        });
        // Starts the parent picker on the first province.
        mParentPicker.setDefault(0);
    }

    /*验证是否可以提交*/
    private void checkisEmpty() {

        // Save is enabled only when name, ID, card number, open bank, province/city and branch all
        // have text; any blank field grays it out and makes it unclickable.
        if (TextUtils.isEmpty(Tools.s(mTvName)) || TextUtils.isEmpty(Tools.s(mTvIdCardNo)) ||
                TextUtils.isEmpty(Tools.s(mEtCardNo)) || TextUtils.isEmpty(Tools.s(mTvOpenBank)) ||
                TextUtils.isEmpty(Tools.s(mTvProvince)) || TextUtils.isEmpty(Tools.s(mTvBranch))) {
            mTvSave.setBackgroundResource(R.drawable.shape_bt_gray);
            mTvSave.setClickable(false);
        } else {
            mTvSave.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mTvSave.setClickable(true);
        }
    }

    /*校验银行卡*/
    private boolean checkBankCard(RegistBankInfo info) {
        // Rejects the card, with a distinct message for each case, unless isSupport is exactly
        // "true" and the card type is exactly "DEBIT"; the support check runs first, so an
        // unsupported card never reaches the type check.
        if (!"true".equals(info.getIsSupport())) {
            // Support 是否支持 false是不支持 true是支持
            Tools.showNotify(UIAddSettlementCard.this, getString(R.string.add_settlement_error_hint1));
            return false;
        } else if (!"DEBIT".equals(info.getCardType())) {
//            卡类型需为借记卡
            Tools.showNotify(UIAddSettlementCard.this, getString(R.string.add_settlement_error_hint2));
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key uses the same routing as the header's left button; the event is still passed to
        // the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("YES".equals(AppContext.isFromBrowser) && !"YES".equals(AppContext.isFromInvite)) {
                startActivity(new Intent(this, UINavi.class));
                finish();
            } else {
                AppContext.isNeedClear = "YES";
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
