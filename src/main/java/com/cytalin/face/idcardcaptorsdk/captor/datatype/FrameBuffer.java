/*
 * Acts as a bounded queue between frame producers and a consumer thread, and thins out incoming
 * frames as the queue fills. put numbers every call. Once the queue is at least half full, it
 * accepts only frames whose sequence number is a multiple of the drop interval. A cooldown check
 * also rejects frames until mRejectUntil has passed. take waits up to 200 ms and returns null when
 * nothing arrives, so a consumer loop can check for interruption between frames.
 */
package com.cytalin.face.idcardcaptorsdk.captor.datatype;

import com.cytalin.libcommon.utility.LogUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class FrameBuffer {

  private static final String TAG = "FrameBuffer";
  private LinkedBlockingDeque<FrameData> mBuffer;
  private int mBufferCapacity;
  /**
   * Set to the construction time, so the cooldown check already passes on the first put.
   */
  private long mRejectUntil = System.currentTimeMillis();
  /**
   * Counts every put call, accepted or not, so drop decisions follow arrival order.
   */
  private Long mSequenceId = 0L;
  private Object mMutex = new Object();


  public FrameBuffer(int bufferCapacity) {
    mBuffer = new LinkedBlockingDeque<FrameData>(bufferCapacity);
    mBufferCapacity = bufferCapacity;
  }

  public boolean put(FrameData frameStream) {
    if (mBuffer == null) {
      return false;
    }
    try {
      mSequenceId++;
      boolean shouldPush = shouldPushToBuffer(mSequenceId);
      boolean rejectForCooldownPeriod = shouldCooldownReject();
      if (shouldPush && !rejectForCooldownPeriod) {
        // offer does not block: it returns false when the deque is already at capacity.
        return mBuffer.offer(frameStream);
      }
      return false;
    } catch (NullPointerException e) {
      LogUtil.e(TAG, "buffer put:", e);
    }
    return false;
  }

  public FrameData take() throws InterruptedException {
    if (mBuffer == null) {
      return null;
    }
    FrameData frameStream = null;
    try {
      // An InterruptedException from poll propagates to the caller; a timeout yields null.
      frameStream = mBuffer.poll(200, TimeUnit.MILLISECONDS);
    } catch (NullPointerException e) {
      LogUtil.e(TAG, "buffer take: ", e);
      return null;
    }

    if (frameStream == null) {
      return null;
    }
    return frameStream;
  }

  public void clearBuffer() {
    if (mBuffer == null) {
      return;
    }
    synchronized (mMutex) {
      try {
        mBuffer.clear();
      } catch (NullPointerException e) {
        // Do nothing
      }
    }
  }

  private boolean shouldCooldownReject() {
    long cur = System.currentTimeMillis();
    return cur < mRejectUntil;
  }

  /**
   * Smartly determine whether to reject the current frame or not, based on mSequenceId and buffer
   * size.
   */
  private boolean shouldPushToBuffer(long sequenceId) {
    // Example with capacity 10: 4 queued gives 0.4, so the frame is pushed. 6 queued gives 0.6, so
    // only even sequence ids pass. 8 or more queued gives at least 0.8, so only multiples of 3
    // pass.
    float loadFactor = (float) mBuffer.size() / mBufferCapacity;
    boolean pushToBuffer = false;
    if (loadFactor < 0.5) {
      // low load, can just push
      pushToBuffer = true;
    } else {
      int dropInterval;
      if (loadFactor >= 0.5 && loadFactor < 0.8) {
        dropInterval = 2;
      } else if (loadFactor >= 0.8) {
        dropInterval = 3;
      } else if (loadFactor >= 0.9) {
        dropInterval = 4;
      } else {
        dropInterval = 100000;
      }
      pushToBuffer = ((sequenceId % dropInterval) == 0);
    }
    return pushToBuffer;
  }
}
