/*
 * Shows the account holder's name and an ID number fetched from the server, lets the user take a
 * new set of ID photos, and resubmits them. On creation, initViews disables the finish button,
 * opens the loading dialog and asks CustomerAppModel for the user info, which mFindInfoCall writes
 * into the two fields. Choosing photos starts UITakePhotos with request 1001. Its result stores
 * three image paths and re-runs checkisEmpty, which enables the finish button only when both
 * fields have text and photos were taken. Pressing finish sends the three paths through
 * reUploadCardImg, and mPerfectInfoCall handles the reply.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.UserInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

public class UIModifyInformation extends BasicActivity implements View.OnClickListener {

    private TextView mEtName, mTvPhoto;
    private ExpandableEditText mEtIdCard;
    private TextView mBtFinish;
    /**
     * Set only after UITakePhotos returns OK; checkisEmpty needs it before the finish button can
     * be enabled.
     */
    private boolean isFinishPic;
    /**
     * Paths read from the photo screen's result extras and passed as they are to reUploadCardImg;
     * they stay null until a photo result arrives.
     */
    private String compressPath1, compressPath2, compressPath3;
    //查询商户信息
    private SimpleObserver<JSONEntity<UserInfoBean>> mFindInfoCall = new SimpleObserver<JSONEntity<UserInfoBean>>() {
        @Override
        public void onCompleted() {
            // Closes the loading dialog that initViews opened, once the info request completes.
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<UserInfoBean> entity) {
            if (entity != null) {
                // Only the code "0000" fills the fields; any other code shows the server message
                // and leaves them empty, and a null entity is ignored without any notice.
                if ("0000".equals(entity.getCode())) {
                    UserInfoBean bean = entity.getObject();
                    mEtName.setText(bean.getAccountName());
                    // The ID number is shown after passing through Tools.encryptIdNo, not as it
                    // was received.
                    mEtIdCard.setText(Tools.encryptIdNo(bean.getIdNo()));
                } else
                    Tools.showNotify(getApplicationContext(), entity.getMsg());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_information);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_header_title)).setText(getString(R.string.perfect_infomation_title));
        View backView = findViewById(R.id.tv_header_left_btn);
        backView.setOnClickListener(this);
        mEtName = (TextView) findViewById(R.id.et_prefect_information_name);
        mEtIdCard = (ExpandableEditText) findViewById(R.id.et_prefect_information_idcard);
        mTvPhoto = (TextView) findViewById(R.id.tv_prefect_information_choose_photo);
        mTvPhoto.setOnClickListener(this);
        mBtFinish = (TextView) findViewById(R.id.bt_prefect_information_finish);
        mBtFinish.setOnClickListener(this);
        mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
        // setClickable(false) must follow setOnClickListener, because setting a listener makes the
        // view clickable again; after this only checkisEmpty can re-enable the button.
        mBtFinish.setClickable(false);
        Tools.showDialog(this);
        // The reply arrives in mFindInfoCall, whose onCompleted closes the dialog opened just
        // above.
        CustomerAppModel.getInstance().findUserInfo(mFindInfoCall);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_prefect_information_finish:
                Tools.showDialog(this);
                // Uploads whatever paths are stored; the button only becomes clickable through
                // checkisEmpty after a photo result, so the paths are normally set by then.
                CustomerAppModel.getInstance().reUploadCardImg(compressPath1, compressPath2, compressPath3, mPerfectInfoCall);
                break;
            case R.id.tv_header_left_btn:
                finish();
                break;
            case R.id.tv_prefect_information_choose_photo:
                Intent it = new Intent(UIModifyInformation.this, UITakePhotos.class);
                // Request code 1001 is the one matched in onActivityResult.
                startActivityForResult(it, 1001);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results leave the stored paths and the button state unchanged.
        if (resultCode == RESULT_OK && 1001 == requestCode) {
            compressPath1 = data.getStringExtra("compressPath1");
            compressPath2 = data.getStringExtra("compressPath2");
            compressPath3 = data.getStringExtra("compressPath3");
            mTvPhoto.setText(getString(R.string.take_photos_finish));
            mTvPhoto.setTextColor(getResources().getColor(R.color.title_text));
            isFinishPic = true;
            checkisEmpty();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkisEmpty() {
        // Tools.s reads each field's text; the button needs a non-empty name, a non-empty ID field
        // and a finished photo step.
        if (!"".equals(Tools.s(mEtName)) && !"".equals(Tools.s(mEtIdCard)) && isFinishPic) {
            mBtFinish.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mBtFinish.setClickable(true);
        } else {
            mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
            mBtFinish.setClickable(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The dialog is closed when a non-null entity arrives; only the code "0000" counts as "提交成功"
     * and finishes the screen, any other code shows the server message.
     */
    private SimpleObserver<JSONEntity> mPerfectInfoCall = new SimpleObserver<JSONEntity>() {
        @Override
        public void onParse(JSONEntity entity) {
            if (entity != null) {
                Tools.closeDialog();
                if ("0000".equals(entity.getCode())) {
                    Tools.showNotify(UIModifyInformation.this, "提交成功");
                    finish();
                } else
                    Tools.showNotify(UIModifyInformation.this, entity.getMsg());
            }
        }
    };
}
