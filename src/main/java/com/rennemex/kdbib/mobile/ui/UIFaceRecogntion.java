/*
 * A face check screen: it first shows either the start state or, when the "isFinish" extra is
 * true, the success image. Tapping start asks for camera and storage permission on API 23 and
 * above, initialises FaceDetector and opens the liveness capture activity for a result. A result
 * with RESULT_OK and detectResultCode 1 gives an image path whose bytes go to
 * CustomerAppModel.faceRecogntionWay3. faceRecogntionObserver then shows the limit amount on code
 * "0000" or the server message otherwise, and closes the dialog on completion. Page views and
 * capture starts are also counted with Tools.dataCount and TCAgent.
 */
package com.rennemex.kdbib.mobile.ui;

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

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.AmountBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.dormenix.livebodylibrary.DormeNixLivebodyActivity;
import com.dormenix.livebodylibrary.util.FaceDetector;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UIFaceRecogntion extends BaseActivity {

    @BindView(R.id.iv_face_image)
    ImageView mIvImg;//图片显示的位置

    @BindView(R.id.tv_face_fail_hint)
    TextView mTvHintTitle;

    @BindView(R.id.tv_face_hint_content)
    TextView mTvHintContent;

    @BindView(R.id.tv_face_start)
    TextView mTVStart;//按钮

    @BindView(R.id.tv_face_safe_hint)
    TextView mTvSafeHint;//提示

    /**
     * Read from the "isFinish" extra; false when the extra is absent.
     */
    private boolean isFinish;//是否检测成功

    private String pathHead;

    private CustomerAppModel mCustomerAppModel;

    private byte[] mPackageByteArray;

    /**
     * Holds the bytes of the file at the "pathHead" extra, or stays null when that extra is empty
     * or the file cannot be read.
     */
    private byte[] mImageByteArray;

    /**
     * The same code is checked in onActivityResult to pick out the capture activity's reply.
     */
    private static final int REQUST_CODE = 99;// 启动mini识别工程的Request Code

    private String event_id = "face_recogntion";

    private String talkingDataHomeEvenTId = "人脸识别";

    @Override
    public int layoutResId() {
        return R.layout.activity_face_recognition;
    }

    @Override
    public void initViews() {
        setTitle(R.string.face_recognition_title);
        isFinish = getIntent().getBooleanExtra("isFinish", false);
        pathHead = getIntent().getStringExtra("pathHead");
        if(!TextUtils.isEmpty(pathHead)){
            mImageByteArray = image2byte(pathHead);
        }

        // A screen opened as already passed hides the start button and hints, so no new capture
        // can be started from it.
        if (isFinish) {//检测成功
            mIvImg.setImageResource(R.drawable.img_face_yes);
            mTVStart.setVisibility(View.GONE);
            mTvHintContent.setVisibility(View.GONE);
            mTvSafeHint.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.dataCount(this, event_id, "facein", "人脸识别主界面浏览次数");
        mCustomerAppModel = CustomerAppModel.getInstance();
        FaceDetector.init(getApplicationContext());//需在人脸前在初始化一次
    }

    @Override
    public void destroy() {
    }

    /**
     * 人脸识别成功显示
     */
    private void finishSucShow(String limitAmount) {
        mIvImg.setImageResource(R.drawable.img_face_yes);
        mTVStart.setVisibility(View.GONE);
        mTvHintTitle.setVisibility(View.GONE);
        mTvHintContent.setText(getString(R.string.face_recognition_suc, limitAmount));
        mTvHintContent.setTextColor(getResources().getColor(R.color._0096FF));
        mTvSafeHint.setVisibility(View.GONE);
    }

    /**
     * 人脸识别失败
     */
    private void finishFailShow(String msg) {
        mTvHintTitle.setVisibility(View.VISIBLE);
        mTVStart.setText(getString(R.string.face_recognition_redone));
        mTvHintContent.setVisibility(View.VISIBLE);
        mTvHintContent.setText(msg);
    }

    @Override
    @OnClick(R.id.tv_face_start)
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_face_start:
                // API 23 introduced runtime permissions; below it permissions are granted at
                // install, so capture starts directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    MPermissionUtils.requestPermissionsResult(this, 1,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}
                            , new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    FaceDetector.init(getApplicationContext());//需在人脸前在初始化一次
                                    startFaceCollect();
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify(UIFaceRecogntion.this, "相机未授权");
                                }
                            });
                } else {
                    FaceDetector.init(getApplicationContext());//需在人脸前在初始化一次
                    startFaceCollect();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the results to MPermissionUtils, which holds the listener given in onClick under
        // request code 1.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 启动识别类，进入摄像界面
     */
    private void startFaceCollect() {
        TCAgent.onEvent(this, talkingDataHomeEvenTId, "人脸识别次数");
        Intent intent = new Intent(this, DormeNixLivebodyActivity.class);
        // If the capture activity is already in the task, the activities above it are cleared and
        // it is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("username", "YOUR_USERNAME");
        intent.putExtra("password", "YOUR_PASSWORD");
        startActivityForResult(intent, REQUST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Defaults to 0 when the extra is missing, so only an explicit 1 counts as a good
                // capture; other values are shown after the failure text, for example code 3 shows
                // "人脸采集失败3".
                int detectResultCode = data.getIntExtra("detectResultCode", 0);
                if (1 == detectResultCode) {
                    // The dialog opened here is closed in faceRecogntionObserver's onCompleted.
                    Tools.showDialog(this);
                    String bitmapPath = data.getStringExtra("imagePath");
                    mCustomerAppModel.faceRecogntionWay3(image2byte(bitmapPath), faceRecogntionObserver);
                } else {
                    Tools.showToast(this, "人脸采集失败" + detectResultCode);
                }
            } else {
                // Any result other than RESULT_OK, such as the user backing out, shows the fixed
                // text with 99.
                Tools.showToast(this, "人脸采集失败99");
            }
        }
    }

    // 人脸识别结果回调
    private SimpleObserver<JSONEntity<AmountBean>> faceRecogntionObserver = new SimpleObserver<JSONEntity<AmountBean>>() {
        @Override
        public void onParse(JSONEntity<AmountBean> amountBeanJSONEntity) {
            // "0000" is the success code; any other code shows the response message through
            // finishFailShow.
            if ("0000".equals(amountBeanJSONEntity.getCode())) {
                AmountBean data = amountBeanJSONEntity.getObject();
                finishSucShow(String.valueOf(data.getLimitAmount()));
            } else finishFailShow(amountBeanJSONEntity.getMsg());
        }

        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }
    };

    /**
     * Copies the whole file through a 1024-byte buffer into memory and returns it. It returns null
     * when the file cannot be opened or a read fails, after printing the stack trace.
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
