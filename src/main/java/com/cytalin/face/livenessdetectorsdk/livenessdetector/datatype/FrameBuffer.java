/*
 * Buffers frames in a bounded queue for a consumer thread, and drops a growing share of new frames
 * as the queue fills. Each put advances a sequence counter. Below half load the frame is offered
 * directly; at higher load only frames whose counter is a multiple of 2 or 3 get through. A frame
 * is also refused while the clock is before mRejectUntil. take polls for up to 200 ms, so a
 * consumer loop wakes up regularly even with no input.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.libcommon.utility.LogUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class FrameBuffer {

  private static final String TAG = "FrameBuffer";
  private LinkedBlockingDeque<FrameData> mBuffer;
  private int mBufferCapacity;
  /**
   * Initialised to the construction time, so no frame is refused for cooldown until this value is
   * moved forward.
   */
  private long mRejectUntil = System.currentTimeMillis();
  /**
   * Incremented on every put, including rejected frames, so the modulo test spreads accepted
   * frames across arrivals.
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
        // Returns false instead of blocking if the deque is full.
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
      // A timeout gives null, and interruption propagates as InterruptedException.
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
    // Worked example with capacity 20: 9 queued is 0.45, so the frame is pushed; 12 queued is 0.6,
    // so ids 2, 4, 6 pass; 18 queued is 0.9, so ids 3, 6, 9 pass.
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
