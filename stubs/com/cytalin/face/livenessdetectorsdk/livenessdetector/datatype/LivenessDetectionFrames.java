// Stand-in for the liveness SDK's LivenessDetectionFrames: what a passed session hands back, the
// JPEGs of the action frame and of the anti-spoof frame, and the verification package for the
// server (as bytes).
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import java.nio.charset.Charset;

public class LivenessDetectionFrames {
    public byte[] inActionImage;
    public byte[] fanpaiClsImage;
    public byte[] verificationPackageFull;

    public LivenessDetectionFrames(byte[] inActionImage, byte[] fanpaiClsImage, String verificationPackage) {
        this.inActionImage = inActionImage;
        this.fanpaiClsImage = fanpaiClsImage;
        this.verificationPackageFull = verificationPackage == null ? null
                : verificationPackage.getBytes(Charset.forName("UTF-8"));
    }
}
