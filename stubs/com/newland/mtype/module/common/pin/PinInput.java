// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.PinInput (the reader's PIN pad and key store); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

public interface PinInput extends Module {

    /** Loads a master key and returns its check value. */
    byte[] loadMainKey(KekUsingType kekType, int index, byte[] keyData);

    /** Loads a work key under a master key and returns its check value. */
    byte[] loadWorkingKey(WorkingKeyType type, int mainIndex, int index, byte[] keyData);

    byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data);

    /** Blocks until the PIN is entered; null when the cardholder cancels. */
    PinInputEvent startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType accountType,
            String account, int maxLen, byte[] padding, boolean withEnter, String message, long timeout, TimeUnit unit);
}
