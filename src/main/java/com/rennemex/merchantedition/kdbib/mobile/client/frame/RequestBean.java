package com.rennemex.merchantedition.kdbib.mobile.client.frame;

/**
 * 
 * 请求中需要组包的属性字段
 * 切记：只扔需要字段，在生成报文时如有null的字段视为无此字段，将不打包该字段
 */
public abstract class RequestBean {

	/** 5域 手机MAC地址 Y */
	public String field5;

	/** 3域 用户登录key */
	public String loginKey;
	
	/** 2域 操作员编号 */
	public String operatorCode;
	
	/** 用于计算mac的key */
	public String macKey;

	/** 分隔符 */
	protected static final String split = "|";
	
	/**
	 * 不同交易将使用不同的业务数据
	 * 
	 * @param field4Splict
	 *            ；有些情况下需要将4域的内容改动，不同的地方需要compose时的field4Splict来进行不同处理。
	 *            一般情况无需改动，直接调用无参的generateField4Data方法。
	 *            并且field4Splict 为null时调用无参的generateField4Data()
	 * 
	 * @return
	 */
	protected abstract byte[] generateField4Data();
	
	/**
	 * Returns null by default. Subclasses that build field 4 differently for a given field4Splict
	 * override this.
	 */
	public byte[] generateField4Data(String field4Splict){
		return null;
	}
}
