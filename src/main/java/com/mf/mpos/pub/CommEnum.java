/*
 * Collects integer result codes and nested enums that turn card-reading, key, MAC, EMV and
 * firmware-update options into byte values and display texts. Most enums keep a fixed int in a
 * private field set by their constructor and hand it out through toByte. The cast to byte keeps
 * only the low eight bits and reads them as a signed Java byte. Enums without such a field depend
 * on declaration order instead. Several enums give Chinese labels through toDisplayName and fall
 * back to the constant name or an empty string.
 */
package com.mf.mpos.pub;

public class CommEnum {
	
	public final static int RESULT_OK = 0x3030;
	
	public final static int RESULT_CMD_NOT_SUPPORT = 0x3031;
	
	public final static int RESULT_PARAMS = 0x3032;
	
	public final static int RESULT_DATALEN = 0x3033;
	
	public final static int RESULT_CHECKLRC = 0x3035;
	
	/**
	 * RESULT_PARSE_DATA and RESULT_FRAME share one value, so a switch over these ints can list
	 * only one of them as a case label.
	 */
	public final static int RESULT_PARSE_DATA = 0x3034;
	
	public final static int RESULT_FRAME = 0x3034;
	
	public final static int RESULT_OTHER_ERRORS = 0x3036;
	
	public final static int RESULT_TIMEOUT = 0x3037;
	
	public final static int RESULT_STATUS = 0x3038;

	public enum COMMRET {
		NOERROR, CMDNOTSUPPORT, PARAMSERR, DATALENERR, PARSEDATAERR, LRCDATAERR, OTHERERR, TIMEOUT, STATUS, CONNFAIL, CONNDISCONNECT, CANCEL;

		/**
		 * Only five constants get a Chinese label; every other constant returns its own name, e.g.
		 * PARAMSERR yields "PARAMSERR".
		 */
		public String toDisplayName() {
			if (this == COMMRET.CANCEL)
				return "已取消";
			else if (this == COMMRET.CMDNOTSUPPORT)
				return "命令不支持";
			else if (this == COMMRET.CONNDISCONNECT)
				return "设备未连接";
			else if (this == COMMRET.CONNFAIL)
				return "连接失败";
			else if (this == COMMRET.TIMEOUT)
				return "接收超时";
			return this.name();
		}
	}

	public enum SWIPECARDTYPE {
		USERCACEL, MAGCARD, ICCARD, RFID, FORCEIC, TIMEOVER, CHECKERR;
		/**
		 * All seven constants have a label here, so the trailing return of name() is reached only
		 * if a constant is added without a matching branch.
		 */
		public String toDisplayName() {
			if (this == USERCACEL)
				return "用户取消";
			else if (this == MAGCARD)
				return "磁条卡";
			else if (this == ICCARD)
				return "IC卡";
			else if (this == RFID)
				return "RIID卡";
			else if (this == FORCEIC)
				return "强制使用IC卡";
			else if (this == TIMEOVER)
				return "超时";
			else if (this == CHECKERR)
				return "校验错误";
			return this.name();
		}
	}

	public enum STARTEMVRESULT {
		SUCC, ACCEPT, REJECT, ONLINE, FAIL, FALLBACK
	}

	public enum CONNECTMODE {
		BLUETOOTH, AUDIO
	}

	public enum EMVEXECTYPE {
		FULL(6), // 完整流程
		PART(1); // 简单流程
		private int m_type;

		private EMVEXECTYPE(int type) {
			m_type = type;
		}

		/**
		 * FULL yields 6 and PART yields 1; the int field is the only link to the byte, so
		 * reordering constants leaves it unchanged.
		 */
		public byte toByte() {
			return (byte) m_type;
		}
	}

	public enum EMVDEALONLINERSP {
		SUCC(1), // 交易成功
		GAC2_AAC(2), // 交易失败
		GOTOONLINE(3), // 交易请求联机（上送金融后台）
		REJECT(4), // 交易拒绝
		GOTOSTRIPE(254), // 转到刷卡处理
		FAIL(255); // 其他错误

		private int m_result;

		private EMVDEALONLINERSP(int result) {
			m_result = result;
		}

		/**
		 * Values above 127 come out negative: GOTOSTRIPE gives (byte) -2 and FAIL gives (byte) -1,
		 * so a caller comparing a received byte with 254 or 255 must mask it with 0xFF first.
		 */
		public byte toByte() {
			return (byte) m_result;
		}
	}

	/**
	 * The codes form bit combinations of MAGCARD(1), IC(2) and RFID(4): COMBINED is 1|2, MAG_RFID
	 * is 1|4, IC_RFID is 2|4 and MAG_IC_RFID is 1|2|4 = 7.
	 */
	public enum OPENCARDTYPE {
		MAGCARD(1), // 磁条卡
		IC(2), // IC卡
		COMBINED(3), // 复合卡
		RFID(4), // RFID卡
		MAG_RFID(5),
		IC_RFID(6),
		MAG_IC_RFID(7);
		private int m_type;

		private OPENCARDTYPE(int type) {
			m_type = type;
		}

		public byte toByte() {
			return (byte) m_type;
		}
	}

	public enum POWERACTION {
		POWEROFF(1),
		SUSPEND(2);
		private int m_action;

		private POWERACTION(int action) {
			m_action = action;
		}

		public byte toByte() {
			return (byte) m_action;
		}
	}

	public enum POSKEYTYPE {
		OK(0),
		CANCEL(6);
		private int m_key;

		private POSKEYTYPE(int key) {
			m_key = key;
		}

		public byte toByte() {
			return (byte) m_key;
		}
	}

	/**
	 * TRACK2(2) and TRACK3(4) combine to COMBINED(6), and each _N variant adds 16 to its partner,
	 * e.g. TRACK2_N is 2 + 16 = 18.
	 */
	public enum READCARDTRACK {
		TRACK2(2), // 二磁道
		TRACK3(4), // 三磁道
		COMBINED(6), // 复合卡
		TRACK2_N(18), // 强制使用主控的读卡器
		TRACK3_N(20), // 强制使用主控的读卡器
		COMBINED_N(22); // 强制使用主控的读卡器
		private int m_track;

		private READCARDTRACK(int track) {
			m_track = track;
		}

		public byte toByte() {
			return (byte) m_track;
		}
	}

	public enum PANMASK {
		NOMASK(0), // 不做掩盖
		MASK(1); // 做掩盖
		private int m_mask;

		private PANMASK(int mask) {
			m_mask = mask;
		}

		public byte toByte() {
			return (byte) m_mask;
		}
	}

	public enum KEKTYPE {
		SIGNALE(1), // 单倍
		DOUBLE(2); // 双倍
		private int m_kekType;

		private KEKTYPE(int kekType) {
			m_kekType = kekType;
		}

		public byte toByte() {
			return (byte) m_kekType;
		}
	}

	public enum MAINKEYTYPE {
		SIGNALE(1), // 单倍
		DOUBLE(2); // 双倍
		private int m_mainKeyLen;

		private MAINKEYTYPE(int mainKeyLen) {
			m_mainKeyLen = mainKeyLen;
		}

		public byte toByte() {
			return (byte) m_mainKeyLen;
		}
	}

	/**
	 * Each constant's code equals the digit in its name, covering ten slots from 0 to 9.
	 */
	public enum KEYINDEX {
		INDEX0(0), // 密钥索引为0
		INDEX1(1), // 密钥索引为1
		INDEX2(2), // 密钥索引为2
		INDEX3(3), // 密钥索引为3
		INDEX4(4), // 密钥索引为4
		INDEX5(5), // 密钥索引为5
		INDEX6(6), // 密钥索引为6
		INDEX7(7), // 密钥索引为7
		INDEX8(8), // 密钥索引为8
		INDEX9(9); // 密钥索引为9
		private int m_key;

		private KEYINDEX(int key) {
			m_key = key;
		}

		public byte toByte() {
			return (byte) m_key;
		}
	}

	/**
	 * DEFAULT(255) is returned by toByte as (byte) -1, while the other three codes stay between 0
	 * and 2.
	 */
	public enum POSSTATUS {
		WORKKEYLOAD(0), // 工作密钥已经下载
		MAINKEYLOAD(1), // 主密钥未下载
		KEKLOAD(2), // KEK未下载
		DEFAULT(255); // 缺省密钥已经注入
		private int m_status;

		private POSSTATUS(int status) {
			m_status = status;
		}

		public byte toByte() {
			return (byte) m_status;
		}
	}

	public enum WORKKEYTYPE {
		SIGNALE(1), // 单倍
		DOUBLE(2), // 双倍
		DOUBLEMAG(3);

		private int m_workKeyType;

		private WORKKEYTYPE(int workKeyType) {
			m_workKeyType = workKeyType;
		}

		public byte toByte() {
			return (byte) m_workKeyType;
		}
	}

	/**
	 * The codes run from 0 to 4 in declaration order, but they are set explicitly, so inserting a
	 * constant in the middle must not shift them.
	 */
	public enum MAINKEYENCRYPT {
		KEK(0), // KEK
		MAINKEY(1), // 主密钥
		PLAINTEXT(2), // 不带密钥加密
		KEK_SN(3),
		KEK_FIXED(4);

		private int m_encrypt;

		private MAINKEYENCRYPT(int encrypt) {
			m_encrypt = encrypt;
		}

		public byte toByte() {
			return (byte) m_encrypt;
		}
	}

	/**
	 * The codes jump from 2 to 10, so ordinal() is not the code for the last four constants; only
	 * toByte gives the value.
	 */
	public enum MACALG {
		UCB(0), // UCB
		X99(1), // X99
		EBC(2), // EBC
		ENCRYPTION_MAC_UPAY(10),
		ENCRYPTION_MAC_X99(11),
		ENCRYPTION_MAC_X919(12),
		ENCRYPTION_MAC_XOR(13);

		private int m_macAlg;

		private MACALG(int macAlg) {
			m_macAlg = macAlg;
		}

		public byte toByte() {
			return (byte) m_macAlg;
		}
	}

	/**
	 * No codes are stored, so each constant is identified only by its ordinal. Inserting or moving
	 * an entry renumbers everything after it. COUNTTRANSTYPECOUNT is last and its ordinal, 65,
	 * equals the number of entries before it.
	 */
	public enum TRANSTYPE {
		FUNC_BALANCE, // 余额查询
		FUNC_SALE, // 消费
		FUNC_PREAUTH, // 预授权
		FUNC_AUTHSALE, // 授权完成
		FUNC_AUTHSALEOFF, // 离线授权完成
		FUNC_AUTHSETTLE, // 授权完成清算
		FUNC_ADDTO_PREAUTH, // 追加授权
		FUNC_REFUND, // 退货
		FUNC_VOID_SALE, // 消费撤销
		FUNC_VOID_AUTHSALE, // 授权完成撤销
		FUNC_VOID_AUTHSETTLE, // 授权完成撤销 防授权完成离线通知
		FUNC_VOID_PREAUTH, // 预授权撤销
		FUNC_VOID_REFUND, // 退货撤销
		FUNC_OFFLINE,
		FUNC_ADJUST, // IPOS帐户调整
		FUNC_EP_LOAD, // IPOS帐户圈存
		FUNC_EP_PURCHASE, // IPOS帐户消费
		FUNC_CASH_EP_LOAD, // IPOS帐户现金 圈存
		FUNC_NOT_BIND_EP_LOAD, // IPOS非绑定账户圈存
		FUNC_INSTALMENT, // 分期付款
		FUNC_VOID_INSTALMENT, // 分期付款 撤销
		FUNC_BONUS_IIS_SALE, // 积分信息上送
		FUNC_VOID_BONUS_IIS_SALE, // 积分信息上送撤销
		FUNC_BONUS_ALLIANCE, // 联盟积分兑换
		FUNC_VOID_BONUS_ALLIANCE, // 联盟积分兑换 撤销
		FUNC_ALLIANCE_BALANCE, // 查询联盟积分
		FUNC_ALLIANCE_REFUND, // 联盟积分退货
		FUNC_INTEGRALSIGNIN, // 积分签到
		FUNC_QPBOC, // QPBOC
		FUNC_EC_PURCHASE, // 电子现金消费
		FUNC_EC_LOAD, // 电子现金充值
		FUNC_EC_LOAD_CASH, // 自助充值圈存交易
		FUNC_EC_NOT_BIND_OUT, // 自助圈存交易（非绑定转出）
		FUNC_EC_NOT_BIND_IN, // 自助圈存交易（非绑定转入）
		FUNC_EC_VOID_LOAD_CASH, // 自助充值圈存撤销交易
		FUNC_EC_REFUND, // 电子现金退货
		FUNC_EC_BALANCE, // 电子现金查取余额
		FUNC_APPOINTMENT_SALE, // 预约消费
		FUNC_VOID_APPOINTMENT_SALE, // 预约消费撤消
		FUNC_MAG_LOAD_CASH, // 自助充值圈存交易（磁条IPOS）
		FUNC_MAG_LOAD_ACCOUNT, // 自助充值圈存交易指定电账户
		FUNC_PHONE_SALE, // 电话消费
		FUNC_VOID_PHONE_SALE, // 电话消费撤销
		FUNC_REFUND_PHONE_SALE, // 电话消费退货
		FUNC_PHONE_PREAUTH, // 电话预授权
		FUNC_VOID_PHONE_PREAUTH, // 电话预授权撤销
		FUNC_PHONE_AUTHSALE, // 电话预授权完成
		FUNC_PHONE_AUTHSALEOFF, // 电话授权完成离线
		FUNC_VOID_PHONE_AUTHSALE, // 电话预授权完成撤销
		FUNC_PHONE_BALANCE,
		FUNC_ORDER_SALE,
		FUNC_VOID_ORDER_SALE,
		FUNC_ORDER_PREAUTH,
		FUNC_VOID_ORDER_PREAUTH,
		FUNC_ORDER_AUTHSALE,
		FUNC_VOID_ORDER_AUTHSALE,
		FUNC_ORDER_AUTHSALEOFF,
		FUNC_ORDER_REFUND,
		FUNC_EMV_SCRIPE, // 补发脚本
		FUNC_EMV_REFUND,
		FUNC_PBOC_LOG, // IC卡交易流水
		FUNC_LOAD_LOG,
		FUNC_REVERSAL,
		FUNC_TC,
		FUNC_SETTLE,
		COUNTTRANSTYPECOUNT
	};

	public enum ECASHPERMIT {
		FORBIT(0), // 禁止电子现金
		PERMIT(1); // 允许电子现金

		private int m_permit;

		private ECASHPERMIT(int permit) {
			m_permit = permit;
		}

		public byte toByte() {
			return (byte) m_permit;
		}
	}

	public enum FORCEONLINE {
		NO(0), // 不需要强制联机
		YES(1); // 需要强制联机
		private int m_force;

		private FORCEONLINE(int force) {
			m_force = force;
		}

		public byte toByte() {
			return (byte) m_force;
		}
	}

	public enum ICAIDACTION {
		CLEAR(1), // 清除终端AID信息
		ADD(2), // 增加一个AID
		DELETE(3), // 删除一个AID
		READLIST(4), // 读取AID列表
		READAPPOINT(5); // 读取指定的AID

		private int m_action;

		private ICAIDACTION(int action) {
			m_action = action;
		}

		public byte toByte() {
			return (byte) m_action;
		}
	}

	public enum ICPUBLICKEYACTION {
		CLEAR(1), // 清除终端公钥信息
		ADD(2), // 增加一个公钥
		DELETE(3), // 删除一个公钥
		READLIST(4), // 读取公钥列表
		READAPPOINT(5); // 读取指定的公钥

		private int m_action;

		private ICPUBLICKEYACTION(int action) {
			m_action = action;
		}

		public byte toByte() {
			return (byte) m_action;
		}
	}

	public enum UPDATEERRORCODE {
		CANCEL, // 用户取消
		FILENOTFOUND, // 打开升级文件失败
		OTHERERROR; // 其他异常错误
	}

	/**
	 * Wire values are ordinal plus one, so the order BEGIN, UPDATEING, END fixes the codes 1, 2
	 * and 3.
	 */
	public static enum UPDATESTATUS {
		BEGIN, // 开始升级
		UPDATEING, // 升级包分包下载中
		END; // 升级已完成

		/**
		 * Subtracts one to get an array index: byte 2 gives values()[1], which is UPDATEING. A
		 * byte of 0, a negative byte or a byte above 3 throws ArrayIndexOutOfBoundsException.
		 */
		public static UPDATESTATUS frombyte(byte status) {
			return values()[status - 1];
		}

		/**
		 * Inverse of frombyte: END has ordinal 2 and is sent as 3.
		 */
		public byte toByte() {
			return (byte) (ordinal() + 1);
		}

		public String toDisplayName() {
			switch (this) {
				case BEGIN:
					return "准备升级";
				case UPDATEING:
					return "升级中";
				case END:
					return "已完成";
			}
			// The switch has no default, so the compiler demands a return after it; every current
			// constant returns earlier.
			return "";
		}
	}

	public static enum UPDATERESCODE {
		SUCC, // 00：成功
		ERRPOR_PARAM, // 01：参数错误
		ERROR_CMD, // 02：命令失败
		ERROR_STATUS; // 03：非法命令序列

		/**
		 * Calls equals on the argument, so a null status throws NullPointerException. Only "00",
		 * "01" and "02" are matched exactly; "03" and any other text, including "0" or "1", fall
		 * through to ERROR_STATUS.
		 */
		public static UPDATERESCODE fromString(String status) {
			if (status.equals("00"))
				return SUCC;
			else if (status.equals("01"))
				return ERRPOR_PARAM;
			else if (status.equals("02"))
				return ERROR_CMD;
			else
				return ERROR_STATUS;
		}

		public String toDisplayName() {
			switch (this) {
				case SUCC:
					return "成功";
				case ERRPOR_PARAM:
					return "参数错误";
				case ERROR_CMD:
					return "命令失败";
				case ERROR_STATUS:
					return "非法命令序列";
			}
			// Reached only if a constant is added without a case; the switch covers all four
			// current constants.
			return "";
		}
	}
}
