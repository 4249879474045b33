// Stand-in for the ID-card captor SDK's FrameData: one camera frame (NV21) queued for the captor,
// and the image layout of the frames.
package com.cytalin.face.idcardcaptorsdk.captor.datatype;

import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;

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
