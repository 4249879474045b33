/*
 * Reports a PAN request as a string, or as an error code with a message.
 */
package com.dornenex.pos.listener;

public interface GetPANListener {

    public void onGetPANSucc(String pNText);

    public void onError(int errorCode, String message);

}
