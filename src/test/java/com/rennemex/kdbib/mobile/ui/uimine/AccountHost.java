package com.rennemex.kdbib.mobile.ui.uimine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.Screens;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * What the kd-account screen tests share: the stand-in payment host with the app pointed at it, a
 * merchant registered and logged in there (the state the login screen leaves), screens opened as
 * the program opens them, and waiting for the host's answers (they arrive on the main looper).
 */
public final class AccountHost {
    /**
     * This is shared static state; each start() points the app at a host and replaces it.
     */
    public static PayHost host;
    /** The answer of the last login (cn, oc, mk, ilk, llk). */
    public static JSONObject session;
    /**
     * The counter makes every login register a different phone: the first is 13812340001.
     */
    private static int merchants;

    private AccountHost() {
    }

    public static PayHost start() throws Exception {
        host = Screens.pointAtHost();
        return host;
    }

    /** A new merchant with this settlement card, logged in; its phone number. */
    public static String login(Context context, String bankCardNo) throws Exception {
        String phone = "1381234" + String.format("%04d", ++merchants);
        // Registration must come before login. The account name set here is what the mine screen
        // shows as the nickname.
        post("mes/register/submitRegister", "phone", phone, "loginPwd", "abc12345", "shopName", "Shop " + phone,
                "accountName", "张三", "idNo", "110101199001011237", "bankCardNo", bankCardNo, "city", "110100");
        // getString throws if a key is missing, so a login answer lacking any field fails here
        // rather than later in a screen.
        JSONObject login = new JSONObject(post("mobilelr/login.json", "username", phone, "password", "abc12345"));
        session = login;
        AppContext.setUerName(context, phone);
        AppContext.setCustomerNo(context, login.getString("cn"));
        AppContext.setLoginKey(context, login.getString("ilk"));
        AppContext.setLtLoginKey(context, login.getString("llk"));
        AppContext.setOperatorCode(context, login.getString("oc"));
        AppContext.setOperatorType(context, login.getString("ot"));
        // The login status is set only after all the keys are stored.
        AppContext.setLoginStatus(context, true);
        return phone;
    }

    /** A small picture as the camera takes it (JPEG). */
    public static byte[] jpeg() {
        // An 8×8 grey bitmap keeps the upload small; its JPEG length is compared at the host.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A form POST to the host; the answer's text. */
    public static String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments come in key, value pairs, and only values are URL-encoded. post(p, "a", "1 2")
        // sends "a=1+2". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(host.httpBase() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // HttpURLConnection throws here on an error status, so a refused request fails the test.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            answer.write(buf, 0, n);
        }
        in.close();
        return answer.toString("UTF-8");
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; idling then runs whatever those posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(AppContext.appContext, screen));
    }

    /** Opens the screen that the given one started last, with the intent it used. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        // This consumes the started intent, so a second call sees the next one or null. It also
        // returns null for an intent without a component.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** The class name of the screen that the given one started last (kept for follow). */
    public static String started(Activity from) {
        // Peeking leaves the intent in place, so follow() still opens it.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** Taps the view and runs what the tap posted (Butter Knife's click listeners re-enable themselves so). */
    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 30 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // A timeout returns false instead of throwing, so callers assert the result. An exception
        // from the condition propagates.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            // The short sleep gives the HTTP threads time to post their answers to the looper.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * This returns null if nothing started within the wait.
     */
    public static String waitForStart(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return started(from) != null;
            }
        });
        return started(from);
    }

    /** Waits for a toast with this text. */
    public static boolean waitForToast(final String text) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }
}
