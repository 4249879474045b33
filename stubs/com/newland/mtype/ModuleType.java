// Stand-in for the card-reader SDK class com.newland.mtype.ModuleType (the reader's module kinds); only the members the reader code calls.
package com.newland.mtype;

public enum ModuleType {
    COMMON_CARDREADER, COMMON_ICCARD, COMMON_SWIPER, COMMON_EMV, COMMON_LCD, COMMON_PININPUT
}
