// Stand-in for the audio-jack reader's modem, sending side (com.bbpos.comm.AudioEncoder): encodes
// data as a two-frequency (F2F, biphase mark) signal in 8-bit stereo PCM at 44100 Hz. The level
// flips at the start of every bit cell and, for a 1, also in its middle. A frame is: lead-in zero
// bits, a 1 as start bit, the data length (2 bytes, high first), the data, tail zero bits; bytes go
// least significant bit first. AudioDecoder reads the same frames.
package com.bbpos.comm;

import java.io.ByteArrayOutputStream;

final class AudioEncoder {

	private static final double SAMPLE_RATE = 44100;

	private AudioEncoder() {
	}

	static byte[] encode(byte[] data, double baudRate, boolean inverted, int lead, int tail, int level) {
		Signal s = new Signal(SAMPLE_RATE / baudRate, inverted ? -level : level);
		for (int i = 0; i < lead; i++) {
			s.bit(false);
		}
		s.bit(true);
		s.octet(data.length >> 8);
		s.octet(data.length);
		for (byte b : data) {
			s.octet(b);
		}
		for (int i = 0; i < tail; i++) {
			s.bit(false);
		}
		return s.out.toByteArray();
	}

	private static final class Signal {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final double samplesPerBit;
		private int level;
		private double time;
		private int written;

		Signal(double samplesPerBit, int level) {
			this.samplesPerBit = samplesPerBit;
			this.level = level;
		}

		void octet(int value) {
			for (int i = 0; i < 8; i++) {
				bit(((value >> i) & 1) == 1);
			}
		}

		void bit(boolean one) {
			level = -level;
			if (one) {
				hold(samplesPerBit / 2);
				level = -level;
				hold(samplesPerBit / 2);
			} else {
				hold(samplesPerBit);
			}
		}

		private void hold(double samples) {
			time += samples;
			for (; written < Math.round(time); written++) {
				out.write(128 + level);
				out.write(128 + level);
			}
		}
	}
}
