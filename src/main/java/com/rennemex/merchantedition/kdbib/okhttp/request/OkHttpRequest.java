package com.rennemex.merchantedition.kdbib.okhttp.request;

import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.Callback;
import com.rennemex.merchantedition.kdbib.okhttp.utils.Exceptions;
import com.rennemex.merchantedition.kdbib.okhttp.utils.L;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request: the subclass gives its body and method; execute sends it on the shared client and
 * hands the parsed answer, or the failure, to the callback on the main thread.
 * An answer with an HTTP code other than 2xx is a failure.
 */
public abstract class OkHttpRequest {

    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected int id;
    protected Request.Builder builder = new Request.Builder();

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
        // Checked before the url reaches builder.
        if (url == null) {
            Exceptions.illegalArgument("url can not be null.");
        }
        // header() replaces an earlier value of the same name.
        builder.url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request buildRequest(RequestBody requestBody);

    public <T> void execute(final Callback<T> callback) {
        // Body and request are built on the calling thread; enqueue sends the request on OkHttp's
        // threads and returns at once.
        Request request = buildRequest(buildRequestBody());
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx answer becomes an error carrying its code; its body is not parsed.
                    if (!response.isSuccessful()) {
                        sendError(call, new IOException("request failed, response's code is : " + response.code()), callback);
                        return;
                    }
                    // Parsing runs on the network thread; only the finished result is posted to
                    // the main thread.
                    final T result = callback.parseNetworkResponse(response, id);
                    // An exception thrown by onResponse runs later on the main thread, outside
                    // this try, and never reaches onError.
                    OkHttpUtils.getDelivery().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    sendError(call, e, callback);
                } finally {
                    // Closed on every path, failures included, after parsing has read it.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Every failure is logged with the url, then posted so onError runs on the main thread.
     */
    private void sendError(final Call call, final Exception e, final Callback<?> callback) {
        L.e("request " + url + " failed: " + e);
        OkHttpUtils.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }
}
