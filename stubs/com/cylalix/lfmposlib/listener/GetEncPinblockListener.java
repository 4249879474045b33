// Stand-in for the reader SDK's PIN block callback of the TY reader (the mf reader takes the same).
package com.cylalix.lfmposlib.listener;

public interface GetEncPinblockListener {
	void GetEncPinblockSucc(byte[] pinblock);

	void onError(int errorCode, String message);
}
