/*
 * Holds the address of one native captured-frame record and forwards every field read and write,
 * pixel call and constructor to native methods, passing the address together with this object. The
 * owner flag decides whether delete frees the native record. Delete then zeroes the address, and
 * finalize runs delete, so a collected frame releases native memory it owns.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class FacialActionCapturedFrame {
  /**
   * True when this wrapper must free the record; delete clears it before the native free so the
   * record is released once.
   */
  protected boolean swigCMemOwn;
  /**
   * Native record address; 0 means none or already deleted.
   */
  private long swigCPtr;
  
  /**
   * Callers pass true only when this wrapper should free the address, as the public constructor
   * and the session manager's image getters do.
   */
  protected FacialActionCapturedFrame(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Lets same-package wrappers hand a frame to native calls; a null frame becomes address 0.
   */
  protected static long getCPtr(FacialActionCapturedFrame obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  /**
   * Delete after an explicit delete does nothing, because the address is already 0.
   */
  protected void finalize()
  {
    delete();
  }
  
  /**
   * Synchronized, so two concurrent calls cannot both reach the native free.
   */
  public synchronized void delete()
  {
    if (swigCPtr != 0L) {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        liveness_session_manager_android_wrapperJNI.delete_FacialActionCapturedFrame(swigCPtr);
      }
      // Zeroed even for borrowed records, so the wrapper stops passing an address it does not own.
      swigCPtr = 0L;
    }
  }
  
  public void setRecQuality(double value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_recQuality_set(swigCPtr, this, value);
  }
  
  public double getRecQuality()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_recQuality_get(swigCPtr, this);
  }
  
  public void setWidth(int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_width_set(swigCPtr, this, value);
  }
  
  public int getWidth()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_width_get(swigCPtr, this);
  }
  
  public void setHeight(int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_height_set(swigCPtr, this, value);
  }
  
  public int getHeight()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_height_get(swigCPtr, this);
  }
  
  /**
   * Only the address inside the wrapper is stored; a null argument stores 0.
   */
  public void setPPixels(SWIGTYPE_p_int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_pPixels_set(swigCPtr, this, SWIGTYPE_p_int.getCPtr(value));
  }
  
  public SWIGTYPE_p_int getPPixels()
  {
    long cPtr = liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_pPixels_get(swigCPtr, this);
    // The returned wrapper has no delete, so dropping it never frees the pixels.
    return cPtr == 0L ? null : new SWIGTYPE_p_int(cPtr, false);
  }
  
  public void setFaceRectX(int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectX_set(swigCPtr, this, value);
  }
  
  public int getFaceRectX()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectX_get(swigCPtr, this);
  }
  
  public void setFaceRectY(int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectY_set(swigCPtr, this, value);
  }
  
  public int getFaceRectY()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectY_get(swigCPtr, this);
  }
  
  public void setFaceRectW(int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectW_set(swigCPtr, this, value);
  }
  
  public int getFaceRectW()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectW_get(swigCPtr, this);
  }
  
  public void setFaceRectH(int value)
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectH_set(swigCPtr, this, value);
  }
  
  public int getFaceRectH()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_faceRectH_get(swigCPtr, this);
  }
  
  public int[] getImage()
  {
    return liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_getImage(swigCPtr, this);
  }
  
  public void freePixels()
  {
    liveness_session_manager_android_wrapperJNI.FacialActionCapturedFrame_freePixels(swigCPtr, this);
  }
  
  /**
   * Allocates a new native record and owns it, so delete or finalize frees it.
   */
  public FacialActionCapturedFrame()
  {
    this(liveness_session_manager_android_wrapperJNI.new_FacialActionCapturedFrame(), true);
  }
}
