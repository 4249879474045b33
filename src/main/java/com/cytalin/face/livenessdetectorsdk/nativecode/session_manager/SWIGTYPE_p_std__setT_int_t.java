/*
 * Opaque holder for a native address that Java cannot read or free; constructors store the given
 * address or 0, ignoring the flag.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class SWIGTYPE_p_std__setT_int_t {
  private long swigCPtr;
  
  protected SWIGTYPE_p_std__setT_int_t(long cPtr, boolean futureUse)
  {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_std__setT_int_t()
  {
    swigCPtr = 0L;
  }
  
  protected static long getCPtr(SWIGTYPE_p_std__setT_int_t obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
