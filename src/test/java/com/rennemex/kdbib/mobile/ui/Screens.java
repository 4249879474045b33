package com.rennemex.kdbib.mobile.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.login.UIRegisterSuccess;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support of the kdbib screens: the stand-in payment host, screens opened as the program opens
 * them, waiting for the answers of the host (they come back on the main looper), and what a screen
 * shows.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Starts a stand-in payment host of the test's own and points the app at it: the host that a test
	 * before left running, or this test's try before a rerun, is stopped with what it holds.
	 */
	public static PayHost pointAtHost() throws Exception {
		PayHost.stopRunning();
		PayHost host = PayHost.start(0, 0);
		AppConfig2.pointAt(host.address(), host.socketPort(), host.httpBase());
		AppContext.clearApiModel();
		return host;
	}

	/**
	 * A merchant of the stand-in host: registered (below), then its real name typed in on the screens
	 * that the register success screen opens, with the ID card's pictures that the photo screen hands
	 * back; the app stays logged in as that merchant.
	 */
	public static void merchant(final PayHost host, final String phone, String password) throws Exception {
		Activity success = follow(registered(host, phone, password));
		click(success, R.id.btn_real_name);
		Activity main = follow(success);
		click(main, R.id.tv_improve_information_main_hand_input);
		Activity form = follow(main);
		type(form, R.id.et_improve_information_name, "张三");
		type(form, R.id.et_improve_information_id_card, "110105198503152014");
		click(form, R.id.tv_improve_information_card_photo);
		Intent toPhotos = shadowOf(form).getNextStartedActivity();
		Intent photos = new Intent();
		for (int i = 1; i <= 3; i++) {
			File picture = new File(form.getCacheDir(), "idcard" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(picture);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			photos.putExtra("compressPath" + i, picture.getPath());
		}
		shadowOf(form).receiveResult(toPhotos, Activity.RESULT_OK, photos);
		click(form, R.id.tv_improve_information_save);
		if (!UIAddSettlementCard.class.getName().equals(waitForStart(form))) {
			throw new IllegalStateException("no real name: " + ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
	}

	/** Asks for the SMS code on the screen and types the one the host sent to the phone (the test plays its owner). */
	public static void typeSmsCode(Activity screen, final PayHost host, final String phone) throws Exception {
		click(screen, R.id.tv_get_auth_code);
		if (!waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return host.smsCode(phone) != null;
			}
		})) {
			throw new AssertionError("no SMS code sent to " + phone);
		}
		type(screen, R.id.et_auth_code, host.smsCode(phone));
	}

	/**
	 * A new user of the stand-in host, registered on the login screen's register tab with the code
	 * the host sent (the test plays the phone's owner); the app stays logged in as that user, a
	 * visitor without its details. The start of the register success screen.
	 */
	public static Intent registered(final PayHost host, final String phone, String password) throws Exception {
		Activity login = open(UILogin.class);
		((RadioGroup) login.findViewById(R.id.rg_login_register_case)).check(R.id.rb_register);
		type(login, R.id.et_register_name, phone);
		typeSmsCode(login, host, phone);
		type(login, R.id.et_register_password, password);
		((CheckBox) login.findViewById(R.id.cb_register_protocol)).setChecked(true);
		click(login, R.id.tv_register);
		Intent success = waitForNext(login);
		if (success == null || !UIRegisterSuccess.class.getName().equals(success.getComponent().getClassName())) {
			throw new IllegalStateException("not registered: " + ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		return success;
	}

	/** Opens a screen with the intent the program would use (created, started, resumed, visible). */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(AppContext.appContext, screen));
	}

	/** Opens the screen whose start the given one made (the latest not yet taken); null for none. */
	public static Activity follow(Activity from) throws Exception {
		return follow(shadowOf(from).getNextStartedActivity());
	}

	/** Opens the screen of a started intent, as the system would; null for none. */
	public static Activity follow(Intent next) throws Exception {
		if (next == null || next.getComponent() == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return open(screen, next);
	}

	/**
	 * The screen of the tab a TabActivity shows (under Robolectric a TabHost keeps its tabs' intents
	 * and starts none of them); null when it has none.
	 */
	public static Intent currentTab(TabHost tabs) {
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs)).getCurrentTabSpec();
		return spec == null ? null : ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	/** The class of the latest screen start not yet taken (without taking it); null when none. */
	public static String started(Activity from) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper (its clock too, 50 ms a turn, for the screens' delayed steps) until the
	 * condition holds (answers of the host arrive on it), at most 30 s.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits for the screen to start another one and takes that start; its intent, or null. */
	public static Intent waitForNext(final Activity from) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return started(from) != null;
			}
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for the screen to start another one and takes that start; its class name, or null. */
	public static String waitForStart(Activity from) throws Exception {
		Intent next = waitForNext(from);
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	/** Waits for a toast; its text, or null. */
	public static String waitForToast() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * What a web page of the app says through alert(): the message goes to the WebView's chrome
	 * client, as the page's script would send it (under Robolectric no page runs).
	 */
	public static void pageSays(WebView view, String message) throws Exception {
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		Object ignore = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		JsResult result = JsResult.class.getConstructor(receiver).newInstance(ignore);
		WebChromeClient client = ((ShadowWebView) Shadow.extract(view)).getWebChromeClient();
		client.onJsAlert(view, ((ShadowWebView) Shadow.extract(view)).getLastLoadedUrl(), message, result);
		idle();
	}

	/** Types into a field (which takes the focus, as a tap on it does). */
	public static void type(Activity activity, int id, String text) {
		TextView field = (TextView) activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	/** Taps a view; the toasts shown before are forgotten, so waitForToast() tells this tap's. */
	public static void click(Activity activity, int id) {
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		idle();
	}

	/** The texts the screen shows (hints of empty fields in brackets). */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (tv.getText().length() > 0) {
				out.add(tv.getText().toString());
			} else if (v instanceof EditText && tv.getHint() != null) {
				out.add("[" + tv.getHint() + "]");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/**
	 * A file download that names no length (a chunked answer, as a server may send it): serves the
	 * bytes once on the loopback; its URL.
	 */
	public static String downloadWithoutLength(final byte[] body) throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(body);
				ex.close();
				new Thread() {
					public void run() {
						server.stop(0);
					}
				}.start();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
	}

	/** Draws the screen into a PNG (needs @GraphicsMode(NATIVE)). */
	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
