/*
 * One step in an unfreeze case's progress history as drawn by ThawScheduleAdapeter.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

public class ThawScheduleBean {

    public String operateTime;
    public String isAgree;
    public String operator;
    public String remark;
    /**
     * Set by the adapter while drawing: true only at position zero. toString leaves this field
     * out.
     */
    public boolean isPositionOne;

    @Override
    public String toString() {
        return "ThawScheduleBean{" +
                "operateTime='" + operateTime + '\'' +
                ", isAgree='" + isAgree + '\'' +
                ", operator='" + operator + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }


}
