package com.rennemex.kdbib.mobile.ui.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChoose;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBindDeviceImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessLefuTongLoginImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessSMSVerifyCodeImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUserRegistImpl;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;
import com.rennemex.kdbib.mobile.ui.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the kd-pay screen tests share: the stand-in payment host with the app pointed at it, a
 * merchant registered and logged in there (the session the login leaves in AppContext), and a
 * reader of one family found, bound and set up by that family's own tools (search, open, SN, bind,
 * parameters, master key, sign-in, work keys), as the device choice screen drives them.
 */
public final class PayFixture {

	/**
	 * The host the merchant was registered at; merchant() registers again only when a different
	 * host is running.
	 */
	public static PayHost host;
	/** The balance, in fen, of a card the host has not seen. */
	public static final long OPENING = PayHost.OPENING_BALANCE;

	/** The messages the reader tools posted (EventBus Message: what, obj). */
	public static final List<String> messages = new ArrayList<String>();
	/** The readers the last search found. */
	public static final List<DevizeInfo> found = new ArrayList<DevizeInfo>();
	/**
	 * Every screen opened through open() is kept here, so closeScreens() can take it down.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private PayFixture() {
	}

	private static String phone;
	private static ResponseLefuTongLoginBean session;

	/**
	 * The merchant (registered and logged in once for the host's life: the simulated readers keep
	 * their SN, which the host binds to one merchant), its session in AppContext as the login
	 * leaves it, on a phone with Bluetooth on; its phone number.
	 */
	public static String merchant() throws Exception {
		// The last test's screens are closed first, so they leave the old bus before it is
		// dropped.
		closeScreens();
		// A new event bus for each test: the old one's main-thread delivery may wait on a message that
		// the looper dropped when the last test ended.
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		// With the static instance null, EventBus.getDefault() builds a new bus on its next call.
		bus.set(null, null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PayHost running = Screens.pointAtHost();
		// A new host knows no merchant, so it gets code, registration and login; the same host
		// reuses the saved session.
		if (running != host) {
			host = running;
			// An 11-digit number such as 13700012345; each new host gets its own merchant.
			phone = "137" + String.format("%08d", new Random().nextInt(100000000));
			RequestSMSVerifyCodeBean sms = new RequestSMSVerifyCodeBean();
			// The same device ID that is set in AppContext below, used for code, registration and
			// login alike.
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
			session = new BusinessLefuTongLoginImpl().send(login);
		}
		// Set on every call, also when the session is reused, so each test starts from the login's
		// values whatever the last test changed.
		AppContext.setDevUniqueID(AppContext.appContext, "phone-1");
		AppContext.setUerName(AppContext.appContext, phone);
		AppContext.setCustomerNo(AppContext.appContext, session.customerNo);
		AppContext.setOperatorCode(AppContext.appContext, session.operatorCode);
		AppContext.setLoginKey(AppContext.appContext, session.loginKey);
		AppContext.setLtLoginKey(AppContext.appContext, session.lefuTongLoginKey);
		AppContext.setMacKey(AppContext.appContext, session.macKey);
		AppContext.setLoginStatus(AppContext.appContext, true);
		AppContext.setProductType(AppContext.appContext, "MD");
		AppContext.setLocateData(AppContext.appContext, "116.40,39.90,110100");
		return phone;
	}

	/** The phone's fix, which the consume screens take before a swipe. */
	public static void located() {
		// Drops any location client kept from an earlier test.
		AppContext.locClient = null;
		LocationClient.setSimulatedFix(39.90420, 116.40740, "北京市", "北京市东城区东长安街");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
	}

	/** Binds the reader whose SN AppContext holds to the logged-in merchant at the host. */
	public static void bindAtHost() throws Exception {
		RequestBindDeviceBean bind = new RequestBindDeviceBean();
		bind.field5 = AppContext.getDevUniqueID();
		bind.loginKey = AppContext.getLoginKey();
		bind.macKey = AppContext.getMacKey();
		bind.operatorCode = AppContext.getOperatorCode();
		bind.setData(AppContext.getSn());
		new BusinessBindDeviceImpl().send(bind);
		// Marked bound only after the host's bind call has returned.
		AppContext.setDeviceIsBind(AppContext.appContext, true);
	}

	/**
	 * Finds the family's reader with its tools (search with the model name the device choice
	 * uses), then binds and sets it up as below; the reader found.
	 */
	public static DevizeInfo readerSignedIn(Class<? extends BaseBlueTools> family, String model) throws Exception {
		Listener listener = new Listener();
		EventBus.getDefault().register(listener);
		try {
			found.clear();
			// The tools only need an activity, so a bare one opened through open() serves.
			BaseBlueTools tools = family.getConstructor(Activity.class).newInstance(activity());
			tools.startSearchBlueTooth(model);
			await("a reader found", new Callable<Boolean>() {
				public Boolean call() {
					return !found.isEmpty();
				}
			});
			// The search is stopped once a reader is found; only the first one found is used.
			tools.stopSearchBlueTooth(model);
		} finally {
			// Unregistered in finally, so a failed wait leaves no listener on the bus.
			EventBus.getDefault().unregister(listener);
		}
		return readerSignedIn(family, found.get(0));
	}

	/**
	 * Opens the reader with the family's tools, reads its SN, binds it at the host and sets it up
	 * (parameters, master key, sign-in, work keys, batch and trace); fails the test when a step
	 * reports an error.
	 */
	public static DevizeInfo readerSignedIn(Class<? extends BaseBlueTools> family, DevizeInfo reader) throws Exception {
		Activity activity = activity();
		Listener listener = new Listener();
		EventBus.getDefault().register(listener);
		try {
			// Cleared so that awaitMessage sees only this open's messages.
			messages.clear();
			family.getConstructor(Activity.class).newInstance(activity).startOpenDev(reader);
			// Waits for message 817; bindAtHost then uses the SN that AppContext now holds, so it
			// must follow this wait.
			awaitMessage(817);
			bindAtHost();
			family.getConstructor(Activity.class, DevizeInfo.class).newInstance(activity, reader).connect(true, 0);
			awaitMessage(100);
			// What the device choice keeps of the reader, and tells the host, once it is set up.
			AppContext.setMachineUniqueID(AppContext.appContext, reader.getId());
			AppContext.setDevName(AppContext.appContext, reader.getName());
			post("mes/machineBind/updateUUidAndName", "sn", AppContext.getSn(), "customerNo", AppContext.getCustomerNo(),
					"uuid", reader.getId(), "posName", reader.getName(), "appType", "ANDROID");
			return reader;
		} finally {
			EventBus.getDefault().unregister(listener);
		}
	}

	private static Activity activity() {
		return open(Activity.class);
	}

	/**
	 * The card the swipe screens leave in AppContext (a swiped card, no PIN) and the amount typed,
	 * in yuan; the next trace number.
	 */
	public static void swiped(String track2, String yuan) {
		// Example: for "4380881234567894=2512..." the card number is "4380881234567894" and
		// validity is "2512".
		AppContext.amountForShow = yuan;
		AppContext.amount = com.rennemex.kdbib.mobile.utils.Tools.formatAmount(yuan);
		AppContext.cardType = "MAGNETIC_CARD";
		AppContext.track2Data = track2;
		AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf('='));
		AppContext.validity = track2.substring(track2.indexOf('=') + 1, track2.indexOf('=') + 5);
		AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
		// systemTrackingNumber must already hold a number; it is raised by one for this sale.
		AppContext.systemTrackingNumber = com.rennemex.kdbib.mobile.utils.Tools.formatSystemTrackingNo(
				Integer.parseInt(AppContext.systemTrackingNumber) + 1);
	}

	/** The merchant's orders as the host keeps them, newest first: "amount maskedPan". */
	public static List<String> hostOrders() throws Exception {
		JSONArray list = new JSONObject(post("mes/order/getorderlist")).getJSONArray("orderList");
		List<String> orders = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			orders.add(list.getJSONObject(i).getString("amount") + " " + list.getJSONObject(i).getString("pan"));
		}
		return orders;
	}

	/** The SNs of the readers the host has bound to the merchant. */
	public static List<String> hostReaders() throws Exception {
		JSONArray list = new JSONObject(post("mes/pos/getshopposinfonew")).getJSONArray("posList");
		List<String> readers = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			readers.add(list.getJSONObject(i).getString("posSn"));
		}
		return readers;
	}

	/** A form POST of the logged-in merchant to the host; the answer's text. */
	private static String post(String path, String... keyValues) throws Exception {
		// The login key goes first. Values are URL-encoded, keys are not, and keyValues must come
		// in pairs or the loop indexes past the end.
		StringBuilder form = new StringBuilder("loginKey=" + URLEncoder.encode(AppContext.getLoginKey(), "UTF-8"));
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(host.httpBase() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read() gives -1 at the end of the answer, which ends the loop.
		for (int n; (n = in.read(buf)) > 0; ) {
			answer.write(buf, 0, n);
		}
		return answer.toString("UTF-8");
	}

	/** Types the PIN into the PIN dialog the screen shows (its input and OK button) and confirms it. */
	public static void typePin(final int inputId, int okId, String pin) throws Exception {
		await("the PIN dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(inputId) != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		View input = dialog.findViewById(inputId);
		((EditText) (input instanceof EditText ? input : ((ViewGroup) input).getChildAt(0))).setText(pin);
		dialog.findViewById(okId).performClick();
		idle();
	}

	/** Opens a screen with the intent the program would use (created, started, resumed, visible). */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		idle();
		return controller.get();
	}

	/** Closes the screens a test opened (they leave the EventBus as they stop), as the next test starts or the app ends. */
	public static void closeScreens() {
		for (ActivityController<?> controller : screens) {
			try {
				// Taken down in lifecycle order, so each screen runs its own stop and destroy
				// steps.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished, or it fails on the way out: it is gone either way
			}
		}
		screens.clear();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(AppContext.appContext, screen));
	}

	/** Opens the screen that the given one opened (waiting for it). */
	public static Activity follow(Activity from) throws Exception {
		Intent next = next(from);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return open(screen, next);
	}

	/**
	 * Signs on the screen's signature pad as a cardholder does: six strokes across the pad and its
	 * watermark (a test that signs draws natively, @GraphicsMode(NATIVE), so the watermark has a size).
	 */
	public static void sign(Activity screen, int padId) {
		View pad = screen.findViewById(padId);
		idle();
		// Falls back to 600 by 300 when the pad has not been laid out yet.
		float w = pad.getWidth() > 0 ? pad.getWidth() : 600, h = pad.getHeight() > 0 ? pad.getHeight() : 300;
		for (int stroke = 0; stroke < 6; stroke++) {
			// With h = 300, the six strokes lie at about 43, 86, 129, 171, 214 and 257, all inside
			// the pad; each one dips through the centre.
			float y = h * (stroke + 1) / 7;
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 10, y, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w / 3, y, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, w / 2, h / 2, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, w * 2 / 3, y, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, w * 9 / 10, y, 0));
		}
		idle();
	}

	/** Waits (running the main looper) for the message what; fails on a failure message first. */
	public static void awaitMessage(final int what) throws Exception {
		await("message " + what, new Callable<Boolean>() {
			public Boolean call() {
				for (String m : messages) {
					// Matches the number followed by a space, so waiting for 100 is not satisfied
					// by a 1000 message.
					if (m.startsWith(what + " ")) {
						return true;
					}
					// A failure message is fatal only when it comes before the awaited one in the
					// list.
					if (m.startsWith("-") || m.startsWith("818 ")) {
						throw new AssertionError("reader step failed: " + messages);
					}
				}
				return false;
			}
		});
	}

	/** The class of the screen that the given one opened (waiting for it); fails with what the screen shows if none. */
	public static String opened(Activity screen) throws Exception {
		return next(screen).getComponent().getClassName();
	}

	private static Intent next(final Activity screen) throws Exception {
		// The result is ignored; when nothing opened in time, the check below fails with the
		// screen's texts.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(screen).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			throw new AssertionError(screen.getClass().getSimpleName() + " opened nothing; it shows " + texts(screen)
					+ ", last toast " + ShadowToast.getTextOfLatestToast());
		}
		return next;
	}

	/**
	 * Runs the main looper until the condition holds (the host's and the readers' answers arrive on
	 * it), at most 30 s; the dialog shown is drawn each turn, as the display would (a progress
	 * dialog's animation moves the screens on when it has been drawn to its end).
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline of 30 s, whatever the looper's own clock shows.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Moves the main looper's clock on by 20 ms and runs what is due in that time, timed
			// posts included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Dialog shown = ShadowDialog.getLatestDialog();
			if (shown != null && shown.isShowing()) {
				View root = shown.getWindow().getDecorView();
				// Measured and laid out only once, at most 720 by 1280, because the dialog is not
				// placed on any real display.
				if (root.getWidth() == 0) {
					root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
							View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
					root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
				}
				// At least 1 by 1, because Bitmap.createBitmap rejects a zero width or height.
				root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
						Bitmap.Config.ARGB_8888)));
			}
			// A null answer counts as not yet.
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			// Real time for the host's and the readers' threads to answer.
			Thread.sleep(20);
		}
		return false;
	}

	/** The row's view of a screen's list, laid out. */
	public static View row(RecyclerView rows, int row) {
		// Scrolled and laid out first, because findViewHolderForAdapterPosition gives null for a
		// row that is not bound.
		rows.scrollToPosition(row);
		layout(rows);
		return rows.findViewHolderForAdapterPosition(row).itemView;
	}

	private static void layout(RecyclerView rows) {
		idle();
		// A very tall list, so that many rows are bound in a single layout pass.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 8000);
	}

	/** Opens the device list, taps the model's row and its "set up" button: the device choice. */
	public static UIDeviceChoose chooseFromList(int row) throws Exception {
		UIDeviceList list = open(UIDeviceList.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_device_list);
		row(rows, row).findViewById(R.id.rl_device_root).performClick();
		row(rows, row).findViewById(R.id.btn_device_init).performClick();
		return (UIDeviceChoose) follow(list);
	}

	/** Waits for the device choice's search to list a reader, then taps the reader's row. */
	public static void chooseFound(final UIDeviceChoose choose, int row) throws Exception {
		final RecyclerView rows = (RecyclerView) choose.findViewById(R.id.rv_list_view);
		await("a reader listed", new Callable<Boolean>() {
			public Boolean call() {
				// Laid out on each turn, since no display lays the list out as the search adds
				// rows.
				layout(rows);
				return rows.getChildCount() > 0;
			}
		});
		row(rows, row).findViewById(R.id.rl_device_root).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts the screen shows. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden view is skipped together with all of its children.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		if (!waitFor(condition)) {
			throw new AssertionError("no " + what + " in time; messages " + messages);
		}
	}

	/** Waits for a consume screen's fee data: the amount field's hint gives the limits, not the layout's hint. */
	public static void awaitFeeData(final Activity consume) throws Exception {
		await("the fee data", new Callable<Boolean>() {
			public Boolean call() {
				CharSequence hint = ((EditText) consume.findViewById(R.id.et_input_swip_acc)).getHint();
				// "Input swip acc" is the layout's hint; the hint changes once the fee data has
				// arrived.
				return hint != null && !"Input swip acc".contentEquals(hint);
			}
		});
	}

	/** Notes what the reader tools post. */
	public static class Listener {
		/**
		 * Delivered on the main looper, so only while idle() or waitFor() runs it; the lists are
		 * read and written on that one thread.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onMessage(Message msg) {
			// Kept as "what obj", the form that awaitMessage matches by its prefix.
			messages.add(msg.what + " " + msg.obj);
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onEvent(DevizeInfo info) {
			found.add(info);
		}
	}
}
