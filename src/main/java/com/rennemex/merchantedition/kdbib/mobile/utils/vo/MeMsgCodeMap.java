/*
 * Turns response codes into display text. It keeps eight static lookup tables, each filled from
 * string resources (plus a few literal labels) when an instance is constructed. The constructor
 * reads the failure-tip prefix first and then fills every table. A lookup goes through one of the
 * two getByCode overloads, which picks a table by CodeType and falls back to the prefix followed
 * by the code when the table has no non-empty entry. String-keyed tables serve BALANCE, CCPB, RCG,
 * TRANS, LT and ORDER_STATUS, while the integer-keyed ST and NL tables are reached only through
 * the Integer overload.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

import android.content.Context;
import android.text.TextUtils;

import com.rennemex.kdbib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误代码集合
 */
public class MeMsgCodeMap {

	/**
	 * All tables are static, so every instance shares them; each construction puts the same keys
	 * again, replacing the values with strings read from the newest Context.
	 */
	private static final Map<String, String> errorCodeBalance = new HashMap<String, String>();
	private static final HashMap<String, String> errorCodeCCPB = new HashMap<String, String>();
	/**
	 * Keyed by Integer, so only the Integer overload of getByCode can reach this table and the ST
	 * one.
	 */
	private static final Map<Integer, String> errorCodeNL = new HashMap<Integer, String>();
	private static final HashMap<String, String> errorCodeRCG = new HashMap<String, String>();
	private static final Map<Integer, String> errorCodeST = new HashMap<Integer, String>();
	private static final Map<String, String> errorCodeTrans = new HashMap<String, String>();
	private static final Map<String, String> errorCodeLT = new HashMap<String, String>();
	private static final Map<String, String> orderStatusMap = new HashMap<String, String>();
	/**
	 * Prefix for every fallback message; it is static and reassigned by each constructor call, so
	 * it follows the last Context used, and until the first construction it is null, which would
	 * make a fallback read "null" followed by the code.
	 */
	private static String errTips;

	
	/**
	 * Must run at least once before any lookup, because the tables start empty; errTips is set
	 * before the fillers run, though none of them reads it.
	 */
	public MeMsgCodeMap(Context context) {
		errTips = context.getString(R.string.td_fail_code_title);
		errorCodeBalance(context);
		errorCodeCCPB(context);
		errorCodeNL(context);
		errorCodeRCG(context);
		errorCodeST(context);
		errorCodeTrans(context);
		errorCodeLT(context);
		orderStatusCode(context);
	}

	/**
	 * Shares codes 38, 54, 55, 75 and 96 with the TRANS table, but for 55 it uses a different
	 * resource (error_code_55_1), so the text returned for "55" depends on the CodeType passed.
	 */
	private void errorCodeBalance(Context context){
		errorCodeBalance.put("38", context.getString(R.string.error_code_38));
		errorCodeBalance.put("54", context.getString(R.string.error_code_54));
		errorCodeBalance.put("55", context.getString(R.string.error_code_55_1));
		errorCodeBalance.put("75", context.getString(R.string.error_code_75));
		errorCodeBalance.put("96", context.getString(R.string.error_code_96));
	}
	
	/**
	 * Keys mix digits and letters (for example "E4" or "CM") and keep leading zeros such as "05",
	 * so callers must pass the code exactly as received.
	 */
	private void errorCodeCCPB(Context context){
		errorCodeCCPB.put("13", context.getString(R.string.ccpb_error_code_13));
		errorCodeCCPB.put("14", context.getString(R.string.ccpb_error_code_14));
		errorCodeCCPB.put("51", context.getString(R.string.ccpb_error_code_51));
		errorCodeCCPB.put("54", context.getString(R.string.ccpb_error_code_54));
		errorCodeCCPB.put("55", context.getString(R.string.ccpb_error_code_55));
		errorCodeCCPB.put("61", context.getString(R.string.ccpb_error_code_61));
		errorCodeCCPB.put("62", context.getString(R.string.ccpb_error_code_62));
		errorCodeCCPB.put("64", context.getString(R.string.ccpb_error_code_64));
		errorCodeCCPB.put("E4", context.getString(R.string.ccpb_error_code_E4));
		errorCodeCCPB.put("E5", context.getString(R.string.ccpb_error_code_E5));
		errorCodeCCPB.put("E7", context.getString(R.string.ccpb_error_code_E7));
		errorCodeCCPB.put("CE", context.getString(R.string.ccpb_error_code_CE));
		errorCodeCCPB.put("CM", context.getString(R.string.ccpb_error_code_CM));
		errorCodeCCPB.put("98", context.getString(R.string.ccpb_error_code_98));
		errorCodeCCPB.put("T2", context.getString(R.string.ccpb_error_code_T2));
		errorCodeCCPB.put("05", context.getString(R.string.ccpb_error_code_05));
		errorCodeCCPB.put("45", context.getString(R.string.ccpb_error_code_45));

	}
	/**
	 * Numbers are grouped by thousands (1-8, 1001-1002, 2001-2003, 3001-3002, 4002-4008,
	 * 9001-9002); any number not listed, such as 4001, falls back to errTips followed by that
	 * number.
	 */
	private void errorCodeNL(Context context){
		errorCodeNL.put(1, context.getString(R.string.nl_err_1));
		errorCodeNL.put(2, context.getString(R.string.nl_err_2));
		errorCodeNL.put(3, context.getString(R.string.nl_err_3));
		errorCodeNL.put(4, context.getString(R.string.nl_err_4));
		errorCodeNL.put(5, context.getString(R.string.nl_err_5));
		errorCodeNL.put(6, context.getString(R.string.nl_err_6));
		errorCodeNL.put(7, context.getString(R.string.nl_err_7));
		errorCodeNL.put(8, context.getString(R.string.nl_err_8));
		errorCodeNL.put(1001, context.getString(R.string.nl_err_1001));
		errorCodeNL.put(1002, context.getString(R.string.nl_err_1002));
		errorCodeNL.put(2001, context.getString(R.string.nl_err_2001));
		errorCodeNL.put(2002, context.getString(R.string.nl_err_2002));
		errorCodeNL.put(2003, context.getString(R.string.nl_err_2003));
		errorCodeNL.put(3001, context.getString(R.string.nl_err_3001));
		errorCodeNL.put(3002, context.getString(R.string.nl_err_3002));
		errorCodeNL.put(4002, context.getString(R.string.nl_err_4002));
		errorCodeNL.put(4003, context.getString(R.string.nl_err_4003));
		errorCodeNL.put(4004, context.getString(R.string.nl_err_4004));
		errorCodeNL.put(4005, context.getString(R.string.nl_err_4005));
		errorCodeNL.put(4006, context.getString(R.string.nl_err_4006));
		errorCodeNL.put(4007, context.getString(R.string.nl_err_4007));
		errorCodeNL.put(4008, context.getString(R.string.nl_err_4008));
		errorCodeNL.put(9001, context.getString(R.string.nl_err_9001));
		errorCodeNL.put(9002, context.getString(R.string.nl_err_9002));


	}

	private void errorCodeRCG(Context context){
		// Reuses the CCPB resources for 51 and 55, so editing those strings changes both tables.
		errorCodeRCG.put("51", context.getString(R.string.ccpb_error_code_51));
		errorCodeRCG.put("55", context.getString(R.string.ccpb_error_code_55));

		errorCodeRCG.put("F4", context.getString(R.string.rcg_err_F4));
		errorCodeRCG.put("CS", context.getString(R.string.rcg_err_CS));
	}
	
	/**
	 * Keys are written in hex but stored as plain ints, so getByCode(10, ST) returns the 0x0A
	 * text; 0x0D (13) has no entry, and because the fallback prints the decimal form it yields
	 * errTips + "13".
	 */
	private void errorCodeST(Context context){
		errorCodeST.put(0x01, context.getString(R.string.st_err_01));
		errorCodeST.put(0x02, context.getString(R.string.st_err_02));
		errorCodeST.put(0x03, context.getString(R.string.st_err_03));
		errorCodeST.put(0x04, context.getString(R.string.st_err_04));
		errorCodeST.put(0x05, context.getString(R.string.st_err_05));
		errorCodeST.put(0x06, context.getString(R.string.st_err_06));
		errorCodeST.put(0x07, context.getString(R.string.st_err_07));
		errorCodeST.put(0x08, context.getString(R.string.st_err_08));
		errorCodeST.put(0x09, context.getString(R.string.st_err_09));
		errorCodeST.put(0x0A, context.getString(R.string.st_err_0A));
		errorCodeST.put(0x0B, context.getString(R.string.st_err_0B));
		errorCodeST.put(0x0C, context.getString(R.string.st_err_0C));
		errorCodeST.put(0x0E, context.getString(R.string.st_err_0E));
		errorCodeST.put(0x0F, context.getString(R.string.st_err_0F));
	}
	
	private void errorCodeTrans(Context context){
		// 交易基本的错误代码
		errorCodeTrans.put("03", context.getString(R.string.error_code_03));
		errorCodeTrans.put("13", context.getString(R.string.error_code_13));
		errorCodeTrans.put("15", context.getString(R.string.error_code_15));
		errorCodeTrans.put("31", context.getString(R.string.error_code_31));
		errorCodeTrans.put("38", context.getString(R.string.error_code_38));
		errorCodeTrans.put("51", context.getString(R.string.error_code_51));
		errorCodeTrans.put("54", context.getString(R.string.error_code_54));
		errorCodeTrans.put("55", context.getString(R.string.error_code_55));
		errorCodeTrans.put("56", context.getString(R.string.error_code_56));
		errorCodeTrans.put("57", context.getString(R.string.error_code_57));
		errorCodeTrans.put("58", context.getString(R.string.error_code_58));
		errorCodeTrans.put("61", context.getString(R.string.error_code_61));
		errorCodeTrans.put("65", context.getString(R.string.error_code_65));
		errorCodeTrans.put("68", context.getString(R.string.error_code_68));
		errorCodeTrans.put("75", context.getString(R.string.error_code_75));
		errorCodeTrans.put("77", context.getString(R.string.error_code_77));
		errorCodeTrans.put("99", context.getString(R.string.error_code_99));
		errorCodeTrans.put("A0", context.getString(R.string.error_code_A0));
	}
	
	private void errorCodeLT(Context context){
		// 刷卡的时候的错误信息
		errorCodeLT.put("01", context.getString(R.string.err_01));
		errorCodeLT.put("02", context.getString(R.string.err_02));
		errorCodeLT.put("03", context.getString(R.string.err_03));
		errorCodeLT.put("04", context.getString(R.string.err_04));
		errorCodeLT.put("05", context.getString(R.string.err_05));
		errorCodeLT.put("06", context.getString(R.string.err_06));
		errorCodeLT.put("07", context.getString(R.string.err_07));
		errorCodeLT.put("08", context.getString(R.string.err_08));
		errorCodeLT.put("09", context.getString(R.string.err_09));
		errorCodeLT.put("10", context.getString(R.string.err_10));
		errorCodeLT.put("11", context.getString(R.string.err_11));
		errorCodeLT.put("12", context.getString(R.string.err_12));
		errorCodeLT.put("13", context.getString(R.string.err_13));
		errorCodeLT.put("14", context.getString(R.string.err_14));
		errorCodeLT.put("15", context.getString(R.string.err_15));
		errorCodeLT.put("16", context.getString(R.string.err_16));
		errorCodeLT.put("17", context.getString(R.string.err_17));
		errorCodeLT.put("19", context.getString(R.string.err_19));
		errorCodeLT.put("20", context.getString(R.string.err_20));
		errorCodeLT.put("21", context.getString(R.string.err_21));
		errorCodeLT.put("22", context.getString(R.string.err_22));
		errorCodeLT.put("23", context.getString(R.string.err_23));
		errorCodeLT.put("24", context.getString(R.string.err_24));
		errorCodeLT.put("25", context.getString(R.string.err_25));
		errorCodeLT.put("26", context.getString(R.string.err_26));
		errorCodeLT.put("27", context.getString(R.string.err_27));
		errorCodeLT.put("28", context.getString(R.string.err_28));
		errorCodeLT.put("51", context.getString(R.string.err_51));
		errorCodeLT.put("52", context.getString(R.string.err_52));
		errorCodeLT.put("53", context.getString(R.string.err_53));
		errorCodeLT.put("54", context.getString(R.string.err_54));
		errorCodeLT.put("55", context.getString(R.string.err_55));
		errorCodeLT.put("56", context.getString(R.string.err_56));
		errorCodeLT.put("57", context.getString(R.string.err_57));
		errorCodeLT.put("58", context.getString(R.string.err_58));
		errorCodeLT.put("60", context.getString(R.string.err_60));
		errorCodeLT.put("99", context.getString(R.string.err_99));
		errorCodeLT.put("106", context.getString(R.string.err_106));
		errorCodeLT.put("107", context.getString(R.string.err_107));
		errorCodeLT.put("114", context.getString(R.string.err_114));
		errorCodeLT.put("117", context.getString(R.string.err_117));
		errorCodeLT.put("130", context.getString(R.string.err_130));
		errorCodeLT.put("131", context.getString(R.string.err_131));
		errorCodeLT.put("133", context.getString(R.string.err_133));

		// A word key stored beside the numeric codes; callers must pass the exact string
		// "waitForSync" to reach it.
		errorCodeLT.put("waitForSync", context.getString(R.string.td_signpic_err));
	}

	/**
	 * Status, settlement, transaction-type and card-type labels all share one map, so each key
	 * must be unique across the four groups, since a later put with the same key overwrites the
	 * earlier text.
	 */
	private void orderStatusCode(Context context){
		// 订单、结算、交易类型及卡类型的显示文字
		orderStatusMap.put("SETTLED", "成    功");
		orderStatusMap.put("SUCCESS", "成    功");
		orderStatusMap.put("INIT", "未    付");
		orderStatusMap.put("TRADED", "待支付");
		orderStatusMap.put("REPEAL", "撤    销");
		orderStatusMap.put("REVERSALED", "冲    正");
		orderStatusMap.put("PURCHASE", "消    费");

		orderStatusMap.put("AUTHORIZED", context.getString(R.string.order_type_map_authorized));
		orderStatusMap.put("Y", context.getString(R.string.order_type_map_y));
		orderStatusMap.put("N", context.getString(R.string.order_type_map_n));

		orderStatusMap.put("WAIT", context.getString(R.string.settle_type_map_wait));
		orderStatusMap.put("UNDERWAY", context.getString(R.string.settle_type_map_underway));
		orderStatusMap.put("FAIL", context.getString(R.string.settle_type_map_fail));
		orderStatusMap.put("SUSPEND", context.getString(R.string.settle_type_map_suspend));

		orderStatusMap.put("PRE_AUTH", context.getString(R.string.trans_type_map_pre_auth));
		orderStatusMap.put("SPECIFY_QUANCUN", context.getString(R.string.trans_type_map_specify_quancun));
		orderStatusMap.put("NOT_SPECIFY_QUANCUN", context.getString(R.string.trans_type_map_not_specify_quancun));
		orderStatusMap.put("CASH_RECHARGE_QUNCUN", context.getString(R.string.trans_type_map_cash_recharge_quncun));
		orderStatusMap.put("OFFLINE_PURCHASE", context.getString(R.string.trans_type_map_offline_purchase));

		orderStatusMap.put("DEBIT_CARD", context.getString(R.string.card_type_map_debit_card));
		orderStatusMap.put("CREDIT_CARD", context.getString(R.string.card_type_map_credit_card));
		orderStatusMap.put("PREPAID_CARD", context.getString(R.string.card_type_map_prepaid_card));
		orderStatusMap.put("SEMI_CREDIT_CARD", context.getString(R.string.card_type_map_semi_credit_card));
		orderStatusMap.put("SM_PURCHASE", context.getString(R.string.card_type_map_weixin));
		
	}

	/**
	 * Picks the table by comparing type with each string-keyed CodeType; ST, NL or a null type
	 * match none, so result stays "" and the fallback applies. A missing key makes HashMap.get
	 * return null, which TextUtils.isEmpty treats like "", so getByCode("ZZ", TRANS) gives errTips
	 * + "ZZ" and a null code gives errTips + "null". An unknown ORDER_STATUS value also gets the
	 * failure prefix.
	 */
	public String getByCode(String code, CodeType type){
		String result = "";
		if(type == CodeType.BALANCE){
			result = errorCodeBalance.get(code);
		}else if(type == CodeType.CCPB){
			result = errorCodeCCPB.get(code);
		}else if(type == CodeType.RCG){
			result = errorCodeRCG.get(code);
		}else if(type == CodeType.TRANS){
			result = errorCodeTrans.get(code);
		}else if(type == CodeType.LT){
			result = errorCodeLT.get(code);
		} else if(type == CodeType.ORDER_STATUS){
			result = orderStatusMap.get(code);
		}

		// An entry whose resource string is empty is replaced by the fallback too, not only a
		// missing key.
		if(TextUtils.isEmpty(result)){
			result = errTips + code;
		}
		return result;
	}
	
	/**
	 * Handles only ST and NL; unlike the String overload, any other type returns "" with no
	 * fallback prefix. For a listed key, getByCode(1001, NL) returns the nl_err_1001 text, and for
	 * an unlisted one, getByCode(4001, NL) returns errTips + "4001".
	 */
	public String getByCode(Integer code, CodeType type){
		String result = "";
		if(type == CodeType.ST){
			// Integer keys match by value through equals, so any boxed int with a listed value
			// finds its entry, while a null code finds nothing and becomes errTips + "null".
			result = errorCodeST.get(code);
			if(TextUtils.isEmpty(result)){
				result = errTips + code;
			}
		}else if(type == CodeType.NL){
			result = errorCodeNL.get(code);
			if(TextUtils.isEmpty(result)){
				result = errTips + code;
			}
		}
		return result;
	}
}
