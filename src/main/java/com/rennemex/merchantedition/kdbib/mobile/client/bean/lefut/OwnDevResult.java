/*
 * Wraps a list of OwnDeviceVO devices; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.List;

public class OwnDevResult{

    public List<OwnDeviceVO> devList;

}
