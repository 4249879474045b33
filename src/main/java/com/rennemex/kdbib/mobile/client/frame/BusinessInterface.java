/*
 * Abstract pair: send maps a request R to a result T, and parse decodes keyed bytes into T.
 */
package com.rennemex.kdbib.mobile.client.frame;

public abstract class BusinessInterface<T,R> {
	
	public abstract T send(R req) throws Exception ;

	protected abstract  T parse(String macKey,byte[] data) throws Exception ;
	

}
