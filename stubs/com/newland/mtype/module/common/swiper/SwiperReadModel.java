// Stand-in for the card-reader SDK class com.newland.mtype.module.common.swiper.SwiperReadModel (the tracks a swipe reads); only the members the reader code calls.
package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
    READ_FIRST_TRACK, READ_SECOND_TRACK, READ_THIRD_TRACK
}
