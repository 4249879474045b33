/*
 * One order with amount, status, code, cancel flag and time; it is Serializable with no declared
 * serialVersionUID, so changing its fields changes the derived id.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.io.Serializable;

public class HqbRollinVO implements Serializable {

    public String amount;
    public String orderStatus;
    public String orderCode;
    public String allowCancel;
    public String createTime;

}
