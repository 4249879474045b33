/*
 * Data record for one unfreeze case as listed by ThawAdapeter. caption and caseCreateTime fill the
 * row, custRiskStatus selects its buttons, and processInstanceId, code, needMinImage and
 * needMaxImage are forwarded as extras to the next screen. toString prints every field.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

public class ThawBean {
    public String processInstanceId;
    public String code;
    public String accountStatus;
    public String caseCreateTime;
    public String caption;
    public String needData;
    public String needMinImage;
    public String needMaxImage;
    public String custRiskStatus;

    @Override
    public String toString() {
        return "ThawBean{" +
                "processInstanceId='" + processInstanceId + '\'' +
                ", code='" + code + '\'' +
                ", accountStatus='" + accountStatus + '\'' +
                ", caseCreateTime='" + caseCreateTime + '\'' +
                ", caption='" + caption + '\'' +
                ", needData='" + needData + '\'' +
                ", needMinImage='" + needMinImage + '\'' +
                ", needMaxImage='" + needMaxImage + '\'' +
                ", custRiskStatus='" + custRiskStatus + '\'' +
                '}';
    }
}
