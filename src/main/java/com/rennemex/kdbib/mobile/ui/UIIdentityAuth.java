/*
 * Checks the user's identity card against the one stored at registration before opening face
 * recognition. A tap on the scan button starts the card scanner, and on API 23 and above it first
 * asks for camera, storage and phone-state permissions. onActivityResult reads the scanner's
 * comma-separated result, takes the card number from its last field and compares it with
 * AppContext.getIdCard(). On a match it opens UIFaceRecogntion with the head image path and the
 * isFinish flag this page was started with, then closes itself. Otherwise it shows a notice.
 */
package com.rennemex.kdbib.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jf.bankcard.camera.Devcode;
import com.jf.smartvision_in.ScanInfo;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;

/**
 * 身份认证页，点击开始扫描身份证，校验通过后跳转到人脸识别页面
 */
public class UIIdentityAuth extends BaseActivity {

    /**
     * Both view fields are filled and cleared by UIIdentityAuth_ViewBinding, so they cannot be
     * private.
     */
    @BindView(R.id.tv_identify_hint_content)
    TextView mTvHintContent;
    @BindView(R.id.tv_start_scan)
    TextView mTVScan;

    //传给人脸识别页的isFinish标志
    private boolean isFinishFace;

    @Override
    public int layoutResId() {
        return R.layout.activity_identity_auth;
    }

    @Override
    public void initViews() {
        setTitle(R.string.face_recognition_title);
        // Read from the launching intent with a default of false and passed on unchanged to the
        // face recognition page.
        isFinishFace = getIntent().getBooleanExtra("isFinish", false);
        Devcode.setDevCode("YOUR_DEV_CODE");
    }

    @Override
    @OnClick({R.id.tv_start_scan})
    public void onClick(View v) {
        super.onClick(v);
        int vid = v.getId();
        if (vid == R.id.tv_start_scan) {
            // Runtime permissions exist only from API 23; on older versions permissions are
            // granted at install, so the scan starts directly.
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
                // Uses permission request code 1; the scan starts only from onPermissionGranted,
                // and a denial just shows a notice.
                MPermissionUtils.requestPermissionsResult(this, 1,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                        new MPermissionUtils.OnPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                //身份证识别
                                ScanInfo.scaningIdCard(UIIdentityAuth.this, 0);
                            }

                            @Override
                            public void onPermissionDenied() {
                                Tools.showNotify(UIIdentityAuth.this, "未授权");
                            }
                        });
            } else {
                //身份证识别
                ScanInfo.scaningIdCard(UIIdentityAuth.this, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppConfig2.logError("requestCode=======" + requestCode);
        AppConfig2.logError("resultCode====" + resultCode);
        AppConfig2.logError("data====" + data);
        //身份证识别页面的回调
        if (resultCode == Activity.RESULT_OK && requestCode == 8888) {
            if (data != null) {
                String str = data.getStringExtra("error");
                if (!TextUtils.isEmpty(str)) { //识别出错
                    Tools.showNotify(this, getString(R.string.face_out_time_error));
                } else {
                    String resultSt = data.getStringExtra("recogResult");
                    String imagepath = data.getStringExtra("imagepath");//保存图像的路径
                    String heada = data.getStringExtra("headpath"); //保存头像的路径
                    String result = "";
                    // The fields are also joined one per line into result, but only the first and
                    // last fields are used.
                    String[] fields = resultSt.split(",");
                    String idCard = "";
                    for (int i = 0; i < fields.length; i++) {
                        if (result.equals("")) {
                            result = fields[i] + "\n";
                        } else {
                            result = result + fields[i] + "\n";
                        }
                        // After the loop idCard holds the last field, or the only field if there
                        // are no commas.
                        idCard = fields[i];
                    }
                    // A last field longer than 10 characters loses its first 7: a 25-character
                    // field keeps characters 7 to 24, which is 18 characters; a field of 10 or
                    // fewer is compared as it is.
                    if (idCard.length() > 10) {
                        idCard = idCard.substring(7, idCard.length()); // 截取身份证号
                    }
                    String idName = fields[0];
                    // The first field loses its first 3 characters, so a field of exactly 3
                    // characters becomes an empty string.
                    if (idName.length() >= 3) {
                        idName = idName.substring(3, idName.length());
                    }
                    AppConfig2.logError("AppContext.getIdCard()====" + AppContext.getIdCard());
                    AppConfig2.logError("idCardNo====" + idCard);
                    // The stored card number must be non-empty and must equal the extracted number
                    // exactly; otherwise a mismatch or a missing-registration notice is shown.
                    if (!TextUtils.isEmpty(AppContext.getIdCard())) {
                        if (AppContext.getIdCard().equals(idCard)) {
                            //人脸识别
                            Intent intent = new Intent(this, UIFaceRecogntion.class);
                            intent.putExtra("isFinish", isFinishFace);
                            intent.putExtra("pathHead", heada);
                            startActivity(intent);
                            // Closing this page means going back from face recognition does not
                            // return to the scan screen.
                            finish();
                        } else {
                            Tools.showNotify(this, getString(R.string.face_identify_auth_error_hint));
                        }
                    } else {
                        Tools.showNotify(this, "未获取到注册身份信息");
                    }
                }
            }
        }
    }
}
