/*
 * Runs the client's business calls end to end against a PayHost over its socket. Each test
 * registers a new merchant by SMS request and registration, then logs in to get session keys. The
 * POS tests then bind a reader, fetch parameters and sign in for working keys. session() copies
 * the login's operator code and keys onto every later request. trans() wraps a UnionPayBean with
 * its type, encodes it with the reader's MAC hook, sends it as a TRANS request and decodes the
 * answer with the same hook.
 */
package com.rennemex.kdbib.mobile.client.business;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.welvimex.tech.api.constant.DESUtil;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;
import com.rennemex.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.TestPos;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The business calls through the real socket to the stand-in payment host: login, sign-in with
 * the key download, consume with its MAC checked, and undo.
 */
// The transport needs no part of the app's Application (AppContext), so it is not started.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class BusinessHostTest {

	/**
	 * The host of the running test; it is reassigned before each test, and AppConfig2 is pointed
	 * at its address and ports.
	 */
	private static PayHost host;
	/**
	 * Counts logins over the whole class, so every merchant gets its own phone number; the
	 * wrong-password test reads it back to rebuild the phone it just registered.
	 */
	private static int users;

	@Before
	public void pointAtHost() throws Exception {
		// Started before every test, so AppConfig2 always names the host just started; the host is
		// only stopped once, after the last test.
		host = PayHost.start(0, 0);
		AppConfig2.pointAt(host.address(), host.socketPort(), host.httpBase());
	}

	@AfterClass
	public static void stopHost() {
		// Static and takes no host, so it is called once for the class rather than per started
		// host.
		PayHost.stopRunning();
	}

	/** A registered merchant, logged in: the keys of the session. */
	private static ResponseLefuTongLoginBean login() throws Exception {
		// The counter is raised before formatting and padded to four digits: the first login gets
		// 13800000001, the twelfth 13800000012.
		String phone = "1380000" + String.format("%04d", ++users);
		RequestSMSVerifyCodeBean sms = new RequestSMSVerifyCodeBean();
		sms.field5 = "phone-1";
		sms.setData(phone);
		ResponseSMSVerifyCodeBean code = new BusinessSMSVerifyCodeImpl().send(sms);
		// Only the answer code is checked; the registration below sets no code taken from this
		// answer.
		assertEquals("00", code.responseCode);

		RegistData data = new RegistData();
		data.setPhone(phone);
		// The password is derived from the phone, so the login below can rebuild it without
		// storing it.
		data.setLoginPwd("pw-" + phone);
		data.setShopName("Shop");
		data.setAccountName("Owner");
		data.setIdCardAddress("Street 1");
		RequestUserRegistBean reg = new RequestUserRegistBean();
		reg.field5 = "phone-1";
		reg.setData(data);
		assertEquals("00", new BusinessUserRegistImpl().send(reg).responseCode);

		RequestLefuTongLoginBean req = new RequestLefuTongLoginBean();
		req.field5 = "phone-1";
		req.setData(phone, "pw-" + phone, "");
		// The login answer comes back unchecked; the first test checks its code, and the other
		// callers use its keys directly.
		return new BusinessLefuTongLoginImpl().send(req);
	}

	/**
	 * Copies the login's operator code, login key and MAC key onto any request and returns that
	 * same object, so calls can be written inline; the generic type keeps the concrete request
	 * type for its setData.
	 */
	private static <T extends com.rennemex.kdbib.mobile.client.frame.RequestBean> T session(T req,
			ResponseLefuTongLoginBean login) {
		req.field5 = "phone-1";
		req.operatorCode = login.operatorCode;
		req.loginKey = login.loginKey;
		req.macKey = login.macKey;
		return req;
	}

	/** Sends a POS message through the TRANS business call and unpacks the answer. */
	private static UnionPayBean trans(ResponseLefuTongLoginBean login, TransType type, UnionPayBean body,
			InteractWithPos pos) throws Exception {
		// The type and body travel together; the encoder uses pos for the MAC, and pos is null for
		// sign-in because no MAC key exists yet.
		ExtendPayBean<UnionPayBean> msg = new ExtendPayBean<UnionPayBean>();
		msg.setTransType(type);
		msg.setUnionPayBean(body);
		RequestTransBean req = session(new RequestTransBean(), login);
		req.setData(PosMessageEncoder.encoding(msg, pos));
		ResponseTransBean resp = new BusinessTransImpl().send(req);
		// Only the business-level code is checked here; the POS answer's own code is left to the
		// callers, so a refused purchase (A0) still passes this line.
		assertEquals("00", resp.responseCode);
		// Decoding with the same pos checks the answer's MAC under that reader's key.
		return PosMessageDecoder.decoding(resp.msg8583, pos);
	}

	/** The terminal of a bound reader, signed in: [terminal code, shop code, PIN key, MAC key]. */
	private static String[] signIn(ResponseLefuTongLoginBean login, String sn) throws Exception {
		// The reader is bound before its parameters are asked for, with the same serial number in
		// both calls.
		RequestBindDeviceBean bind = session(new RequestBindDeviceBean(), login);
		bind.setData(sn);
		assertEquals("00", new BusinessBindDeviceImpl().send(bind).responseCode);

		RequestUpdateParamBean params = session(new RequestUpdateParamBean(), login);
		params.setData(sn, "1");
		ResponseUpdateParamBean p = new BusinessUpdateParamsImpl().send(params);
		assertEquals("00", p.responseCode);
		// The value holds 16 hex digits of master key (8 bytes) followed by its check value, which
		// must match kcv() of the key.
		byte[] tmk = ISO8583Utile.hexStringToByte(p.masterKeyValue.substring(0, 16));
		assertEquals(kcv(tmk), p.masterKeyValue.substring(16));

		UnionPayBean body = new UnionPayBean();
		body.setSystemsTraceAuditNumber("000001");
		body.setCardAcceptorTerminalId(p.terminalCode);
		body.setCardAcceptorId(p.shopCode);
		body.setMsgTypeCode("00");
		body.setBatchNo("000001");
		body.setNetMngInfoCode("001");
		body.setOperator("01 ");
		// Sent without a pos: there is no MAC key before this sign-in hands one out.
		UnionPayBean answer = trans(login, TransType.SIGN_IN, body, null);
		assertEquals("00", answer.getResponseCode());
		assertEquals("000001", answer.getBatchNo());
		// The switching data is the PIN half followed by the MAC half. Each half has 16 hex digits
		// of key encrypted under the master key and 8 digits of check value. So 48 characters
		// split into two halves of 24 each.
		String keys = answer.getSwitchingData();
		String pin = keys.substring(0, keys.length() / 2), mac = keys.substring(keys.length() / 2);
		byte[] pik = DESUtil.desDecrypt(ISO8583Utile.hexStringToByte(pin.substring(0, 16)), tmk);
		byte[] mak = DESUtil.desDecrypt(ISO8583Utile.hexStringToByte(mac.substring(0, 16)), tmk);
		assertEquals(kcv(pik), pin.substring(16));
		assertEquals(kcv(mak), mac.substring(16));
		// The keys come back as hex, and term[3] is the MAC key that the TestPos readers below
		// use.
		return new String[] { p.terminalCode, p.shopCode, ISO8583Utile.bytesToHexString(pik),
				ISO8583Utile.bytesToHexString(mak) };
	}

	/**
	 * The check value encrypts 8 zero bytes under the key and keeps the first 8 hex digits. It is
	 * the same rule for the master key and both working keys.
	 */
	private static String kcv(byte[] key) throws Exception {
		return ISO8583Utile.bytesToHexString(DESUtil.desEncrypt(new byte[8], key)).substring(0, 8);
	}

	/**
	 * Builds a card request for the signed-in terminal with a fixed PAN. The tests pass process
	 * code 310000 for balance, 000000 for sale and 200000 for void, and a null amount for balance.
	 */
	private static UnionPayBean card(String[] term, String processCode, String amount, String trace) {
		UnionPayBean b = new UnionPayBean();
		b.setPan("6222021234567890128");
		b.setProcessCode(processCode);
		b.setAmount(amount);
		b.setSystemsTraceAuditNumber(trace);
		b.setPosEntryModeCode("021");
		b.setPosConditionCode("00");
		b.setCardAcceptorTerminalId(term[0]);
		b.setCardAcceptorId(term[1]);
		b.setCurrencyCode("156");
		b.setMsgTypeCode("22");
		b.setBatchNo("000001");
		b.setNetMngInfoCode("000");
		return b;
	}

	@Test
	public void loginGivesTheSessionKeysAndRefusesAWrongPassword() throws Exception {
		ResponseLefuTongLoginBean ok = login();
		assertEquals("00", ok.responseCode);
		assertTrue(ok.customerNo.length() > 0);
		assertNotNull(ok.loginKey);
		assertNotNull(ok.macKey);

		RequestLefuTongLoginBean bad = new RequestLefuTongLoginBean();
		bad.field5 = "phone-1";
		// The counter is not raised here, so this is the phone just registered; only the password
		// differs.
		bad.setData("1380000" + String.format("%04d", users), "wrong", "");
		ResponseLefuTongLoginBean refused = new BusinessLefuTongLoginImpl().send(bad);
		assertEquals("11", refused.responseCode);
		assertEquals("wrong password", refused.errorMsg);
	}

	@Test
	public void signInHandsOutWorkingKeysUnderTheMasterKey() throws Exception {
		String[] term = signIn(login(), "SN-SIGNIN");
		// 16 hex digits are the 8-byte MAC key.
		assertEquals(16, term[3].length());
	}

	@Test
	public void consumeIsMacedAndTakesTheAmountFromTheCard() throws Exception {
		ResponseLefuTongLoginBean login = login();
		String[] term = signIn(login, "SN-CONSUME");
		TestPos pos = new TestPos(ISO8583Utile.hexStringToByte(term[3]));

		UnionPayBean before = trans(login, TransType.BALANCE, card(term, "310000", null, "000002"), pos);
		// The balance is the additional amount without its first 8 characters, parsed as a number.
		long balance = Long.parseLong(before.getAdditionalAmount().substring(8));

		UnionPayBean sale = trans(login, TransType.PURCHASE, card(term, "000000", "000000012345", "000003"), pos);
		assertEquals("00", sale.getResponseCode());
		assertEquals(12, sale.getRetrievalReferenceNumber().length());
		assertNotNull(sale.getMac());

		UnionPayBean after = trans(login, TransType.BALANCE, card(term, "310000", null, "000004"), pos);
		// The sale of 000000012345 must lower that number by exactly 12345.
		assertEquals(balance - 12345, Long.parseLong(after.getAdditionalAmount().substring(8)));

		// A reader with a different key MACs the request wrongly. The host answers A0 inside the
		// POS message, while the TRANS call itself still answers 00.
		TestPos wrongKey = new TestPos(ISO8583Utile.hexStringToByte("1111111111111111"));
		UnionPayBean refused = trans(login, TransType.PURCHASE, card(term, "000000", "000000000100", "000005"), wrongKey);
		assertEquals("A0", refused.getResponseCode());
	}

	@Test
	public void undoReturnsTheAmountOnce() throws Exception {
		ResponseLefuTongLoginBean login = login();
		String[] term = signIn(login, "SN-UNDO");
		TestPos pos = new TestPos(ISO8583Utile.hexStringToByte(term[3]));
		UnionPayBean sale = trans(login, TransType.PURCHASE, card(term, "000000", "000000005000", "000010"), pos);
		long afterSale = Long.parseLong(
				trans(login, TransType.BALANCE, card(term, "310000", null, "000011"), pos).getAdditionalAmount().substring(8));

		// The void carries the sale's amount, retrieval reference number and authorization code,
		// under a new trace number.
		UnionPayBean undo = card(term, "200000", "000000005000", "000012");
		undo.setRetrievalReferenceNumber(sale.getRetrievalReferenceNumber());
		undo.setAuthorizationCode(sale.getAuthorizationCode());
		assertEquals("00", trans(login, TransType.PURCHASE_VOID, undo, pos).getResponseCode());
		// The same void sent again is refused with 12, and the balance check below shows the 5000
		// came back exactly once.
		assertEquals("12", trans(login, TransType.PURCHASE_VOID, undo, pos).getResponseCode());

		long afterUndo = Long.parseLong(
				trans(login, TransType.BALANCE, card(term, "310000", null, "000013"), pos).getAdditionalAmount().substring(8));
		assertEquals(afterSale + 5000, afterUndo);
	}
}
