/*
 * One device: posSn, posId, type and bound phone number, all as Strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

public class OwnDeviceVO {

    public String posSn;
    public String posId;
    public String type;
    public String bindPhoneNo;
}
