// Stand-in for the liveness SDK's PrestartDetectionFrame: a frame checked before the actions start,
// with its mean brightness (0-255).
package com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype;

public class PrestartDetectionFrame {
    public final int frameId;
    public final int meanLuma;

    public PrestartDetectionFrame(int frameId, int meanLuma) {
        this.frameId = frameId;
        this.meanLuma = meanLuma;
    }
}
