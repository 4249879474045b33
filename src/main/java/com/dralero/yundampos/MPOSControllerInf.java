package com.dralero.yundampos;

import com.dralero.xysmpos.MPOSControllerCallback;

/**
 * The reader operations of MPOSController that the no-concat (split) protocol adds; results come
 * back through MPOSControllerCallback on the thread that loaded MPOSController.
 */
public interface MPOSControllerInf {
    /**
     * A separate type from lefumpos' enum of the same name, so values of one never equal values of
     * the other.
     */
    public static enum CMPOSControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING
    };

    public void updateCA(int idx, byte[] data, MPOSControllerCallback cb);
    public void updateAID(int idx, byte[] aid, MPOSControllerCallback cb);
    public void checkKey(int tmkIdx, MPOSControllerCallback cb);
    public void getNoConcatMPOSVerion(MPOSControllerCallback cb);
    /**
     * The no-concat calls answer through the callback passed to each one.
     */
    public void startNoConcatSwipe(int rMode, int timeout, String nId, String amount, MPOSControllerCallback cb);
    public void startNoConcatPBOC(byte[] tlvData, MPOSControllerCallback cb);
    /**
     * Answers directly and throws on failure, unlike the callback methods above.
     */
    public byte[] query_e_cash(byte idx) throws Exception;
}
