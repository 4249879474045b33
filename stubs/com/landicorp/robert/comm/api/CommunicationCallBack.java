// Stand-in for the reader SDK's callback of the link to the reader.
package com.landicorp.robert.comm.api;

public interface CommunicationCallBack {
	void onError(int code, String desc);

	void onProgress(byte[] data);

	void onReceive(byte[] data);

	void onSendOK();

	void onTimeout();
}
