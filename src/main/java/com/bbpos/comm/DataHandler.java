package com.bbpos.comm;

/**
 * Takes what a receiver decodes from the reader and tells the senders how to send: the controller's
 * protocol side implements it.
 */
abstract class DataHandler {

	/** Set when audio is to be sent at AudioConfig.baudRate rather than at the 3000 baud default. */
	protected boolean useConfiguredBaudRate;

	/** A frame was decoded; its bytes follow through onDataReceived. */
	protected abstract void onDataDecoded();

	/**
	 * The bytes of the frame that onDataDecoded just announced.
	 */
	protected abstract void onDataReceived(byte[] data);

	/** The signal from the reader stopped after a frame. */
	protected abstract void onReceiveEnded();

	/** The time in ms the data just sent takes to go out; an answer is awaited after it. */
	protected abstract void setTimeout(int millis);
}
