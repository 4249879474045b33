// Stand-in for the liveness SDK's FrameData: one camera frame (NV21) queued for the engine, and the
// image layout of the frames of the running session.
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.ImageForVerifyConf;

public class FrameData {
    public static ImageForVerifyConf sImageConfigForVerify;

    public final byte[] data;
    public final int frameId;
    public final long capturedTime;

    public FrameData(byte[] data, int frameId, long capturedTime) {
        this.data = data;
        this.frameId = frameId;
        this.capturedTime = capturedTime;
    }
}
