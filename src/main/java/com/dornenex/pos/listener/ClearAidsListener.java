/*
 * Reports clearing all AIDs as success without data, or as an error code with a message.
 */
package com.dornenex.pos.listener;

/**
 * 清除所有aids
 */
public interface ClearAidsListener {

    public void onClearAidsSucc();

    public void onError(int errorCode, String message);

}
