// Stand-in for the audio-jack swiper SDK class com.newland.swipe.ResourceUtil, the reader that
// SwipeReader wraps. create() gives a simulated swiper: start() reads the card a run or test has
// put to it (presentCard) and hands its track data to the listener, or reports a timeout.
package com.newland.swipe;

import android.content.Context;

import com.elvodex.reader.SwipeReader;

public abstract class ResourceUtil {

    private static byte[] card;

    /** The raw track data the next swipe delivers; null means no card is swiped. */
    public static void presentCard(byte[] trackData) {
        card = trackData;
    }

    public static ResourceUtil create(Context context, final SwipeReader.SwipeListener listener) {
        return new ResourceUtil() {
            private boolean enabled = true;
            private boolean running;
            private int timeout;

            @Override
            public void release() {
                running = false;
            }

            @Override
            public void setTimeout(int t) {
                timeout = t;
            }

            @Override
            public void setEnabled(boolean on) {
                enabled = on;
            }

            @Override
            public boolean sendData(byte[] data) {
                return enabled;
            }

            @Override
            public boolean isConnected() {
                return enabled;
            }

            @Override
            public SwipeReader.ReaderState getState() {
                return running ? SwipeReader.ReaderState.STATE_WAITING_FOR_DEVICE : SwipeReader.ReaderState.STATE_IDLE;
            }

            @Override
            public void start() {
                if (!enabled) {
                    listener.onFailure(1, "reader disabled");
                    return;
                }
                running = true;
                listener.onReady();
                if (card == null) {
                    listener.onTimeout();
                } else {
                    listener.onSwipeStart();
                    listener.onDataReceived(card, card.length);
                    listener.onSwipeEnd();
                }
                running = false;
                listener.onFinish();
            }

            @Override
            public void stop() {
                if (running) {
                    running = false;
                    listener.onCancel();
                }
            }

            @Override
            public boolean isRunning() {
                return running;
            }
        };
    }

    public abstract void release();

    public abstract void setTimeout(int timeout);

    public abstract void setEnabled(boolean enabled);

    public abstract boolean sendData(byte[] data);

    public abstract boolean isConnected();

    public abstract SwipeReader.ReaderState getState();

    public abstract void start();

    public abstract void stop();

    public abstract boolean isRunning();
}
