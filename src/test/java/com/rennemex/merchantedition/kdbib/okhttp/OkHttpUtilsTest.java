package com.rennemex.merchantedition.kdbib.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.City;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

/**
 * The request chain of the merchant screens (OkHttpUtils.post()/get() .url .addParams .build
 * .execute) against a small HTTP server on this machine: the answer is parsed into the callback's
 * bean type, a failed answer goes to onError.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpUtilsTest {

    private HttpServer server;
    private String base;
    private volatile String method, query, body;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                query = exchange.getRequestURI().getRawQuery();
                body = read(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                String answer;
                int status = 200;
                if (path.endsWith("/city")) {
                    answer = "{\"success\":\"true\",\"data\":[{\"code\":\"440300\",\"name\":\"深圳市\"}]}";
                } else if (path.endsWith("/getCustomerByUsername")) {
                    answer = "{\"customer\":{\"customerNo\":\"C001\"}}";
                } else {
                    status = 500;
                    answer = "server error";
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postedFormIsAnsweredWithTheCallbacksBean() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        OkHttpUtils.post().url(base + "/city").addParams("parentNo", "440000").build()
                .execute(new GenericsCallback<City>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        result.set(e);
                    }

                    @Override
                    public void onResponse(City response, int id) {
                        result.set(response);
                    }
                });
        City city = (City) await(result);
        assertEquals("POST", method);
        assertEquals("parentNo=440000", body);
        assertEquals("true", city.success);
        assertEquals("深圳市", city.data.get(0).name);
        assertEquals("440300", city.data.get(0).getId());
    }

    @Test
    public void getCarriesItsParamsInTheUrlAndNestedTypesAreParsed() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        OkHttpUtils.get().url(base + "/getCustomerByUsername").addParams("username", "13812345678").build()
                .execute(new GenericsCallback2<Map<String, Map<String, String>>>() {
                    @Override
                    public void onResponse(Map<String, Map<String, String>> response, int id) {
                        result.set(response);
                    }
                });
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> customer = (Map<String, Map<String, String>>) await(result);
        assertEquals("GET", method);
        assertEquals("username=13812345678", query);
        assertEquals("C001", customer.get("customer").get("customerNo"));
    }

    @Test
    public void failedAnswerGoesToOnErrorNotOnResponse() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final AtomicReference<Object> response = new AtomicReference<Object>();
        OkHttpUtils.post().url(base + "/missing").build()
                .execute(new GenericsCallback<City>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        result.set(e);
                    }

                    @Override
                    public void onResponse(City city, int id) {
                        response.set(city);
                        result.set(city);
                    }
                });
        Exception e = (Exception) await(result);
        assertTrue(e.getMessage(), e.getMessage().contains("500"));
        assertNull(response.get());
    }

    /**
     * Runs the main looper (where the callbacks are delivered) until one of them answered.
     */
    private static Object await(AtomicReference<Object> result) {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer", result.get() != null);
        return result.get();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
