/*
 * Returns the date-time as a string, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetDateTimeListener {
	public void onGetDateTimeSucc(String dateTime);
	public void onError(int errorCode, String message);
}
