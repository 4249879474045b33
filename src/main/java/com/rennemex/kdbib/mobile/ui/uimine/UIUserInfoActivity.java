/*
 * Shows the signed-in user's profile (avatar, name, masked phone and masked ID number) from a
 * MinePageDataBean passed in the launching intent, and opens agreement pages in UIWebShow. Tapping
 * the avatar starts UITakePictureActivity for a result. onActivityResult reads the returned file
 * path and, after network and customer-number checks, uploads it through MobileExtraserverModel.
 * The upload observer sets the shared AppContext.hasNewHeaderImg flag and reloads the avatar.
 * onResume reads that flag to choose between reloading with the image caches cleared and loading
 * the same URL normally.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIWebShow;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MinePageDataBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Description: (个人资料)
 */
public class UIUserInfoActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.sv_user_image)
    SimpleDraweeView mUserImage;
    @BindView(R.id.tv_user_name)
    TextView mUserName;
    @BindView(R.id.tv_user_phone)
    TextView mUserPhone;
    @BindView(R.id.tv_user_id)
    TextView mUserId;
    @BindView(R.id.rl_user_card)
    RelativeLayout mRlUserCard;
    @BindView(R.id.tv_user_card)
    TextView mTvUserCard;
    private MobileExtraserverModel mModel;
    private Bitmap bitmap;                                  // 头像图片
    private MinePageDataBean mInfoBean;
    private static final int MY_PERMISSIONS_REQUEST_CALL_SD = 2;
    /**
     * Guards the avatar tap so the picture activity is started at most once until a result comes
     * back; onActivityResult sets it true again.
     */
    private boolean isClickable = true;
    /**
     * Passed as the page tag to every Tools.dataCount click event sent from this screen.
     */
    private String event_id = "user_info_page";

    @Override
    public int layoutResId() {
        return R.layout.userinfo_layout;
    }

    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.ui_userinfo_myinfo));

        Tools.figureCount(this, "load_mine_my_info");

        // The bean comes only from the intent extra "mInfoBean"; when it is absent the text views
        // keep their layout defaults, and onResume still loads the avatar.
        mInfoBean = (MinePageDataBean) getIntent().getSerializableExtra("mInfoBean");
         if(mInfoBean!=null){
             // The avatar is fetched by URL with the login key, customer number and user name as
             // query parameters; setHeaderImg and setCacheHImg build the same string.
             String url = AppConfig2.LEFU_MES + "user/downloadHeadImg?loginKey=" + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" + AppContext.getUserName();
             mUserImage.setImageURI(Uri.parse(url));
             mUserName.setText(mInfoBean.getName());
             mUserPhone.setText(Tools.hidePhoneNoWithPodint( mInfoBean.getPhone()));
             mUserId.setText(Tools.hideIdNoWithPoint(mInfoBean.getCertNo()));
         }
        // The model is needed only later, by the upload in onActivityResult.
        mModel = MobileExtraserverModel.getInstance();
    }

    @Override
    public void destroy() {

    }

    @Override
    @OnClick({R.id.tv_header_left_btn, R.id.sv_user_image, R.id.tv_user_card, R.id.tv_user_ffxy,R.id.tv_user_yszc})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:  // 返回
                Tools.dataCount(this, event_id, "user_info", getResources().getString(R.string.btn_back));
                finish();
                break;
            case R.id.sv_user_image: //更改头像
                Tools.dataCount(this, event_id, "user_info", getResources().getString(R.string.ui_userinfo_modifyimg));
                // Request code 0 is not checked in onActivityResult, so any returning result,
                // including a cancel, unlocks the tap again.
                if (isClickable) {
                    isClickable = false;
                    startActivityForResult(new Intent(this, UITakePictureActivity.class), 0);
                    overridePendingTransition(R.anim.activity_down_in, R.anim.activity_down_out);
                }
                break;
            case  R.id.tv_user_card: //风控咨询协议
                 Intent     mineCard = new Intent(this, UIWebShow.class);
                mineCard.putExtra("type", "login_protocol");
                mineCard.putExtra("bakcFinish", true);
                // mInfoBean may be null, and substring(0, 3) needs a cert number of at least
                // three characters; otherwise the missing parts are sent empty. The ID is sent as
                // its first three characters, eleven middle dots and the part from Tools.showLastFour.
                String userName = mInfoBean == null ? "" : mInfoBean.getName();
                String certNo = mInfoBean == null ? null : mInfoBean.getCertNo();
                String idCard = (certNo != null && certNo.length() >= 3) ? certNo.substring(0, 3) + " \u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7 " + Tools.showLastFour(certNo) : "";
                // The customer number is read from AppContext rather than the bean, so it is sent
                // even when the bean is null.
                mineCard.putExtra("url", "https://v.agreements.example/customerAppService/agreement_ks/agreement.html" + "?userName=" + userName + "&idCard=" + idCard + "&customerNo=" + AppContext.getCustomerNo());
                              this.startActivity(mineCard);
                break;

            case R.id.tv_user_ffxy:// 服务协议
                Intent intent3 = new Intent(getBaseContext(), UIWebShow.class);
                intent3.putExtra("type", "login_protocol");
                intent3.putExtra("title", getString(R.string.register_protocol3));
                intent3.putExtra("url", AppConfig2.LEFU_CUSTOMERAPP_SERVICE + "agreement/agreementIndex.html");
                startActivity(intent3);
                break;

            // The privacy page shares the type and title of the service page above and differs
            // only in its path under LEFU_CUSTOMERAPP_SERVICE.
            case R.id.tv_user_yszc: //隐私政策
                Intent intent1 = new Intent(this, UIWebShow.class);
                intent1.putExtra("type", "login_protocol");
                intent1.putExtra("title", getString(R.string.register_protocol3));
                intent1.putExtra("url", AppConfig2.LEFU_CUSTOMERAPP_SERVICE + "ishuaHomePage/privacyagreement.html");
                startActivity(intent1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reset before the result is checked, so a cancelled or empty return still unlocks the
        // avatar.
        isClickable = true;
        AppConfig2.logError("onActivityResult---photo_path---resultCode---" + resultCode);
        if (data != null && resultCode == Activity.RESULT_OK) {
            String photo_path = data.getStringExtra("photo_path");
            // A missing or empty path only shows a toast; nothing is uploaded.
            if (TextUtils.isEmpty(photo_path)) {
                Toast.makeText(this, getResources().getString(R.string.ui_userinfo_wrongloctation), Toast.LENGTH_SHORT).show();
            } else {
                AppConfig2.logError("图片路径---" + photo_path);
                bitmap = BitmapFactory.decodeFile(photo_path);
                File mFile = new File(photo_path);
                // The size is read only for the log line below.
                long size = mFile.length();
                AppConfig2.logError("文件大小" + size);
                // Returning here, before showDialog, keeps a progress dialog from being left open
                // when offline.
                if (!Tools.isNetAvail(this)) {
                    Tools.showNotify(this, getResources().getString(R.string.no_net));
                    return;
                }
                // The upload needs a customer number; the dialog shown here is closed in
                // mUploadHeadeImgCall.onParse.
                if (AppContext.getCustomerNo() != null) {
                    Tools.showDialog(this);
                    AppConfig2.logError("customerNo---" + AppContext.getCustomerNo() + "---phone---" + AppContext.getUserName());
                    mModel.upLoadHeadImage(photo_path, mUploadHeadeImgCall);
                } else {
                    Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
                }
            }
        }
    }

    /**
     * Upload callback: onParse closes the dialog and, only for a non-null response, notifies
     * success, sets the shared flag and reloads the avatar; a null response leaves both unchanged.
     */
    private SimpleObserver<JSONEntity<Object>> mUploadHeadeImgCall = new SimpleObserver<JSONEntity<Object>>() {
        @Override
        public void onParse(JSONEntity<Object> data) {
            Tools.closeDialog();
            AppConfig2.logError("图片上传返回");
            if (data != null) {
                Tools.showNotify(UIUserInfoActivity.this, getResources().getString(R.string.ui_userinfo_updatesucc));
                // Static flag on AppContext, read by onResume here to decide how the avatar is
                // reloaded.
                AppContext.hasNewHeaderImg = true;
                setHeaderImg();
            }
        }

        @Override
        public void onError(Throwable ex) {
            // The base observer's error handling runs first; only then is the failure logged.
            super.onError(ex);
            AppConfig2.logError("图片上传失败--" + ex.toString());
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        //友盟
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        // 有新头像则重新加载，否则用缓存
        if (AppContext.hasNewHeaderImg) {
            setHeaderImg();
        } else {
            setCacheHImg();
        }
    }

    private void setHeaderImg() {
        //清除内存中的
        Fresco.getImagePipeline().clearCaches();
        String url = AppConfig2.LEFU_MES + "user/downloadHeadImg?loginKey=" + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" + AppContext.getUserName();
        mUserImage.setImageURI(Uri.parse(url));
    }

    /**
     * Loads without clearing caches, so the image pipeline may serve a stored copy of the avatar.
     */
    private void setCacheHImg() {
        String url = AppConfig2.LEFU_MES + "user/downloadHeadImg?loginKey=" + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" + AppContext.getUserName();
        mUserImage.setImageURI(Uri.parse(url));
    }

    @Override
    protected void onPause() {
        // These end and pause calls pair with the start and resume calls in onResume, so each
        // visit to the page is closed.
        super.onPause();
        //友盟
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
