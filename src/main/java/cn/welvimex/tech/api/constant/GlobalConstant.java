/*
 * Holds audio format constants for Android's AudioFormat API and static mutable flags shared
 * across the app; all flags but checkCustomerPassed are volatile.
 */
package cn.welvimex.tech.api.constant;

import android.media.AudioFormat;

public final class GlobalConstant {
    /**
     * global audio constant
     */
    public static final String HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    /**
     * Sample rates in hertz.
     */
    public static final int S_FREQUENCY = 22050;
    public static final int R_FREQUENCY = 44100;
    public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int HEADSET_CONNECTED_KEEP = 2;

    /**
     * Volatile makes each single read and write visible across threads, but does not make compound
     * updates such as currentPacketSeq++ atomic.
     */
    public static volatile boolean hasHeadSet;
    public static volatile boolean responseSuccess;
    public static volatile boolean isConnected;
    public static volatile boolean isUpgrading;
    public static volatile boolean loadUpgrade;
    public static volatile short exceptedInstruction;
    public static volatile short currentPacketSeq;
    public static volatile boolean isInkernel;
    public static volatile boolean calcMacRESP;
    public static volatile boolean calcMaCompeleteed;
    public static boolean checkCustomerPassed;
}
