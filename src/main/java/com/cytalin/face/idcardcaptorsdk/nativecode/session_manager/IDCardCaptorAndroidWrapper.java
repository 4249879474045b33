/*
 * Gives Java access to a native ID-card capture session: each method forwards its arguments and
 * the stored native pointer to the JNI class. A caller creates it, calls Init with a JSON config
 * and a card type, feeds frames with AppendFrame, and fetches the result with GetBestFrame. Reset
 * and SaveFrame are forwarded in the same way. The owned flag and the pointer make delete free the
 * native session at most once, whether it is called directly or from finalize.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class IDCardCaptorAndroidWrapper {
	  /**
	   * Set when this object created the native session and must free it.
	   */
	  protected boolean swigCMemOwn;
	  private long swigCPtr;

	  protected IDCardCaptorAndroidWrapper(long cPtr, boolean cMemoryOwn) {
	    this.swigCMemOwn = cMemoryOwn;
	    this.swigCPtr = cPtr;
	  }

	  protected static long getCPtr(IDCardCaptorAndroidWrapper obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  protected void finalize() {
	    delete();
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        idcard_captor_android_wrapperJNI.delete_IDCardCaptorAndroidWrapper(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public IDCardCaptorAndroidWrapper() {
	    this(idcard_captor_android_wrapperJNI.new_IDCardCaptorAndroidWrapper(), true);
	  }

	  public int Init(String configJsonString, CardTypeForJava cardType) {
	    // cardType must not be null, because swigValue is read from it before the native call.
	    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_Init(swigCPtr, this, configJsonString, cardType.swigValue());
	  }

	  public int Reset() {
	    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_Reset(swigCPtr, this);
	  }

	  public int AppendFrame(byte[] imageData, ImageForVerifyConf imageConf, int frameId, long frameTimeStamp, int frameQuality, boolean isMirror) {
	    // Both the native pointer and the Java object of imageConf are passed. The worker treats a
	    // zero return as capture complete and then calls GetBestFrame.
	    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_AppendFrame(swigCPtr, this, imageData, ImageForVerifyConf.getCPtr(imageConf), imageConf, frameId, frameTimeStamp, frameQuality, isMirror);
	  }

	  public int SaveFrame(byte[] imageData, ImageForVerifyConf imageConf, int frameId, long frameTimeStamp, String outFileName) {
	    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_SaveFrame(swigCPtr, this, imageData, ImageForVerifyConf.getCPtr(imageConf), imageConf, frameId, frameTimeStamp, outFileName);
	  }

	  public CardCaptureBestFrameForJava GetBestFrame() {
	    // Each call wraps the returned pointer as an owning handle, so deleting or finalizing that
	    // handle frees the native record.
	    return new CardCaptureBestFrameForJava(idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_GetBestFrame(swigCPtr, this), true);
	  }
}
