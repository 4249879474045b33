// Stand-in for the card-reader SDK class com.newland.mtype.ConnectionCloseEvent (the link to the reader closing); only the members the reader code calls.
package com.newland.mtype;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class ConnectionCloseEvent extends AbstractProcessDeviceEvent {

    public ConnectionCloseEvent(boolean success, Exception exception) {
        super(success, false, exception);
    }
}
