// Stand-in for the reader SDK's recorder factory: a recorder on the microphone, or null when the
// phone gives none.
package com.cylalix.audio.driver.core.VI.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorderFactory {
	private static final int RATE = 44100;

	public static AudioRecorder getRecorder() {
		try {
			int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				return null;
			}
			return new AudioRecorder(record);
		} catch (Exception e) {
			return null;
		}
	}
}
