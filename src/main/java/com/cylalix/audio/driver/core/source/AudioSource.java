/*
 * Reads 16-bit audio samples from either the microphone recorder or a file, depending on a mode
 * that every instance shares. The mode, the open file stream and the file path are static, so
 * setMode and openFile affect every instance. The recorder and the byte buffer belong to each
 * instance. In mic mode, read creates the recorder through ensureRecorder if there is none, starts
 * it if it is stopped, and then delegates to it. In file mode, read turns byte pairs from the
 * stream into shorts. Every failure path returns 0 samples rather than throwing.
 */
package com.cylalix.audio.driver.core.source;

import com.cylalix.audio.driver.core.VI.recorder.AudioRecorder;
import com.cylalix.audio.driver.core.VI.recorder.AudioRecorderFactory;
import com.cylalix.audio.driver.core.VI.util.ByteUtils2;
import com.cylalix.audio.driver.core.VI.util.Logger2;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 管理音频的输入（麦克风或者文件）
 */

public class AudioSource {

    private static String TAG = "DataInput";
    public static final int MODE_MIC = 0;
    public static final int MODE_FILE = 1;
    /**
     * The default of 0 equals MODE_MIC, so reads use the microphone until setMode changes it.
     */
    private static int mode;

    private AudioRecorder recorder = null;

    public static void setMode(int mode) {
        AudioSource.mode = mode;
    }

    private static FileInputStream fileInputStream;
    /**
     * Per-instance scratch space that caps a single file read at 4096 bytes, which is 2048
     * samples.
     */
    private byte buffer[] = new byte[4096];
    private static String filePath;

    public static void openFile(String path) {
        filePath = path;
        try {
            // Closes the previous stream before replacing it, so reopening does not leave the old
            // file handle open.
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            fileInputStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger2.debug(TAG, "创建fileinput失败");
            e.printStackTrace();
            // With the stream null, later file-mode reads log and return 0 instead of failing.
            fileInputStream = null;
        }
    }

    public static int getMode() {
        return mode;
    }


    private boolean startRecording() {
        // Short-circuit order matters: ensureRecorder runs only when no recorder exists. If it
        // succeeds, the else branch continues with the new recorder.
        if (recorder == null && !ensureRecorder()) {
            Logger2.error(TAG, "audioRecord is null!");
            return false;
        } else {
            // Starts only from the stopped state. A recorder that is already recording is reported
            // as ready without a restart.
            if (recorder.getRecordingState() == android.media.AudioRecord.RECORDSTATE_STOPPED) {
                try {
                    recorder.startRecording();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return true;
            }
        }
    }


    /**
     * @param samples 要写的数据的容器
     * @param offset  数据的偏移
     * @param length  要读取的样本数
     * @return 数据的长度
     */
    public int read(short[] samples, int offset, int length) {
        if (mode == MODE_MIC) {
            if (startRecording()) {
                return recorder.read(samples, offset, length);
            }
        } else if (mode == MODE_FILE) {
            try {
                if (fileInputStream == null) {
                    Logger2.debug(TAG, "fis is null!");
                    return 0;
                }
                // Two bytes per sample. For example, length 1024 asks for 2048 bytes, and then the
                // clamps below apply (with samples.length 1500 it becomes 1500 bytes, or 750
                // samples).
                int bufferSize = length * 2;
                if (bufferSize > samples.length) {
                    bufferSize = samples.length;
                }
                if (bufferSize > buffer.length) {
                    bufferSize = buffer.length;
                }
                int readBytes = fileInputStream.read(buffer, 0, bufferSize);
                int temp = offset;
                if (readBytes != -1) {
                    // 每两个字节组成一个采样
                    for (int i = 0; i < readBytes / 2; i++) {
                        samples[temp] = ByteUtils2.toShort(buffer[2 * i], buffer[2 * i + 1]);
                        temp++;
                    }
                    // Returns the number of samples written, not bytes.
                    return temp - offset;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached at end of file, on an IOException, when the recorder fails to start, or
        // with an unknown mode.
        return 0;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    public void initRecorder() {
        // Always replaces any existing recorder, unlike ensureRecorder, which only fills an empty
        // one.
        recorder = AudioRecorderFactory.getRecorder();
    }

    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioRecorderFactory.getRecorder();
        }
        return recorder != null;
    }

}
