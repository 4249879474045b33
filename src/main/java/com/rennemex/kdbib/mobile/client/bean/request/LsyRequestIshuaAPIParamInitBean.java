/*
 * Builds the payload for a parameter setup call from a device serial number and an update flag.
 * The caller sets both values through setData. generateField4Data then joins them with the
 * inherited split separator and encodes the text as bytes.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class LsyRequestIshuaAPIParamInitBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
    private String sn =null;
    private String updateFlag =null;
    public LsyRequestIshuaAPIParamInitBean() {
    }

    @Override
    public byte[] generateField4Data() {
        StringBuffer body = new StringBuffer();
        // A null field is appended as the text "null". If setData has not been called, the payload
        // is "null", the separator, then "null".
        body.append(sn).append(split).append(updateFlag);
        return body.toString().getBytes();
    }

    public void setData(String sn,String updateFlag) {
        this.sn = sn;
        this.updateFlag=updateFlag;
    }

    @Override
    public String toString() {
        return "RequestUpdateParamBean [sn=" + sn + ", updateFlag=" + updateFlag +  ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
    }
}
