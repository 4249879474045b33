package com.bbpos.comm;

import android.content.Context;

/**
 * The controller that owns the link to the reader: it gives the senders the context and takes
 * the errors they report.
 */
abstract class DeviceController {

	/**
	 * Errors the senders report to the controller through notifyError.
	 */
	enum ErrorType {
		VOLUME_WARNING_NOT_ACCEPTED
	}

	protected abstract Context getContext();

	/**
	 * Called by a sender when it hits an error; message holds the detail for that type.
	 */
	protected abstract void notifyError(ErrorType type, String message);
}
