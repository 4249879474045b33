/*
 * Records 16-bit mono PCM at 44100 Hz and feeds each sample to an AudioDecoder, passing decoded
 * frames and end-of-receive events on to a DataHandler. start() opens a fresh AudioRecord while
 * holding the static LOCK, then launches a reader thread that loops while the volatile running
 * flag is set. stop() clears that flag, joins the thread, then stops and releases the recorder, so
 * reads never run against a released recorder. resetDetector() swaps in a new decoder, dropping
 * any partly decoded state.
 */
package com.bbpos.comm;

import android.media.AudioFormat;
import android.media.AudioRecord;


import java.io.ByteArrayOutputStream;

final class AudioCaptureReceiver extends DataReceiver {
	private static final Object LOCK = new Object();

	/**
	 * Fifty times the platform minimum, so the reader thread can fall behind without the recorder
	 * overrunning.
	 */
	private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT) * 50;
	private AudioRecord recorder;
	private DataHandler receiver;
	private AudioDecoder detector;
	private Thread thread;
	protected volatile boolean running = false;
	private boolean saving = false;
	private ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
	
	protected AudioCaptureReceiver(DataHandler d) {
		super();
		this.receiver = d;
		this.resetDetector();
	}
	
	protected final void resetDetector() {
		this.detector = new AudioDecoder(AudioDecoder.State.SILENCE, AudioConfig.decoderThreshold, 44100, AudioConfig.decoderWindow, null, AudioConfig.decoderTimeout);
	}
	
	@Override
	protected final void start() {
		if(this.running) {
			return;
		}
		
		synchronized (LOCK) {
			running = true;
			
	        try {
	        	if (recorder != null) {
	        		recorder.stop();
	        	}
	        } catch(Exception e) {
	        }
			recorder = new AudioRecord(AudioConfig.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
			// If the recorder is still uninitialised, this waits 200 ms and then up to 1000 ms
			// more; startRecording is called after that either way.
			if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			recorder.startRecording();
		}
		
		thread = new Thread(new Runnable() {
			@Override
			public final void run() {
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				// bytes captured right after recording starts are discarded
				int skip = 26460;
				while (running) {
					bytesRead = recorder.read(buffer, 0, buffer.length);
					// 26460 bytes is 13230 samples, 0.3 s at 44100 Hz. Skip is reduced by whole
					// 4096-byte reads, so seven reads (28672 bytes) are dropped in all.
					if(skip > 0) {
						skip -= bytesRead;
					} else {
						if (bytesRead > 0) {
							if (saving) {
								recordBuffer.write(buffer, 0, bytesRead);
							}
							// The bound bytesRead - 1 ignores an odd trailing byte, so buffer[i +
							// 1] stays in range.
							for (int i = 0; i < bytesRead - 1; i += 2) {

								// The low byte comes first: bytes 0x34, 0x12 give the sample
								// 0x1234.
								short sample = (short) (buffer[i] & 0x000000FF | (buffer[i + 1] & 0x000000FF) << 8);

								if (detector.addSample(sample)) {
									receiver.onDataDecoded();
									byte[] data = detector.getDecodedData();
									receiver.onDataReceived(data);
								}
								// Checked after every sample, not only when a frame completes.
								if (detector.isReceiveEnded()) {
									receiver.onReceiveEnded();
								}
							}
						}
					}
				}
			}
		});
		thread.start();
	}
	
	@Override
	protected final void stop() {
		synchronized(LOCK) {
			// Clearing the flag first lets the loop end, so join returns once the current read
			// finishes.
			running = false;
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				recorder.release();
				recorder = null;
			}
		}
	}
	
}
