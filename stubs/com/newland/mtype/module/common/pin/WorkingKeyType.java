// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.WorkingKeyType (the kinds of work key); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
    MAC, PININPUT, DATAENCRYPT
}
