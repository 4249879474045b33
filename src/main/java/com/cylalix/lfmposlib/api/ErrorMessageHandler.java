/*
 * Handles Android messages for an LFMposApi: a message with what 1001 carries a string map, and
 * its ErrorType and ErrorCode entries are copied into the api.
 */
package com.cylalix.lfmposlib.api;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

class ErrorMessageHandler extends Handler
{
	final LFMposApi api;

	ErrorMessageHandler(LFMposApi api)
	{
		this.api = api;
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		// A message with any other what value is ignored after the base handler runs.
		switch (msg.what)
		{
		// trade error: record error type and code
		case 1001:
			// The cast assumes msg.obj is a HashMap<String,String>; a missing key yields null,
			// which is passed on to the setter.
			@SuppressWarnings("unchecked")
			HashMap<String,String> stMsg = (HashMap<String, String>) msg.obj;
			api.setErrorType(stMsg.get("ErrorType"));
			api.setErrorCode(stMsg.get("ErrorCode"));
			break;
		}
	}

}
