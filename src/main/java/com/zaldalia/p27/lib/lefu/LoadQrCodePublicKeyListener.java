/*
 * Signals that loading the QR code public key succeeded, or reports an error.
 */
package com.zaldalia.p27.lib.lefu;

public interface LoadQrCodePublicKeyListener{
	public  void onLoadQrCodePublicKeySucc();
	public  void onError(int errorCode, String message);
}
