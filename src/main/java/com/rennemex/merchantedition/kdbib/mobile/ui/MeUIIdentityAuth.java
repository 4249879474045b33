/*
 * Runs an identity check before a face recognition request. A tap on tv_start_scan gets runtime
 * permissions where needed and then calls ScanInfo.scaningIdCard. onActivityResult parses the
 * returned recognition text, reads the head image file, and asks check to compare the parsed
 * number with AppContext.idCardNo. Only after that passes is the image sent with
 * AppContext.mPackageByteArray through CustomerAppModel.faceRecogntionoption2. The reply, or a
 * failure, is put into the launching intent as "msg" and handed back with setResult before the
 * activity finishes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.FaceInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;

/**
 * Activity   :  人脸识别认证
 */

public class MeUIIdentityAuth extends BaseActivity {


    /**
     * Both views are bound by MeUIIdentityAuth_ViewBinding and are null after unbind.
     */
    @BindView(R.id.tv_identify_hint_content) TextView mTvHintContent;
    @BindView(R.id.tv_start_scan) TextView mTVScan;
    /**
     * Set in initViews; onActivityResult calls it, so it must already exist when a result arrives.
     */
    private CustomerAppModel appModel;


    @Override
    public int layoutResId() {
        return R.layout.activity_identity_auth;
    }

    @Override
    public void initViews() {
        setTitle(R.string.face_recognition_title);
        Devcode.setDevCode("YOUR_DEV_CODE");
        appModel = new CustomerAppModel(this);
    }

    @Override
    @OnClick(R.id.tv_start_scan)
    public void onClick(View view){
        super.onClick(view);
        if(view.getId() == R.id.tv_start_scan){
            //检查并请求权限
            int version = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
            // Runtime permission checks exist from API 23 on; on older versions the permissions
            // are granted at install time, so the scan starts right away.
            if(version >= 23){
                String[] permission={Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
                // Uses request code 1. A scan starts only when all three permissions are granted;
                // a refusal shows a notice and nothing else happens.
                MPermissionUtils.requestPermissionsResult(MeUIIdentityAuth.this, 1, permission, new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        ScanInfo.scaningIdCard(MeUIIdentityAuth.this, 0);
                    }

                    @Override
                    public void onPermissionDenied() {
                        Tools.showNotify(MeUIIdentityAuth.this, "未授权");
                    }
                });
            }else {
                ScanInfo.scaningIdCard(this, 0);
            }
        }
    }





    /**
     * 接收人脸扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppConfig2.logError("requestCode======="+requestCode);
        AppConfig2.logError("resultCode===="+resultCode);
        AppConfig2.logError("data===="+data);
        
        // Only a RESULT_OK with request code 8888 and non-null data is handled. A cancelled or
        // other result is only logged.
        if(resultCode == RESULT_OK &&requestCode == 8888 && data!=null){
            // A non-empty "error" extra shows the timeout message, and no request is sent.
            if (!TextUtils.isEmpty(data.getStringExtra("error"))) {
                Tools.showNotify(this,getString(R.string.face_out_time_error));

            } else {
                String face = data.getStringExtra("recogResult");
                String imagepath = data.getStringExtra("imagepath");
                String headpath = data.getStringExtra("headpath");
                // 接收返回的人脸信息
                StringBuffer sbInfo = new StringBuffer();
                // recogResult is a comma-separated list. After the loop, strFaceCode holds the
                // last field; for "a,b,c" it is "c".
                String[] faceinfo = face.split(",");
                String strFaceName = "";
                String strFaceCode = "";

                for (int i = 0; i < faceinfo.length; i++) {
                    if (sbInfo.toString().equals("")) {
                        sbInfo = sbInfo.append(faceinfo[i] + "\n");
                    } else {
                        sbInfo = sbInfo.append(faceinfo[i] + "\n");
                    }

                    strFaceCode = faceinfo[i];
                }

                // Fields longer than 10 characters lose their first 7 characters; a 25-character
                // field becomes 18 characters, and a 10-character one is kept whole.
                if (strFaceCode.length() > 10) {
                    strFaceCode = strFaceCode.substring(7, strFaceCode.length());
                }
                // The name comes from the first field with its first three characters dropped, so
                // "abcXYZ" becomes "XYZ".
                strFaceName = faceinfo[0];
                if (strFaceName.length() >= 3) {
                    strFaceName = strFaceName.substring(3, strFaceName.length());
                }
                // The result is null if headpath cannot be read; check then rejects it.
                byte[] headPic = image2byte(headpath);
                // 开始照片进行核对人脸
                if (check( strFaceCode, headPic)) {//比人脸识别认证提交认证
                    // The dialog is closed in both mfaceOption2Callback paths.
                    Tools.showDialog(this);
                    appModel.faceRecogntionoption2(AppContext.mPackageByteArray, headPic, mfaceOption2Callback);
                }
            }
        }
    }

    

    /**
     * Returns true only when a registered id number exists, cardStr has at least 15 characters,
     * pic is non-empty, and a window of cardStr is found in AppContext.idCardNo. Each failure
     * shows a notice first.
     */
    private boolean check(String cardStr, byte[] pic) {

        if(TextUtils.isEmpty(AppContext.idCardNo)){
            Tools.showNotify(this, "未获取到注册身份信息");
            return false;
        }
        if(TextUtils.isEmpty(cardStr) || cardStr.length()<15){
            Tools.showNotify(this,getString(R.string.face_identify_auth_error_hint));
            return false;
        }
        if(pic == null || pic.length==0){
            Tools.showNotify(this,getString(R.string.face_identify_auth_error_hint1));
            return false;
        }
        // For an 18-character cardStr, the three windows are characters 0-15, 1-16 and 2-17, so a
        // match still passes when up to two characters at the ends differ. The length check above
        // keeps each window at least 13 characters long.
        int len  = cardStr.length();
        String cardStr1 = cardStr.substring(0, len-2);
        String cardStr2 = cardStr.substring(1, len-1);
        String cardStr3 = cardStr.substring(2, len);

        if(!(AppContext.idCardNo.contains(cardStr1)||AppContext.idCardNo.contains(cardStr2)||AppContext.idCardNo.contains(cardStr3))){
            Tools.showNotify(this,getString(R.string.face_identify_auth_error_hint));
            return false;
        }

        return true;
    }

    /**
     * 将图片文件读成字节数组
     */
    public byte[] image2byte(String image_path) {
        byte[] data = null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(new File(image_path));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int numBytesRead = 0;
            while ((numBytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            data = output.toByteArray();
            output.close();
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Either way the activity finishes. The caller gets RESULT_OK only when the server code is
     * "0000".
     */
    private GenericsCallback2<JSONEntity<FaceInfoBean>> mfaceOption2Callback = new GenericsCallback2<JSONEntity<FaceInfoBean>>() {

        @Override
        public void onResponse(JSONEntity<FaceInfoBean> entity, int id) {
            Tools.closeDialog();
            // The launching intent is reused as the result, so its extras go back to the caller
            // along with "msg".
            Intent intent = getIntent();
            if (entity != null) {
                AppConfig2.logInfo("方案二返回的数据为＝＝＝" + entity);
                if ("0000".equals(entity.getCode())) {
                    // On success, "msg" carries the limit amount as text; String.valueOf turns
                    // 5000.0 into "5000.0".
                    Double aDouble = entity.getObject().getLimitAmount();
                    AppConfig2.logInfo("amount===="+aDouble);
                    intent.putExtra("msg",String.valueOf(aDouble));
                    setResult(Activity.RESULT_OK,intent);
                } else {
                    intent.putExtra("msg",entity.getMsg());
                    setResult(Activity.RESULT_CANCELED,intent);
                }
            } else {
                // A null entity is treated the same way as a network error.
                intent.putExtra("msg", getString(R.string.me_face_recognition_fail_hint4));
                setResult(Activity.RESULT_CANCELED,intent);
            }
            finish();
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // Closes the dialog and returns RESULT_CANCELED with the generic failure text,
            // whatever the exception.
            super.onError(call, e, id);
            Tools.closeDialog();
            Intent intent = getIntent();
            intent.putExtra("msg",getString(R.string.me_face_recognition_fail_hint4));
            setResult(Activity.RESULT_CANCELED,intent);
            finish();
        }
    };


}
