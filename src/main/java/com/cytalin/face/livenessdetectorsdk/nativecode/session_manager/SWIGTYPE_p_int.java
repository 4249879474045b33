/*
 * Opaque public holder for a native int pointer; it never frees memory, and getCPtr maps null to
 * 0.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class SWIGTYPE_p_int {
  private long swigCPtr;
  
  public SWIGTYPE_p_int(long cPtr, boolean futureUse)
  {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_int()
  {
    swigCPtr = 0L;
  }
  
  public static long getCPtr(SWIGTYPE_p_int obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
