// Stand-in for the card-reader SDK class com.newland.mtype.module.common.swiper.Swiper (the reader's stripe reader); only the members the reader code calls.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;

public interface Swiper extends Module {

    SwipResult readPlainResult(SwiperReadModel[] models);
}
