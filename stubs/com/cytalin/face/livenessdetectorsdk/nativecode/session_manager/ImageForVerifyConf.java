// Stand-in for the liveness SDK's native image layout (SWIG class ImageForVerifyConf): size,
// rotation and mirroring of the frames. The stand-in engine reads the Java object; there is no
// native copy, so its address is 0.
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class ImageForVerifyConf {
    public final int width;
    public final int height;
    public final int rotation;
    public final boolean mirror;

    public ImageForVerifyConf(int width, int height, int rotation, boolean mirror) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    protected static long getCPtr(ImageForVerifyConf obj) {
        return 0L;
    }
}
