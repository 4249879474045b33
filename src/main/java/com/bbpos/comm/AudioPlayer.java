/*
 * Sends bytes to the device as sound. Each call starts a thread that encodes the data into 8-bit
 * stereo PCM, sets a response timeout on the DataHandler, forces the music-stream volume and plays
 * the samples through a static-mode AudioTrack. The static LOCK serialises playback across
 * instances, and each thread holds it while it sleeps for the clip's length, so a later send waits
 * until the earlier clip has played. toggleBoost() switches the volume between its base level and
 * up to four steps above it.
 */
package com.bbpos.comm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;


final class AudioPlayer extends DataSender {
	private static final Object LOCK = new Object();

	private AudioTrack track;
	private DeviceController host;
	private DataHandler receiver;
	private boolean boosted;

	protected AudioPlayer(DeviceController h, DataHandler d) {
		super();
		this.host = h;
		this.receiver = d;
	}

	@Override
	protected final void send(final byte[] data) {
		Thread playerTrd = new Thread(new Runnable() {
			@Override
			public final void run() {
				int k = AudioConfig.encodeLeadLength;
				int l = AudioConfig.encodeTailLength;
				double baudRate = receiver.useConfiguredBaudRate ? AudioConfig.baudRate : 3000;
				// At 11025 baud the lead and tail are scaled by 3.675: a lead of 10 becomes
				// ceil(36.75) = 37.
				if (baudRate == 11025.0d) {
					k = (int) Math.ceil(k * 3.675);
					l = (int) Math.ceil(l * 3.675);
				}
				final byte[] pcm = AudioEncoder.encode(data, baudRate, false, k, l, AudioConfig.encodeLevel);
				// The clip lasts this long because 44100 frames × 2 channels × 1 byte is 88200
				// bytes per second: 44100 bytes gives 500 ms, plus a 30 ms margin.
				int limit = (int) Math.ceil((pcm.length * 1000.0 / 88200.0));
				limit += 30;
				receiver.setTimeout(limit);
				synchronized (LOCK) {
					int volumeIndex;
					AudioManager mgr = (AudioManager) host.getContext().getSystemService(Context.AUDIO_SERVICE);
					int streamMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConfig.volumeOffset;
					if(boosted) {
						volumeIndex = Math.min(mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), streamMaxVolume + 4);
					} else {
						volumeIndex = streamMaxVolume;
					}

					mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
					// If the system kept a different volume, an error is reported and the set is
					// retried with the volume UI shown.
					if (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) != volumeIndex) {
						host.notifyError(DeviceController.ErrorType.VOLUME_WARNING_NOT_ACCEPTED, "");
						mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_SHOW_UI);
					}

					if (track != null) {
						try {
							track.stop();
							track.release();
							track = null;
						} catch (Exception e) {

						}
					}

					// Static mode plays from one buffer, so it must hold the whole clip.
					int bufferSize = Math.max(AudioTrack.getMinBufferSize(44100,
							AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_8BIT), pcm.length);

					track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
							AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_8BIT, bufferSize,
							AudioTrack.MODE_STATIC);
					track.setStereoVolume(1.0f, 1.0f);
					track.write(pcm, 0, pcm.length);
					try {
						track.play();
					} catch (Exception e) {
					}
					try {
						Thread.sleep(limit);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		);
		playerTrd.start();
	}

	protected final void toggleBoost() {
		this.boosted = !this.boosted;
	}

}
