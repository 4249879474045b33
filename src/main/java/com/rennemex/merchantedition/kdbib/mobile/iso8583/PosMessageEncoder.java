/*
 * Encodes a payment request as an ISO 8583 message. A static table lists the field numbers each
 * transaction type carries. encoding() reads each field's value from the pay bean's UnionPayBean
 * by reflection, using FieldMapping to find the getter name. PosISO8583Common then builds the
 * bytes with the supplied InteractWithPos. Fields whose value comes back null or empty are left
 * out of the message.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583;

import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosISO8583Common;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.FieldMapping;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.iso8583.utils.TransTypeMapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PosMessageEncoder {

	
	/**
	 * Field numbers for each transaction type, in the order they are put; every number, including
	 * three-digit ones such as 601, is looked up in FieldMapping.fieldGetMap.
	 */
	private static Map<TransType, int[]> fieldsMap = new HashMap();
	static {
		fieldsMap.put(TransType.SIGN_IN, new int[] { 11, 41, 42, 571,572,573,601, 602,603,631 });
		fieldsMap.put(TransType.SETTLE, new int[] { 11, 12, 13, 15, 32, 41, 42,48,49, 601, 602,603, 631 });
		fieldsMap.put(TransType.PURCHASE, new int[] { 2,3,4, 11, 14, 22, 23, 25,26, 35,41,42, 49, 51,52,53,55, 601, 602,603,604,605, 631, 632,64});
		fieldsMap.put(TransType.SIGNATURE, new int[] { 3,4,11,37, 41,42, 55, 601, 602,62});
		fieldsMap.put(TransType.PURCHASE_VOID, new int[] {2,3,4, 11, 14,22, 23, 25,35,37, 38,41,42, 49,52, 53, 601, 602,603,604,605,611,612});
		fieldsMap.put(TransType.BALANCE, new int[] { 2, 3,11,14,22, 23,25,26,35,41,42,49,52, 53, 55,601, 602,603,604,605, 631,64});
		fieldsMap.put(TransType.CREDIT_CARD_PAY, new int[] { 3,4,11,14, 22, 23, 25, 35,41,42,48,49,52, 53, 55, 601,602,603,604,605,611, 64});
		// IC卡公钥参数查询
		fieldsMap.put(TransType.IC_PK_PARAM_QUERY, new int[] { 41,42,601,602,603,62,631});
		// IC卡公钥参数下载
		fieldsMap.put(TransType.IC_PK_PARAM_DOWNLOAD, new int[] { 41,42,601,602,603,62,631});
		// IC卡公钥参数下载完成
		fieldsMap.put(TransType.IC_PK_PARAM_FINISH, new int[] { 41,42,601,602,603,631});
		
		// 充值
		fieldsMap.put(TransType.MOBILE_CHARGE, new int[] { 2,3,4, 11, 14, 22, 23, 25,26, 35,37,41,42,48,49,52,53,55, 601, 602,64});
	}
	
	/**
	 * @Description: 打包类
	 * @throws Exception
	 */
	public static byte[] encoding(ExtendPayBean payBean,
			InteractWithPos interactWithPos) throws Exception {
		TransType transType = payBean.getTransType();

		PosISO8583Common posISO8583Common = new PosISO8583Common();

		// A transaction type missing from the table gives null here, and then a
		// NullPointerException on fields.length.
		int[] fields = fieldsMap.get(transType);
		// Field 0 holds the request message type for this transaction type.
		posISO8583Common.putField(0, TransTypeMapping.transTypesReq.get(transType));
		for (int i = 0; i < fields.length; i++) {
			int field = fields[i];
			//没有默认为"",因为是不能打空域的
			String value ="";
			UnionPayBean unionPayBean = payBean.getUnionPayBean();
			Class unionPayBeanClass = unionPayBean.getClass();
			// A field with no mapped getter keeps the value "" and is skipped below.
			String fieldMapGetFuction = FieldMapping.fieldGetMap.get(field);
			if(fieldMapGetFuction != null){
				Method method = null;
				try {
					method = unionPayBeanClass.getMethod(fieldMapGetFuction);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				try {
					// Errors raised by the call itself are printed and leave value as ""; the cast
					// requires the getter to return a String.
					value = (String) method.invoke(unionPayBean);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			
			// For SIGN_IN, for example, if the getter for field 11 returns "", field 11 is left
			// out and not encoded as empty.
			if(value != null && !"".equals(value)){
				posISO8583Common.putField(field, value);
			}
		}
		// PosISO8583Common packs the collected fields and receives interactWithPos; any exception
		// it throws propagates to the caller.
		return posISO8583Common.Encoding(interactWithPos);

	}

}
