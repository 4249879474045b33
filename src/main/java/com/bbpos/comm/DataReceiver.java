package com.bbpos.comm;

/**
 * A source of data from the reader (audio capture, stream or serial port); the controller starts
 * and stops it, and it hands what arrives to its DataHandler.
 */
abstract class DataReceiver {

	/**
	 * Begins taking data from the reader; what arrives goes to this receiver's DataHandler.
	 */
	protected abstract void start();

	/**
	 * Ends taking data; the controller calls it when the link closes or changes.
	 */
	protected abstract void stop();
}
