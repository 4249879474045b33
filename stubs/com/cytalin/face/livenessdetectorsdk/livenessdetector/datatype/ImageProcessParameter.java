// Stand-in for the liveness SDK's ImageProcessParameter: how camera frames are to be turned before
// detection (mirror, scale, offset, rotation in degrees).
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

public class ImageProcessParameter {
    public final boolean mirror;
    public final float scale;
    public final float offset;
    public final int rotation;

    public ImageProcessParameter(boolean mirror, float scale, float offset, int rotation) {
        this.mirror = mirror;
        this.scale = scale;
        this.offset = offset;
        this.rotation = rotation;
    }
}
