// Stand-in for the reader SDK's firmware download callback.
package com.landicorp.liu.comm.api;

public interface DownloadCallback {
	void onDownloadProgress(int sent, int total);

	void onDownloadError(int code);

	void onDownloadComplete();
}
