// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.AccountInputType (how the PAN enters the PIN block); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    USE_ACCOUNT, NO_ACCOUNT
}
