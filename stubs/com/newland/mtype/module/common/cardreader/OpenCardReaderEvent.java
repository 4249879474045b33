// Stand-in for the card-reader SDK class com.newland.mtype.module.common.cardreader.OpenCardReaderEvent (the reader reporting which card reader a card came through); only the members the reader code calls.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {

    private final ModuleType[] opened;

    public OpenCardReaderEvent(boolean success, boolean userCanceled, Exception exception, ModuleType[] opened) {
        super(success, userCanceled, exception);
        this.opened = opened;
    }

    public ModuleType[] getOpenedCardReaders() {
        return opened;
    }
}
