/*
 * Callback that receives the integer error code after a kernel update from an input stream.
 */
package com.newland.controller.Listener;

public interface UpdateKernalListener {

    /**
     * 更新内核的command回调
     *
     * @param errCode
     */
    void result(int errCode);
}
