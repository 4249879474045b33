/*
 * Runs a face-recognition step. The start button launches an offline liveness capture, after
 * asking for camera and storage permission on API 23 and above. The captured image file is read
 * into bytes and sent through CustomerAppModel. The callback then shows success with a limit
 * amount, moves to identity authentication, or shows a failure message. A launch with isFinish set
 * shows the completed state at once.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.FaceInfoBean;
import com.dormenix.livebodylibrary.DormeNixLivebodyActivity;
import com.dormenix.livebodylibrary.util.FaceDetector;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;

/**
 * 人脸识别
 */
public class MeUIRecogntion extends BaseActivity {

    @BindView(R.id.tv_face_start)
    TextView mTVStart;
    @BindView(R.id.iv_face_image)
    ImageView mIvImg;
    @BindView(R.id.tv_face_safe_hint)
    TextView mTvSafeHint;
    @BindView(R.id.tv_face_hint_content)
    TextView mTvHintContent;
    @BindView(R.id.tv_face_fail_hint)
    TextView mTvHintTitle;

    private String showMsg;
    /**
     * Request code for the liveness capture; it is the only request code onActivityResult acts on.
     */
    private static final int REQUST_CODE = 99;// 调用人脸离线时返回码
    /**
     * Request code used whenever identity authentication is started, either from the start button
     * or from the "00001" response.
     */
    private static final int returnCode = 10010;// 调人脸失败跳去身份验证时返回码
    private boolean isFinish;// 人脸识别是否完成
    /**
     * When true, the start button skips capture and permissions and goes straight to identity
     * authentication.
     */
    private boolean isOption2Fail;// 方案二验证失败
    private String originImageContent;
    private String talkingDataHomeEvenTId = "人脸识别";// talkdata 埋点
    private CustomerAppModel appModel;

    @Override
    public void initViews() {
        setTitle(R.string.face_recognition_title);
        // An already-finished check shows the success image and hides the start button and the two
        // hint texts, so the flow cannot be run again.
        isFinish = getIntent().getBooleanExtra("isFinish", false);
        if (isFinish) {
            mIvImg.setImageResource(R.drawable.img_face_yes);
            mTVStart.setVisibility(View.GONE);
            mTvHintContent.setVisibility(View.GONE);
            mTvSafeHint.setVisibility(View.GONE);
        }
        // onActivityResult uses this model to upload the captured image.
        appModel = new CustomerAppModel(this);
    }

    @Override
    public void destroy() {

    }

    @Override
    public int layoutResId() {
        return R.layout.activity_face_recognition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Puts the amount string into the success text and hides every control except the image and
     * the result text.
     */
    private void SucShow(String amount) {
        mIvImg.setImageResource(R.drawable.img_face_yes);
        mTVStart.setVisibility(View.GONE);
        mTvHintTitle.setVisibility(View.GONE);
        mTvHintContent.setText(getString(R.string.face_recognition_suc, amount));
        mTvHintContent.setTextColor(getResources().getColor(R.color._0096FF));
        mTvSafeHint.setVisibility(View.GONE);
    }

    /**
     * The start button stays visible but is relabelled as redo. An empty or null message falls
     * back to the default failure hint.
     */
    private void FailShow(String message) {
        mTvHintTitle.setVisibility(View.VISIBLE);
        mTVStart.setText(getString(R.string.face_recognition_redone));
        if (TextUtils.isEmpty(message)){
            mTvHintContent.setText(getString(R.string.me_face_recognition_fail_hint));
        }else{
            mTvHintContent.setText(message);
        }
    }

    @OnClick(R.id.tv_face_start)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_face_start: // 当方案二验证不通过时，再次认证直接跳转至身份验证
                if (isOption2Fail) { // 方案二的时候不需要授权
                    Intent intent3 = new Intent(this, MeUIIdentityAuth.class);
                    startActivityForResult(intent3, returnCode);
                }else{
                    // Runtime permissions exist only from API 23. Request code 1 is resolved
                    // through MPermissionUtils, which onRequestPermissionsResult forwards to.
                    if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= 23) {
                        MPermissionUtils.requestPermissionsResult(this, 1, new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                new MPermissionUtils.OnPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // The detector is initialised right before each capture
                                        // launch; the pre-23 branch below repeats the same steps
                                        // without asking for permissions.
                                        FaceDetector.init(getApplicationContext());//人脸离线初始化
                                        TCAgent.onEvent(MeUIRecogntion.this, talkingDataHomeEvenTId, "人脸识别次数");
                                        Intent intent2 = new Intent(MeUIRecogntion.this, DormeNixLivebodyActivity.class);//人脸离线
                                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent2.putExtra("username", "YOUR_USERNAME");
                                        intent2.putExtra("password", "YOUR_PASSWORD");
                                        startActivityForResult(intent2, REQUST_CODE);
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        Tools.showNotify(MeUIRecogntion.this, "相机未授权");
                                    }
                                });
                    } else {
                        FaceDetector.init(getApplicationContext());//人脸离线初始化
                        TCAgent.onEvent(this, talkingDataHomeEvenTId, "人脸识别次数");
                        Intent intent1 = new Intent(MeUIRecogntion.this, DormeNixLivebodyActivity.class);//人脸离线
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.putExtra("username", "YOUR_USERNAME");
                        intent1.putExtra("password", "YOUR_PASSWORD");
                        startActivityForResult(intent1, REQUST_CODE);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lets MPermissionUtils match this result to the listener passed in onClick, so that
        // onPermissionGranted or onPermissionDenied runs.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUST_CODE) {//人脸离线
            if (resultCode == Activity.RESULT_OK) {
                // A value of 1 means a usable face was captured. A missing extra defaults to 0 and
                // counts as failure, and the toast shows the code, for example "人脸采集失败0".
                int detectResultCode = data.getIntExtra("detectResultCode", 0);
                if (1 == detectResultCode) {
                    Tools.showDialog(this);
                    String originImagePath = data.getStringExtra("imagePath");
                    // The bytes are also stored in AppContext.mPackageByteArray. They are null if
                    // the file could not be read.
                    byte[] originImageByte = AppContext.mPackageByteArray = image2byte(originImagePath);
                    //人脸调用3
                    appModel.faceRecogntionoption3(originImageByte, mfaceOption1Callback);
                } else {
                    Tools.showToast(this, "人脸采集失败" + detectResultCode);
                }
            } else {
                Tools.showToast(this, "人脸采集失败99");
            }
        }
    }

    /**
     * Handles the upload response. It first closes the progress dialog opened in onActivityResult,
     * then branches on an exact string match of the code: "0000" for success, "00001" for identity
     * authentication, and anything else to show the server's message. A null response shows the
     * default failure hint.
     */
    private GenericsCallback2<JSONEntity<FaceInfoBean>> mfaceOption1Callback = new GenericsCallback2<JSONEntity<FaceInfoBean>>() {
        @Override
        public void onResponse(JSONEntity<FaceInfoBean> response, int id) {
            Tools.closeDialog();
            if (response == null) {
                FailShow(getString(R.string.me_face_recognition_fail_hint));
                return;
            }
            A.i("方案一返回的数据为＝＝＝" + response);
            String code = response.getCode();
            if ("0000".equals(code)) {
                // getLimitAmount returns a Double, so String.valueOf gives text such as "5000.0"
                // for the success message.
                Double amount = response.getObject().getLimitAmount(); //获取限额
                A.i("amount＝＝＝" + amount);
                SucShow(String.valueOf(amount));
                return;
            } else if ("00001".equals(code)) {
                // 跳去身份验证页面
                Intent intent = new Intent(MeUIRecogntion.this, MeUIIdentityAuth.class);
                startActivityForResult(intent, returnCode);
                return;
            } else { // 失败展示数据
                FailShow(response.getMsg());
                return;
            }

        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // A network or parse error closes the progress dialog and shows the default hint
            // instead of a server message.
            super.onError(call, e, id);
            Tools.closeDialog();
            FailShow(getString(R.string.me_face_recognition_fail_hint));
        }
    };

    /**
     * Reads the whole file in 1024-byte chunks. For example, a 2500-byte file reads 1024, 1024 and
     * 452 bytes, then gets -1 and stops. A missing file or a read error returns null.
     */
    public byte[] image2byte(String path) {
        byte[] data = null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(new File(path));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int numBytesRead = 0;
            while ((numBytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            data = output.toByteArray();
            output.close();
            input.close();
        } catch (FileNotFoundException ex1) {
            ex1.printStackTrace();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
        return data;
    }
}
