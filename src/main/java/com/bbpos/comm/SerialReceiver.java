/*
 * Polls an InputStream on its own thread, logs each chunk in hex at debug level, and then hands it
 * to the DataHandler; empty polls sleep 10 ms. stop() only sets a volatile flag, read at the top
 * of each pass.
 */
package com.bbpos.comm;

import android.util.Log;


import java.io.IOException;
import java.io.InputStream;

class SerialReceiver extends DataReceiver {
	private static final String TAG = "com.bbpos.a.q";
	private DataHandler receiver;
    private InputStream input;
    private volatile boolean stopped;

    protected SerialReceiver(DataHandler d, InputStream s) {
    	super();
    	this.stopped = false;
    	this.receiver = d;
    	this.input = s;
    }
    
	@Override
	protected final void start() {
    	final Thread inputStreamThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				// The loop exits through stop() or when the stream throws an IOException,
				// which is logged.
				while (!stopped) {
					try {
						int size = input.available();
						if (size > 0) {
							byte[] data = new byte[size];
							// The full array sized from available() is forwarded as is, not cut to
							// the count read.
							input.read(data);
							Log.d(TAG, "[DataReceiverSerial] " + "receive data : " + HexUtil.toHexString(data));
							receiver.onDataReceived(data);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						Log.e(TAG, "[DataReceiverSerial] receive error", e);
						break;
					}
					
				}
			}});
        inputStreamThread.start();
    }
    
    @Override
    protected final void stop() {
    	this.stopped = true;
    }
}
