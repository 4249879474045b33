/*
 * Builds a parameter initialization request from a terminal serial number and a data update flag,
 * sent in field 4 as sn|updateFlag.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 类名：参数初始化参数
 *
 */
public class RequestIshuaAPIParamInitBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    /**
     * 机具sn号
     */
    private String sn;

    /**
     * 数据更新标识
     */
    private String updateFlag;

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // Both values are appended as they are, so sn S9 with flag 1 gives S9|1 and unset values
        // give null|null; the bytes use the platform default charset.
        bf.append(sn).append("|").append(updateFlag);

        return bf.toString().getBytes();
    }

    /**
     * 初始化接口数据
     *
     * @param sn         机具sn号
     * @param updateFlag 数据更新标识
     */
    public void setData(String sn, String updateFlag) {
        this.sn = sn;
        this.updateFlag = updateFlag;
    }

    @Override
    public String toString() {
        return "RequestUpdateParamBean [sn=" + sn + ", updateFlag=" + updateFlag + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
    }
}
