// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.PinManageType (the key management schemes); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public enum PinManageType {
    MKSK, DUKPT
}
