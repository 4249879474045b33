/*
 * Reads microphone audio as 44100 Hz, 16-bit mono on a background thread and turns each sample
 * into a 0 or 1 level using a threshold of 100. It measures how many samples pass between detected
 * pulses to rebuild a bit list of roughly one entry per 10 samples. When a data segment ends, it
 * parses that list into 10-bit frames (a 0 start bit, 8 data bits with the lowest bit first, then
 * a 1). The resulting bytes go to the registered handler as message what=2. The decode state in
 * the fields is kept across reads, so a frame can span several audio buffers. startDecode and
 * stopDecode control the capture loop, and startFlag decides whether captured samples are decoded
 * or dropped.
 */
package cn.welvimex.tech.api.pcm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;


import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioDataDecode {
    private static final String TAG = "AudioDataDecode";
    /**
     * Static, so it is shared by every capture thread. Clearing it ends each thread's read loop
     * and also stops the drain loop in decodeAudioData.
     */
    private static boolean isRecording = false;
    /**
     * Set from outside. While false, the capture thread keeps reading audio but throws the samples
     * away.
     */
    public static volatile boolean startFlag;

    private static AudioDataDecode audioDataDecodeInstatnce = null;
    /**
     * Static and replaced on every getAudioDataDecode call, so parseData sends its results to the
     * handler passed most recently.
     */
    private static Handler handler;

    private static final String sonyC6802 = "C6802";
    private static final String modelMi2 = "MI 2";

    /**
     * Holds thresholded samples waiting to be decoded. Each decodeAudioData call appends a whole
     * buffer and then drains the queue.
     */
    Queue<Integer> queue = new LinkedList<Integer>();

    /**
     * The rebuilt bit list for the current segment. It is cleared after each parse and also when
     * it grows past 50*1024 entries.
     */
    private List<Integer> listData = new ArrayList<>();
    private boolean isHead = false;
    /**
     * The level that the next rebuilt bits take. It flips on each pulse inside a segment, starts
     * at 0 when a segment opens, and goes back to 1 when the segment closes.
     */
    int level = 1;

    //声卡类型 MI 2
    private int continuousEqualsZero_MI2 = 0;
    /**
     * Run counters used only for the MI 2 model. They can hold negative values when part of a run
     * is carried over after a pulse.
     */
    private int continuousEqualsOne_MI2 = 0;

    private int continuousEqualsZero = 0;//连续=0的个数
    private int continuousEqualsOne = 0; //连续=1的个数


    long start = 0;
    /**
     * Set to 1 after a pulse found at the end of a high run, and to 0 after one found at the end
     * of a low run or after a segment closes. It lets the MI 2 detector ignore a second pulse of
     * the same kind in a row.
     */
    int widePlusLevel = 2; //宽脉冲级别，2: 初始未切换
    /**
     * Counts the samples seen since the last pulse, both inside a segment and while idle.
     */
    private static int pointCount = 0;// 每一位采集的数据计数


    /**
     * The argument is not stored; the handler is kept in the static field instead.
     */
    private AudioDataDecode(Handler handler) {
    }

    /**
     * Returns the single shared instance, creating it on the first call. Every call replaces the
     * static handler, even when the instance already exists.
     */
    public static AudioDataDecode getAudioDataDecode(Handler callBackHandler) {
        handler = callBackHandler;
        if (audioDataDecodeInstatnce == null) {
            audioDataDecodeInstatnce = new AudioDataDecode(handler);
        }
        return audioDataDecodeInstatnce;

    }


    class DecodeThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);// 设置线程的优先级

            int SAMPLE_RATE_IN_HZ = 44100; //采样率
            // The minimum buffer size reported for this format sets both the AudioRecord buffer
            // and the number of values read per pass.
            int samplingSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            try {

                AudioRecord audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, samplingSize);

                // If the recorder fails to initialise, the thread ends without reading anything
                // and without reporting it.
                if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
                    audioRecord.startRecording();

                    short[] buffer = new short[samplingSize];// 用来存放音频数据
                    while (isRecording) {
                        //readSize是实际读取的数据长度
                        int readSize = audioRecord.read(buffer, 0, samplingSize);
                        // The read still happens while startFlag is false, so the input keeps
                        // being consumed.
                        if (startFlag) {
                            decodeAudioData(buffer, readSize);
                        }
                    }
                    // Runs only after isRecording turns false, so the recorder is released on the
                    // capture thread itself.
                    audioRecord.stop();
                    audioRecord.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts another capture thread. Every such thread runs until stopDecode clears the
     * shared flag.
     */
    public void startDecode() {
        isRecording = true;
        new DecodeThread().start();
    }

    public boolean getRecordState() {
        return isRecording;
    }

    public void stopDecode() {
        isRecording = false;
        listData.clear();
    }

    /**
     * In FileOutputStream(String, boolean), true appends to the file and false overwrites it. The
     * text is encoded with the platform default charset, and failures are only printed.
     */
    public static void writeFileSdcard(String fileName, String message, boolean isClear) {
        try {
            FileOutputStream fout = new FileOutputStream(fileName, isClear);
            byte[] bytes = message.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将采样数据按阈值100二值化后放入队列，查找宽脉冲还原位数据，
     * 数据段结束（300个点内无宽脉冲）时解析并发送。
     *
     * @param buffer
     * @param readSize
     */
    private void decodeAudioData(short[] buffer, int readSize) {
        try {
            boolean hasWidthPulseFlag = false; //宽脉冲标识

            // A negative readSize, which the recorder returns on an error, queues nothing. Any
            // sample below 100, including every negative one, becomes 0.
            for (int k = 0; k < readSize; k++) {
                queue.offer(buffer[k] < 100 ? 0 : 1);
            }

            while (isRecording) {
                // Guards against an endless segment: the list is dropped and decoding goes back to
                // looking for a segment start.
                if (listData.size() > 50 * 1024) {
                    listData.clear();
                    isHead = false;
                    pointCount = 0;
                    Log.i(TAG, "listData will out of bounds,clear it!");
                }

                if (null == queue || queue.size() == 0) {
                    break;
                }

                int bitLevel = queue.poll();
                if (isHead) {//判定是否处于数据段
                    pointCount++;//每一个点的数目

                    // The device model decides which pulse detector runs. The comparison against
                    // "MI 2" ignores case.
                    hasWidthPulseFlag = "MI 2".equalsIgnoreCase(android.os.Build.MODEL) ? findWidthPulse_MI2(bitLevel) : findWidthPulse(bitLevel);
                    if (hasWidthPulseFlag) {
                        // Turns the gap into a number of bits, one per 10 samples. For example,
                        // pointCount 35 rounds to 4, which adds 3 entries of the old level and 1
                        // of the flipped level.
                        int sameLevelNum = (int) Math.round(pointCount / 10.0);
                        for (int j = sameLevelNum - 1; j > 0; j--) {
                            listData.add(level);
                        }
                        pointCount = 0;
                        level = level ^ 1; //切换级别
                        listData.add(level);
                    }

                    // If 300 samples pass with no pulse, the segment ends. Ten trailing entries of
                    // the current level make sure the last frame gets its closing bits before
                    // parsing.
                    if (pointCount >= 300) {
                        for (int j = 0; j < 10; j++) {
                            listData.add(level);
                        }
                        pointCount = 0;
                        level = 1;
                        isHead = false;
                        parseData(listData);
                        listData.clear();
                        widePlusLevel = 0;
                    }

                } else {
                    pointCount++;
                    if ("MI 2".equalsIgnoreCase(android.os.Build.MODEL)) {
                        isHead = findWidthPulse_MI2(bitLevel);
                    } else {
                        isHead = findWidthPulse(bitLevel);
                    }

                    if (isHead) {
                        // A pulse opens a segment only if at least 400 idle samples came before
                        // it. A pulse that comes sooner is ignored, but pointCount is still reset.
                        if (pointCount < 400) {
                            isHead = false;
                        } else {
                            listData.add(0);//首次强制为0
                            level = 0;
                        }
                        pointCount = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports a pulse when a run of at least 7 equal samples ends. It ignores a second end of a
     * run of the same level in a row, which widePlusLevel tracks. Part of the ended run is carried
     * into the opposite counter.
     */
    private boolean findWidthPulse_MI2(int bitLevel) {
        boolean wideFlag = false;
        int preBitLevel = bitLevel;

        // After a high run ends, the count minus 10 seeds the zero counter. For example, 9 ones
        // followed by a 0 set it to -1, and the switch below raises it to 0.
        if (continuousEqualsOne_MI2 >= 7
                && preBitLevel == 0) {

            if (widePlusLevel != 1) {

                if (continuousEqualsOne_MI2 <= 10) {
                    continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
                } else {
                    continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
                }
                continuousEqualsOne_MI2 = 0;
                widePlusLevel = 1;
                wideFlag = true;
            } else {
                // The previous pulse also came from a high run, so no pulse is reported and only
                // the count minus 6 is carried over.
                continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 6;
                continuousEqualsOne_MI2 = 0;
            }
        }
        // Mirrors the high-run case. Here widePlusLevel 0 blocks the pulse, and the initial value
        // 2 allows either kind of pulse first.
        if (continuousEqualsZero_MI2 >= 7
                && preBitLevel == 1) {

            if (widePlusLevel == 0) {
                continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 6;
                continuousEqualsZero_MI2 = 0;
            } else {
                if (continuousEqualsZero_MI2 <= 10) {
                    continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
                } else {
                    continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
                }
                continuousEqualsZero_MI2 = 0;
                widePlusLevel = 0;
                wideFlag = true;
            }
        }
        // A run longer than 15 samples wraps its counter back to 0. A very long steady level
        // therefore still lets another run reach 7 again.
        switch (preBitLevel) {
            case 0:
                continuousEqualsZero_MI2++;
                if (continuousEqualsZero_MI2 > 15) {
                    continuousEqualsZero_MI2 = 0;
                }
                continuousEqualsOne_MI2 = 0;
                break;
            case 1:
                continuousEqualsZero_MI2 = 0;
                continuousEqualsOne_MI2++;
                if (continuousEqualsOne_MI2 > 15) {
                    continuousEqualsOne_MI2 = 0;
                }
                break;
        }
        return wideFlag;
    }

    /**
     * Reports a pulse on the call after either counter reaches 8, whatever the current sample is,
     * and then restarts both counts. In a long steady run it therefore fires every 8 samples.
     */
    private boolean findWidthPulse(int bitLevel) {
        boolean wideFlag = false;
        int preBitLevel = bitLevel;
        if (continuousEqualsOne >= 8
                || continuousEqualsZero >= 8) {

            continuousEqualsOne = 0;
            continuousEqualsZero = 0;
            wideFlag = true;
        }
        switch (preBitLevel) {
            case 0:
                continuousEqualsZero++;
                continuousEqualsOne = 0;
                break;
            case 1:
                continuousEqualsZero = 0;
                continuousEqualsOne++;
                break;
        }
        return wideFlag;
    }


    /**
     * Scans for a 0 at position i with a 1 nine places later. It reads the 8 entries between them
     * as one byte, skips past the frame, and otherwise moves one entry ahead.
     */
    private void parseData(List<Integer> listData) {
        try {
            List<Short> bytes = new ArrayList<Short>();

            int i = 0;
            while (i < listData.size() - 9) {
                String value1 = String.valueOf(listData.get(i));
                String value2 = String.valueOf(listData.get(i + 9));
                if (value1.equals("0") && value2.equals("1")) {
                    if (i + 9 < listData.size()) {
                        // 起始位之后的8位，低位在前
                        int bit = 0;
                        // Entry i+1 becomes bit 0. For example, the entries 0,1,0,0,0,0,0,0,0,1
                        // give the byte value 1.
                        for (int offset = 7; offset >= 0; offset--) {
                            bit |= listData.get(1 + i + offset) << offset;
                        }
                        bytes.add((short) bit);
                    }

                    i += 10;
                } else {
                    i += 1;
                }
            }
            // The message is sent even when no frame was found, in which case obj is an empty
            // list.
            Message msg = new Message();
            msg.what = 2;
            msg.obj = bytes;
            handler.sendMessage(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
