/*
 * Unchecked exception that carries a message, a cause, or both; callers need not declare it.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

public class ICNotSupportException  extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public ICNotSupportException(String msg, Throwable e) {
		super(msg, e);
	} 
	
	public ICNotSupportException(String msg) {
		super(msg);
	} 
	
	public ICNotSupportException(Throwable e) {
		super(e);
	}
	
}
