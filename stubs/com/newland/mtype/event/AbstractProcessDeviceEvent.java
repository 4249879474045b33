// Stand-in for the card-reader SDK class com.newland.mtype.event.AbstractProcessDeviceEvent (the outcome of a reader process); only the members the reader code calls.
package com.newland.mtype.event;

public abstract class AbstractProcessDeviceEvent implements DeviceEvent {

    private final boolean success;
    private final boolean userCanceled;
    private final Exception exception;

    protected AbstractProcessDeviceEvent(boolean success, boolean userCanceled, Exception exception) {
        this.success = success;
        this.userCanceled = userCanceled;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailed() {
        return !success && !userCanceled;
    }

    public boolean isUserCanceled() {
        return userCanceled;
    }

    public Exception getException() {
        return exception;
    }
}
