package com.rennemex.kdbib.mobile.http.facade;

/**
 * The business error ("errCode", "errMsg") that a host's JSON answer carries.
 */
public class BusErr {
	public String errCode;
	public String errMsg;

	/**
	 * Keeps both as given; nothing checks them, so either may be null.
	 */
	public BusErr(String errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
}
