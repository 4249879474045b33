// Stand-in for the reader SDK's audio recorder: the phone's microphone through
// android.media.AudioRecord (44.1 kHz, mono, 16-bit PCM).
package com.cylalix.audio.driver.core.VI.recorder;

import android.media.AudioRecord;

public class AudioRecorder {
	private final AudioRecord record;

	AudioRecorder(AudioRecord record) {
		this.record = record;
	}

	public int getRecordingState() {
		return record.getRecordingState();
	}

	public void startRecording() {
		record.startRecording();
	}

	public int read(short[] samples, int offset, int length) {
		return record.read(samples, offset, length);
	}
}
