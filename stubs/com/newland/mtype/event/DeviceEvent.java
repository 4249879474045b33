// Stand-in for the card-reader SDK class com.newland.mtype.event.DeviceEvent (an event the reader reports); only the members the reader code calls.
package com.newland.mtype.event;

public interface DeviceEvent {

    boolean isSuccess();
}
