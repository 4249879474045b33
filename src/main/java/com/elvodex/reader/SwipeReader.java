/*
 * Forwards every reader call to a delegate obtained from ResourceUtil.create. The delegate lives
 * in a static field, so all instances share the one from the most recent constructor, and release
 * on any instance clears it for all. With no delegate, commands do nothing and queries return
 * false or STATE_IDLE. Two enums give fixed integer codes for reader states and decode errors, and
 * SwipeListener lists the callbacks handed to create.
 */
package com.elvodex.reader;

import android.content.Context;

import com.newland.swipe.ResourceUtil;

public final class SwipeReader extends ResourceUtil {
    private static ResourceUtil reader;
    public SwipeReader(Context context, SwipeListener listener) {
        reader = ResourceUtil.create(context, listener);
    }

    @Override
    public void release() {
        if (reader != null) {
            reader.release();
        }
        // Cleared even if already null, so every later call sees no delegate until a new
        // SwipeReader is built.
        reader = null;
    }

    @Override
    public void setTimeout(int timeout) {
        if (reader != null) {
            reader.setTimeout(timeout);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (reader != null) {
            reader.setEnabled(enabled);
        }
    }

    @Override
    public boolean sendData(byte[] data) {
        if (reader != null) {
            return reader.sendData(data);
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        if (reader != null) {
            return reader.isConnected();
        }
        return false;
    }

    @Override
    public ReaderState getState() {
        // Returns STATE_IDLE when there is no delegate, for example after release.
        if (reader != null) {
            return reader.getState();
        }
        return ReaderState.STATE_IDLE;
    }

    @Override
    public void start() {
        if (reader != null) {
            reader.start();
        }
    }

    @Override
    public void stop() {
        if (reader != null) {
            reader.stop();
        }
    }

    @Override
    public boolean isRunning() {
        if (reader != null) {
            return reader.isRunning();
        }
        return false;
    }

    /**
     * Codes run 1–4 in declaration order and are read through getState.
     */
    public enum ReaderState {
        STATE_IDLE(1),
        STATE_WAITING_FOR_DEVICE(2),
        STATE_RECORDING(3),
        STATE_DECODING(4);

        private int state;

        ReaderState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
    /**
     * Passed with the context to ResourceUtil.create; the delegate decides when each callback
     * fires.
     */
    public interface SwipeListener {
        void onReady();

        void onProgress(int progress);

        void onFailure(int code, String message);

        void onDecodeFailed(SwipeReader.DecodeError error);

        void onDataReceived(byte[] data, int length);

        void onSwipeStart();

        void onSwipeEnd();

        void onCancel();

        void onTimeout();

        void onFinish();
    }

    /**
     * Codes 1–4, read through getDecode; this numbering is separate from ReaderState.
     */
    public enum DecodeError {
        DECODE_SWIPE_FAIL(1),
        DECODE_CRC_ERROR(2),
        DECODE_COMM_ERROR(3),
        DECODE_UNKNOWN_ERROR(4);

        private int decode;

        DecodeError(int decode) {
            this.decode = decode;
        }

        public int getDecode() {
            return decode;
        }
    }
}
