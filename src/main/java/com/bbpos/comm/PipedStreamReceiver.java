/*
 * Polls a PipedInputStream on a background thread, handing available bytes to the DataHandler and
 * sleeping 10 ms between empty polls. stop() sets a volatile flag that is checked once per pass.
 * An IOException, such as a broken pipe raises, also ends the loop.
 */
package com.bbpos.comm;


import java.io.IOException;
import java.io.PipedInputStream;

final class PipedStreamReceiver extends DataReceiver {
	private DataHandler receiver;
	private PipedInputStream input;
    private volatile boolean stopped;

    protected PipedStreamReceiver(DataHandler d, PipedInputStream s) {
    	super();
    	this.stopped = false;
    	this.receiver = d;
    	this.input = s;
    }
    
    @Override
    protected final void start() {
    	final PipedStreamReceiver outer = this;
    	final Thread pipedInputStreamThread = new Thread((new Runnable() {
			@Override
			public final void run() {
				while (!outer.stopped) {
					try {
						int size = outer.input.available();
						if (size > 0) {
							byte[] data = new byte[size];
							// The whole array sized from available() is passed on, without
							// trimming it to the count read.
							outer.input.read(data);
							outer.receiver.onDataReceived(data);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					
				}
			}}));
    	pipedInputStreamThread.start();
    }
    
    @Override
    protected final void stop() {
    	this.stopped = true;
    }
}
