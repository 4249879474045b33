// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.WorkingKey (a work key slot); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public class WorkingKey {

    private final int index;

    public WorkingKey(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
