// Stand-in for the ID-card captor SDK's native image layout (SWIG class ImageForVerifyConf): size
// and rotation of the frames. The stand-in engine reads the Java object, so its address is 0.
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class ImageForVerifyConf {
    public final int width;
    public final int height;
    public final int rotation;

    public ImageForVerifyConf(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    protected static long getCPtr(ImageForVerifyConf obj) {
        return 0L;
    }
}
