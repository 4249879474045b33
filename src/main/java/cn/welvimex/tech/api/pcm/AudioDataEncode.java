/*
 * Turns byte values into 16-bit PCM samples for an audio link. A static initializer builds eight
 * 5-sample waveforms and four tables that map each value 0–255 to 50 samples: a 10-bit frame of
 * start bit 0, eight data bits least significant first and stop bit 1, with one waveform per bit.
 * encodeBits emits a preamble, then for each value picks the table that fits the sign the previous
 * output ended on, adds a closing wave and zero-pads the result to a multiple of blockSize.
 */
package cn.welvimex.tech.api.pcm;


import java.util.HashMap;
import java.util.Map;

/**
 * 音频数据编码
 */

public final class AudioDataEncode {

    /**
     * Types 5–8 mirror types 1–4 one for one, so the small-amplitude loops use 5–8 in exactly the
     * roles the large ones give 1–4.
     */
    private static final int WAVE_1_TYPE_8888 = 5;
    private static final int WAVE_2_TYPE_8888 = 6;
    private static final int WAVE_3_TYPE_8888 = 7;
    private static final int WAVE_4_TYPE_8888 = 8;

    /**
     * Read on every encodeBits call; any value other than 1 selects the small set.
     */
    public static volatile int amplitude;//振幅：0为小振幅，1为大振幅
    private static final int WAVE_1_TYPE = 1;
    private static final int WAVE_2_TYPE = 2;
    private static final int WAVE_3_TYPE = 3;
    private static final int WAVE_4_TYPE = 4;
    /*
    5个采样为一个波形(较大振幅)
     */
    private static final short[] WAVE_1 = new short[5];
    private static final short[] WAVE_2 = new short[5];
    private static final short[] WAVE_3 = new short[5];
    private static final short[] WAVE_4 = new short[5];
    /**
     * Sample 0 of every waveform is never assigned and stays 0, so each 5-sample wave opens with
     * one silent sample before its four level samples.
     */
    private static final short wsmin = Short.MIN_VALUE;
    private static final short wsmax = Short.MAX_VALUE;

    /*
    5个采样为一个波形(较小振幅)
     */
    private static final short[] WAVE_1_8888 = new short[5];
    private static final short[] WAVE_2_8888 = new short[5];
    private static final short[] WAVE_3_8888 = new short[5];
    private static final short[] WAVE_4_8888 = new short[5];

    /**
     * wsmin8888 holds +8888 and wsmax8888 holds -8888, so each small wave carries the same signs
     * as its full-scale partner (WAVE_1_8888 goes negative then positive, like WAVE_1).
     */
    private static final short wsmin8888 = 8888;
    private static final short wsmax8888 = -8888;

    /**
     * Keys 1–8 to the shared waveform arrays; the table loops fetch waves here by the type they
     * compute.
     */
    private static Map<Integer, short[]> type_Wave = new HashMap<Integer, short[]>();

    /**
     * Each table holds 50 samples per value 0–255; the _1 tables serve output that ended above
     * zero, the _2 tables output that ended at or below zero.
     */
    public static Map<Short, short[]> byte2WaveMap_1 = null;//从1开始

    public static Map<Short, short[]> byte2WaveMap_2 = null;//从2开始

    public static Map<Short, short[]> byte2WaveMap_1_8888 = null;//从5开始

    public static Map<Short, short[]> byte2WaveMap_2_8888 = null;//从6开始

    static {

        /**
         * 电平序号
         * 1  -1
         * 2  -1
         * 3   1
         * 4   1
         */
        WAVE_1[1] = wsmin;
        WAVE_1[2] = wsmin;
        WAVE_1[3] = wsmax;
        WAVE_1[4] = wsmax;

        /**
         * 电平序号
         * 1   1
         * 2   1
         * 3  -1
         * 4  -1
         */
        WAVE_2[1] = wsmax;
        WAVE_2[2] = wsmax;
        WAVE_2[3] = wsmin;
        WAVE_2[4] = wsmin;

        /**
         * 电平序号 幅值升高
         * 1   1
         * 2   1
         * 3   1
         * 4   1
         */
        WAVE_3[1] = wsmax;
        WAVE_3[2] = wsmax;
        WAVE_3[3] = wsmax;
        WAVE_3[4] = wsmax;

        /**
         * 电平序号 幅值降低
         * 1  -1
         * 2  -1
         * 3  -1
         * 4  -1
         */
        WAVE_4[1] = wsmin;
        WAVE_4[2] = wsmin;
        WAVE_4[3] = wsmin;
        WAVE_4[4] = wsmin;

        /*
        WAVE_1、WAVE_2、WAVE_3、WAVE_4对应的小振幅波形
         */
        WAVE_1_8888[1] = wsmax8888;
        WAVE_1_8888[2] = wsmax8888;
        WAVE_1_8888[3] = wsmin8888;
        WAVE_1_8888[4] = wsmin8888;

        WAVE_2_8888[1] = wsmin8888;
        WAVE_2_8888[2] = wsmin8888;
        WAVE_2_8888[3] = wsmax8888;
        WAVE_2_8888[4] = wsmax8888;

        WAVE_3_8888[1] = wsmin8888;
        WAVE_3_8888[2] = wsmin8888;
        WAVE_3_8888[3] = wsmin8888;
        WAVE_3_8888[4] = wsmin8888;

        WAVE_4_8888[1] = wsmax8888;
        WAVE_4_8888[2] = wsmax8888;
        WAVE_4_8888[3] = wsmax8888;
        WAVE_4_8888[4] = wsmax8888;



        /**
         * 保存波形
         */
        type_Wave.put(WAVE_1_TYPE, WAVE_1);
        type_Wave.put(WAVE_2_TYPE, WAVE_2);
        type_Wave.put(WAVE_3_TYPE, WAVE_3);
        type_Wave.put(WAVE_4_TYPE, WAVE_4);
        type_Wave.put(WAVE_1_TYPE_8888, WAVE_1_8888);
        type_Wave.put(WAVE_2_TYPE_8888, WAVE_2_8888);
        type_Wave.put(WAVE_3_TYPE_8888, WAVE_3_8888);
        type_Wave.put(WAVE_4_TYPE_8888, WAVE_4_8888);


        byte2WaveMap_1 = new HashMap<Short, short[]>();
        byte2WaveMap_2 = new HashMap<Short, short[]>();
        byte2WaveMap_1_8888 = new HashMap<Short, short[]>();
        byte2WaveMap_2_8888 = new HashMap<Short, short[]>();

        short[] byteData = null;
        int waveType = -1;
        // preLevel restarts at 1, the stop-bit level, so the start bit 0 always counts as a level
        // change.
        int preLevel = 1;
        for (short count = 0; count < 256; count++) {
            byteData = null;
            preLevel = 1;
            // The starting waveType acts as the wave before this frame: type 1 ends at the
            // positive peak, so this table fits output that ended positive.
            waveType = 1;
            //发送10bit【起始位0 ，低位--高位 8bit，结束位 1】，一个bit 用 一个波形来标识
            for (int k = 0; k < 10; k++) {
                int currLevel;
                if (k == 0) {//标志起始位
                    currLevel = 0;
                } else if (k == (10-1)) {//标识结束位
                    currLevel = 1;
                } else {
                    // Takes data bit k-1, least significant first; count is never negative, so
                    // this is 0 or 1.
                    currLevel = (count >> (k-1)) % 2;
                }
                // Every wave flips sign against the previous wave's end: after 1 or 3 (ending
                // high) come 1 or 4, after 2 or 4 (ending low) come 2 or 3. A repeated level uses
                // 1 or 2, which flip again mid-wave; a changed level uses the flat 3 or 4. For
                // value 0 this loop gives 4, eight 2s, then 3, ending high.
                if (currLevel == preLevel) {//电平没有发生跳变
                    //确定下级波形为 1或 2
                    if (waveType == 1 || waveType == 3) {
                        waveType = 1;
                    } else {
                        waveType = 2;
                    }
                } else {//电平有跳变
                    //确定下级波形为 3或 4
                    if (waveType == 2 || waveType == 4) {
                        waveType = 3;
                    } else {
                        waveType = 4;
                    }
                }
                // The first append returns the waveform array itself and later appends build new
                // arrays, so a finished entry does not share storage with the waveforms.
                byteData = addBuffer(byteData, type_Wave.get(waveType));
                preLevel = currLevel;
            }
            //保存
            byte2WaveMap_1.put(count, byteData);
        }

        for (short count = 0; count < 256; count++) {
            byteData = null;
            preLevel = 1;
            /**
             * 更改初始波形为 -1
             */
            waveType = 2;
            for (int k = 0; k < 10; k++) {
                int currLevel;
                if (k == 0) {
                    currLevel = 0;
                } else if (k == (10-1)) {
                    currLevel = 1;
                } else {
                    currLevel = (count >> (k-1)) % 2;
                }
                if (currLevel == preLevel) {
                    if (waveType == 1 || waveType == 3) {
                        waveType = 1;
                    } else {
                        waveType = 2;
                    }
                } else {
                    if (waveType == 2 || waveType == 4) {
                        waveType = 3;
                    } else {
                        waveType = 4;
                    }
                }
                byteData = addBuffer(byteData, type_Wave.get(waveType));
                preLevel = currLevel;
            }
            //保存
            byte2WaveMap_2.put(count, byteData);
        }

        for (short count = 0; count < 256; count++) {
            byteData = null;
            preLevel = 1;
            // Same walk as the first loop with types 5–8, so the small tables follow the large
            // tables' sign patterns.
            waveType = 5;
            for (int k = 0; k < 10; k++) {
                int currLevel;
                if (k == 0) {
                    currLevel = 0;
                } else if (k == (10-1)) {
                    currLevel = 1;
                } else {
                    currLevel = (count >> (k-1)) % 2;
                }
                if (currLevel == preLevel) {
                    if (waveType == 5 || waveType == 7) {
                        waveType = 5;
                    } else {
                        waveType = 6;
                    }
                } else {
                    if (waveType == 6 || waveType == 8) {
                        waveType = 7;
                    } else {
                        waveType = 8;
                    }
                }
                byteData = addBuffer(byteData, type_Wave.get(waveType));
                preLevel = currLevel;
            }

            //保存
            byte2WaveMap_1_8888.put(count, byteData);
        }

        for (short count = 0; count < 256; count++) {
            byteData = null;
            preLevel = 1;
            /**
             * 更改初始波形为 -1
             */
            waveType = 6;
            for (int k = 0; k < 10; k++) {
                int currLevel;
                if (k == 0) {
                    currLevel = 0;
                } else if (k == (10-1)) {
                    currLevel = 1;
                } else {
                    currLevel = (count >> (k-1)) % 2;
                }
                if (currLevel == preLevel) {
                    if (waveType == 5 || waveType == 7) {
                        waveType = 5;
                    } else {
                        waveType = 6;
                    }
                } else {
                    if (waveType == 6 || waveType == 8) {
                        waveType = 7;
                    } else {
                        waveType = 8;
                    }
                }
                byteData = addBuffer(byteData, type_Wave.get(waveType));
                preLevel = currLevel;
            }
            //保存
            byte2WaveMap_2_8888.put(count, byteData);
        }
    }

    /**
     * When both arrays are non-null, returns a new concatenation; otherwise returns the non-null
     * argument itself, or null if both are null. Callers start from null and let the first call
     * adopt the first array.
     */
    private static short[] addBuffer(short[] buffer1, short[] buffer2) {

        short[] sum = null;
        if ((buffer1 != null) && (buffer2 != null)) {
            int buffer1Len = buffer1.length;
            int buffer2Len = buffer2.length;
            sum = new short[buffer1Len + buffer2Len];

            System.arraycopy(buffer1, 0, sum, 0, buffer1Len);
            System.arraycopy(buffer2, 0, sum, buffer1Len, buffer2Len);

            return sum;
        }

        if (buffer1 != null) {
            return buffer1;
        }

        return buffer2;
    }

    /**
     * Copies the elements, each of which must be a short[], into one array in order;
     * getArraysLength gives -1 for null or empty input, so a non-empty array is needed.
     */
    private static short[] mergeArrays(Object[] arrays) {

        int offset = 0;

        short[] all = new short[getArraysLength(arrays)];
        for (Object arr : arrays) {
            short[] in = (short[]) arr;
            for (short i : in) {
                all[offset] = i;
                offset = offset + 1;
            }
        }


        return all;

    }

    private static int getArraysLength(Object[] array) {
        int len = 0;

        if ((array != null) && (array.length > 0)) {
            for (Object value : array) {
                len += ((short[]) value).length;
            }
        } else {
            len = -1;
        }

        return len;
    }

    /**
     * 编码
     *
     * @param data 数据
     * @param blockSize 对齐长度
     * @return 编码后的数据
     */
    public static short[] encodeBits(final short[] data, final int blockSize) {
        short[] sendData = null;

        if (data == null) {
            return sendData;
        }

        try {
            short[] writeBuf = new short[50 * data.length + 200];
            /**
             * 前端预留几个静息的WAVE_1波形
             */
            Object[] preWave = new Object[40];
            // Forty type-1 waves (200 samples) lead the data; they end positive, which matches
            // lastLel starting at 1.
            if (amplitude == 1) {
                for (int preIndex = 0; preIndex < preWave.length; preIndex++) {
                    preWave[preIndex] = WAVE_1;
                }
            } else {
                for (int preIndex = 0; preIndex < preWave.length; preIndex++) {
                    preWave[preIndex] = WAVE_1_8888;
                }
            }


            sendData = mergeArrays(preWave);


            short[] array = null;
            // Sign of the last sample sent, used to choose the table; 1 stands for the preamble's
            // positive end.
            short lastLel = 1;
            /**
             * 编码
             */
            for (short value : data) {
                if (amplitude == 1) {
                    if (lastLel > 0) {
                    /*大振幅波形表*/
                        array = byte2WaveMap_1.get(value);
                    } else {
                        array = byte2WaveMap_2.get(value);
                    }
                } else {
                    if (lastLel > 0) {
                    /*小振幅波形表*/
                        array = byte2WaveMap_1_8888.get(value);
                    } else {
                        array = byte2WaveMap_2_8888.get(value);
                    }
                }


                // Values outside 0–255 have no entry, so array is null: nothing is appended and
                // lastLel keeps its sign. Entries are 50 samples long, so index 49 is the last
                // sample.
                if (array != null) {
                    lastLel = array[49];
                }

                sendData = addBuffer(sendData, array);
            }

            /*发送后端的极性标识*/
            int endType = 0;
            if (amplitude == 1) {
                // One more type-1 or type-2 wave is chosen so it starts with a flip from the last
                // sample's sign.
                endType = (lastLel > 0) ? WAVE_1_TYPE : WAVE_2_TYPE;
            } else{
                endType = (lastLel > 0) ? WAVE_1_TYPE_8888 : WAVE_2_TYPE_8888;
            }


            sendData = addBuffer(sendData, type_Wave.get(endType));

            /**
             * 用0补齐到blockSize的整数倍
             */
            int n = (sendData.length + blockSize - 1) / blockSize * blockSize;
            // n rounds the length up to a multiple of blockSize: 355 samples (200 preamble, three
            // values, 5 closing) with blockSize 2400 give n 2400 and 2045 zeros. A blockSize of 0
            // throws ArithmeticException in that division, and the catch then returns null.
            if (n > sendData.length) {
                short[] b = new short[n - sendData.length];
                for (int i = 0; i < b.length; i++) {
                    b[i] = 0;
                }
                sendData = addBuffer(sendData, b);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            sendData = null;
        }

        return sendData;
    }
}
