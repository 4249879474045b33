package com.rennemex.merchantedition.kdbib.mobile.client.frame;

/**
 * 交易接口类
 * 
 * 
 */
public abstract class BusinessInterface<T, R> {
	
	/**
	 * 发送、接收并解析；
	 * 
	 * @param request
	 * @return 响应后的上层业务对象
	 * @throws Exception
	 */
	public abstract T send(R request) throws Exception;
	
	/**
	 * Decodes raw response bytes into the upper-layer object T; macKey is supplied alongside the
	 * data.
	 */
	protected abstract T parse(String macKey, byte[] data) throws Exception;
}
