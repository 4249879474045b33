/*
 * Builds an initialization request from a device serial number and an update flag: setData stores
 * both, and generateField4Data joins them as sn|updateFlag and encodes the text as bytes.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 类名：参数初始化参数
 *
 */
public class LsyRequestIshuaAPIParamInitBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String sn;

    private String updateFlag;//数据中心更新标识

    @Override
    public byte[] generateField4Data() {

        StringBuffer bf = new StringBuffer();
        // StringBuffer writes an unset field as the word null, so calling before setData yields
        // null|null; sn A1 with flag 0 yields A1|0.
        bf.append(sn).append("|").append(updateFlag);

        return bf.toString().getBytes();
    }

    /**
     * 初始化接口数据
     *
     * @param sn
     * @param updateFlag
     */
    public void setData(String sn, String updateFlag) {
        this.sn = sn;
        this.updateFlag = updateFlag;
    }

    @Override
    public String toString() {
        return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
                + updateFlag + ", field5=" + field5 + ", operatorCode="
                + operatorCode + ", loginKey=" + loginKey + ", macKey="
                + macKey + "]";
    }
}
