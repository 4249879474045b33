// Stand-in for the reader SDK's audio-jack communication parameters: the parameter file's text.
package com.landicorp.robert.comm.setting;

public class AudioCommParam {
	private final String text;

	public AudioCommParam(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
