// Stand-in for the card-reader SDK class com.newland.mtype.DeviceType (the reader's product kinds); only the members the reader code calls.
package com.newland.mtype;

public enum DeviceType {
    ME30, ME31
}
