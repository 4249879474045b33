package cn.welvimex.tech.api.pcm;

import android.media.AudioTrack;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AudioDataSend {
    static int selfSize = 0;

    static {
        // 22050 Hz, channel config 2 (mono) and encoding 2 (16-bit PCM). The same value is the
        // track buffer size and the block size used for padding in encodeBits.
        selfSize = AudioTrack.getMinBufferSize(22050, 2, 2);
        if (selfSize < 2400) {
            selfSize += 100;
        }
    }

    /**
     * Stream type 3 is STREAM_MUSIC and mode 1 is MODE_STREAM. One track is shared by every
     * AudioDataSend instance.
     */
    public static final AudioTrack audioTrack = new AudioTrack(3, 22050, 2, 2, selfSize, 1);
    int playBufSize;

    public AudioDataSend() {
    }

    public void sendPacketData(short[] data) {
        try {
            short[] e = AudioDataEncode.encodeBits(data, selfSize);
            if (e == null) {
                return;
            }

            this.playBufSize = e.length;

            // State 1 is STATE_INITIALIZED. Nothing is written if the track failed to initialise.
            if (audioTrack != null && audioTrack.getState() == 1) {
                for (int write = 0; write < e.length; ) {

                    // write can accept fewer samples than asked, so the loop continues from the
                    // current offset until everything is queued or an error code is returned.
                    int curWirte = audioTrack.write(e, write, this.playBufSize - write);
                    if (curWirte > 0) {
                        // Playback starts once data is queued. It is called after every successful
                        // write.
                        audioTrack.play();
                    }

                    write += curWirte;
                    if (curWirte < 0) {
                        break;
                    }
                }
                AudioDataDecode.startFlag = true;
            }
        } catch (IllegalStateException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
