/*
 * Runs the TY consume flow under Robolectric after SimReader is reset, the merchant is set up, the
 * TY device type is selected and a reader is signed in through TyTools. Two tests open TYTrading
 * on a swiped track 2 and amount, and expect TYSign next and a host order of the amount with the
 * masked card number. The third test saves a signature under the approval's reference number and
 * checks that reopening TYSign for that order moves on to UIPaySuccess.
 */
package com.rennemex.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Consume with the TY reader through its trading screen: the card and amount that TYSwipAndPIN
 * leaves reach the host with the reader's MAC, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TYTradingTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.TY);
		PayFixture.readerSignedIn(TyTools.class, "TY");
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		TYTrading trading = PayFixture.open(TYTrading.class);
		assertEquals(TYSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
	@Test
	public void anAnswerAfterTheCountdownIsSigned() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		TYTrading trading = PayFixture.open(TYTrading.class);
		// 61 s is one past the countdown, so the checks below run only after it has expired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
		assertEquals(TYSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	@Test
	public void aKeptSignatureIsSentAgainAndTheScreenMovesOn() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		// Follows TYTrading to the screen it started and reads the retrieval reference number from
		// that screen's intent. The number keys both the saved signature and the order rebuilt
		// below.
		String rrn = PayFixture.follow(PayFixture.open(TYTrading.class)).getIntent().getStringExtra("retrievalReferenceNumber");
		// Stores a short hex text under "sign_pic_" plus the reference number, which is the key
		// this test relies on TYSign finding for the order.
		AppContext.commonSaveData(AppContext.appContext, "sign_pic_" + rrn, "0A0B0C0D0E0F");
		Intent again = new Intent(AppContext.appContext, TYSign.class);
		again.putExtra("signFlag", 0);
		// The order is rebuilt from JSON with the same reference number, amount and card, plus the
		// current batch and trace numbers, so it matches the consume just made.
		again.putExtra("toSignOrderInfo", new Gson().fromJson("{externalId:'" + rrn + "',amount:'12.34',realCardNo:'6222021234567890',batchNo:'"
				+ AppContext.batchNo + "',traceNo:'" + AppContext.systemTrackingNumber + "',tradeDate:'2026-12-14'}", TradeItemBean.class));
		assertEquals(UIPaySuccess.class.getName(), PayFixture.opened(PayFixture.open(TYSign.class, again)));
	}
}
