/*
 * Sends the stored login key as the whole logout payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestLefuTongLogoutBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

    private String lefutongLoginKey;
    
    
	public RequestLefuTongLogoutBean() {
		
	}
	
	@Override
	public byte[] generateField4Data() {
		// Throws NullPointerException if setData was not called first.
		return lefutongLoginKey.getBytes();
	}

	public void setData(String lefutongLoginKey) {
		this.lefutongLoginKey = lefutongLoginKey;
	}

}
