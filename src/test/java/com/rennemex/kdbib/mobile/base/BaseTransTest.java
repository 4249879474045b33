/*
 * Each test starts a payment host and sets up a merchant through the same client calls the app
 * makes: SMS code, registration, login, reader binding, parameter update and an ISO 8583 sign-in.
 * From the sign-in reply it derives the MAC key for a TestPos reader, then puts swiped-card data
 * into AppContext. purchase() runs BaseTrans.sendTradeData on a Trading activity and returns the
 * callbacks it recorded. The order of setup matters: session() copies login values that must
 * already be stored in AppContext.
 */
package com.rennemex.kdbib.mobile.base;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import cn.welvimex.tech.api.constant.DESUtil;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBindDeviceImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessLefuTongLoginImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessSMSVerifyCodeImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUserRegistImpl;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.TestPos;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase of the trading screens (BaseTrans.sendTradeData) against the stand-in payment host:
 * a merchant logged in, its reader bound and signed in, the card's data in AppContext as the swipe
 * screens leave it; each outcome must reach the one callback the screens act on.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseTransTest {

	/**
	 * Static, so it keeps counting across the new test instance JUnit makes for each test; it
	 * gives every merchant its own phone and card number.
	 */
	private static int merchants;
	private PayHost host;
	private TestPos reader;

	/** A trading screen that notes the callbacks. */
	public static class Trading extends BaseTrans {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void transSuccess(String responseCode, String ICSystemRelated, String dateSettlement,
				String retrievalReferenceNumber) {
			// Records only the lengths of the settlement date and the reference number, so
			// "success 00 4 12" means a 4-character date and a 12-character reference, whatever
			// their values.
			calls.add("success " + responseCode + " " + dateSettlement.length() + " " + retrievalReferenceNumber.length());
		}

		@Override
		public void transFail4NeedInit() {
			calls.add("init");
		}

		@Override
		public void transFail4Msg(String msg) {
			calls.add("msg " + msg);
		}

		@Override
		public void transFail96(Message msg) {
			calls.add("96 " + msg.obj);
		}

		@Override
		public void transFail4TransErrCode(String transErrCode, String msg) {
			calls.add("code " + transErrCode + " " + msg);
		}
	}

	@Before
	public void signedInMerchantWithASwipedCard() throws Exception {
		host = PayHost.start(0, 0);
		AppConfig2.pointAt(host.address(), host.socketPort(), host.httpBase());
		// For example, the first test gets 13900000001 and the second 13900000002.
		String phone = "1390000" + String.format("%04d", ++merchants);
		RequestSMSVerifyCodeBean sms = new RequestSMSVerifyCodeBean();
		sms.field5 = "phone-1";
		sms.setData(phone);
		new BusinessSMSVerifyCodeImpl().send(sms);
		RegistData data = new RegistData();
		data.setPhone(phone);
		data.setLoginPwd("pw-" + phone);
		data.setShopName("Shop");
		data.setAccountName("Owner");
		data.setIdCardAddress("Street 1");
		RequestUserRegistBean reg = new RequestUserRegistBean();
		reg.field5 = "phone-1";
		reg.setData(data);
		new BusinessUserRegistImpl().send(reg);
		RequestLefuTongLoginBean login = new RequestLefuTongLoginBean();
		login.field5 = "phone-1";
		login.setData(phone, "pw-" + phone, "");
		// The login reply supplies the operator code and the login and MAC keys. They are stored
		// in AppContext just below, before any session() call reads them.
		ResponseLefuTongLoginBean session = new BusinessLefuTongLoginImpl().send(login);
		AppContext.setDevUniqueID(AppContext.appContext, "phone-1");
		AppContext.setOperatorCode(AppContext.appContext, session.operatorCode);
		AppContext.setLoginKey(AppContext.appContext, session.loginKey);
		AppContext.setMacKey(AppContext.appContext, session.macKey);

		// The bound serial, "SN-" plus the phone, is the same one the parameter update asks for.
		RequestBindDeviceBean bind = session(new RequestBindDeviceBean());
		bind.setData("SN-" + phone);
		new BusinessBindDeviceImpl().send(bind);
		RequestUpdateParamBean params = session(new RequestUpdateParamBean());
		params.setData("SN-" + phone, "1");
		// The reply gives the terminal and shop codes used in the sign-in, and the master key used
		// to unwrap the MAC key.
		ResponseUpdateParamBean p = new BusinessUpdateParamsImpl().send(params);
		AppContext.setTerminalCode(AppContext.appContext, p.terminalCode);
		AppContext.setStoreCode(AppContext.appContext, p.shopCode);
		AppContext.batchNo = "000001";
		UnionPayBean signIn = new UnionPayBean();
		signIn.setSystemsTraceAuditNumber("000001");
		signIn.setCardAcceptorTerminalId(p.terminalCode);
		signIn.setCardAcceptorId(p.shopCode);
		signIn.setMsgTypeCode("00");
		signIn.setBatchNo("000001");
		signIn.setNetMngInfoCode("001");
		signIn.setOperator("01 ");
		ExtendPayBean<UnionPayBean> msg = new ExtendPayBean<UnionPayBean>();
		msg.setTransType(TransType.SIGN_IN);
		msg.setUnionPayBean(signIn);
		RequestTransBean req = session(new RequestTransBean());
		req.setData(PosMessageEncoder.encoding(msg, null));
		// The switching data of the sign-in reply carries the keys; its second half begins with
		// the wrapped MAC key.
		String keys = PosMessageDecoder.decoding(new BusinessTransImpl().send(req).msg8583, null).getSwitchingData();
		// The first 16 hex characters make 8 bytes, one single-DES key.
		byte[] tmk = ISO8583Utile.hexStringToByte(p.masterKeyValue.substring(0, 16));
		// Takes 16 hex characters from the middle of the switching data. For an 80-character value
		// that is substring(40, 56), which is decrypted with the master key.
		byte[] mak = DESUtil.desDecrypt(ISO8583Utile.hexStringToByte(keys.substring(keys.length() / 2, keys.length() / 2 + 16)), tmk);
		reader = new TestPos(mak);

		AppContext.cardType = "MAGNETIC_CARD";
		AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
		// With merchants at 1 this gives "6222021234567000001D2512101".
		AppContext.track2Data = "6222021234567" + String.format("%06d", merchants) + "D2512101";
		// Follows the sign-in's trace number 000001.
		AppContext.systemTrackingNumber = "000002";
	}

	/**
	 * Copies the logged-in session from AppContext into a request. It must be called only after
	 * the setup has stored those values.
	 */
	private static <T extends com.rennemex.kdbib.mobile.client.frame.RequestBean> T session(T req) {
		req.field5 = AppContext.getDevUniqueID();
		req.operatorCode = AppContext.getOperatorCode();
		req.loginKey = AppContext.getLoginKey();
		req.macKey = AppContext.getMacKey();
		return req;
	}

	@AfterClass
	public static void stopHost() {
		PayHost.stopRunning();
	}

	/**
	 * The assertions read calls right after sendTradeData returns, so they rely on the callback
	 * having been made by then.
	 */
	private List<String> purchase(String yuan, TestPos pos) {
		AppContext.amount = Tools.formatAmount(yuan);
		Trading trading = Robolectric.buildActivity(Trading.class).create().get();
		trading.sendTradeData(pos);
		return trading.calls;
	}

	@Test
	public void purchaseIsApprovedAndTheCardIsCharged() {
		// the card opens with 10000.00: after 12.34, 9987.67 is more than it has, 9987.66 is all of it
		assertEquals("[success 00 4 12]", purchase("12.34", reader).toString());
		// Only the first callback of the refusal is checked: code 51 with the app's own message
		// for it.
		String refused = purchase("9987.67", reader).get(0);
		assertEquals("code 51 " + AppContext.msgCodeMap.getByCode("51", CodeType.TRANS), refused);
		// The refused amount charged nothing, so the exact remainder is still approved.
		assertEquals("[success 00 4 12]", purchase("9987.66", reader).toString());
	}

	@Test
	public void aReaderWithOtherKeysMustBeSetUpAgain() {
		// A MAC key that differs from the signed-in one reaches only transFail4NeedInit.
		TestPos otherKeys = new TestPos(ISO8583Utile.hexStringToByte("1111111111111111"));
		assertEquals("[init]", purchase("1.00", otherKeys).toString());
	}

	@Test
	public void chipCardWithPinIsApproved() {
		// Replaces the magnetic-card data with chip-card fields. The card number is suffixed with
		// the merchant count so each merchant gets its own card.
		AppContext.cardType = "IC_CARD";
		AppContext.pinBlock = "0123456789ABCDEF";
		AppContext.debitCardNoField2 = "6222029999" + String.format("%06d", merchants);
		AppContext.validity = "2512";
		AppContext.panSerial = "001";
		AppContext.field55 = "9F2608A1B2C3D4E5F607089F2701809F100807010103A0A00000";
		assertEquals("[success 00 4 12]", purchase("8.00", reader).toString());
	}
}
