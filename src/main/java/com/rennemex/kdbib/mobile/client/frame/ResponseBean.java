/*
 * Base response holding a response code and error message for subclasses.
 */
package com.rennemex.kdbib.mobile.client.frame;

public abstract class ResponseBean {
	
	public String responseCode;
	public String errorMsg;
	public ResponseBean() {
		super();
	}
	

}
