/*
 * Request for parameter initialisation whose field 4 payload is the terminal serial number and
 * update flag joined by "|". setData must be called first, or both parts come out as the text
 * null.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;

public class RequestIshuaAPIParamInitBean extends RequestBean {

    //iShua终端号
    private String sn;

    //参数变更
    private String updateFlag;

    @Override
    public byte[] generateField4Data() {
        // The payload is built in the order sn, separator, updateFlag; for example, sn "A1" and
        // flag "0" give "A1|0".
        StringBuffer sb = new StringBuffer();
        sb.append(sn);
        sb.append("|");
        sb.append(updateFlag);
        // getBytes without an argument encodes with the platform default charset.
        return sb.toString().getBytes();
    }

    public void setData(String sn,String updateFlag){
        this.sn = sn;
        this.updateFlag = updateFlag;
    }

    @Override
    public String toString() {
        // The fields field5, operatorCode, loginKey and macKey printed here come from RequestBean.
        return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
                + updateFlag + ", field5=" + field5 + ", operatorCode="
                + operatorCode + ", loginKey=" + loginKey + ", macKey="
                + macKey + "]";
    }

}
