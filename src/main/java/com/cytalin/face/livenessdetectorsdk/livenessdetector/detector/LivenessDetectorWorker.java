/*
 * Runs a background loop that takes camera frames from the shared frame buffer, passes each one to
 * the native session manager through AppendFrame, and parses the returned string into a
 * LivenessFrameResult. Each parsed result is posted to the listener through the detector's Handler
 * as a per-frame update. An action-change notice follows when the action changes, and when the
 * session reaches state 2, 3 or 4 the worker stops analysing and posts a success or failure
 * callback. On success it packs the in-action frame and the fanpai classifier frame as base64
 * JPEGs in JSON and asks the native side for a verification package. mContinue and
 * previousActionType hold per-session state, which restartSession resets.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.detector;

import android.os.Handler;
import android.util.Base64;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessFrameResult;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.utility.CytalinSdkInfoUtil;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.FacialActionCapturedFrame;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.LivenessSessionManagerAndroidWrapper;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.ImageUtil;
import com.cytalin.libcommon.utility.LogUtil;
import com.cytalin.libcommon.utility.CytalinDeviceInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker thread whose buffer, native wrapper, handler and listener all come from the
 * LivenessDetector given to the constructor, so it shares them with that detector.
 */
public class LivenessDetectorWorker extends Thread {
    public static final String TAG = "LivenessDetectorWorker";

    private FrameBuffer                          mFrameBuffer;
    private LivenessSessionManagerAndroidWrapper mSessionManagerSync;
    /**
     * Cleared once a session finishes, so later frames are still taken from the buffer but
     * skipped; set back to true by the constructor and by restartSession.
     */
    private boolean                              mContinue;
    /**
     * Action type of the previously analysed frame. 0 means no frame of this session has been
     * analysed yet, so the next frame reports an action change with last type and result 0.
     */
    private int                                  previousActionType = 0;

    /**
     * Passed as the first argument to GetVerificationPackage; a null from the caller becomes an
     * empty string.
     */
    private String mUserDefinedContent = "";

    //以下为外部模块的引用：
    //活体检测结果通过Handler投递到监听回调类，从而避免调用者在本工作线程中执行回调。
    private LivenessStatusListenerIf mLivenessResultListener;
    private Handler                  mHandler;
    private LivenessDetector         mLivenessDetecor;

    public LivenessDetectorWorker(final LivenessDetector livenessDetectorInstance,
                                  String userDefinedContent) {
        this.setName("LivenessDetectorWorker");
        mLivenessDetecor = livenessDetectorInstance;
        // The handler, listener, buffer and native wrapper are read once here, so a later change
        // of these in the detector is not seen by this worker.
        mHandler = mLivenessDetecor.getHandler();
        mLivenessResultListener = mLivenessDetecor.getLivenessResultListener();
        mFrameBuffer = mLivenessDetecor.getFrameBuffer();
        mSessionManagerSync = mLivenessDetecor.getSessionManagerSync();
        mContinue = true;
        mUserDefinedContent = userDefinedContent;
        if (mUserDefinedContent == null) {
            mUserDefinedContent = "";
        }
    }

    /**
     * 重新开始一个新的session
     */
    public void restartSession() {
        // Frames queued during the finished session are dropped before analysis resumes. Resetting
        // previousActionType makes the first frame of the new session trigger onActionChanged.
        mFrameBuffer.clearBuffer();
        previousActionType = 0;
        mContinue = true;
    }

    /**
     * 循环从buffer中取出图像数据，进入分析流程，取得结果数据后通过监听回调类呈现到外部模块
     */
    @Override
    public void run() {
        FrameData frameData;

        //只要当前线程没中断并且数据缓冲buffer存在，就一直执行分析循环
        while (mFrameBuffer != null && !isInterrupted()) {
            frameData = null;
            try {
                try {
                    // 取出需要分析的frame数据
                    frameData = mFrameBuffer.take();
                } catch (InterruptedException e) {
                    break;
                }

                // 处于工作状态，图像配置已设置，并且帧数据有效，则进入分析流程
                if (mContinue && FrameData.sImageConfigForVerify != null && frameData != null) {
                    doDetectionImpl(frameData);
                }
            } catch (Exception e) {
                // Any other exception is logged and the loop moves on to the next frame, so one
                // failing frame does not stop the worker.
                LogUtil.e(TAG, "Unexpected Exception at " + TAG + "::run", e);
            }
        }
        //清理资源  便于gc。
        mLivenessDetecor = null;
        mLivenessResultListener = null;
        mFrameBuffer = null;
        mSessionManagerSync = null;
    }

    private void writeByteArrayToFile(byte[] img, String picfilename) throws IOException {
        // FileOutputStream opened this way replaces any existing content of the file instead of
        // appending.
        File imageFile = new File(picfilename);
        FileOutputStream fos = new FileOutputStream(imageFile.getPath());
        fos.write(img);
        fos.close();
    }

    /**
     * 开始进行分析处理，调用native接口的AppendFrame方法，并取得结果数据通过消息回调类发送到外部
     */
    private void doDetectionImpl(FrameData frameData) {
        if (!mContinue) {
            return;
        }
        // The listener is copied into a final local so the posted Runnables keep using it even
        // after run() nulls the field.
        final LivenessStatusListenerIf livenessStatusListener = mLivenessResultListener;
        if (mSessionManagerSync == null) {
            return;
        }

        // 将当前的图像数据添加到session中分析 ，并获取分析结果
        String livenessFrameResultString = null;
        // The frame's id and capture time are passed with the shared image config. If the returned
        // string fails to parse below, the frame is dropped with no callback.
        livenessFrameResultString = mSessionManagerSync.AppendFrame(
                frameData.data,
                FrameData.sImageConfigForVerify,
                frameData.frameId,
                frameData.capturedTime,
                70,
                ApplicationParameters.SAVE_IMAGE);

        LivenessFrameResult res = new LivenessFrameResult();
        LogUtil.d("LivenessDetectorWorker", "LivenessFrameResult: " + livenessFrameResultString);
        if (!res.fromString(livenessFrameResultString)) {
            return;
        }
        // A non-zero rtn is only logged; the parsed result is still used.
        if (res.rtn != 0) {
            LogUtil.e("LivenessDetectorWorker", "AppendFrame Unexpected Return Value: " + res.rtn);
        }

        final int curIndex = res.currentActionIndex;                           //当前视频帧对应的Action下标
        // actionTypes is read at curIndex, while actionState comes from the last entry of
        // actionResults.
        final int currentActionType = res.actionTypes.get(curIndex);                 //当前视频帧对应的Action类型
        final int actionState = res.actionResults.get(res.actionResults.size() - 1); //当前视频帧对应的Action 的结果
        final int sessionState = res.sessionState;                                // 当前会话的阶段
        final int remainTimeoutSecond = res.remainTimeoutMilliSecond;             // 整个session的剩余的超时时间
        final ArrayList<Integer> errorCodeOfInAction = res.errorCodeOfInAction;    //帧的错误码数组

        // Runnables posted to one Handler run in posting order, so onFrameDetected comes before
        // any success, fail or action-change callback posted for the same frame.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (livenessStatusListener != null) {
                    try {
                        livenessStatusListener.onFrameDetected(
                                currentActionType,
                                actionState,
                                sessionState,
                                remainTimeoutSecond,
                                errorCodeOfInAction);
                    } catch (Exception ex) {
                        LogUtil.e(TAG, "Unexpected Exception", ex);
                    }
                }
            }
        });

        // 如果当前session 已经结束（状态 2、3 或 4）
        if (res.sessionState == 2 ||
                res.sessionState == 3 ||
                res.sessionState == 4) {
            LogUtil.i(TAG, "Session is Finished");
            // Stops analysis of later frames until restartSession is called.
            mContinue = false;


            // 检测成功的分支
            if (res.sessionState == 2) {
                byte[] inActionJpegImage = null;                //活体动作帧
                byte[] fanpaiClsJpegImage = null;               //翻拍分类器输出的一帧

                String encryptPackage = null;
                LivenessDetectionFrames jpegFrames = null;
                //活体动作帧以及翻拍分类器帧一起打包，送检验证。
                if (currentActionType != 50) {
                    LogUtil.i(TAG, "Encrypt Package");

                    try {
                        JSONObject jsonObj = new JSONObject();
                        JSONObject refImage = new JSONObject();
                        // Each native frame is converted from its ARGB pixels to JPEG bytes first
                        // and only then released with freePixels.
                        FacialActionCapturedFrame inActionFrame = mSessionManagerSync.GetInActionImage();
                        inActionJpegImage = ImageUtil.convertARGBDataToJpegByteArray(inActionFrame.getImage(), inActionFrame.getWidth(), inActionFrame.getHeight(), 95);
                        inActionFrame.freePixels();
                        FacialActionCapturedFrame fanpaiClsFrame = mSessionManagerSync.GetFanpaiClsImage();
                        fanpaiClsJpegImage = ImageUtil.convertARGBDataToJpegByteArray(fanpaiClsFrame.getImage(), fanpaiClsFrame.getWidth(), fanpaiClsFrame.getHeight(), 95);
                        fanpaiClsFrame.freePixels();


                        // NO_WRAP keeps each base64 string free of line breaks inside the JSON
                        // value.
                        String inframeBase64 = Base64.encodeToString(inActionJpegImage, Base64.NO_WRAP);
                        JSONArray inframeArray = new JSONArray();
                        inframeArray.put(inframeBase64);
                        String fanpaiBase64 = Base64.encodeToString(fanpaiClsJpegImage, Base64.NO_WRAP);
                        JSONArray fanpaiArray = new JSONArray();
                        fanpaiArray.put(fanpaiBase64);

                        // Both JSON objects use the key jpeg_list with a one-element array. The
                        // first carries the in-action frame and the second carries the classifier
                        // frame as the reference image.
                        jsonObj.put("jpeg_list", inframeArray);
                        refImage.put("jpeg_list", fanpaiArray);
                        String dataTEXT = getExtraInfo();
                        encryptPackage = mSessionManagerSync.GetVerificationPackage(mUserDefinedContent, dataTEXT, jsonObj.toString(),
                                refImage.toString(), 4);
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "Failed to pack JPEG List Json", e);
                    }
                    // The package string is stored with copies of both JPEG arrays, so the
                    // listener gets its own byte arrays.
                    jpegFrames = new LivenessDetectionFrames(null, null, encryptPackage);
                    jpegFrames.inActionImage = new byte[inActionJpegImage.length];
                    System.arraycopy(inActionJpegImage, 0, jpegFrames.inActionImage, 0, inActionJpegImage.length);
                    jpegFrames.fanpaiClsImage = new byte[fanpaiClsJpegImage.length];
                    System.arraycopy(fanpaiClsJpegImage, 0, jpegFrames.fanpaiClsImage, 0, fanpaiClsJpegImage.length);

                }
                final LivenessDetectionFrames livenessDetectionFrames = jpegFrames;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "[" + TAG + "] Will call onActionSuccess();");
                        if (livenessStatusListener != null) {
                            try {
                                livenessStatusListener.onLivenessSuccess(livenessDetectionFrames);
                            } catch (Exception ex) {
                                LogUtil.e(TAG, "Unexpected Exception", ex);
                            }
                        }
                    }
                });
            } else {
                // 检测失败的分支
                final int state = res.sessionState;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "[" + TAG + "] Will call onActionFail();");
                        if (livenessStatusListener != null) {
                            try {
                                livenessStatusListener.onLivenessFail(state, null);
                            } catch (Exception ex) {
                                LogUtil.e(TAG, "Unexpected Exception", ex);
                            }
                        }
                    }
                });
            }
            // Finished sessions return here, so no onActionChanged is posted and
            // previousActionType is left unchanged for this frame.
            return;
        }


        // 根据session进度通知外部模块进入下一个动作
        if (currentActionType != previousActionType || res.isActionChanged) {
            //上一个动作的下标
            int lastActionIndex = 0;
            if (previousActionType != 0) {
                // Example: with an earlier action seen and curIndex 2, the previous action's type
                // and result are read at index 1.
                lastActionIndex = curIndex - 1;
                if (lastActionIndex < 0) {
                    LogUtil.wtf(TAG, "First Action should never be 'isActionChanged'.");
                }
            }
            //动作的上次类型
            int lastActionResult = 0;
            // For the first analysed frame of a session both values are 0 instead of being read
            // from the lists.
            int lastActionType = previousActionType == 0 ? 0 : res.actionTypes.get(lastActionIndex);
            lastActionResult = previousActionType == 0 ? 0 : res.actionResults.get(lastActionIndex);
            final int lastactionType = lastActionType;
            final int lastactionResult = lastActionResult;

            //通知动作切换
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "[" + TAG + "] Will call onActionChanged();");
                    if (livenessStatusListener != null) {
                        try {
                            livenessStatusListener.onActionChanged(lastactionType,
                                    lastactionResult,
                                    currentActionType,
                                    curIndex);
                        } catch (Exception ex) {
                            LogUtil.e(TAG, "Unexpected Exception calling onActionChanged()", ex);
                        }
                    }
                }
            });
        }
        // Updated on every frame that does not end the session, so the next frame is compared
        // against this one.
        previousActionType = currentActionType;
    }


    /**
     * 获取客户端信息
     *
     * @return 包含device和app信息的JSON字符串
     */
    private String getExtraInfo() {
        // If either info call throws, the error is logged and the keys added so far are still
        // returned, which can be an empty JSON object.
        JSONObject extraInfoJsonObj = new JSONObject();
        try {
            //app和device信息
            extraInfoJsonObj.put("device", CytalinDeviceInfoUtil.getDeviceInfo());
            extraInfoJsonObj.put("app", CytalinSdkInfoUtil.getAppInfo());
        } catch (Exception e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        LogUtil.i(TAG, extraInfoJsonObj.toString());
        return extraInfoJsonObj.toString();
    }

}
