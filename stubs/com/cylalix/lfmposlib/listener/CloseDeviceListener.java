// Stand-in for the reader SDK's close callback of the TY reader (the mf reader's is the same).
package com.cylalix.lfmposlib.listener;

public interface CloseDeviceListener {
	void closeSucc();

	void onError(int errorCode, String message);
}
