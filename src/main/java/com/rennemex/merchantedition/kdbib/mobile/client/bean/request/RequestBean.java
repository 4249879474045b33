/*
 * Base for request beans that carry session fields and turn their own data into the field 4
 * payload through generateField4Data.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

public abstract class RequestBean {

    /**
     * Separator that subclasses place between values, as RequestNfcBean does.
     */
    protected static final String split = "|";
    /**
     * field5
     */
    public String field5;
    /**
     * 操作员id
     */
    public String operatorCode;
    /**
     * 会话秘钥
     */
    public String loginKey;
    /**
     * macKey
     */
    public String macKey;

    /**
     * 生成field4数据
     *
     * @return 返回byte []流
     */
    protected abstract byte[] generateField4Data();

    /**
     * This overload returns null here unless a subclass overrides it.
     */
    public byte[] generateField4Data(String data) {
        return null;
    }

}
