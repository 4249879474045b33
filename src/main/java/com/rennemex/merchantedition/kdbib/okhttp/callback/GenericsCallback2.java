package com.rennemex.merchantedition.kdbib.okhttp.callback;

import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.utils.L;

import okhttp3.Call;

/**
 * A GenericsCallback with the JSON serializer built in, whose callers need not handle a failure:
 * by default it is only logged.
 */
public abstract class GenericsCallback2<T> extends GenericsCallback<T> {

    public GenericsCallback2() {
        super(new JsonGenericsSerializator());
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        L.e("request failed: " + e);
    }
}
