package com.rennemex.merchantedition.kdbib.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.rennemex.merchantedition.kdbib.okhttp.builder.RequestBuilder;
import com.rennemex.merchantedition.kdbib.okhttp.cookie.CookieJarImpl;
import com.rennemex.merchantedition.kdbib.okhttp.cookie.store.MemoryCookieStore;

import okhttp3.OkHttpClient;

/**
 * Entry of the HTTP requests: OkHttpUtils.post().url(..).addParams(..).build().execute(callback).
 * One client is shared by all requests (its cookies are kept in memory); the callbacks run on the
 * main thread.
 */
public class OkHttpUtils {

    private static OkHttpClient client;
    private static Handler delivery;

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    /**
     * Created once under the lock, so all requests share one client and one in-memory cookie jar;
     * the cookies are lost when the process ends.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJarImpl(new MemoryCookieStore()))
                    .build();
        }
        return client;
    }

    /**
     * Bound to the main looper, so posted callbacks run on the main thread whatever thread posts
     * them.
     */
    public static synchronized Handler getDelivery() {
        if (delivery == null) {
            delivery = new Handler(Looper.getMainLooper());
        }
        return delivery;
    }
}
