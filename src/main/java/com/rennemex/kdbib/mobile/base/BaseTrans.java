package com.rennemex.kdbib.mobile.base;

import android.os.Message;
import android.text.TextUtils;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;

import java.util.Map;

/**
 * Base of the trading screens: sends the purchase of the card that the screen read (the trade
 * state in AppContext) to the host, the reader computing the MAC through the screen's
 * InteractWithPos, and reports the outcome through exactly one of the callbacks. sendTradeData
 * blocks (socket and MAC), so the screens call it on a worker thread.
 */
public abstract class BaseTrans extends BasicActivity {

	/** The host approved the purchase (response code "00"). */
	public abstract void transSuccess(String responseCode, String ICSystemRelated, String dateSettlement,
			String retrievalReferenceNumber);

	/** The host refused the reader's keys (A0) or the terminal (08): the reader must be set up again. */
	public abstract void transFail4NeedInit();

	/** Failed before the host decided (MAC, network, phone message): the text to show. */
	public abstract void transFail4Msg(String msg);

	/** The host answered 96; msg.what is 96 and msg.obj the detail code (DF42) if it sent one. */
	public abstract void transFail96(Message msg);

	/** The host refused the purchase: its error code and the text for it. */
	public abstract void transFail4TransErrCode(String transErrCode, String msg);

	/**
	 * Blocks on the socket and the reader's MAC, and the callbacks run on this same thread. Reads
	 * card, amount and keys from AppContext, so the card must have been read first.
	 */
	public void sendTradeData(InteractWithPos pos) {
		Tools.figureCount(this, AppContext.event_statistics_trading_equipment_id,
				AppContext.event_statistics_trading_equipment_branch_id, AppContext.getUserDevizeType());
		UnionPayBean bean = new UnionPayBean();
		bean.setProcessCode("000000");
		bean.setAmount(AppContext.amount);
		bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// All F's is the PIN block of a card used without PIN: entry mode ends in 2, no PIN sent.
		boolean noPin = "FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock);
		// A magnetic card with PIN gives 021, an IC card without PIN 052, any other card type 071
		// or 072.
		String mode = "MAGNETIC_CARD".equals(AppContext.cardType) ? "02"
				: "IC_CARD".equals(AppContext.cardType) ? "05" : "07";
		bean.setPosEntryModeCode(mode + (noPin ? "2" : "1"));
		if (!noPin) {
			bean.setPin(AppContext.pinBlock);
			bean.setSecurityControlInfo("2000000000000000");
		}
		// Magnetic cards send none of these fields; track 2 below goes out for every card.
		if (!"02".equals(mode)) {
			if (!noPin) {
				bean.setPosPinCaptureCode("12");
			}
			bean.setPan(AppContext.debitCardNoField2);
			bean.setDateExpiration(AppContext.validity);
			bean.setCardSequenceNumber(AppContext.panSerial);
			bean.setICSystemRelated(AppContext.field55);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		bean.setPosConditionCode("00");
		bean.setTrack2(AppContext.track2Data);
		bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		bean.setCardAcceptorId(AppContext.getStoreCode());
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("22");
		bean.setBatchNo(AppContext.batchNo);
		// Sub-field 631 is three characters wide; the trailing space fills it before the packer
		// would.
		bean.setOperator("01 ");
		bean.setCustomField632(AppContext.getLocateData());
		ExtendPayBean<UnionPayBean> extendPayBean = new ExtendPayBean<UnionPayBean>();
		extendPayBean.setTransType(TransType.PURCHASE);
		extendPayBean.setUnionPayBean(bean);
		try {
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(PosMessageEncoder.encoding(extendPayBean, pos));
			// Holds the start time until the answer comes, then the round trip in milliseconds;
			// after an exception it is left at the start time.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean response = new BusinessTransImpl().send(request);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			A.i("mobile response Code:" + response.responseCode);
			// The outer code is the phone message's; only "00" carries the host's 8583 answer.
			if ("00".equals(response.responseCode)) {
				// Only here is the host's decision read; the other outer codes never reach
				// answered.
				answered(PosMessageDecoder.decoding(response.msg8583, pos));
			} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
				transFail4Msg(getString(R.string.error_phone_mac));
			} else if ("08".equals(response.responseCode)) {
				transFail4NeedInit();
			} else {
				transFail4Msg(getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			A.e("trade timeout", e);
			transFail4Msg(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		} catch (MacCheckException e) {
			A.e("trade mac", e);
			// errorType 1: the phone message's MAC; otherwise the MAC of the 8583 answer.
			transFail4Msg(getString(R.string.error_trade, getString(1 == e.errorType
					? R.string.error_phone_mac : R.string.error_msg_8583_mac)));
		} catch (Exception e) {
			// Any other failure, a decoding error among them, gets the generic message.
			A.e("trade failed", e);
			transFail4Msg(getString(R.string.error_other_code));
		}
	}

	private void answered(UnionPayBean answer) {
		String code = answer.getResponseCode();
		A.i("trade response Code:" + code);
		// Field 39 picks the callback; codes other than 00, 96 and A0 are refusals.
		if ("00".equals(code)) {
			// Set on approval only.
			AppContext.TXisNeedrf = true;
			// The sign screen builds uniqueSrc from these two; stand-ins when the host left them out.
			String date = answer.getDateSettlement() == null ? "1111" : answer.getDateSettlement();
			String reference = answer.getRetrievalReferenceNumber() == null ? "203671381757"
					: answer.getRetrievalReferenceNumber();
			transSuccess(code, answer.ICSystemRelated, date, reference);
		} else if ("96".equals(code)) {
			// obj stays null when the host sent no DF42 or an empty one.
			Message msg = Message.obtain();
			msg.what = 96;
			Map<String, String> detail = answer.getCurrencyCodeCardholderMap();
			if (detail != null && !TextUtils.isEmpty(detail.get("DF42"))) {
				msg.obj = detail.get("DF42");
			}
			transFail96(msg);
		} else if ("A0".equals(code)) {
			transFail4NeedInit();
		} else if (TextUtils.isEmpty(answer.errMsg)) {
			transFail4TransErrCode(code, AppContext.msgCodeMap.getByCode(code, CodeType.TRANS));
		} else {
			// The host's own error code, in hex; its text if the app knows it.
			String errCode = Tools.convertHexToString(answer.errMsg);
			// Missing or empty text falls back to the table entry for field 39, while the reported
			// code stays the host's own.
			String text = AppContext.transErrMsgMap.get(errCode);
			transFail4TransErrCode(errCode, TextUtils.isEmpty(text)
					? AppContext.msgCodeMap.getByCode(code, CodeType.TRANS) : text);
		}
	}
}
