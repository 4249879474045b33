// Stand-in for the card-reader SDK class com.newland.mtype.module.common.swiper.SwipResultType (the outcome of a swipe); only the members the reader code calls.
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
    SUCCESS, READ_TRACK_FAILED
}
