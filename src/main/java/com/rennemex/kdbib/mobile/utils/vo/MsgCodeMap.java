/*
 * Turns result codes from several sources into text the user can read. The constructor loads
 * Android string resources into eight static lookup tables, one for each code family, and stores a
 * prefix text. The two getByCode overloads pick a table by CodeType: six families use String keys
 * and ST and NL use Integer keys. When no text is found they return the prefix followed by the raw
 * code. The tables are static, so an instance must be built before any lookup, and each new
 * instance overwrites the entries with strings from its own Context.
 */
package com.rennemex.kdbib.mobile.utils.vo;

import android.content.Context;
import android.text.TextUtils;

import com.rennemex.kdbib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * @功能描述: 业务异常返回码解析
 */
public class MsgCodeMap {
	/**
	 * Prefix put in front of unmatched codes. It is static, so the Context of the most recently
	 * built instance decides its language. It is null until the first construction, and then a
	 * fallback starts with "null".
	 */
	private static String errTips;
	private static final Map<String, String> errorCodeBalance = new HashMap<String, String>();
	private static final HashMap<String, String> errorCodeCCPB = new HashMap<String, String>();
	/**
	 * Integer-keyed like errorCodeST, so only the Integer overload of getByCode reaches it.
	 */
	private static final Map<Integer, String> errorCodeNL = new HashMap<Integer, String>();
	private static final HashMap<String, String> errorCodeRCG = new HashMap<String, String>();
	private static final Map<Integer, String> errorCodeST = new HashMap<Integer, String>();
	private static final Map<String, String> errorCodeTrans = new HashMap<String, String>();
	private static final Map<String, String> errorCodeLT = new HashMap<String, String>();
	/**
	 * Holds display words for record fields rather than error texts. Its keys range from statuses
	 * such as SUCCESS to card kinds such as DEBIT_CARD, and only CodeType.ORDER_STATUS reads it.
	 */
	private static final Map<String, String> orderStatusMap = new HashMap<String, String>();

	/**
	 * Every call re-puts the same fixed key sets, and put replaces existing values, so repeated
	 * construction never grows the maps; it only refreshes their text from ctx. The fill order
	 * does not matter because each method writes only its own table.
	 */
	public MsgCodeMap(Context ctx) {
		errTips = ctx.getString(R.string.td_fail_code_title);
		errorCodeBalance(ctx);
		errorCodeCCPB(ctx);
		errorCodeNL(ctx);
		errorCodeRCG(ctx);
		errorCodeST(ctx);
		errorCodeTrans(ctx);
		errorCodeLT(ctx);
		orderStatusCode(ctx);
	}

	/**
	 * @功能描述: 查询余额
	 */
	private void errorCodeBalance(Context ctx) {
		// Shares resources with errorCodeTrans for 38, 54 and 75, but 55 maps to error_code_55_1
		// here and to error_code_55 there. The same code can therefore show different text under
		// BALANCE and TRANS.
		errorCodeBalance.put("38", ctx.getString(R.string.error_code_38));
		errorCodeBalance.put("54", ctx.getString(R.string.error_code_54));
		errorCodeBalance.put("55", ctx.getString(R.string.error_code_55_1));
		errorCodeBalance.put("75", ctx.getString(R.string.error_code_75));
		errorCodeBalance.put("96", ctx.getString(R.string.error_code_96));
	}

	/**
	 * Keys mix digits and letters and match exactly and case-sensitively, so "e4" or "5" miss
	 * where "E4" and "05" hit.
	 */
	private void errorCodeCCPB(Context ctx) {
		errorCodeCCPB.put("13", ctx.getString(R.string.ccpb_error_code_13));
		errorCodeCCPB.put("14", ctx.getString(R.string.ccpb_error_code_14));
		errorCodeCCPB.put("51", ctx.getString(R.string.ccpb_error_code_51));
		errorCodeCCPB.put("54", ctx.getString(R.string.ccpb_error_code_54));
		errorCodeCCPB.put("55", ctx.getString(R.string.ccpb_error_code_55));
		errorCodeCCPB.put("61", ctx.getString(R.string.ccpb_error_code_61));
		errorCodeCCPB.put("62", ctx.getString(R.string.ccpb_error_code_62));
		errorCodeCCPB.put("64", ctx.getString(R.string.ccpb_error_code_64));
		errorCodeCCPB.put("E4", ctx.getString(R.string.ccpb_error_code_E4));
		errorCodeCCPB.put("E5", ctx.getString(R.string.ccpb_error_code_E5));
		errorCodeCCPB.put("E7", ctx.getString(R.string.ccpb_error_code_E7));
		errorCodeCCPB.put("CE", ctx.getString(R.string.ccpb_error_code_CE));
		errorCodeCCPB.put("CM", ctx.getString(R.string.ccpb_error_code_CM));
		errorCodeCCPB.put("98", ctx.getString(R.string.ccpb_error_code_98));
		errorCodeCCPB.put("T2", ctx.getString(R.string.ccpb_error_code_T2));
		errorCodeCCPB.put("05", ctx.getString(R.string.ccpb_error_code_05));
		errorCodeCCPB.put("45", ctx.getString(R.string.ccpb_error_code_45));
	}

	/**
	 * Keys fall in bands such as 1 to 8, 1001 to 1002 and 2001 to 2003. Gaps like 4001 are not
	 * registered and get the errTips fallback.
	 */
	private void errorCodeNL(Context ctx) {
		errorCodeNL.put(1, ctx.getString(R.string.nl_err_1));
		errorCodeNL.put(2, ctx.getString(R.string.nl_err_2));
		errorCodeNL.put(3, ctx.getString(R.string.nl_err_3));
		errorCodeNL.put(4, ctx.getString(R.string.nl_err_4));
		errorCodeNL.put(5, ctx.getString(R.string.nl_err_5));
		errorCodeNL.put(6, ctx.getString(R.string.nl_err_6));
		errorCodeNL.put(7, ctx.getString(R.string.nl_err_7));
		errorCodeNL.put(8, ctx.getString(R.string.nl_err_8));
		errorCodeNL.put(1001, ctx.getString(R.string.nl_err_1001));
		errorCodeNL.put(1002, ctx.getString(R.string.nl_err_1002));
		errorCodeNL.put(2001, ctx.getString(R.string.nl_err_2001));
		errorCodeNL.put(2002, ctx.getString(R.string.nl_err_2002));
		errorCodeNL.put(2003, ctx.getString(R.string.nl_err_2003));
		errorCodeNL.put(3001, ctx.getString(R.string.nl_err_3001));
		errorCodeNL.put(3002, ctx.getString(R.string.nl_err_3002));
		errorCodeNL.put(4002, ctx.getString(R.string.nl_err_4002));
		errorCodeNL.put(4003, ctx.getString(R.string.nl_err_4003));
		errorCodeNL.put(4004, ctx.getString(R.string.nl_err_4004));
		errorCodeNL.put(4005, ctx.getString(R.string.nl_err_4005));
		errorCodeNL.put(4006, ctx.getString(R.string.nl_err_4006));
		errorCodeNL.put(4007, ctx.getString(R.string.nl_err_4007));
		errorCodeNL.put(4008, ctx.getString(R.string.nl_err_4008));
		errorCodeNL.put(9001, ctx.getString(R.string.nl_err_9001));
		errorCodeNL.put(9002, ctx.getString(R.string.nl_err_9002));
	}

	/**
	 * Reuses the CCPB resources for 51 and 55, so editing those strings changes both families.
	 */
	private void errorCodeRCG(Context ctx) {
		errorCodeRCG.put("51", ctx.getString(R.string.ccpb_error_code_51));
		errorCodeRCG.put("55", ctx.getString(R.string.ccpb_error_code_55));
		errorCodeRCG.put("F4", ctx.getString(R.string.rcg_err_F4));
		errorCodeRCG.put("CS", ctx.getString(R.string.rcg_err_CS));
	}

	/**
	 * Keys 10 to 15 take resources with letter suffixes, and 13 is not registered, so
	 * getByCode(13, ST) yields errTips + "13".
	 */
	private void errorCodeST(Context ctx) {
		errorCodeST.put(1, ctx.getString(R.string.st_err_01));
		errorCodeST.put(2, ctx.getString(R.string.st_err_02));
		errorCodeST.put(3, ctx.getString(R.string.st_err_03));
		errorCodeST.put(4, ctx.getString(R.string.st_err_04));
		errorCodeST.put(5, ctx.getString(R.string.st_err_05));
		errorCodeST.put(6, ctx.getString(R.string.st_err_06));
		errorCodeST.put(7, ctx.getString(R.string.st_err_07));
		errorCodeST.put(8, ctx.getString(R.string.st_err_08));
		errorCodeST.put(9, ctx.getString(R.string.st_err_09));
		errorCodeST.put(10, ctx.getString(R.string.st_err_0A));
		errorCodeST.put(11, ctx.getString(R.string.st_err_0B));
		errorCodeST.put(12, ctx.getString(R.string.st_err_0C));
		errorCodeST.put(14, ctx.getString(R.string.st_err_0E));
		errorCodeST.put(15, ctx.getString(R.string.st_err_0F));
	}

	/**
	 * @功能描述: 交易异常
	 */
	private void errorCodeTrans(Context ctx) {
		errorCodeTrans.put("03", ctx.getString(R.string.error_code_03));
		errorCodeTrans.put("13", ctx.getString(R.string.error_code_13));
		errorCodeTrans.put("15", ctx.getString(R.string.error_code_15));
		errorCodeTrans.put("31", ctx.getString(R.string.error_code_31));
		errorCodeTrans.put("38", ctx.getString(R.string.error_code_38));
		errorCodeTrans.put("51", ctx.getString(R.string.error_code_51));
		errorCodeTrans.put("54", ctx.getString(R.string.error_code_54));
		errorCodeTrans.put("55", ctx.getString(R.string.error_code_55));
		errorCodeTrans.put("56", ctx.getString(R.string.error_code_56));
		errorCodeTrans.put("57", ctx.getString(R.string.error_code_57));
		errorCodeTrans.put("58", ctx.getString(R.string.error_code_58));
		errorCodeTrans.put("61", ctx.getString(R.string.error_code_61));
		errorCodeTrans.put("65", ctx.getString(R.string.error_code_65));
		errorCodeTrans.put("68", ctx.getString(R.string.error_code_68));
		errorCodeTrans.put("75", ctx.getString(R.string.error_code_75));
		errorCodeTrans.put("77", ctx.getString(R.string.error_code_77));
		errorCodeTrans.put("99", ctx.getString(R.string.error_code_99));
		errorCodeTrans.put("A0", ctx.getString(R.string.error_code_A0));
	}

	/**
	 * @功能描述: 支付控件返回信息
	 */
	private void errorCodeLT(Context ctx) {
		// Key 18 is not registered. "waitForSync" is a non-numeric key, and keys such as "106"
		// have three digits, so callers must pass the code exactly as text.
		errorCodeLT.put("01", ctx.getString(R.string.err_01));
		errorCodeLT.put("02", ctx.getString(R.string.err_02));
		errorCodeLT.put("03", ctx.getString(R.string.err_03));
		errorCodeLT.put("04", ctx.getString(R.string.err_04));
		errorCodeLT.put("05", ctx.getString(R.string.err_05));
		errorCodeLT.put("06", ctx.getString(R.string.err_06));
		errorCodeLT.put("07", ctx.getString(R.string.err_07));
		errorCodeLT.put("08", ctx.getString(R.string.err_08));
		errorCodeLT.put("09", ctx.getString(R.string.err_09));
		errorCodeLT.put("10", ctx.getString(R.string.err_10));
		errorCodeLT.put("11", ctx.getString(R.string.err_11));
		errorCodeLT.put("12", ctx.getString(R.string.err_12));
		errorCodeLT.put("13", ctx.getString(R.string.err_13));
		errorCodeLT.put("14", ctx.getString(R.string.err_14));
		errorCodeLT.put("15", ctx.getString(R.string.err_15));
		errorCodeLT.put("16", ctx.getString(R.string.err_16));
		errorCodeLT.put("17", ctx.getString(R.string.err_17));
		errorCodeLT.put("19", ctx.getString(R.string.err_19));
		errorCodeLT.put("20", ctx.getString(R.string.err_20));
		errorCodeLT.put("21", ctx.getString(R.string.err_21));
		errorCodeLT.put("22", ctx.getString(R.string.err_22));
		errorCodeLT.put("23", ctx.getString(R.string.err_23));
		errorCodeLT.put("24", ctx.getString(R.string.err_24));
		errorCodeLT.put("25", ctx.getString(R.string.err_25));
		errorCodeLT.put("26", ctx.getString(R.string.err_26));
		errorCodeLT.put("27", ctx.getString(R.string.err_27));
		errorCodeLT.put("28", ctx.getString(R.string.err_28));
		errorCodeLT.put("51", ctx.getString(R.string.err_51));
		errorCodeLT.put("52", ctx.getString(R.string.err_52));
		errorCodeLT.put("53", ctx.getString(R.string.err_53));
		errorCodeLT.put("54", ctx.getString(R.string.err_54));
		errorCodeLT.put("55", ctx.getString(R.string.err_55));
		errorCodeLT.put("56", ctx.getString(R.string.err_56));
		errorCodeLT.put("57", ctx.getString(R.string.err_57));
		errorCodeLT.put("58", ctx.getString(R.string.err_58));
		errorCodeLT.put("60", ctx.getString(R.string.err_60));
		errorCodeLT.put("99", ctx.getString(R.string.err_99));
		errorCodeLT.put("106", ctx.getString(R.string.err_106));
		errorCodeLT.put("107", ctx.getString(R.string.err_107));
		errorCodeLT.put("114", ctx.getString(R.string.err_114));
		errorCodeLT.put("117", ctx.getString(R.string.err_117));
		errorCodeLT.put("130", ctx.getString(R.string.err_130));
		errorCodeLT.put("131", ctx.getString(R.string.err_131));
		errorCodeLT.put("133", ctx.getString(R.string.err_133));
		errorCodeLT.put("waitForSync", ctx.getString(R.string.td_signpic_err));
	}

	/**
	 * @功能描述: 交易记录中的交易状态
	 */
	private void orderStatusCode(Context ctx) {
		// These first entries are literal text, not resources, so they do not follow the Context's
		// locale. The inner spaces are part of the value that is returned.
		orderStatusMap.put("SETTLED", "成    功");
		orderStatusMap.put("SUCCESS", "成    功");
		orderStatusMap.put("INIT", "未    付");
		orderStatusMap.put("TRADED", "待支付");
		orderStatusMap.put("REPEAL", "撤    销");
		orderStatusMap.put("REVERSALED", "冲    正");
		orderStatusMap.put("PURCHASE", "消    费");
		orderStatusMap.put("AUTHORIZED",
				ctx.getString(R.string.order_type_map_authorized));
		// Single-letter keys Y and N share this table with the status words, so any ORDER_STATUS
		// lookup of "Y" hits them.
		orderStatusMap.put("Y", ctx.getString(R.string.order_type_map_y));
		orderStatusMap.put("N", ctx.getString(R.string.order_type_map_n));
		orderStatusMap.put("WAIT", ctx.getString(R.string.settle_type_map_wait));
		orderStatusMap.put("UNDERWAY",
				ctx.getString(R.string.settle_type_map_underway));
		orderStatusMap.put("FAIL", ctx.getString(R.string.settle_type_map_fail));
		orderStatusMap.put("SUSPEND",
				ctx.getString(R.string.settle_type_map_suspend));
		orderStatusMap.put("PRE_AUTH",
				ctx.getString(R.string.trans_type_map_pre_auth));
		orderStatusMap.put("SPECIFY_QUANCUN",
				ctx.getString(R.string.trans_type_map_specify_quancun));
		orderStatusMap.put("NOT_SPECIFY_QUANCUN",
				ctx.getString(R.string.trans_type_map_not_specify_quancun));
		orderStatusMap.put("CASH_RECHARGE_QUNCUN",
				ctx.getString(R.string.trans_type_map_cash_recharge_quncun));
		orderStatusMap.put("OFFLINE_PURCHASE",
				ctx.getString(R.string.trans_type_map_offline_purchase));
		orderStatusMap.put("DEBIT_CARD",
				ctx.getString(R.string.card_type_map_debit_card));
		orderStatusMap.put("CREDIT_CARD",
				ctx.getString(R.string.card_type_map_credit_card));
		orderStatusMap.put("PREPAID_CARD",
				ctx.getString(R.string.card_type_map_prepaid_card));
		orderStatusMap.put("SEMI_CREDIT_CARD",
				ctx.getString(R.string.card_type_map_semi_credit_card));
		orderStatusMap.put("SM_PURCHASE",
				ctx.getString(R.string.card_type_map_weixin));
	}

	/**
	 * CodeType.ST and CodeType.NL have no branch here, so passing them leaves errInfo empty and
	 * always returns the fallback.
	 */
	public String getByCode(String code, CodeType codeType) {
		String errInfo = "";
		if (codeType == CodeType.BALANCE) {
			// 查询余额
			errInfo = errorCodeBalance.get(code);
		} else if (codeType == CodeType.CCPB) {
			errInfo = errorCodeCCPB.get(code);
		} else if (codeType == CodeType.RCG) {
			errInfo = errorCodeRCG.get(code);
		} else if (codeType == CodeType.TRANS) {
			// 交易异常
			errInfo = errorCodeTrans.get(code);
		} else if (codeType == CodeType.LT) {
			// 支付控件
			errInfo = errorCodeLT.get(code);
		} else if (codeType == CodeType.ORDER_STATUS) {
			// 交易记录中的交易状态
			errInfo = orderStatusMap.get(code);
		}
		// isEmpty covers both the null from a missed get and the "" left when no branch matched,
		// and also an empty resource string. For example, getByCode("ZZ", CodeType.CCPB) returns
		// errTips + "ZZ", and a null code gives errTips + "null".
		return TextUtils.isEmpty(errInfo) ? errTips + code : errInfo;
	}

	/**
	 * Unlike the String overload, this one returns "" with no prefix when codeType is anything
	 * other than ST or NL.
	 */
	public String getByCode(Integer code, CodeType codeType) {
		String errInfo = "";
		if (codeType == CodeType.ST) {
			errInfo = errorCodeST.get(code);
			// Integer concatenation uses its decimal form: code 13 gives errTips + "13", and a
			// null code gives errTips + "null".
			errInfo = TextUtils.isEmpty(errInfo) ? errTips + code : errInfo;
		} else if (codeType == CodeType.NL) {
			errInfo = errorCodeNL.get(code);
			errInfo = TextUtils.isEmpty(errInfo) ? errTips + code : errInfo;
		}
		return errInfo;
	}

}
