/*
 * Opaque holder for a native frame address with no accessors or release; getCPtr turns null into 0
 * and the flag is ignored.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class SWIGTYPE_p_FacialActionCapturedFrame {
  private long swigCPtr;
  
  protected SWIGTYPE_p_FacialActionCapturedFrame(long cPtr, boolean futureUse)
  {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_FacialActionCapturedFrame()
  {
    swigCPtr = 0L;
  }
  
  protected static long getCPtr(SWIGTYPE_p_FacialActionCapturedFrame obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
