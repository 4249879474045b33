// Stand-in for the card-reader SDK class com.newland.mtype.DeviceOutofLineException (the reader not being reachable); only the members the reader code calls.
package com.newland.mtype;

public class DeviceOutofLineException extends DeviceRTException {

    public DeviceOutofLineException(String message) {
        super(-2, message);
    }
}
