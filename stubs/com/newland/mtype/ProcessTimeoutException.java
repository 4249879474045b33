// Stand-in for the card-reader SDK class com.newland.mtype.ProcessTimeoutException (a reader operation that timed out); only the members the reader code calls.
package com.newland.mtype;

public class ProcessTimeoutException extends DeviceRTException {

    public ProcessTimeoutException(String message) {
        super(-1, message);
    }
}
