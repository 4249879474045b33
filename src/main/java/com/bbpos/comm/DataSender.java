package com.bbpos.comm;

/**
 * A way of sending data to the reader (audio playback, stream, serial port or GATT write).
 */
abstract class DataSender {

	/**
	 * Sends the whole array to the reader over this sender's own channel.
	 */
	protected abstract void send(byte[] data);
}
