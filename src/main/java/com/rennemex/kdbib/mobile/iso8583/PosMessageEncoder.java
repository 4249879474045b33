/*
 * Builds an outgoing ISO 8583 request from an ExtendPayBean. The transaction type selects the
 * message type for field 0 and a fixed list of field numbers. Each field's value is read from the
 * UnionPayBean by reflection, through the getter that FieldMapping names. PosISO8583Common then
 * packs the fields and produces the bytes, passing the POS interaction on for the MAC.
 */
package com.rennemex.kdbib.mobile.iso8583;

import com.rennemex.kdbib.mobile.iso8583.utils.FieldMapping;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.iso8583.utils.TransTypeMapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PosMessageEncoder {
	private static Map<TransType, int[]> fieldsMap = new HashMap<TransType, int[]>();
	static {
		fieldsMap.put(TransType.SIGN_IN, new int[] { 11, 41, 42, 571, 572, 573, 601, 602, 603, 631 });
		fieldsMap.put(TransType.SETTLE, new int[] { 11, 12, 13, 15, 32, 41, 42, 48, 49, 601, 602, 603, 631 });
		fieldsMap.put(TransType.PURCHASE, new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 51, 52, 53, 55, 601, 602, 603, 604, 605, 631, 632, 64 });
		fieldsMap.put(TransType.SIGNATURE, new int[] { 3, 4, 11, 37, 41, 42, 55, 601, 602, 62 });
		fieldsMap.put(TransType.PURCHASE_VOID, new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 35, 37, 38, 41, 42, 49, 52, 53, 601, 602, 603, 604, 605, 611, 612 });
		fieldsMap.put(TransType.BALANCE, new int[] { 2, 3, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 52, 53, 55, 601, 602, 603, 604, 605, 631, 64 });
		fieldsMap.put(TransType.CREDIT_CARD_PAY, new int[] { 3, 4, 11, 14, 22, 23, 25, 35, 41, 42, 48, 49, 52, 53, 55, 601, 602, 603, 604, 605, 611, 64 });
		fieldsMap.put(TransType.IC_PK_PARAM_QUERY, new int[] { 41, 42, 601, 602, 603, 62, 631 });
		fieldsMap.put(TransType.IC_PK_PARAM_DOWNLOAD, new int[] { 41, 42, 601, 602, 603, 62, 631 });
		fieldsMap.put(TransType.IC_PK_PARAM_FINISH, new int[] { 41, 42, 601, 602, 603, 631 });
		
		fieldsMap.put(TransType.MOBILE_CHARGE, new int[]{2,3,4,11,14,22,23,25,26,35,37,41,42,48,49,52,53,55,601,602,64});
	}

	public static byte[] encoding(ExtendPayBean bean, InteractWithPos interact) throws Exception {
		TransType transType = bean.getTransType();
		PosISO8583Common posISO8583Common = new PosISO8583Common();
		// The bean's type must be one of the keys registered above; otherwise fields is null and
		// the loop throws NullPointerException.
		int[] fields = fieldsMap.get(transType);
		posISO8583Common.putField(0, TransTypeMapping.transTypesReq.get(transType));
		for (int f : fields) {
			String value = "";
			UnionPayBean unionPayBean = bean.getUnionPayBean();
			Class<?> clz = unionPayBean.getClass();
			Method m = null;
			String methodName = FieldMapping.fieldGetMap.get(f);
			// A field with no mapped getter keeps the empty value and is left out; reflection
			// failures are only printed, and the value then stays empty.
			if (methodName != null) {
				try {
					m = clz.getMethod(methodName);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				try {
					value = (String) m.invoke(unionPayBean);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			// Null and empty values are skipped, so only fields with content reach the message,
			// and they are added in array order.
			if (value != null && !"".equals(value))
				posISO8583Common.putField(f, value);
		}
		return posISO8583Common.Encoding(interact);

	}

}
