/*
 * Hosts a face liveness check in which a front camera preview feeds frames to a
 * VerificationController, which calls back into this activity with per-frame status, prestart
 * results and the final outcome. onCreate builds the views, then the camera and its background
 * handler thread, then the controller. onResume attaches the controller as the preview callback on
 * that thread. onStop tears all of it down and nulls it, so a later onResume rebuilds the camera
 * and controller. Frame callbacks refresh a once-per-second frame-rate and hint display and toggle
 * a background animation, while a repeating audio prompt plays until success or stop; the empty
 * result callbacks are left for subclasses.
 */
package com.cytalin.liveness.sample;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.camerasdk.PhotoModule;
import com.cytalin.camerasdk.utils.CameraUtil;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectionviewsdk.verification_controller.VerificationController;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ErrorCodeOfInAction;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.libcommon.utility.LogUtil;
import com.cytalin.libcommon.utility.PackageNameManager;
import com.cytalin.liveness.sample.utils.AudioModule;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * 活体检测的 Android Activity 例程。
 */
public class LivenessDetectionMainActivity extends Activity implements ViewUpdateEventHandlerIf {
    private VerificationController mVerificationController;

    private ImageProcessParameter mImageProcessParameter;

    /**
     * Its background must be an AnimationDrawable, because initViews casts it to one to drive the
     * error animation.
     */
    private ImageView mCytalinBackgroundImageView;

    private TextView mFrameRateText;
    private ImageButton mCloseImageBtn;


    private TextView mCytalinDetectedHintText;

    private LivenessDetectorConfig mLivenessDetectorConfig;

    /**
     * Runs on mCameraHandlerThread's looper; onResume passes it with the controller so that
     * preview frames are delivered on that background thread.
     */
    private Handler mCameraHandler;

    private HandlerThread mCameraHandlerThread;
    private PhotoModule mPhotoModule;
    /**
     * Static, so it is shared by this class and every subclass instance; onCreate increments it
     * and finalize decrements it.
     */
    private static int classObjectCount = 0;
    public static final String TAG = "Live";
    private String mPackageName;

    /**
     * 人脸位置框相对屏幕的偏移比例，以百分比表示。
     */
    public final static float mYPercent = (float) 0.25;
    /**
     * Taken as fractions of the screen, these place the face box from 0.15 to 0.85 across (0.15 +
     * 0.7) and from 0.25 to 0.75 down (0.25 + 0.5).
     */
    public final static float mXPercent = (float) 0.15;
    /**
     * 人脸位置框的大小的比例，以百分比表示。
     */
    public final static float mHeightPercent = (float) 0.5;
    public final static float mWidthPercent = (float) 0.7;

    private AudioModule mAudioModule;
    /**
     * Created during construction, so it posts to the looper of the thread building the activity;
     * onStop and onLivenessSuccess null it once the prompt loop is cancelled.
     */
    private Handler mMusicHandler = new Handler();

    private Runnable mMusicTask = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 6000 ms, so the prompt repeats until removeCallbacks runs in
            // onStop or onLivenessSuccess.
            mAudioModule.playAudio(LivenessDetectionMainActivity.this, "cytalin_step_hint_eyeclose");
            //播放完一遍提示音再去播放下一次
            mMusicHandler.postDelayed(this, 6000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "[BEGIN] LivenessDetectionMainActivity::onCreate()");

        // Keeps a package name that was already set and otherwise uses this app's; every resource
        // lookup by name below depends on it.
        if (!PackageNameManager.isPackageNameSet()) {
            PackageNameManager.setPackageName(this.getPackageName());
        }
        PackageNameManager.setPackageName(PackageNameManager.getPackageName());

        increaseClassObjectCount();

        super.onCreate(savedInstanceState);
        // Must be set before initViews, because every getIdentifier call there resolves layout and
        // id names in this package.
        mPackageName = PackageNameManager.getPackageName();
        // Views come first because initCamera finds the preview view in the inflated layout, and
        // the controller is built last.
        initViews();
        initCamera();
        initControllers();
        LogUtil.i(TAG, "[END] LivenessDetectionMainActivity::onCreate()");
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG, "[BEGIN] LivenessDetectionMainActivity::onResume()");
        super.onResume();
        if (mPhotoModule == null) {
            // After onStop the camera and controller were released; set them up again.
            initCamera();
            initControllers();
        }
        if (mPhotoModule != null) {
            mPhotoModule.onResume();
        } else {
            // A PhotoModule that is still missing is reported as failure code 5 rather than
            // resuming the camera.
            onLivenessFail(5, null);
        }

        try {
            // When mPhotoModule is still null, this call throws and the exception is only logged,
            // after the failure callback above has already run.
            mPhotoModule.setPreviewDataCallback(mVerificationController, mCameraHandler);
        } catch (NullPointerException e) {
            LogUtil.e(TAG, "PhotoModule set callback failed", e);
        }
        LogUtil.i(TAG, "[END] LivenessDetectionMainActivity::onResume()");

    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG, "[BEGIN] LivenessDetectionMainActivity::onPause()");
        super.onPause();
        if (mPhotoModule != null) {
            mPhotoModule.onPause();
        }
        LogUtil.i(TAG, "[END] LivenessDetectionMainActivity::onPause()");
    }

    @Override
    protected void onStop() {
        LogUtil.i(TAG, "[BEGIN] LivenessDetectionMainActivity::onStop()");
        super.onStop();
        if (mPhotoModule != null) {
            mPhotoModule.onStop();
        }
        // Clears a shared static context held by the camera utility so it no longer refers to this
        // activity after it stops.
        CameraUtil.sContext = null;
        // Clearing the module here means a later onResume without a fresh onCreate sets up the
        // camera and controller again.
        mPhotoModule = null;

        if (mMusicHandler != null) {
            mMusicHandler.removeCallbacks(mMusicTask);
            mMusicHandler = null;
        }

        if (mAudioModule != null) {
            mAudioModule.release();
            mAudioModule = null;
        }

        if (mCameraHandlerThread != null) {
            try {
                // quit drops any pending camera messages, and join waits for the thread to end, so
                // no frame work is still running when the controller is uninitialised below.
                mCameraHandlerThread.quit();
                mCameraHandlerThread.join();
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "Fail to join CameraHandlerThread", e);
            }
        }
        mCameraHandlerThread = null;

        if (mVerificationController != null) {
            mVerificationController.uninit();
            mVerificationController = null;
        }
        LogUtil.i(TAG, "[END] LivenessDetectionMainActivity::onStop()");
    }

    /**
     * The camera must exist before initControllers runs, and the handler thread made here is what
     * onResume later hands to the preview callback.
     */
    private void initCamera() {
        LogUtil.i(TAG, "[BEGIN] initCamera");
        // 获得前后置摄像头的个数
        int numOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int expectFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

        // Every front-facing camera overwrites the same extra, so with several front cameras the
        // last index found is the one stored.
        for (int i = 0; i < numOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            LogUtil.i(TAG, "camera id: " + i + ", facing: " + cameraInfo.facing
                    + ", expect facing: " + expectFacing);

            if (cameraInfo.facing == expectFacing) {
                // These extras are written to the activity's own intent before the PhotoModule is
                // created and given this activity.
                this.getIntent().putExtra("android.intent.extras.CAMERA_FACING", i);
                this.getIntent().putExtra("target-preview-ratio", 1.77f);
            }
        }

        mPhotoModule = new PhotoModule();
        mPhotoModule.init(this, findViewById(getResources().getIdentifier("cytalin_cameraPreviewView", "id", mPackageName)));
        mPhotoModule.setPlaneMode(false, false);
        mPhotoModule.onStart();

        mCameraHandlerThread = new HandlerThread("CameraHandlerThread");
        mCameraHandlerThread.start();
        // A dedicated looper keeps preview-frame processing off the main thread.
        mCameraHandler = new Handler(mCameraHandlerThread.getLooper());
        LogUtil.i(TAG, "[END] initCamera");
    }

    private void initViews() {
        // Android requires the window feature request before setContentView, so this order must
        // stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set the status bar to be invisible
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //get the resource id by the resource type
        setContentView(getResources().getIdentifier("cytalin_activity_liveness_detection_main", "layout", mPackageName));
        mCytalinBackgroundImageView = (ImageView) findViewById(getResources().getIdentifier("cytalin_background_image", "id", mPackageName));
        //Get the AnimationDrawable objects
        mAnimationDrawable = (AnimationDrawable) mCytalinBackgroundImageView.getBackground();

        // 添加语音
        mAudioModule = new AudioModule();
        // 启动启动语音提示
        mMusicHandler.post(mMusicTask);

        mFrameRateText = (TextView) findViewById(getResources().getIdentifier("cytalin_frame_rate_text", "id", mPackageName));
        mCytalinDetectedHintText = (TextView) findViewById(getResources().getIdentifier("cytalin_detected_hint_text", "id", mPackageName));
        mCytalinDetectedHintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        mCytalinDetectedHintText.getPaint().setFakeBoldText(true);
        mCloseImageBtn = (ImageButton) findViewById(getResources().getIdentifier("cytalin_close_image_button", "id", mPackageName));
        mCloseImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * 设置一些参数，可以配置活体检测的类型，保存的图片结果数和时间等等。
     *
     * @throws Exception 设置参数错误，抛出异常。
     */
    private void setDetectionParameter() throws Exception {
        // A failed validate propagates to initControllers, where it is logged, and the controller
        // is then built with whatever fields were already assigned.
        mImageProcessParameter = new ImageProcessParameter(
                false,
                (float) 1.0,
                (float) 0.0,
                90);

        mLivenessDetectorConfig = new LivenessDetectorConfig();
        mLivenessDetectorConfig.usePredefinedConfig(6);
        if (mLivenessDetectorConfig != null) {
            mLivenessDetectorConfig.validate();
        }
    }

    private void initControllers() {
        try {
            setDetectionParameter();
        } catch (Exception e) {
            LogUtil.e(TAG, "初始化参数失败", e);
        }

        // Controller events are posted through a main-looper Handler, so the callbacks below can
        // update views directly.
        mVerificationController = new VerificationController(this,
                mImageProcessParameter, mLivenessDetectorConfig,
                this,
                new Handler(Looper.getMainLooper()));

        mVerificationController.SetFaceLocation(mXPercent, mYPercent, mWidthPercent, mHeightPercent);
    }


    private AnimationDrawable mAnimationDrawable;

    public void startVerification() {
        try {
            // Advances only from step 0, so a call made after verification has started does
            // nothing; any exception is logged rather than thrown.
            if (mVerificationController.getCurrentStep() == 0)
                mVerificationController.nextVerificationStep();
        } catch (Exception e) {
            LogUtil.e(TAG, "无法开始活体检测...", e);
        }
    }

    @Override
    public void onInitializeSucc() {
    }

    @Override
    public void onInitializeFail(Throwable exp) {
    }

    @Override
    public void onFrameDetected(int detectionType, int detectionStatus,
                                int currentAction, int nextAction,
                                ArrayList<Integer> errorCodeList) {

        LogUtil.i(TAG, "[BEGIN] onFrameDetected " + nextAction);
        // Counts every callback until more than 1000 ms have passed since the last reset; for
        // example, 28 frames over 1020 ms show "28 FPS" and the count returns to 0.
        mFrameRate++;
        long timeNow = System.currentTimeMillis();
        if ((timeNow - mLastTimestamp) > 1000) {
            mLastTimestamp = timeNow;
            mFrameRateText.setText("FrameRate: " + mFrameRate + " FPS");
            mFrameRate = 0;
            // The hint is refreshed only once per window, using just the first error code, whose
            // string resource is found by name; an empty list throws here.
            mCytalinDetectedHintText.setText(getString(getResources().getIdentifier(
                    ErrorCodeOfInAction.getStringResourceName(errorCodeList.get(0)), "string", mPackageName)));
            // A non-zero first code starts the background animation and a zero code stops it, and
            // the running check keeps it from being restarted or stopped twice.
            if (errorCodeList.get(0) != 0) {
                if (!mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.start();
                }
            } else {
                if (mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.stop();
                }
            }
        }

        LogUtil.i(TAG, "[END] onFrameDetected");
    }

    /**
     * Starts at construction time, so the first window also counts the time spent in setup; both
     * frame callbacks share these two fields and one combined rate.
     */
    private long mLastTimestamp = System.currentTimeMillis();
    private int mFrameRate = 0;

    @Override
    public void onActionChanged(int stepId, int stepCount, int nextStepId, int delayTime) {
    }


    @Override
    public void onLivenessSuccess(LivenessDetectionFrames result) {
        // Stops the prompt loop and releases audio on success; the nulls make the matching cleanup
        // in onStop skip these two steps.
        if (mMusicHandler != null) {
            mMusicHandler.removeCallbacks(mMusicTask);
            mMusicHandler = null;
        }

        if (mAudioModule != null) {
            mAudioModule.release();
            mAudioModule = null;
        }

    }

    @Override
    public void onLivenessFail(int result, LivenessDetectionFrames results) {
    }


    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame result, int type,
                                        ArrayList<Integer> errorCodeList) {
        LogUtil.i(TAG, "[BEGIN] onPrestartFrameDetected");
        // Prestart frames use the same once-per-second counter, hint and animation logic as
        // onFrameDetected.
        mFrameRate++;
        long timeNow = System.currentTimeMillis();
        if ((timeNow - mLastTimestamp) > 1000) {
            mLastTimestamp = timeNow;
            mFrameRateText.setText("FrameRate: " + mFrameRate + " FPS");
            mFrameRate = 0;
            mCytalinDetectedHintText.setText(getString(getResources().getIdentifier(
                    ErrorCodeOfInAction.getStringResourceName(errorCodeList.get(0)), "string", mPackageName)));
            if (errorCodeList.get(0) != 0) {
                if (!mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.start();
                }
            } else {
                if (mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.stop();
                }
            }
        }

        LogUtil.i(TAG, "[END] onPrestartFrameDetected");
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames result) {
        LogUtil.e(TAG, "[BEGIN] onPrestartSuccess");
        // A passed prestart check moves the controller on to the liveness detection stage.
        mVerificationController.enterLivenessDetection();

        LogUtil.e(TAG, "[END] onPrestartSuccess");
    }

    @Override
    public void onPrestartFail(int result) {
        LogUtil.wtf(TAG, "[END] onPrestartFail");

    }

    /**
     * Counts live instances across creation and finalisation. At the tenth, a GC is requested and
     * the finalisers of the collected instances are run; the assertion fails only if ten are still
     * alive.
     */
    private void increaseClassObjectCount() {
        classObjectCount++;
        LogUtil.i(TAG, "LivenessDetectionMainActivity classObjectCount onCreate: " + classObjectCount);
        if (classObjectCount == 10) {
            System.gc();
            System.runFinalization();
        }

        Assert.assertTrue(classObjectCount < 10);
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            LogUtil.e(TAG, "无法完成finalize...", e);
        }
        // Runs only when the garbage collector finalises an instance, so the count tracks
        // instances not yet collected rather than those already destroyed; it is decremented even
        // if super.finalize fails.
        classObjectCount--;
        LogUtil.i(TAG, "LivenessDetectionMainActivity classObjectCount finalize: " + classObjectCount);
    }

}
