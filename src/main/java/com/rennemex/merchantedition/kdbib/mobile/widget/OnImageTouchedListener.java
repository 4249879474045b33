/*
 * Callback interface with a single no-argument method for image touches.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

public interface OnImageTouchedListener {
    // 声明一个监听器的抽象方法
    void onImageTouched();
}
