/*
 * Base request carrying the operator code, login key, field 5 and MAC key; subclasses supply the
 * field 4 bytes.
 */
package com.rennemex.kdbib.mobile.client.frame;

public abstract class RequestBean {
	public String operatorCode;
	public String loginKey;
	public String field5;
	public String macKey;
	protected static final String split = "|";
	protected abstract byte[] generateField4Data();
	
	/***
	 * 默认实现不生成任何数据
	 * @param field5
	 * @return null
	 */
	public byte[] generateField4Data(String field5) {
		// This overload yields null unless a subclass overrides it.
		return null;

	}
	
	
}
