/*
 * Writes each payload to an OutputStream after logging it in hex at debug level; it does not
 * flush, and an IOException is printed and swallowed.
 */
package com.bbpos.comm;

import android.util.Log;


import java.io.IOException;
import java.io.OutputStream;

class SerialSender extends DataSender {
	private static final String TAG = "com.bbpos.a.v";
	private OutputStream output;

	protected SerialSender(DataHandler d, OutputStream s) {
		super();
		this.output = s; 
	}
	
	@Override
	protected final void send(byte[] data) {
		try {
			Log.d(TAG, "[DataSenderSerial] " + "send data : " + HexUtil.toHexString(data));
			this.output.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
