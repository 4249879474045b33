/*
 * Wraps a native face engine whose handle, cPtr, comes from a JNI constructor, and passes that
 * handle with image bytes to native calls for gray means and detection. release frees the native
 * object only if this wrapper owns it, and finalize calls release.
 */
package com.dormenix.FaceUtilityLib;

public class FaceEngine {
  transient protected boolean memOwn;
  private transient long cPtr;

  protected FaceEngine(long cPtr, boolean cMemoryOwn) {
    this.memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public FaceEngine(String modelPath, int gpuid, int modelType) {
    this(FaceUtilityLibJNI.new_FaceEngine(modelPath, gpuid, modelType), true);
  }

  public int computeGrayMeans(byte[] data, int width, int height) {
    return FaceUtilityLibJNI.FaceEngine_computegraymeans(cPtr,this, data, width, height);
  }

  public String npDetect(byte[] data, int width, int height, int minSize) {
    return FaceUtilityLibJNI.FaceEngine_npdetect(cPtr,this, data, width, height, minSize);
  }

  public synchronized void release() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        FaceUtilityLibJNI.delete_FaceEngine(cPtr);
      }
      // Zeroed whether or not the object was owned, so a second release does nothing.
      cPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    this.release();
  }

}
