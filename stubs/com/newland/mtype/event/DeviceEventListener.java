// Stand-in for the card-reader SDK class com.newland.mtype.event.DeviceEventListener (the receiver of reader events); only the members the reader code calls.
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {

    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}
