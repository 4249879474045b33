/*
 * Collects a user's real name, ID-card number and ID photos and submits them to the server before
 * moving on to settlement-card binding. The fields are prefilled from intent extras or from the
 * stored PerfectInfoBean. Both text watchers and the photo result call checkButton, which enables
 * saving only while the name, the ID and the photo label are all non-empty. A scan result goes
 * through CompareIdCardInfo and comes back with request code 4004 to refill the fields. Saving
 * calls modifyPersonInfo when a customer number is already stored and savePersonInfo otherwise.
 * Each of the two observers closes the progress dialog, persists the entered name and ID on
 * success, and opens the next card screen.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jf.bankcard.camera.Devcode;
import com.jf.smartvision_in.ScanInfo;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.ui.UIWebShow;
import com.rennemex.kdbib.mobile.ui.login.CompareIdCardInfo;
import com.rennemex.kdbib.mobile.ui.login.UITakePhotos;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.responseBean.MinePageDataBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.rennemex.kdbib.okhttp.responseBean.PerfectInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * Implements TextWatcher so that one instance watches both text fields; only afterTextChanged does
 * any work.
 */
public class UIImproveInformation extends BaseActivity implements TextWatcher {
    private static UIImproveInformation INSTANCE;

    /**
     * Creates INSTANCE with the no-argument constructor on the first call and returns that same
     * object on later calls.
     */
    public static UIImproveInformation getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UIImproveInformation();
        return INSTANCE;
    }

    @BindView(R.id.et_improve_information_name)
    EditText mEtRealName;
    @BindView(R.id.et_improve_information_id_card)
    EditText mEtIDCard;
    @BindView(R.id.tv_improve_information_card_photo)
    TextView mTvCardPhoto;
    @BindView(R.id.tv_improve_information_save)
    TextView mTvSave;
    @BindView(R.id.iv_improve_information_scan)
    ImageView mIvScan;
    @BindView(R.id.cb_take_protocol)
    CheckBox mCbSee;
    /**
     * Holds the persisted name and ID. It is reloaded from AppContext on each save and written
     * back by the success handlers.
     */
    private PerfectInfoBean infoBean;


    /**
     * Mirrors the consent checkbox. It starts true, so save passes the consent check until the
     * listener reports the box as unchecked.
     */
    private boolean isBoxChecked = true;

    /**
     * The three photo paths come only from the 3003 result; until then they stay null and are
     * passed to the save or modify call as they are.
     */
    private String compressPath1;
    private String compressPath2;
    private String compressPath3;

    private CustomerAppModel mCustomerAppModel;

    /**
     * Read from the "isChange" extra with a default of false. After a successful modify it chooses
     * between the change and add settlement-card screens.
     */
    private boolean isChange;
    /**
     * Forwarded unchanged to UIChangeSettlementCard when isChange is set.
     */
    private MinePageDataBean mInfoBean;

    @Override
    public int layoutResId() {
        return R.layout.activity_improve_information;
    }

    @Override
    public void initViews() {
        setTitle(R.string.improve_infomation_title);

        Tools.figureCount(UIImproveInformation.this, "load_improve_info");
        mCustomerAppModel = CustomerAppModel.getInstance();
        infoBean = AppContext.getPerfectInfo();
        AppConfig2.logError("===infoBean====" + infoBean);
        // Falls back to an empty bean, so the prefill getters and the later setters always have an
        // object to work on.
        if (infoBean == null) {
            infoBean = new PerfectInfoBean();
        }
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String idCard = intent.getStringExtra("idCard");
        isChange = intent.getBooleanExtra("isChange", false);
        mInfoBean = (MinePageDataBean) getIntent().getSerializableExtra("infoBean");
        // The extras win as soon as either one is non-empty; both are then used. For example, name
        // "A" with no idCard extra leaves the ID field blank instead of taking the stored ID.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(idCard)) {
            mEtRealName.setText(infoBean.getSaveName());
            mEtIDCard.setText(infoBean.getSaveIdCard());
        } else {
            mEtRealName.setText(name);
            mEtIDCard.setText(idCard);
        }

        // The watchers are attached after the prefill, so the setText calls above do not reach
        // checkButton; the explicit call below sets the initial button state instead.
        mEtRealName.addTextChangedListener(this);
        mEtIDCard.addTextChangedListener(this);

        Devcode.setDevCode("YOUR_DEVCODE");

        checkButton();

        mCbSee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isBoxChecked = isChecked;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dispatches the bound views. The base class handles the click first, so its own ids, such as
     * a header button, still work.
     */
    @Override
    @OnClick({R.id.et_improve_information_id_card, R.id.iv_improve_information_scan,
            R.id.tv_improve_information_card_photo, R.id.tv_improve_information_save, R.id.tv_take_protocol})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Tapping the ID field only records a statistics event; typing proceeds normally.
            case R.id.et_improve_information_id_card:
                Tools.dataCount(UIImproveInformation.this, "improve_main", "id_card_way", "手动输入");
                break;
            case R.id.iv_improve_information_scan:
                // On API 23 and later the scan starts only after the runtime permissions are
                // granted. On older versions it starts directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    MPermissionUtils.requestPermissionsResult(UIImproveInformation.this, 1
                            , new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"}
                            , new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    ScanInfo.scaningIdCard(UIImproveInformation.this, 0);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify(UIImproveInformation.this, "未授权");
                                }
                            });
                } else {
                    ScanInfo.scaningIdCard(UIImproveInformation.this, 0);
                }
                // The event is recorded right after the request, whether or not the permissions
                // end up granted.
                Tools.dataCount(UIImproveInformation.this, "improve_main", "id_card_way", "扫描识别");
                break;
            case R.id.tv_improve_information_card_photo:
                // Request code 3003 is matched in onActivityResult to pick up the three compressed
                // photo paths.
                startActivityForResult(new Intent(UIImproveInformation.this, UITakePhotos.class), 3003);
                break;
            case R.id.tv_improve_information_save:
                // Reloads the stored bean so the success handlers write the name and ID onto the
                // latest persisted state.
                infoBean = AppContext.getPerfectInfo();
                AppConfig2.logError("===infoBean====" + infoBean);
                if (infoBean == null) {
                    infoBean = new PerfectInfoBean();
                }
                AppConfig2.logError("getCustomerNo" + AppContext.getCustomerNo());
                AppConfig2.logError("getPKey" + AppContext.getnfcPK());
                AppConfig2.logError("getMAC" + AppContext.getDevUniqueID());
                AppConfig2.logError("RealName=======" + Tools.s(mEtRealName) + "======IDCard=======" + Tools.s(mEtIDCard)
                        + "=======compressPath1=======" + compressPath1 + "=======compressPath2=======" + compressPath2 + "=======compressPath3=======" + compressPath3);
                // The consent check runs before ID validation, so an unchecked box blocks saving
                // even with a valid ID.
                if (!isBoxChecked) {
                    Tools.showNotify(this, "请同意个人信息授权书");
                    return;
                }
                if (Tools.isIDCard(Tools.s(mEtIDCard))) {
                    // The dialog opened here is closed in each observer's onCompleted.
                    Tools.showDialog(this);
                    // A stored customer number selects the modify request; otherwise a new save
                    // request is sent with the other observer.
                    if (!TextUtils.isEmpty(AppContext.getCustomerNo())) {
                        mCustomerAppModel.modifyPersonInfo(Tools.s(mEtRealName), Tools.s(mEtIDCard), compressPath1, compressPath2, compressPath3, mModifyInfoCall);
                    } else {
                        mCustomerAppModel.savePersonInfo(Tools.s(mEtRealName), Tools.s(mEtIDCard), compressPath1, compressPath2, compressPath3, mImproveInfoCall);
                    }
                } else {
                    Tools.showNotify(UIImproveInformation.this, getString(R.string.improve_infomation_id_card_error_hint));
                }
                break;
            case R.id.tv_take_protocol:
                Intent i = new Intent(UIImproveInformation.this, UIWebShow.class);
                i.putExtra("type", "login_protocol");
                // The query carries the current field text, so the agreement page receives
                // whatever name and ID number are typed at that moment.
                String url = "https://www.service.example/customerAppService/agreement_ks/agreement.html" +
                        "?userName=" + mEtRealName.getText() +
                        "&idCard=" + mEtIDCard.getText();
                i.putExtra("url", url);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result on to MPermissionUtils, which was given the grant/deny listener in
        // onClick, before the base handling.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled screens change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8888:
                    if (data != null) {
                        // A non-empty "error" extra shows the timeout hint and skips parsing.
                        if (!TextUtils.isEmpty(data.getStringExtra("error"))) {
                            Tools.showNotify(UIImproveInformation.this, getString(R.string.improve_infomation_out_time_error));
                            return;
                        }
                        String recogResult = data.getStringExtra("recogResult");
                        String photo_file_path = data.getStringExtra("imagepath");
                        // The recognition text is split on commas. The loop leaves idCard1 holding
                        // the last field.
                        String[] idCardInfoR1 = recogResult.split(",");
                        String idCard1 = "";
                        String info_text = "";
                        for (int i = 0; i < idCardInfoR1.length; i++) {
                            if (info_text.equals("")) {
                                info_text = idCardInfoR1[i] + "\n";
                            } else {
                                info_text += idCardInfoR1[i] + "\n";
                            }
                            idCard1 = idCardInfoR1[i];
                        }
                        // Drops the first seven characters when the field is longer than 10. For
                        // example, a 25-character field becomes 18 characters.
                        if (idCard1.length() > 10) {
                            idCard1 = idCard1.substring(7, idCard1.length());
                        }
                        String name = idCardInfoR1[0];
                        // Drops the first three characters of the first field. A 5-character field
                        // keeps its last 2; exactly 3 characters gives an empty name.
                        if (name.length() >= 3) {
                            name = name.substring(3, name.length());
                        }
                        String path = photo_file_path;
                        Intent i = new Intent(UIImproveInformation.this, CompareIdCardInfo.class);
                        i.putExtra("idCardNo", idCard1);
                        i.putExtra("path", path);
                        i.putExtra("name", name);
                        // With isNeedBack set to true, CompareIdCardInfo is started for a result,
                        // and its name and ID come back under request code 4004.
                        i.putExtra("isNeedBack", true);
                        startActivityForResult(i, 4004);
                    }
                    break;
                // Stores the three photo paths, marks the photo label as done and re-evaluates the
                // save button.
                case 3003: {
                    compressPath1 = data.getStringExtra("compressPath1");
                    compressPath2 = data.getStringExtra("compressPath2");
                    compressPath3 = data.getStringExtra("compressPath3");
                    mTvCardPhoto.setText(getString(R.string.take_photos_finish));
                    mTvCardPhoto.setTextColor(getResources().getColor(R.color.title_text));
                    checkButton();
                }
                break;
                case 4004:
                    if (data != null) {
                        // These setText calls fire the text watchers, so checkButton runs again
                        // with the returned values.
                        mEtRealName.setText(data.getStringExtra("name"));
                        mEtIDCard.setText(data.getStringExtra("idCard"));
                    }
                    break;
            }
        }
    }

    /**
     * The photo label counts as filled whenever its text is non-empty. The button gets the active
     * background and becomes clickable only when all three texts are non-empty.
     */
    private void checkButton() {
        if (!TextUtils.isEmpty(Tools.s(mEtRealName)) &&
                !TextUtils.isEmpty(Tools.s(mEtIDCard)) &&
                !TextUtils.isEmpty(Tools.s(mTvCardPhoto))) {
            mTvSave.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mTvSave.setClickable(true);
        } else {
            mTvSave.setBackgroundResource(R.drawable.shape_bt_gray);
            mTvSave.setClickable(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Called after every edit of either field, keeping the save button state current.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkButton();
    }

    /**
     * Started after a successful save. A "0000" code records success in AppContext and triggers
     * sendmsg; any other code clears the stored state; a null bean or empty code changes nothing.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mRegisterObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Failures are only logged; the registration state is left as it was.
            if (!TextUtils.isEmpty(e.toString())) {
                AppConfig2.logError("msg center register,failed:", e);
            }
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean msgCenterRegisterJPushBean) {
            if (msgCenterRegisterJPushBean != null &&
                    !TextUtils.isEmpty(msgCenterRegisterJPushBean.code)) {
                if (TextUtils.equals(msgCenterRegisterJPushBean.code, "0000")) {
                    AppConfig2.logError("msg_register_success");
                    AppContext.setMsgCenterRegisterJpushState(UIImproveInformation.this, "success");
                    mCustomerAppModel.sendmsg(msendmsgObserver);
                } else {
                    AppConfig2.logError("msg_register_fail");
                    AppContext.setMsgCenterRegisterJpushState(UIImproveInformation.this, "");
                }
            }
        }
    };

    /**
     * Only logs the outcome of sendmsg. onCompleted is overridden to do nothing.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> msendmsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onParse(MsgCenterRegisterJPushBean entity) {
            AppConfig2.logError("send_msg_suc");
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if (!TextUtils.isEmpty(e.toString())) {
                AppConfig2.logError("send_msg_failed", e);
            }
        }

        @Override
        public void onCompleted() {
        }
    };

    /**
     * Handles the savePersonInfo reply for a user without a stored customer number.
     */
    private SimpleObserver<JSONEntity<LoginBean>> mImproveInfoCall = new SimpleObserver<JSONEntity<LoginBean>>() {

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
        public void onParse(JSONEntity<LoginBean> entity) {
            if (entity != null) {
                // On "0000", the account fields returned in LoginBean are stored in AppContext, so
                // later screens take the modify path.
                if ("0000".equals(entity.getCode())) {
                    Tools.dataCount(UIImproveInformation.this, "event_settlement_card", "settlement_enter", "下一步入口");
                    //存customerNo，customerAlias，operatorCode
                    LoginBean loginBean = entity.getObject();
                    AppContext.setCustomerNo(UIImproveInformation.this, loginBean.cn);
                    AppContext.setOperatorCode(UIImproveInformation.this, loginBean.oc);
                    AppContext.setOperatorType(UIImproveInformation.this, loginBean.ot);
                    AppContext.setCustomerType(UIImproveInformation.this, loginBean.ct);
                    AppContext.setCustomerName(UIImproveInformation.this, loginBean.ca);

                    AppConfig2.logError("CustomerNo=======" + loginBean.cn +
                            "======OperatorCode=======" + loginBean.oc +
                            "=======peratorType=======" + loginBean.ot +
                            "=======CustomerType=======" + loginBean.ct);

                    infoBean.setSaveName(Tools.s(mEtRealName));
                    infoBean.setSaveIdCard(Tools.s(mEtIDCard));
                    // Persisting the name and ID lets this screen prefill them the next time it
                    // opens.
                    AppContext.setPerfectInfo(UIImproveInformation.this, infoBean);
                    //消息中心，注册jpush
                    MessageModel.getInstance().register(AppContext.getJpushRegistionId(), mRegisterObserver);
                    //跳转绑卡
                    Intent intent = new Intent(UIImproveInformation.this, UIAddSettlementCard.class);
                    intent.putExtra("jumpFlag", true);
                    startActivity(intent);

                    // Closes this screen only for the browser or invite origins; otherwise it
                    // stays below the card screen.
                    if ("YES".equals(AppContext.isFromBrowser) || "YES".equals(AppContext.isFromInvite)) {
                        finish();
                    }
                } else {
                    // Any other code shows the server message and keeps the user here.
                    Tools.showNotify(getApplicationContext(), entity.getMsg());
                }
            }
        }
    };

    /**
     * Handles the modifyPersonInfo reply for a user who already has a customer number.
     */
    private SimpleObserver<JSONEntity<LoginBean>> mModifyInfoCall = new SimpleObserver<JSONEntity<LoginBean>>() {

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
        public void onParse(JSONEntity<LoginBean> entity) {
            if (entity != null) {
                if ("0000".equals(entity.getCode())) {
                    Tools.dataCount(UIImproveInformation.this, "event_settlement_card", "settlement_enter", "下一步入口");
                    infoBean.setSaveName(Tools.s(mEtRealName));
                    infoBean.setSaveIdCard(Tools.s(mEtIDCard));
                    AppContext.setPerfectInfo(UIImproveInformation.this, infoBean);
                    LoginBean loginBean = entity.getObject();
                    // Only the customer name is taken from the reply, unlike the save path, which
                    // stores every account field.
                    AppContext.setCustomerName(UIImproveInformation.this, loginBean.ca);

                    infoBean.setSaveName(Tools.s(mEtRealName));
                    infoBean.setSaveIdCard(Tools.s(mEtIDCard));
                    AppContext.setPerfectInfo(UIImproveInformation.this, infoBean);
                    Intent intent = new Intent();
                    // isChange sends the user to the change screen together with the forwarded
                    // page data; otherwise to the add screen.
                    if (isChange) {
                        intent.setClass(UIImproveInformation.this, UIChangeSettlementCard.class);
                        intent.putExtra("infoBean", mInfoBean);
                    } else {
                        intent.setClass(UIImproveInformation.this, UIAddSettlementCard.class);
                    }
                    startActivity(intent);
                    // After a successful modify this screen always closes.
                    finish();
                } else {
                    Tools.showNotify(getApplicationContext(), entity.getMsg());
                }
            }
        }

    };

    @Override
    public void destroy() {

    }
}
