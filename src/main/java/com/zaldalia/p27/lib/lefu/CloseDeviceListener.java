/*
 * Has only a close-success callback and no error callback.
 */
package com.zaldalia.p27.lib.lefu;

public interface CloseDeviceListener {
	void closeSucc();
}
