// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.KekUsingType (how a loaded master key is protected); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public enum KekUsingType {
    ENCRYPT_TMK, MAIN_KEY
}
