// Stand-in for the audio-jack reader's modem, receiving side (com.bbpos.comm.AudioDecoder): decodes
// the F2F frames of AudioEncoder from 16-bit mono samples. A swing past +/-threshold is a level
// change; from SILENCE the first changes are the lead-in, whose first `window` cells give the bit
// period (or a previous decoder's period is kept); a half-period pair is a 1, a full period a 0;
// after the start bit come the length and the data. A frame is reported when its last byte is in;
// `timeout` ms without a level change end the signal.
package com.bbpos.comm;

import java.io.ByteArrayOutputStream;

final class AudioDecoder {

	enum State {
		SILENCE, LEAD_IN, DATA
	}

	private final int threshold;
	private final int window;
	private final int timeoutSamples;
	private final double initialPeriod;
	private State state;
	private int polarity;
	private int sinceChange;
	private double period;
	private double learned;
	private int cells;
	private boolean half;
	private int bits;
	private int value;
	private int length;
	private ByteArrayOutputStream frame;
	private byte[] decoded;
	private boolean frameSeen;
	private boolean ended;

	AudioDecoder(State state, int threshold, int sampleRate, int window, AudioDecoder previous, int timeout) {
		this.state = state;
		this.threshold = threshold;
		this.window = window;
		this.timeoutSamples = sampleRate * timeout / 1000;
		this.initialPeriod = previous == null ? 0 : previous.period;
		this.period = initialPeriod;
	}

	/** Takes one sample; true when it completed a frame (then read getDecodedData). */
	boolean addSample(short sample) {
		int p = sample > threshold ? 1 : sample < -threshold ? -1 : polarity;
		sinceChange++;
		if (p == polarity) {
			if (sinceChange > timeoutSamples && state != State.SILENCE) {
				ended = frameSeen;
				frameSeen = false;
				state = State.SILENCE;
			}
			return false;
		}
		int interval = sinceChange;
		polarity = p;
		sinceChange = 0;
		if (state == State.SILENCE) {
			state = State.LEAD_IN;
			period = initialPeriod;
			learned = 0;
			cells = 0;
			half = false;
			return false;
		}
		if (period == 0) {
			learned += interval;
			if (++cells == window) {
				period = learned / window;
			}
			return false;
		}
		if (interval >= period * 0.75) {
			if (half) {
				state = State.LEAD_IN;
			}
			half = false;
			return state == State.DATA && bit(0);
		}
		half = !half;
		if (half) {
			return false;
		}
		if (state == State.LEAD_IN) {
			state = State.DATA;
			bits = 0;
			value = 0;
			length = -1;
			frame = new ByteArrayOutputStream();
			return false;
		}
		return bit(1);
	}

	private boolean bit(int b) {
		value |= b << bits;
		if (++bits < 8) {
			return false;
		}
		frame.write(value);
		bits = 0;
		value = 0;
		if (length < 0) {
			if (frame.size() < 2) {
				return false;
			}
			byte[] l = frame.toByteArray();
			length = (l[0] & 0xff) << 8 | (l[1] & 0xff);
			frame = new ByteArrayOutputStream();
		}
		if (frame.size() < length) {
			return false;
		}
		decoded = frame.toByteArray();
		frameSeen = true;
		state = State.LEAD_IN;
		return true;
	}

	byte[] getDecodedData() {
		return decoded;
	}

	/** True once after the signal that carried a frame has stopped. */
	boolean isReceiveEnded() {
		boolean e = ended;
		ended = false;
		return e;
	}
}
