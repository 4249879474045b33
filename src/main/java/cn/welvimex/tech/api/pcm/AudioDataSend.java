package cn.welvimex.tech.api.pcm;

import android.media.AudioManager;
import android.media.AudioTrack;

import cn.welvimex.tech.api.constant.GlobalConstant;


public class AudioDataSend {
    static int selfSize = 0;

    static {
        // The minimum buffer size is also the track buffer size and the block size used for
        // padding in encodeBits.
        selfSize = AudioTrack.getMinBufferSize(GlobalConstant.S_FREQUENCY, GlobalConstant.CHANNEL_CONFIGURATION,
                GlobalConstant.AUDIO_ENCODING);
        if (selfSize < 2400) {
            selfSize += 100;
        }
    }

    /**
     * One track is shared by every AudioDataSend instance.
     */
    public static final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, GlobalConstant.S_FREQUENCY,
            GlobalConstant.CHANNEL_CONFIGURATION, GlobalConstant.AUDIO_ENCODING, selfSize, AudioTrack.MODE_STREAM);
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

            // Nothing is written if the track failed to initialise.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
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
            ex.printStackTrace();
        }
    }
}
