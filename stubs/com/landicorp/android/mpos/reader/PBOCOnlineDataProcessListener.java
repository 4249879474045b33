// Stand-in for the reader SDK's callback of handing the host's answer to the chip; the cylalix and
// mf readers report through the same callback.
package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {
	void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

	void onError(int errorCode, String message);
}
