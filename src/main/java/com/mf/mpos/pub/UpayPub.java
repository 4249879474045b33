/*
 * Translates between enum values and the single-byte codes exchanged with the EMV kernel. Two
 * methods map a received byte to a result or key-load status enum, and one maps a transaction type
 * to the byte code sent out. Each is a stateless switch with a fallback for unlisted inputs.
 */
package com.mf.mpos.pub;

public class UpayPub {
	/**
	 * Codes outside -2..3 fall through to REJECT, the same as code 2, so an unknown kernel result
	 * is never reported as success.
	 */
	public static CommEnum.STARTEMVRESULT convertStartEmvResult(byte result) {
		CommEnum.STARTEMVRESULT ret = CommEnum.STARTEMVRESULT.REJECT;
		switch (result) {
		case -1:
			ret = CommEnum.STARTEMVRESULT.FAIL;
			break;
		case -2:
			ret = CommEnum.STARTEMVRESULT.FALLBACK;
			break;
		case 0:
			ret = CommEnum.STARTEMVRESULT.SUCC;
			break;
		case 1:
			ret = CommEnum.STARTEMVRESULT.ACCEPT;
			break;
		case 2:
			ret = CommEnum.STARTEMVRESULT.REJECT;
			break;
		case 3:
			ret = CommEnum.STARTEMVRESULT.ONLINE;
			break;

		default:
			ret = CommEnum.STARTEMVRESULT.REJECT;

		}
		return ret;
	}

	public static byte get_emv_trans_type(CommEnum.TRANSTYPE trans_type) {
		// Unlisted transaction types break out at the default and return this -103 value
		// unchanged; several distinct types share codes such as 0 and 49.
		byte pbTransType = -103;
		switch (trans_type) {
		case FUNC_SALE:
			pbTransType = 0;
			break;
		case FUNC_PREAUTH:
			pbTransType = 3;
			break;

		case FUNC_EC_PURCHASE:
			pbTransType = 0;
			break;

		case FUNC_BALANCE:
			pbTransType = 49;
			break;

		case FUNC_QPBOC:
			pbTransType = 0;
			break;
		case FUNC_PBOC_LOG:
			pbTransType = 10;
			break;
		case FUNC_LOAD_LOG:
			pbTransType = 11;
			break;

		case FUNC_EC_BALANCE:
			pbTransType = 103;
			break;

		case FUNC_EC_LOAD:
			pbTransType = 96;
			break;

		case FUNC_EC_LOAD_CASH:// 电子现金圈存现金

			pbTransType = 99;
			break;
		case FUNC_EC_VOID_LOAD_CASH:
			pbTransType = 23;
			break;
		case FUNC_EC_NOT_BIND_IN:// *圈存非指定账户：

		case FUNC_EC_NOT_BIND_OUT:// *消费非指定账号：
			pbTransType = 98;
			break;
		case FUNC_BONUS_IIS_SALE:
		case FUNC_BONUS_ALLIANCE:
		case FUNC_INSTALMENT:

			pbTransType = 0;
			break;
		case FUNC_ALLIANCE_BALANCE:
			pbTransType = 49;
			break;
		default:
			break;
		}
		return (pbTransType);
	}

	public static CommEnum.POSSTATUS convertPosStatus(byte result) {
		// Code -1 and any code other than 0, 1 or 2 both yield DEFAULT.
		CommEnum.POSSTATUS ret = CommEnum.POSSTATUS.DEFAULT;
		switch (result) {
		case -1:
			ret = CommEnum.POSSTATUS.DEFAULT; // 不清楚状态
			break;
		case 0:
			ret = CommEnum.POSSTATUS.WORKKEYLOAD;
			break;
		case 1:
			ret = CommEnum.POSSTATUS.MAINKEYLOAD; // 主密钥已经装载
			break;
		case 2:
			ret = CommEnum.POSSTATUS.KEKLOAD; // 需要装载密钥加密密钥
			break;
		default:
			ret = CommEnum.POSSTATUS.DEFAULT;
		}
		return ret;
	}
}
