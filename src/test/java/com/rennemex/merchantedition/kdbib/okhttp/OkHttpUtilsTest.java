/*
 * Robolectric tests of the request chain against a JDK HttpServer bound to a free loopback port.
 * Before each test the MeA base-URL statics are saved and pointed at that server, and after it
 * they are put back and the server stopped. The handler records the method, raw query and body of
 * the latest request and answers by path suffix, with 500 for any path it does not know. Each test
 * starts a request whose callback stores a non-null value in an AtomicReference, then await() runs
 * the main looper until that value appears.
 */
package com.rennemex.merchantedition.kdbib.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.model.MobilelrModel;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.LoginBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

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
 * .execute), driven by MobilelrModel as the login screen does, against a small HTTP server on this
 * machine: the answer is parsed into the callback's bean type, a failed answer goes to onError.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpUtilsTest {

    private HttpServer server;
    private String base;
    private String mobilelr, customerAppNew, mes;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them;
     * sendCodeAnswer goes the other way, set by the test before each request.
     */
    private volatile String method, query, body, sendCodeAnswer;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below into base; a backlog of 0 takes
        // the system default.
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
                if (path.endsWith("/login.json")) {
                    answer = "{\"success\":\"true\",\"resultCode\":\"00\",\"oc\":\"OP01\",\"llk\":\"K123\"}";
                } else if (path.endsWith("/register/regSendIdencode")) {
                    answer = sendCodeAnswer;
                } else if (path.endsWith("/getCustomerByUsername")) {
                    answer = "{\"customer\":{\"customerNo\":\"C001\"}}";
                } else {
                    status = 500;
                    answer = "server error";
                }
                // The length is that of the UTF-8 bytes, so the declared content length matches
                // what is written.
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The original values are kept so stopServer can restore them and later tests see the real
        // endpoints.
        mobilelr = MeA.LEFU_MOBILELR;
        customerAppNew = MeA.LEFU_CUSTOMERAPP_NEW;
        mes = MeA.LEFU_MES;
        // The handler matches only the end of the path, so any path the models build under these
        // bases still reaches it.
        MeA.LEFU_MOBILELR = base + "/mobilelr/";
        MeA.LEFU_MES = base + "/mes/";
        MeA.LEFU_CUSTOMERAPP_NEW = base + "/customerapp/";
    }

    @After
    public void stopServer() {
        MeA.LEFU_MOBILELR = mobilelr;
        MeA.LEFU_CUSTOMERAPP_NEW = customerAppNew;
        MeA.LEFU_MES = mes;
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void loginPostsItsFormAndGetsTheLoginBean() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        new MobilelrModel(RuntimeEnvironment.getApplication()).login("13812345678", "pwmd5", "MAC1", "noCustomerNo",
                new GenericsCallback2<LoginBean>() {
                    @Override
                    public void onResponse(LoginBean response, int id) {
                        result.set(response);
                    }
                });
        LoginBean login = (LoginBean) await(result);
        assertEquals("POST", method);
        // The body is checked only as a prefix, so fields after appName do not matter; the
        // customerNo passed in comes out empty in the form, and the body itself is the failure
        // message.
        assertTrue(body, body.startsWith("username=13812345678&password=pwmd5&phoneMAC=MAC1&customerNo=&appName=ishua"));
        assertEquals("00", login.resultCode);
        assertEquals("OP01", login.oc);
        assertEquals("K123", login.llk);
    }

    @Test
    public void getCarriesItsParamsInTheUrlAndNestedTypesAreParsed() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        new MobilelrModel(RuntimeEnvironment.getApplication()).getCustomerByUsername("13812345678",
                new GenericsCallback2<Map<String, Map<String, String>>>() {
                    @Override
                    public void onResponse(Map<String, Map<String, String>> response, int id) {
                        result.set(response);
                    }
                });
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> customer = (Map<String, Map<String, String>>) await(result);
        assertEquals("GET", method);
        // An exact match, so username must be the only parameter in the URL.
        assertEquals("username=13812345678", query);
        // The nested generic type of the callback is honoured: the inner object arrives as a map,
        // or this get would fail.
        assertEquals("C001", customer.get("customer").get("customerNo"));
    }

    @Test
    public void failedAnswerGoesToOnErrorNotOnResponse() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final AtomicReference<Object> response = new AtomicReference<Object>();
        // The path /missing falls to the handler's 500 branch.
        OkHttpUtils.post().url(base + "/missing").addParams("customerNo", "C001").build()
                .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        result.set(e);
                    }

                    @Override
                    public void onResponse(BaseResponseBean bean, int id) {
                        response.set(bean);
                        result.set(bean);
                    }
                });
        Exception e = (Exception) await(result);
        // The error message is asserted to carry the status code, and response stays null, so
        // onResponse never ran.
        assertTrue(e.getMessage(), e.getMessage().contains("500"));
        assertNull(response.get());
    }

    /**
     * The registration screens take a null answer as refused: a returnCode other than "0000" or a
     * success "false" shows its message and hands on null; an answer that refuses by its code alone
     * reaches the screen, which reads that code itself.
     */
    @Test
    public void refusalReachesTheScreenAsNullAndShowsItsMessage() {
        // The shared application-context static is set before the model runs.
        AppContext.appContext = RuntimeEnvironment.getApplication();
        MobileExtraserverModel model = new MobileExtraserverModel(RuntimeEnvironment.getApplication());
        sendCodeAnswer = "{\"returnCode\":\"0002\",\"returnMsg\":\"wrong phone\"}";
        assertNull(((Object[]) await(sendCode(model)))[0]);
        assertEquals("wrong phone", ShadowToast.getTextOfLatestToast());
        sendCodeAnswer = "{\"success\":\"false\",\"reason\":\"no phone number\"}";
        assertNull(((Object[]) await(sendCode(model)))[0]);
        assertEquals("no phone number", ShadowToast.getTextOfLatestToast());

        // This answer carries neither returnCode nor success, only its own code, so the entity
        // reaches the callback with code 00001 and its msg is never toasted.
        sendCodeAnswer = "{\"code\":\"00001\",\"msg\":\"verify your identity\"}";
        JSONEntity<?> entity = (JSONEntity<?>) ((Object[]) await(sendCode(model)))[0];
        assertEquals("00001", entity.getCode());
        assertFalse(ShadowToast.showedToast("verify your identity"));
    }

    private static AtomicReference<Object> sendCode(MobileExtraserverModel model) {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        model.regSendIdencode("13812345678", new GenericsCallback2<JSONEntity<Object>>() {
            @Override
            public void onResponse(JSONEntity<Object> response, int id) {
                // The response is wrapped in a one-element array so that a null response still
                // makes the reference non-null and ends await(); callers read element 0.
                result.set(new Object[]{response});
            }
        });
        return result;
    }

    /**
     * Runs the main looper (where the callbacks are delivered) until one of them answered.
     */
    private static Object await(AtomicReference<Object> result) {
        // A ten-second deadline, after which the assertion below fails with "no answer".
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping between idles gives the network and server threads time to hand the
                // answer to the looper.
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
        // Reads until read() returns -1 at end of stream; an empty body gives an empty string.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
