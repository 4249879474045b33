// Stand-in for the audio-jack reader's link settings of the reader SDK (com.bbpos.comm.AudioConfig):
// recording source, the decoder's threshold, lead-in window and end-of-signal timeout, and the
// encoder's lead/tail lengths (bits at 3000 baud), level, configured baud rate and volume offset.
// Used with the stand-in modem AudioEncoder/AudioDecoder.
package com.bbpos.comm;

import android.media.MediaRecorder;

final class AudioConfig {

	static int audioSource = MediaRecorder.AudioSource.MIC;

	/** Amplitude (16-bit samples) a swing must pass to count as a level change. */
	static int decoderThreshold = 2000;

	/** Lead-in bit cells the decoder measures to learn the bit period. */
	static int decoderWindow = 8;

	/** Milliseconds without a level change that end a signal. */
	static int decoderTimeout = 20;

	static int encodeLeadLength = 10;
	static int encodeTailLength = 10;

	/** Swing of the 8-bit output around its midpoint 128. */
	static int encodeLevel = 100;

	static double baudRate = 11025;

	/** Volume steps below the stream maximum at which data is played. */
	static int volumeOffset = 0;

	private AudioConfig() {
	}
}
