package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.R;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.Screens;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * What the merchant-edition screen tests share: the stand-in payment host on this machine with
 * the app pointed at it, a merchant registered and logged in there (the state the login screen
 * leaves), and waiting for the answers that arrive on the main looper.
 */
public final class MeHost {
    public static PayHost host;
    /** The phone (user name) of the merchant that login() made. */
    public static String phone;
    /**
     * This counter makes each login's phone unique in the JVM. The third login gets 13912340003.
     * After 9999, %04d yields five digits and the phone grows longer.
     */
    private static int merchants;

    public interface Condition {
        boolean holds();
    }

    /** Starts the test's own host and points the app's addresses at it; the device is on Wi-Fi. */
    public static PayHost start() throws Exception {
        onWifi();
        AppContext.isAuditing = false; // a new start: no review of another test's merchant pending
        // The host must be set before login() or post(), which build their URL from
        // host.httpBase().
        host = Screens.pointAtHost();
        return host;
    }

    /** The device's network is Wi-Fi (the home reads its type's name). */
    public static void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // newInstance leaves the type name unset, and the home reads it, so it is set by
        // reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
    }

    /** A new merchant with this settlement card, logged in; its customer number. */
    public static String login(Context context, String bankCardNo) throws Exception {
        phone = "1391234" + String.format("%04d", ++merchants);
        post("mes/register/submitRegister", "phone", phone, "loginPwd", "abc12345", "shopName", "Shop " + phone,
                "accountName", "Zhang San", "idNo", "110101199001011237", "bankCardNo", bankCardNo, "city", "110100");
        JSONObject login = new JSONObject(post("mobilelr/login.json", "username", phone, "password", "abc12345"));
        // The login answer's cn, ilk, llk and oc go to the stores the screens read, the same state
        // the login screen leaves.
        AppContext.setUerName(context, phone);
        AppContext.setCustomerNo(context, login.getString("cn"));
        AppContext.setLoginKey(context, login.getString("ilk"));
        AppContext.setLtLoginKey(context, login.getString("llk"));
        AppContext.setOperatorCode(context, login.getString("oc"));
        AppContext.setLoginStatus(context, true);
        return login.getString("cn");
    }

    /** A form POST to the host, as the screens send it; the answer's text. */
    public static String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments are key/value pairs. An odd count throws at keyValues[i + 1]. Only values are
        // URL-encoded, so keys must need no encoding.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(host.httpBase() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // For an HTTP error status, getInputStream throws IOException, so a refused request fails
        // the caller instead of returning the error body.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            answer.write(buf, 0, n);
        }
        in.close();
        return answer.toString("UTF-8");
    }

    /** The text of the last toast: a plain one, or the merchant edition's Notify (its tv_toast_label). */
    public static String lastNotice() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        // A Notify toast has a custom view and no plain text, so its label view is read instead.
        if (text == null && toast.getView() != null) {
            TextView label = (TextView) toast.getView().findViewById(R.id.tv_toast_label);
            text = label == null ? null : label.getText().toString();
        }
        return text;
    }

    /** Runs what is posted to the main looper now (toasts, handler messages). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the screen's progress dialog is closed: its request is answered and its
     * one-request-at-a-time guard released, so that the next tap is not dropped.
     */
    public static void awaitAnswered() throws InterruptedException {
        // Idling first shows the dialog of a request just posted. Otherwise a dialog not yet shown
        // would read as closed.
        idle();
        await(new Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    /** Runs the main looper until the condition holds (the host's answers arrive on other threads). */
    public static void await(Condition condition) throws InterruptedException {
        // The wait is at most 500 rounds of 10 ms, about 5 s. It never throws on timeout, so
        // callers' asserts must catch a condition that never held. The last idle runs what arrived
        // with the final answer.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
