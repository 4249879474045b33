/*
 * Runs a front-camera liveness check: the activity shows the preview on a SurfaceView, hands
 * single frames to a background DetectTask, and posts results back to the main thread. Setup goes
 * in this order: onCreate loads the layout and credentials, onPostCreate registers the surface
 * callbacks and timers, surfaceCreated opens the camera, and surfaceChanged sizes and starts the
 * preview so frames reach onPreviewFrame. Each task detects a face, checks that it is in frame,
 * scores it, saves the frame, sends it to ServerClient and counts pass and fail replies. A
 * decision, or the 20-second timeout, stops the preview and timer and finishes the activity with a
 * result intent. The main thread and the worker share processing, detectEnabled, ticket, guid and
 * the counters.
 */
package com.dormenix.livebodylibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormenix.livebodylibrary.dialog.TimeoutDialogFragment;
import com.dormenix.livebodylibrary.model.AuthResult;
import com.dormenix.livebodylibrary.model.DetectResult;
import com.dormenix.livebodylibrary.util.FaceDetector;
import com.dormenix.livebodylibrary.util.Logger;
import com.dormenix.livebodylibrary.util.LivenessUtils;
import com.dormenix.livebodylibrary.util.PreviewSizeComparator;
import com.dormenix.livebodylibrary.util.ServerClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class DormeNixLivebodyActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceView surfaceView;// 摄像头控件
    private Camera camera;// 摄像头设备
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;// 摄像头ID
    private int previewHeight;// 预览分辨率高度
    private int previewWidth;// 预览分辨率宽度
    /**
     * Set when a frame is handed to DetectTask and cleared at the end of its run, so only one
     * frame is analysed at a time and frames arriving meanwhile are dropped.
     */
    private boolean processing;// 是否在处理一帧图像

    private int screenWidth;
    /**
     * Preview height divided by screen width: a 480-high preview on a 1080-wide screen gives about
     * 0.444. It is passed with screenWidth to LivenessUtils.isInFrame.
     */
    private float scaleRatio;

    private Handler handler;


    private Thread detectThread;// 检测线程
    private FaceDetector faceDetector;

    /**
     * Taken from each parsed server reply and sent with the next authenticate call; cleared in
     * onDestroy.
     */
    private String ticket = null;
    /**
     * Stays false until the one-second timer task sets it, so early frames are ignored; volatile
     * because the Timer thread writes it while the camera callback reads it.
     */
    private volatile boolean detectEnabled;
    /**
     * Changed only by DetectTask after a server reply; the switch in run shows how each result
     * code moves the counters.
     */
    private int passCount;
    private int failCount;

    private Timer timer;
    private String username;
    private String password;
    private boolean networkAvailable;
    /**
     * Overwritten from each parsed server reply and returned to the caller in finishWithResult.
     */
    private String guid = "";

    /**
     * 初始化SurfaceView
     */
    private void layoutSurface() {
        surfaceView = (SurfaceView) findViewById(ResourceUtil.getResourceId(getApplicationContext(), "id", "dormenix_surface"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        //根据屏幕的尺寸 动态调整预览界面的大小
        Point point = LivenessUtils.getScreenSize(this);
        params.width = point.x;
        // A 1080-wide screen gives 1440 high; the margin then centres the view and goes negative
        // when the screen is shorter than that height.
        params.height = params.width * 4 / 3;// 根据相机预览大小定义
        params.topMargin = (point.y - params.height) / 2;
        surfaceView.setLayoutParams(params);
    }

    /**
     * 设置Camera相关的参数
     */
    private void applyCameraParameters(int width, int height) {
        // camera is null when surfaceCreated failed to open it, and then nothing is applied.
        if (null != camera) {
            // 设置对焦
            Camera.Parameters parameters = camera.getParameters();
            chooseOptimalPreviewSize(parameters, width, height);
            enableContinuousFocus(parameters);
            // Changes made to parameters take effect only once written back here.
            camera.setParameters(parameters);
        }
    }

    /**
     * 启动连续对焦
     *
     * @param parameters 相机参数
     */
    private void enableContinuousFocus(Camera.Parameters parameters) {
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    /**
     * 选择最佳的预览界面，并设置分辨率
     *
     * @param parameters 相机参数
     * @param width      SurfaceView的宽度
     * @param height     SurfaceView的高度
     */
    private void chooseOptimalPreviewSize(Camera.Parameters parameters, int width, int height) {
        // The width and height arguments are only logged; the size comes from sorting the
        // supported list and letting LivenessUtils.selectOptimalSize pick from it.
        List<Camera.Size> allSizes = parameters.getSupportedPreviewSizes();
        Collections.sort(allSizes, new PreviewSizeComparator());
        Logger.log(" width = " + width + "; height " + height);
        Camera.Size size = LivenessUtils.selectOptimalSize(allSizes);
        previewWidth = size.width;
        previewHeight = size.height;
        Logger.log("setOptimalPreviewSize: " + previewWidth + "----" + previewHeight);

        // screenWidth is assigned in onPostCreate on the same thread that later runs
        // surfaceChanged, so it is set by the time this runs.
        scaleRatio = (float) previewHeight / screenWidth;
        parameters.setPreviewSize(size.width, size.height);
    }

    /**
     * 关闭检测倒计时的定时器
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks, both the timeout and the enable task, from the
            // timer queue.
            timer.purge();
            timer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void handleDetectStatus(int type) {
        if (null != camera) {
            camera.stopPreview();
        }
        stopTimer();
        int detectStatus = -1;
        switch (type) {
            case 1:
                // 检测通过
                detectStatus = 1;
                finishWithResult(detectStatus);
                break;
            case 0:
                detectStatus = 0;
                finishWithResult(detectStatus);
                break;
            case 3:
                final TimeoutDialogFragment timeoutDialog = new TimeoutDialogFragment();
                timeoutDialog.show(getFragmentManager(), "timeoutDialog");
                // The activity closes as cancelled only when the dialog calls onTimeout, not when
                // it is shown.
                timeoutDialog.setTimeoutListener(new TimeoutDialogFragment.TimeoutListener() {
                    @Override
                    public void onTimeout() {
                        timeoutDialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 设置屏幕亮度为最大
     */
    private void setFullBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 1.0f is the full-brightness override for this window only.
        params.screenBrightness = 1.0f;
        getWindow().setAttributes(params);
    }

    /**
     * 根据屏幕与摄像头方向设置摄像头显示方向
     */
    private void updateDisplayOrientation() {
        // Combines the display rotation with the camera facing to get the degrees for the preview.
        // This turns only the on-screen image, not the frame bytes that DetectTask receives.
        int rotation = LivenessUtils.getDisplayRotation(this);
        int orientation = LivenessUtils.getCameraOrientation(rotation, cameraId);
        camera.setDisplayOrientation(orientation);

    }

    private void startCameraPreview() {
        if (camera != null) {
            // Cleared before frames resume so that onPreviewFrame accepts the first new frame.
            processing = false;
            camera.startPreview();
            camera.setPreviewCallback(this);
        }

    }


    /**
     * Blocks the calling thread, which is the main thread from onPreviewFrame and onDestroy, until
     * the previous DetectTask ends. A thread that has already ended is left in the field, and the
     * caller replaces it.
     */
    private void waitForDetectThread() {
        if (detectThread == null) return;
        if (detectThread.isAlive()) {
            try {
                detectThread.join();
                detectThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * detectResultCode is 1 or 0 from handleDetectStatus, guid comes from the last server reply,
     * and imagePath is a fixed test.jpg under the app files directory.
     */
    public void finishWithResult(int detectStatus) {
        Intent intent = new Intent();
        intent.putExtra("detectResultCode", detectStatus);// 检测状态
        intent.putExtra("guid", guid);
        intent.putExtra("imagePath", getApplicationContext().getFilesDir().getAbsolutePath() + "/test.jpg");
        setResult(RESULT_OK, intent);
        finish();
    }

    // 检测线程
    class DetectTask implements Runnable {
        private byte[] frameData;

        public DetectTask(byte[] data) {
            super();
            frameData = data;
        }

        @Override
        public void run() {
            //先判断有没有人脸  在判断人脸是否在检测框  在判断是否小于人脸转角度
            long startTime = System.currentTimeMillis();
            // Runs on the worker thread with the preview size chosen in chooseOptimalPreviewSize;
            // the time taken is logged below.
            String detectStr = faceDetector.detect(frameData, previewWidth, previewHeight,
                    110);

            long costTime = System.currentTimeMillis() - startTime;
            Log.d("ContentValues", "detect face takes " + costTime + "ms");
            DetectResult detectResult = LivenessUtils.parseDetectResult(detectStr);
            if (detectResult.hasFace()) {
                // 判断人脸位置是否在框内
                boolean inFrame = LivenessUtils.isInFrame(detectResult, screenWidth, scaleRatio);
                Log.d("MiniVsion", "inFrame." + inFrame);
                if (inFrame) {
                    // 判断人脸張數
                    Message message;
                    // A positive face count posts 7, which clears the prompt; otherwise 3 shows
                    // the prompt text again.
                    if (detectResult.getFaceCount() > 0) {
                        message = new Message();
                        message.what = 7;
                    } else {
                        message = new Message();
                        message.what = 3;
                    }
                    // Only the what code reaches the main thread, through a message taken from
                    // messageHandler.
                    messageHandler.obtainMessage(message.what).sendToTarget();
                    // 计算人脸得分
                    int score = faceDetector.getLivenessScore(frameData, previewWidth, previewHeight);
                    // A frame scoring under 70 ends here with nothing beyond the prompt update;
                    // processing is still cleared at the end so the next frame is analysed.
                    if (score >= 70) {
                        String imagePath = "";
                        //保存人脸位置和画框缓存到本地
                        try {
                            // The returned path is the file that authenticate uploads.
                            imagePath = LivenessUtils.saveFrame(getApplicationContext(), frameData,
                                    previewWidth, previewHeight, detectResult);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        AuthResult authResult = null;
                        try {
                            Log.d("MiniVsion", "network ---->" + networkAvailable);
                            // networkAvailable is read once in onPostCreate, so a later change in
                            // connectivity is not seen here.
                            if (networkAvailable) {
                                String miniResultStr = ServerClient.authenticate(imagePath, username, password, ticket);
                                Log.d("MiniVsion", "miniResultStr ---->" + miniResultStr);
                                if (!TextUtils.isEmpty(miniResultStr)) {
                                    authResult = LivenessUtils.parseAuthResult(miniResultStr);
                                    // The new ticket replaces the old one for the next request;
                                    // guid goes into the result intent.
                                    ticket = authResult.getTicket();
                                    guid = authResult.getGuid();
                                } else {
                                    Log.d("ContentValues", "empty response.");
                                }
                            } else {
                                Log.d("ContentValues", " internet not connected.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (authResult != null) {
                            int dormeNixChekResult = Integer.parseInt(authResult.getResultCode());
                            Logger.log("resultCode --->" + dormeNixChekResult);
                            // 0 计为一次失败, 1 为通过, 其他结果不计数
                            switch (dormeNixChekResult) {
                                case 0:
                                    break;
                                case 1:
                                    ++passCount;
                                    break;
                                default:
                                    --failCount;
                                    break;
                            }
                            ++failCount;
                            int liveBodyResult = -9;
                            if (failCount == 3 && passCount < 1) {
                                liveBodyResult = 0;
                            }
                            // Checked second, so any pass sets 1 and overrides the failure result;
                            // -9 means no decision yet, and analysis carries on with later frames.
                            if (passCount >= 1) {
                                liveBodyResult = 1;
                            }
                            if (liveBodyResult != -9) {
                                final int finalLiveBodyResult = liveBodyResult;
                                // Posted to the main-thread handler because handleDetectStatus
                                // touches the camera, timer, dialog and activity result.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        handleDetectStatus(finalLiveBodyResult);
                                    }
                                });
                            }

                        }
                    }
                }
            } else {
                Log.d("ContentValues", "detect no face");
                Message message = new Message();
                message.what = 3;
                messageHandler.obtainMessage(message.what).sendToTarget();
            }
            // Reached on every path through run, which lets onPreviewFrame start the next task.
            processing = false;
        }


    }

    TextView stateText;

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may update
     * stateText; only codes 3 and 7 change anything.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    break;
                case 3://没有人脸
                    stateText.setText("识别中 请正对取景框");
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    stateText.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView for the no-title feature to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消标题
        setContentView(ResourceUtil.getResourceId(getApplicationContext(), "layout", "dormenix_livebody_act"));
        stateText = (TextView) findViewById(R.id.state_tv);
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");

        // finish does not return from onCreate, so the setup below still runs.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Log.e("小视", "username or password is null");
            finish();
        }
        // 初始化SurfaceView
        layoutSurface();
        handler = new Handler();

        // A shared detector instance, released with FaceDetector.destroy in onDestroy.
        faceDetector = FaceDetector.instance();
    }


    @Override
    protected void onDestroy() {
        ticket = null;
        stopTimer();
        // The running task is joined before callbacks are removed, so a result it posts while
        // finishing is discarded too, and before FaceDetector.destroy, so the detector is not
        // destroyed while run still uses it.
        waitForDetectThread();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        FaceDetector.destroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops frames; onResume restarts the preview, and the camera is released in
        // surfaceDestroyed.
        if (null != camera) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Surface callbacks are registered only here, after layoutSurface in onCreate has sized
        // the view.
        surfaceHolder.addCallback(this);
        // 设置界面格式
        surfaceHolder.setFormat(ImageFormat.NV21);
        // 记录屏幕宽度
        screenWidth = LivenessUtils.getScreenSize(this).x;
        setFullBrightness();

        // Both tasks run on the Timer thread. The 20-second task posts handleDetectStatus(3)
        // unless stopTimer cancels it first, and the 1-second task opens frame analysis.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleDetectStatus(3);
                    }
                });
            }
        }, 20000L);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                detectEnabled = true;
            }
        }, 1000);
        //检测网络状态
        networkAvailable = LivenessUtils.isNetworkAvailable(getApplicationContext());
        if (!networkAvailable) {
            Toast.makeText(this,"请连接网络后重试.",Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (processing || data == null) {
            return;
        }
        // 画面检测 人脸在不在框里
        if (detectEnabled) {
            // Set before the thread starts so that the next callback is dropped. The join is
            // usually short, because processing is cleared only as the previous run ends.
            processing = true;
            waitForDetectThread();
            detectThread = new Thread(new DetectTask(data));
            detectThread.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            startCameraPreview();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (surfaceHolder.getSurface() == null) {
            return;
        }

        try {
            // Preview size must be changed while the preview is stopped, hence stop, configure,
            // orient, then restart. Any exception, including one from a null camera, cancels the
            // activity.
            camera.stopPreview();
            applyCameraParameters(width, height);
            updateDisplayOrientation();
            startCameraPreview();
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera = Camera.open(cameraId);
            Logger.logError("failed to open camera");
            // Binds the preview to the view's surface before surfaceChanged starts it.
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (Exception e) {
            Log.e("dormenix", "failed to open camera");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            // Callbacks are cleared before release so no more frames or errors are delivered to
            // this activity; the field is then nulled, which later null checks rely on.
            camera.setPreviewCallbackWithBuffer(null);
            camera.setErrorCallback(null);
            camera.release();
            camera = null;
        }
    }

}
