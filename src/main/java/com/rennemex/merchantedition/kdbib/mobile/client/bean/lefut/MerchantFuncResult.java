/*
 * Wraps a list of MeMerchantFuncVO entries; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.List;

/**
 *更多功能列表Result
 */
public class MerchantFuncResult{

    public List<MeMerchantFuncVO> funcList;

}
