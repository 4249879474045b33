/*
 * Wraps a native best-frame record with width, height and ARGB pixels, reached only through the
 * JNI class with the stored pointer. Handles returned by GetBestFrame or built with the public
 * constructor own their record. delete, called directly or from finalize, frees that record once
 * and then zeroes the pointer. getImage returns the pixels as an int array, and freePixels is a
 * separate native call from delete.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SWIGTYPE_p_int;

public class CardCaptureBestFrameForJava {
	  /**
	   * True only when this handle must free the native record. It is cleared before the delete
	   * call, so a repeated delete never frees the record twice.
	   */
	  protected boolean swigCMemOwn;
	  private long swigCPtr;

	  protected CardCaptureBestFrameForJava(long cPtr, boolean cMemoryOwn) {
	    this.swigCMemOwn = cMemoryOwn;
	    this.swigCPtr = cPtr;
	  }

	  protected static long getCPtr(com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.CardCaptureBestFrameForJava obj) {
	    // A null object maps to a zero pointer.
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Synchronized so an explicit call and finalize cannot both pass the checks at once; after
	   * the pointer is zeroed, further calls do nothing.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        idcard_captor_android_wrapperJNI.delete_CardCaptureBestFrameForJava(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public void setWidth(int value) {
	    idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_width_set(swigCPtr, this, value);
	  }

	  public int getWidth() {
	    return idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_width_get(swigCPtr, this);
	  }

	  public void setHeight(int value) {
	    idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_height_set(swigCPtr, this, value);
	  }

	  public int getHeight() {
	    return idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_height_get(swigCPtr, this);
	  }

	  public void setPPixels(SWIGTYPE_p_int value) {
	    idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_pPixels_set(swigCPtr, this, SWIGTYPE_p_int.getCPtr(value));
	  }

	  public SWIGTYPE_p_int getPPixels() {
	    long cPtr = idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_pPixels_get(swigCPtr, this);
	    // A zero native pointer becomes null; otherwise the wrapper is created with ownership set
	    // to false.
	    return (cPtr == 0) ? null : new SWIGTYPE_p_int(cPtr, false);
	  }

	  public int[] getImage() {
	    return idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_getImage(swigCPtr, this);
	  }

	  public void freePixels() {
	    idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_freePixels(swigCPtr, this);
	  }

	  public CardCaptureBestFrameForJava() {
	    // Objects built in Java allocate a fresh native record and own it.
	    this(idcard_captor_android_wrapperJNI.new_CardCaptureBestFrameForJava(), true);
	  }
}
