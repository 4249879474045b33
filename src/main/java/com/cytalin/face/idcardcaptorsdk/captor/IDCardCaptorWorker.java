/*
 * Runs a background thread that takes camera frames from the shared frame buffer and passes each
 * one to the native card captor until the captor returns a zero status. The constructor copies the
 * captor's native wrapper, handler, listener and buffer from an IDCardCaptor. run then loops on
 * take, which returns after at most 200 ms, so interruption is noticed even when no frames arrive.
 * Per-frame statuses and the final JPEG are posted through the handler, so listener callbacks run
 * on the handler's thread rather than on this worker.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

import android.os.Handler;
import android.util.Log;

import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameBuffer;
import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameData;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.CardCaptureBestFrameForJava;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.IDCardCaptorAndroidWrapper;
import com.cytalin.libcommon.utility.ImageUtil;

public class IDCardCaptorWorker extends Thread {
  public static final String TAG = "IDCardCaptorWorker";

  private IDCardCaptorAndroidWrapper mCaptorSync;
  private Handler mEventListenerHandler;
  private IDCardCaptureEventHandlerIf mEventListener;
  private FrameBuffer mFrameBuffer;
  /**
   * Cleared after the first zero status, so later frames are ignored while the loop keeps draining
   * the buffer.
   */
  private boolean mContinue;

  public IDCardCaptorWorker(IDCardCaptor captor) {
    setName(TAG);
    mCaptorSync = captor.getCaptorSync();
    mEventListenerHandler = captor.getHandler();
    mEventListener = captor.getEventHandler();
    mFrameBuffer = captor.getFrameBuffer();
    mContinue = true;
  }

  @Override
  public void run() {
    while (mFrameBuffer != null && !isInterrupted()) {
      try {
        FrameData frameStream = null;
        try {
          frameStream = mFrameBuffer.take();
        } catch (InterruptedException e) {
          // poll throws when the thread is interrupted, and that ends the loop.
          break;
        }

        // Frames are skipped until the static verify config has been set; a null frame means take
        // timed out.
        if (FrameData.sImageConfigForVerify != null && frameStream != null) {
          doDetectionImpl(frameStream);
        }
      } catch (Exception e) {
        // An exception from one frame is logged and the loop carries on with the next frame.
        Log.e(TAG, "Unexpected Exception at LivenessDetectorWorker::run", e);
      }
    }
    // Once these references are cleared, runnables still queued on the handler see a null listener
    // and skip the callback.
    mEventListenerHandler = null;
    mEventListener = null;
    mFrameBuffer = null;
    mCaptorSync = null;
  }

  private void doDetectionImpl(FrameData frameStream) {
    if (!mContinue) {
      return;
    }
    // Every frame is sent with quality 100 and no mirroring. A zero return is treated as capture
    // complete and triggers the best-frame fetch.
    final int status =
        mCaptorSync.AppendFrame(
            frameStream.data,
            FrameData.sImageConfigForVerify,
            frameStream.frameId,
            frameStream.capturedTime,
            100,
            false);
    if (status == 0) {
      mContinue = false;
      CardCaptureBestFrameForJava bestFrame = mCaptorSync.GetBestFrame();
      int width = bestFrame.getWidth();
      int height = bestFrame.getHeight();
      byte[] jpegBytes =
          ImageUtil.convertARGBDataToJpegByteArray(bestFrame.getImage(), width, height, 70);
      // The native pixel buffer is released after getImage has returned the pixels and they have
      // been encoded to a JPEG at quality 70.
      bestFrame.freePixels();
      final CapturedIDCardImage capturedIDCardImage = new CapturedIDCardImage(jpegBytes);
      mEventListenerHandler.post(
          new Runnable() {
            @Override
            public void run() {
              if (mEventListener != null) {
                mEventListener.onIDCardCaptured(capturedIDCardImage);
              }
            }
          });
    } else {
      // Every non-zero status goes to onFrameResult; status is final, so the runnable can capture
      // it.
      mEventListenerHandler.post(
          new Runnable() {
            @Override
            public void run() {
              if (mEventListener != null) {
                mEventListener.onFrameResult(status);
              }
            }
          });
    }
  }
}
