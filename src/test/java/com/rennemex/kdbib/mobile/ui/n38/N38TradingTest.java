package com.rennemex.kdbib.mobile.ui.n38;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.controller.SendMsgQueue;
import cn.welvimex.tech.api.dao.EventListener;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Consume with the audio-jack N38 reader through its trading screen: the reader plugged in,
 * checked (customer code, SN) and set up by N38Tools (master key, sign-in, work keys), the card
 * and amount that the swipe screen leaves reach the host with the reader's MAC, and the approval
 * opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class N38TradingTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	private static volatile int headSetState;

	@Before
	public void signedInReader() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		SendMsgQueue.queue.clear();
		GlobalConstant.isConnected = false;
		GlobalConstant.checkCustomerPassed = false;
		AppContext.posExist = false;
		AppContext.deviceDao = null;
		AppContext.initDevice(AppContext.appContext, DevizeType.N38);
		headSetState = -9;
		AppContext.deviceDao.getHeadSetStateListener(new EventListener.HeadSetStateListener() {
			public void getHeadSetState(int state) {
				headSetState = state;
			}
		});
		plug(1);
		PayFixture.await("the reader checked", new Callable<Boolean>() {
			public Boolean call() {
				return headSetState == EventListener.HeadSetStateListener.DEVICE_CHECKED;
			}
		});
		AppContext.deviceDao.registerCustomerCode("0004", new EventListener.RegisterCustomerListener() {
			public void isChecked(boolean matched) {
				AppContext.posExist = matched;
			}
		});
		PayFixture.await("the customer code checked", new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.posExist;
			}
		});
		AppContext.setSn(AppContext.appContext, "");
		AppContext.deviceDao.getSnListener(new EventListener.SnListener() {
			public void getSnTimeout(boolean b) {
			}

			public void getSN(String sn) {
				AppContext.setSn(AppContext.appContext, sn);
			}
		});
		PayFixture.await("the reader's SN", new Callable<Boolean>() {
			public Boolean call() {
				return !AppContext.getSn().isEmpty();
			}
		});
		PayFixture.bindAtHost();
		AppContext.setInitSuccess(AppContext.appContext, false);
		N38Tools.init(PayFixture.open(Activity.class));
		PayFixture.await("the reader set up", new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.isInitSuccess();
			}
		});
	}

	@After
	public void unplug() {
		plug(0);
	}

	private static void plug(int state) {
		AppContext.appContext.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		PayFixture.idle();
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		// the consume type the consume screen leaves for a plain purchase
		AppContext.consumeType = "0000";
		N38Trading trading = PayFixture.open(N38Trading.class);
		assertEquals(N38Sign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** A transfer (business type 81): the card swiped and the PIN typed on the reader open the payer screen with the transfer's amount. */
	@Test
	public void transferCardAndPinOpenThePayerWithItsAmount() throws Exception {
		SimReader.setCard(TRACK2, null);
		SimReader.setPin("975310");
		UIMoneyBean transfer = new UIMoneyBean();
		transfer.setAmount("56.78");
		Intent intent = new Intent(AppContext.appContext, N38NewSwipAndPIN.class).putExtra("businessType", 81).putExtra("bean", transfer);
		UIPayerActivity payer = (UIPayerActivity) PayFixture.follow(PayFixture.open(N38NewSwipAndPIN.class, intent));
		assertEquals("56.78元", ((TextView) payer.findViewById(R.id.turn_money)).getText().toString());
	}
}
