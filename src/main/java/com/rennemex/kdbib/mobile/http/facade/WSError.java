package com.rennemex.kdbib.mobile.http.facade;

/**
 * Carries either a numeric code or a string return code; each constructor fills only some fields
 * and leaves the rest at 0 or null. It is also the merchant edition's WSError, so that the HTTP
 * calls both editions share (Caller) can be caught by either.
 */
public class WSError extends com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError {
	private static final long serialVersionUID = 1L;
	private String returnCode;
	private String message;
	private String content;
	private int errCode;
	
	public WSError() {
		
	}
	public WSError(int errCode, String message){
		super();
		this.errCode = errCode;
		this.message = message;
	}
	public WSError(int errCode) {
		this.errCode = errCode;
		
	}
	public WSError(String message) {
		this.message = message;
		
	}
	public void setMessage(String message){
		this.message = message;
	}
	@Override
	public String getMessage(){
		return this.message;
	}
	
	public int getErrCode() {
		return errCode;
	}
	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	public WSError(String returnCode, String message, String content) {
		super();
		this.returnCode = returnCode;
		this.message 	= message;
		this.content 	= content;
	}

	public WSError(String appReturnCode, String message) {
		super();
		this.returnCode = appReturnCode;
		this.message 	= message;
	}

	@Override
	public String toString() {
		// returnCode and content are left out of this text.
		return "WSError [message=" + message + ", errCode=" + errCode + "]";
	}

    
}
