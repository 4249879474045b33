// Stand-in for the card-reader SDK class com.newland.mtype.module.common.pin.MacAlgorithm (the MAC algorithms); only the members the reader code calls.
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
    MAC_ECB, MAC_X99
}
