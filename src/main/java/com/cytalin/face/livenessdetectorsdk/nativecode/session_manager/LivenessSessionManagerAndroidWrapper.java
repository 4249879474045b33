/*
 * Wraps one native liveness session by address and forwards each call to a native method, passing
 * the address and this object. Frames come in as byte arrays with a config object and go out
 * through AppendFrame, SaveFrame and SaveRaw. Captured frames come back as
 * FacialActionCapturedFrame objects that own their native records, so each must be deleted or left
 * to the collector. The session itself follows the same owner-flag pattern as the frame: delete
 * frees it once when owned, then zeroes the address, and finalize calls delete.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class LivenessSessionManagerAndroidWrapper {
    /**
     * True when delete must free the native session.
     */
    protected boolean swigCMemOwn;
    /**
     * Native session address; 0 after delete.
     */
    private long swigCPtr;

    protected LivenessSessionManagerAndroidWrapper(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    /**
     * A null session maps to address 0 for native calls.
     */
    protected static long getCPtr(LivenessSessionManagerAndroidWrapper obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * Frees an owned session when collected; does nothing after an explicit delete.
     */
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (swigCPtr != 0L) {
            if (swigCMemOwn) {
                // Cleared before the native free so a repeated call cannot free twice.
                swigCMemOwn = false;
                liveness_session_manager_android_wrapperJNI.delete_LivenessSessionManagerAndroidWrapper(swigCPtr);
            }
            swigCPtr = 0L;
        }
    }

    /**
     * Passes the string to native code and returns its int result unchanged.
     */
    public int Init(String data) {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_Init(swigCPtr, this, data);
    }

    public int RestartSession() {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_RestartSession(swigCPtr, this);
    }

    /**
     * Sends the config both as its native address and as the object; a null config goes as address
     * 0. The reply string is returned unchanged.
     */
    public String AppendFrame(byte[] image, ImageForVerifyConf verify_conf, int frame_id, long captured_time, int facial_action, boolean save_image) {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_AppendFrame(swigCPtr, this, image, ImageForVerifyConf.getCPtr(verify_conf), verify_conf, frame_id, captured_time, facial_action, save_image);
    }

    public int SaveFrame(byte[] image, ImageForVerifyConf verify_conf, int frame_id, long captured_time, String path) {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_SaveFrame(swigCPtr, this, image, ImageForVerifyConf.getCPtr(verify_conf), verify_conf, frame_id, captured_time, path);
    }

    /**
     * Unlike SaveFrame, takes explicit dimensions and no config object.
     */
    public int SaveRaw(byte[] image, int width, long height, String path) {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_SaveRaw(swigCPtr, this, image, width, height, path);
    }

    public String GetLivenessResult() {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_GetLivenessResult(swigCPtr, this);
    }

    public int GetImageCount() {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_GetImageCount(swigCPtr, this);
    }

    /**
     * Each call builds a new owning wrapper around the returned address; delete it when done or
     * leave it to the collector.
     */
    public FacialActionCapturedFrame GetImage(int index) {
        return new FacialActionCapturedFrame(liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_GetImage(swigCPtr, this, index), true);
    }

    /**
     * Same ownership as GetImage: the returned frame frees its native record on delete.
     */
    public FacialActionCapturedFrame GetFanpaiClsImage() {
        return new FacialActionCapturedFrame(liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_GetFanpaiClsImage(swigCPtr, this), true);
    }

    public FacialActionCapturedFrame GetInActionImage() {
        return new FacialActionCapturedFrame(liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_GetInActionImage(swigCPtr, this), true);
    }

    /**
     * All strings and the business id go straight to native code, which builds the returned
     * package string.
     */
    public String GetVerificationPackage(String app_id, String app_key, String facial_id, String bank_id,
                                         int business_id) {
        return liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_GetVerificationPackage(swigCPtr, this, app_id, app_key, facial_id, bank_id, business_id);
    }

    /**
     * Creates and owns a new native session.
     */
    public LivenessSessionManagerAndroidWrapper() {
        this(liveness_session_manager_android_wrapperJNI.new_LivenessSessionManagerAndroidWrapper(), true);
    }

    /**
     * Coordinates are passed to native code as given, with no checks on this side.
     */
    public void SetFaceLocation(float x, float y, float w, float h) {
        liveness_session_manager_android_wrapperJNI.LivenessSessionManagerAndroidWrapper_SetFaceLocation(swigCPtr, this, x, y, w, h);
    }
}
