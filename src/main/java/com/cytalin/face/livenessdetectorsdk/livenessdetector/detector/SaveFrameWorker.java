/*
 * Saves one frame on its own thread at minimum priority. It passes the frame's data, id and
 * capture time, together with the shared static image config and the given path, to the native
 * SaveFrame call. Failures are only logged with the frame id, and nothing is reported back to the
 * caller.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.detector;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.LivenessSessionManagerAndroidWrapper;
import com.cytalin.libcommon.utility.LogUtil;

public class SaveFrameWorker extends Thread {
    private LivenessSessionManagerAndroidWrapper mSessionManager;
    private FrameData                            mFrameData;
    private String                               mDataPath;
    private static final String                  TAG = "SaveFrameWorker";

    //辅助类  在单独的线程中调用native接口保存一帧数据
    public SaveFrameWorker(LivenessSessionManagerAndroidWrapper sessionManger, FrameData frameData, String dataPath) {
        mSessionManager = sessionManger;
        mFrameData = frameData;
        mDataPath = dataPath;
    }

    //以最低优先级将一帧原始数据保存到指定路径
    @Override
    public void run() {
        // A null session manager ends the thread without saving.
        if (mSessionManager == null) {
            return;
        }
        // The priority is lowered inside run, so it applies only to this saving thread.
        setPriority(Thread.MIN_PRIORITY);
        try {
            LogUtil.d(TAG, "[SAVE FRAME]================> Call Native SaveFrame with frameId#"
                    + mFrameData.frameId +
                    " to path: " + mDataPath +
                    ", imageConfigForVerify: " + FrameData.sImageConfigForVerify);
            mSessionManager.SaveFrame(mFrameData.data, FrameData.sImageConfigForVerify, mFrameData.frameId, mFrameData.capturedTime, mDataPath);
        } catch (Exception ex) {
            LogUtil.e(TAG, "failed to save frame, frame id: " + mFrameData.frameId, ex);
        }
    }
}
