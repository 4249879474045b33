/*
 * Checked exception for service errors. It carries a message and either a numeric error code or a
 * string return code with optional content. The message is stored in its own field, which
 * getMessage returns, so the message held by Exception stays unset.
 */
package com.rennemex.merchantedition.kdbib.mobile.http.facade;

public class WSError extends Exception {

	private static final long serialVersionUID = 1L;
	private String message;
	private int errCode;
	
	private String returnCode;
	private String content;
	public WSError(){
		
	}
	 
	public WSError(int errcode,String errMsg){
		this.errCode = errcode;
		this.message = errMsg;
	}
	
	
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns this class's message field and not the one in Exception, so a later setMessage
	 * changes what callers see.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}

	public WSError(int errcode){
		this.errCode = errcode;
	}


	public WSError(String message) {
		super();
		this.message = message;
	}

	public int getErrCode() {
		return errCode;
	}
	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	
	public WSError(String returnCode, String message,String content) {
		super();
		this.returnCode = returnCode;
		this.message = message;
		this.content = content;
	}
	
	public WSError(String returnCode, String message) {
		super();
		this.returnCode = returnCode;
		this.message = message;
	}
	
	@Override
	public String toString() {
		// returnCode and content are not included in this text.
		return "WSError [message=" + message + ", errCode=" + errCode + "]";
	}
	

}
