// Stand-in for the card-reader SDK class com.newland.mtype.module.common.cardreader.CardReader (the reader's card slot and stripe reader); only the members the reader code calls.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface CardReader extends Module {

    void openCardReader(String message, ModuleType[] readers, long timeout, TimeUnit unit,
            DeviceEventListener<OpenCardReaderEvent> listener);

    void cancelCardRead();

    void closeCardReader();
}
