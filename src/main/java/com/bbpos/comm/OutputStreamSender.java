/*
 * Writes each payload in one call and flushes it; an IOException is printed and not passed back to
 * the caller.
 */
package com.bbpos.comm;


import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamSender extends DataSender {
	private OutputStream output;

	protected OutputStreamSender(OutputStream s) {
		super();
		this.output = s; 
	}

	@Override
	protected final void send(byte[] data) {
		try {
			this.output.write(data, 0, data.length);
			this.output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
