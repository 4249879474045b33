// Stand-in for the reader SDK's audio-jack adaptation check. The simulated reader is reached over
// Bluetooth, not the audio jack, so the check reports that no audio-jack reader answers.
package com.landicorp.landiMposAduioCheck;

import android.content.Context;

public abstract class GetConfigAdapter {
	private boolean running;

	public GetConfigAdapter(Context context) {
	}

	public abstract void onError(int errCode, String errDesc);

	public abstract void onSuccess(String msg);

	public abstract void showMessage(String msg);

	public void startAdapter(boolean checkSignal) {
		running = true;
		showMessage("checking the audio jack");
		if (running) {
			running = false;
			onError(-1, "no audio-jack reader answers");
		}
	}

	public void stopAdapter() {
		running = false;
	}
}
