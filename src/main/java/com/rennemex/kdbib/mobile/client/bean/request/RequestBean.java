/*
 * Abstract base for request beans. It holds session and key fields that callers set directly, and
 * each subclass must produce the bytes of the field 4 payload.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public abstract class RequestBean {
	/**
	 * 用户信息（登陆状态ID）
	 */
	public String field5;
	/**
	 * 操作人员编码
	 */
	public String operatorCode;
	/**
	 * 操作人员分配的安全控件KEY
	 */
	public String loginKey;
	/**
	 * 密钥更新过程中使用的发送数据校验码（内容为业务中的发送域数组使用DES算法加密,取前8byte）
	 */
	public String macKey;

	/**
	 * Separator placed between values in pipe-joined payloads.
	 */
	protected static final String split = "|";

	/**
	 * 生成报文数据
	 * 
	 * @return
	 */
	protected abstract byte[] generateField4Data();
	
	/**
	 * 生成报文数据
	 * 
	 * @param tradeId
	 * @return
	 */
	public byte[] generateField4Data(String tradeId){
		// Ignores tradeId and returns null unless a subclass overrides this method.
		return null;
	}
}
