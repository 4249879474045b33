// Stand-in for the card-reader SDK class com.newland.mtype.DeviceInvokeException (a wrong call to the reader); only the members the reader code calls.
package com.newland.mtype;

public class DeviceInvokeException extends RuntimeException {

    public DeviceInvokeException(String message) {
        super(message);
    }
}
