// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.PinInputEvent (an entered, encrypted PIN); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public class PinInputEvent {

    private final byte[] encrypPin;

    public PinInputEvent(byte[] encrypPin) {
        this.encrypPin = encrypPin;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }
}
