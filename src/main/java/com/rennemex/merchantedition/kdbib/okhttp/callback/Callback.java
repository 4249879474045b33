package com.rennemex.merchantedition.kdbib.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * What a request does with its answer: parseNetworkResponse runs on the network thread,
 * onResponse and onError on the main thread.
 */
public abstract class Callback<T> {

    /**
     * An exception thrown here goes to onError; the body is closed after this returns.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
