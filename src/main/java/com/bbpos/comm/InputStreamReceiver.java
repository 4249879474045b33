/*
 * Polls an InputStream on a background thread, passing whatever bytes are available to the
 * DataHandler and sleeping 10 ms when none are. stop() only sets the volatile flag, so the thread
 * ends after its current pass; an IOException also ends it.
 */
package com.bbpos.comm;


import java.io.IOException;
import java.io.InputStream;

final class InputStreamReceiver extends DataReceiver {
	private DataHandler receiver;
    private InputStream input;
    private volatile boolean stopped;

    protected InputStreamReceiver(DataHandler d, InputStream s) {
    	super();
    	this.stopped = false;
    	this.receiver = d;
    	this.input = s;
    }
    
    @Override
    protected final void start() {
    	final InputStreamReceiver outer = this;
    	final Thread inputStreamThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				while (!outer.stopped) {
					try {
						int size = outer.input.available();
						if (size > 0) {
							byte[] data = new byte[size];
							// read may return fewer bytes than available reported, so the copy
							// below trims the array to the count actually read.
							size = outer.input.read(data);
							byte[] data2 = new byte[size];
							System.arraycopy(data, 0, data2, 0, size);
							outer.receiver.onDataReceived(data2);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						return;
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
