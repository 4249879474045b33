package com.rennemex.kdbib.mobile.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.wisepad.WisePadController;
import com.google.gson.Gson;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Consume with the M188 (BBPOS) reader through its trading screen: the card swiped on the reader
 * (its track 2 encrypted by it) and the amount reach the host over bb/tr, and the approval opens the
 * signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BBPOSTrading_btTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.M188);
		DevizeInfo reader = new DevizeInfo(DevizeType.M188, DevizeMode.BLUETOOTH);
		reader.setId(WisePadController.deviceAddress);
		reader.setName(WisePadController.deviceName);
		PayFixture.readerSignedIn(BBTools.class, reader);
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		AppContext.amountForShow = "12.34";
		AppContext.amount = com.rennemex.kdbib.mobile.utils.Tools.formatAmount("12.34");
		WisePadController.presentCard(TRACK2, null);
		Activity swipe = PayFixture.open(BTbbposSwipAndPIN.class);
		PayFixture.typePin(R.id.input_pwd_32, R.id.pwd_ok_btn_14, "123456");
		Activity trading = PayFixture.follow(swipe);
		assertEquals(BBPOSTrading_bt.class, trading.getClass());
		assertEquals(BTBBPOSSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/**
	 * A signature kept on the phone after its upload failed is sent again from the order list (the
	 * signature screen in mode 0, without drawing): the host takes it and the order list opens.
	 */
	@Test
	public void aStoredSignatureIsSentAgainAndTheOrderListOpens() throws Exception {
		AppContext.amountForShow = "12.34";
		AppContext.amount = com.rennemex.kdbib.mobile.utils.Tools.formatAmount("12.34");
		WisePadController.presentCard(TRACK2, null);
		Activity swipe = PayFixture.open(BTbbposSwipAndPIN.class);
		PayFixture.typePin(R.id.input_pwd_32, R.id.pwd_ok_btn_14, "123456");
		Activity sign = PayFixture.follow(PayFixture.follow(swipe));
		String rrn = sign.getIntent().getStringExtra("retrievalReferenceNumber");
		// what the signature screen stores before an upload that then fails
		AppContext.commonSaveData(sign, "sign_pic_" + rrn, "00112233445566778899AABBCCDDEEFF");
		// the order as the order list hands it to the signature screen
		TradeItemBean order = new Gson().fromJson(new JSONObject().put("externalId", rrn).put("amount", "12.34")
				.put("realCardNo", "6222021234567890").put("batchNo", AppContext.batchNo)
				.put("traceNo", AppContext.systemTrackingNumber).toString(), TradeItemBean.class);
		Activity resend = PayFixture.open(BTBBPOSSign.class, new Intent(AppContext.appContext, BTBBPOSSign.class)
				.putExtra("signFlag", 0).putExtra("toSignOrderInfo", order));
		assertEquals(UITradeManageActivity.class.getName(), PayFixture.opened(resend));
		assertEquals("", AppContext.commonReadData(resend, "sign_pic_" + rrn));
	}

	/** A search that nobody stops tells the device choice when its 120 seconds are up. */
	@Test
	public void aSearchTellsWhenItsTimeIsUp() throws Exception {
		PayFixture.Listener listener = new PayFixture.Listener();
		EventBus.getDefault().register(listener);
		try {
			PayFixture.messages.clear();
			PayFixture.found.clear();
			new BBTools(PayFixture.open(Activity.class)).startSearchBlueTooth("M188");
			PayFixture.await("a reader found", new Callable<Boolean>() {
				public Boolean call() {
					return !PayFixture.found.isEmpty();
				}
			});
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
			assertTrue(PayFixture.messages.toString(), PayFixture.messages.contains("-100 搜索设备超时"));
		} finally {
			EventBus.getDefault().unregister(listener);
		}
	}
}
