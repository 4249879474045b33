package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBindDeviceImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessLefuTongLoginImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUserRegistImpl;
import com.rennemex.merchantedition.kdb.mobile.dialog.SignDialog;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.kdbib.mobile.ui.Screens;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the me-pay screen tests share: a fresh stand-in payment host with a merchant registered and
 * logged in (the session the login leaves in AppContext), screens opened as the program opens them
 * (for a result too, with the result handed back), and waiting for what they show: the host's
 * answers and the readers' callbacks come back on the main looper.
 */
public final class MePay {

    /**
     * Set by merchant() and replaced on each call; tests read balances from it, so it is the host
     * of the current test only.
     */
    public static PayHost host;

    private MePay() {
    }

    /** A new host (no reader bound to anyone yet) and a new merchant logged in on it, Bluetooth on. */
    public static PayHost merchant() throws Exception {
        // Must come first: the register, the login and every later request go to the host this
        // returns.
        host = Screens.pointAtHost();
        // The reader screens look for readers over Bluetooth, so the default adapter is switched
        // on before any of them opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Register and login use the same phone and password, so the login finds the merchant just
        // registered.
        String phone = "13912345678";
        RegistData data = new RegistData();
        data.setPhone(phone);
        data.setLoginPwd("pw-1");
        data.setShopName("Shop");
        data.setAccountName("Owner");
        data.setIdCardAddress("Street 1");
        RequestUserRegistBean reg = new RequestUserRegistBean();
        // The same device id goes on the register and login requests and into AppContext, so later
        // requests carry the id the session was opened under.
        reg.field5 = "phone-1";
        reg.setData(data);
        new BusinessUserRegistImpl().send(reg);
        RequestLefuTongLoginBean login = new RequestLefuTongLoginBean();
        login.field5 = "phone-1";
        login.setData(phone, "pw-1", "");
        ResponseLefuTongLoginBean session = new BusinessLefuTongLoginImpl().send(login);
        // The session fields go into AppContext before anything else runs; bound() and the screens
        // build their requests from them, so merchant() has to run first.
        AppContext.setDevUniqueID(AppContext.appContext, "phone-1");
        AppContext.setCustomerNo(AppContext.appContext, session.customerNo);
        AppContext.setOperatorCode(AppContext.appContext, session.operatorCode);
        AppContext.setLoginKey(AppContext.appContext, session.loginKey);
        AppContext.setMacKey(AppContext.appContext, session.macKey);
        AppContext.setLoginStatus(AppContext.appContext, true);
        return host;
    }

    /** Binds the reader with this serial number to the merchant at the host (the bind job's end). */
    public static void bound(String sn) throws Exception {
        RequestBindDeviceBean bind = new RequestBindDeviceBean();
        bind.field5 = AppContext.getDevUniqueID();
        bind.loginKey = AppContext.getLoginKey();
        bind.macKey = AppContext.getMacKey();
        bind.operatorCode = AppContext.getOperatorCode();
        bind.setData(sn);
        new BusinessBindDeviceImpl().send(bind);
        // The phone's state is left as the bind job leaves it: the serial stored and the bound
        // flag set.
        AppContext.setSn(AppContext.appContext, sn);
        AppContext.setDeviceIsBind(AppContext.appContext, true);
    }

    /**
     * The reader of this type bound to the merchant and set up by its own initialisation screen
     * (connect, parameters, master key, sign-in, work keys), as the device choice starts it; the
     * search screen picks the first reader its SDK finds, or, given the reader's address, connects
     * to it as to a reader used before. Fails the test unless the screen ends with the sign-in's
     * success.
     */
    public static void signedIn(MeDevizeType type, String sn, Class<? extends Activity> initialisation, String address)
            throws Exception {
        bound(sn);
        // The binding stays at the host and the bound flag stays set; only the serial stored on
        // the phone is cleared before the initialisation runs.
        AppContext.setSn(AppContext.appContext, "");
        AppContext.initMeDevice(AppContext.appContext, type);
        // With an address, a reader record is stored as one used before; without one, the search
        // path runs.
        if (address != null) {
            MeDevizeInfo used = new MeDevizeInfo(type, MeDevizeMode.BLUETOOTH);
            used.id = address;
            used.name = type.name() + "-SIM";
            AppContext.setMeDeviceInfo(false, used, AppContext.appContext);
        }
        Activity init = open(initialisation, intent(initialisation));
        // runForResult fails unless the initialisation started a screen for a result, so this
        // holds with an address too. In that case there is no step and the screen must finish by
        // itself.
        runForResult(init, address == null ? FIRST_READER_FOUND : null);
        // awaitText swallows its own timeout, so this check is what fails the test, and it names
        // the text shown instead.
        String shown = awaitText(init, R.id.initialing_label, init.getString(R.string.init_success));
        if (!init.getString(R.string.init_success).equals(shown)) {
            throw new AssertionError("initialisation: " + shown);
        }
        // Emptying the started-screen log so nothing the set-up started is later taken for a
        // test's screen.
        while (shadowOf(init).getNextStartedActivity() != null) {
            // the screens the set-up started are not the test's
        }
    }

    /**
     * Every screen open() builds is kept with its controller, so runForResult can pause and resume
     * it. Weak keys let finished screens go.
     */
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
            new java.util.WeakHashMap<Activity, ActivityController<? extends Activity>>();

    /**
     * The swiped card (no PIN) and the amount as a swipe screen leaves them in AppContext, the
     * trace number moved on; then the trading screen opened as the swipe screen opens it.
     */
    public static Activity trade(Class<? extends Activity> trading, String track2, String yuan) {
        AppContext.amountForShow = yuan;
        AppContext.amount = MeTools.formatAmount(yuan);
        AppContext.cardType = "MAGNETIC_CARD";
        AppContext.track2Data = track2;
        // The track must hold '=' with at least four characters after it, or the substrings throw.
        // For example, "6222021234567890123=2512101000001230" gives card number
        // "6222021234567890123" and validity "2512".
        AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf('='));
        AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
        AppContext.validity = track2.substring(track2.indexOf('=') + 1, track2.indexOf('=') + 5);
        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
        // The stored trace number must parse as an int; it is moved on by one and formatted back.
        AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
        return open(trading, intent(trading));
    }

    /** Opens a screen with the intent the program gives it (created, started, resumed, visible). */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible. The idle then runs
        // what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    public static Intent intent(Class<? extends Activity> screen) {
        return new Intent(AppContext.appContext, screen);
    }

    /** Waits for the screen to start another one and opens that as the program started it. */
    public static Activity follow(final Activity from) throws Exception {
        await("a screen started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // Only peeked here; the get below takes the intent off the log, so the same start
                // is never followed twice.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return open(screen, next);
    }

    /** What a test does on a screen (taps, typing) before the screen finishes by itself. */
    public interface Step {
        void on(Activity screen) throws Exception;
    }

    /**
     * Opens the screen that the given one started for a result, does the step on it, lets it run
     * until it finishes and hands its result back; the screen that ran.
     */
    public static Activity runForResult(Activity from, Step step) throws Exception {
        // Robolectric logs a start for a result in both lists. This takes it from the for-result
        // list, and the next line drops its copy from the plain list, so follow() can't open it a
        // second time.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen started for a result", request);
        shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
        // The order follows Android's: the caller pauses, the callee runs and is paused, the
        // result is delivered, then the caller resumes.
        controllers.get(from).pause();
        final Activity to = open(screen, request.intent);
        if (step != null) {
            step.on(to);
        }
        // The step, or the screen itself, has to call finish(); otherwise this fails after await's
        // 30 seconds.
        await(screen.getSimpleName() + " finishing", new Callable<Boolean>() {
            public Boolean call() {
                return to.isFinishing();
            }
        });
        controllers.get(to).pause();
        shadowOf(from).receiveResult(request.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        controllers.get(from).resume();
        idle();
        return to;
    }

    /** On a reader search screen: searches and picks the first reader found. */
    public static final Step FIRST_READER_FOUND = new Step() {
        public void on(Activity search) throws Exception {
            click(search, R.id.choose_blue_start);
            final ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
            await("a reader found", new Callable<Boolean>() {
                public Boolean call() {
                    // The adapter is null until the search has results.
                    return list.getAdapter() != null && list.getAdapter().getCount() > 0;
                }
            });
            shadowOf(list).performItemClick(0);
            idle();
        }
    };

    /** Types the PIN into the phone's PIN dialog that the swipe screen shows, and confirms it. */
    public static void typePin(String digits) throws Exception {
        await("the PIN dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The latest dialog counts only while it shows the PIN field; other dialogs shown
                // meanwhile are passed over.
                return d != null && d.isShowing() && d.findViewById(R.id.input_pwd_32) != null;
            }
        });
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((TextView) pinDialog.findViewById(R.id.input_pwd_32)).setText(digits);
        pinDialog.findViewById(R.id.pwd_ok_btn_14).performClick();
        idle();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void idle() {
        // This runs only what is due now; it does not move the main looper's clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 30 seconds of wall time. Each round moves the looper's clock on by 50 ms and runs
        // what comes due. It then sleeps 20 ms so host and reader threads can post their answers.
        // A null from the condition counts as false.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        // On a timeout, the failure carries the stacks of the other threads running this package's
        // code, to show where they wait.
        StringBuilder stuck = new StringBuilder();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String frames = java.util.Arrays.toString(t.getValue());
            if (frames.contains("com.rennemex.merchantedition") && t.getKey() != Thread.currentThread()) {
                stuck.append("\n").append(t.getKey().getName()).append(": ").append(frames.replace(", ", "\n  "));
            }
        }
        throw new AssertionError("no " + what + " in time" + stuck);
    }

    /** Waits until the text view shows something that contains the text; what it shows then. */
    public static String awaitText(final Activity screen, final int id, final String text) throws Exception {
        try {
            await("\"" + text + "\"", new Callable<Boolean>() {
                public Boolean call() {
                    TextView view = (TextView) screen.findViewById(id);
                    return view != null && view.getText().toString().contains(text);
                }
            });
        } catch (AssertionError e) {
            // the test's assertion tells what it shows instead
        }
        TextView view = (TextView) screen.findViewById(id);
        // Null when the screen has no such view.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Signs on the signature screen's pad (a stroke across it), taps "sure" and waits for the
     * result dialog; asserts that the picture went with the upload (the copy kept under
     * sign_pic_<rrn> was written, then dropped because the host took it).
     */
    public static void signAndSend(Activity sign, String rrn) throws Exception {
        final String kept = "sign_pic_" + rrn;
        final List<String> sent = new ArrayList<String>();
        SharedPreferences.OnSharedPreferenceChangeListener keeping = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // The copy's removal also calls the listener, but contains() is false by then.
                // Only writes with a value are counted.
                if (kept.equals(key) && prefs.contains(key)) {
                    sent.add(prefs.getString(key, ""));
                }
            }
        };
        // The listener sees only this preferences file, so the name must be the one the signature
        // screen writes to.
        SharedPreferences prefs = sign.getSharedPreferences("kdbib_settings", Context.MODE_PRIVATE);
        // Registration keeps the listener only weakly. The local reference keeps it alive until it
        // is unregistered.
        prefs.registerOnSharedPreferenceChangeListener(keeping);
        sign(sign);
        awaitSignResult();
        prefs.unregisterOnSharedPreferenceChangeListener(keeping);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).length() > 0);
        assertEquals("", AppContext.commonReadData(sign, kept));
    }

    /** Signs on the signature screen's pad (a stroke across it) and taps "sure". */
    public static void sign(Activity sign) {
        ElecSign pad = (ElecSign) sign.findViewById(R.id.es_canvas_02);
        long t = SystemClock.uptimeMillis();
        // Eleven events: DOWN at i 0, MOVE for 1 to 9, UP at 10, along the pad's middle. For a
        // width of 400 the x values run 5, 44, 83 … 395. The pad must be laid out first; at width
        // 0 the stroke runs from x 5 to -5.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action,
                    5 + (pad.getWidth() - 10) * i / 10f, pad.getHeight() / 2f, 0);
            pad.onTouchEvent(e);
            e.recycle();
        }
        click(sign, R.id.sign_sure);
    }

    /** Waits for the signature screen's result dialog. */
    public static void awaitSignResult() throws Exception {
        await("the signature's result", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof SignDialog && d.isShowing();
            }
        });
    }

    /**
     * A test's merchant, logged in at a fresh host with a reader of the given type bound and
     * signed in through its initialisation screen; the host stopped after the test.
     */
    public static class SignedInReader extends ExternalResource {
        private final MeDevizeType type;
        private final Class<? extends Activity> initialisation;

        public SignedInReader(MeDevizeType type, Class<? extends Activity> initialisation) {
            this.type = type;
            this.initialisation = initialisation;
        }

        @Override
        protected void before() throws Throwable {
            // The sim reader is reset before the merchant is made, so the serial bound is the one
            // the fresh reader reports.
            SimReader.reset();
            merchant();
            // No address, so the initialisation searches and takes the first reader found.
            signedIn(type, SimReader.serial(), initialisation, null);
        }

        @Override
        protected void after() {
            // ExternalResource runs this after a failing test too, so the next test starts on a
            // fresh host.
            PayHost.stopRunning();
        }
    }
}
