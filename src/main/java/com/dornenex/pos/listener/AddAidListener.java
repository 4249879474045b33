/*
 * Reports adding AIDs as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 添加指定的aids
 */
public interface AddAidListener {

    public void onAddAidSucc();

    public void onError(int errorCode, String message);

}
