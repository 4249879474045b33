package com.rennemex.merchantedition.kdbib.okhttp.callback;

import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * Parses the JSON answer into the type that the subclass names: new GenericsCallback&lt;City&gt;(..) { .. }
 * gives a City. An answer that is not JSON of that type goes to onError.
 */
public abstract class GenericsCallback<T> extends Callback<T> {

    private final JsonGenericsSerializator serializator;

    public GenericsCallback(JsonGenericsSerializator serializator) {
        this.serializator = serializator;
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        // string() reads the whole body into memory, and the body can be read only once.
        return serializator.transform(response.body().string(), beanType());
    }

    /**
     * T is read from the direct superclass, so the subclass must name a concrete type; a raw
     * subclass gets Object.class. For a GenericsCallback2 subclass the direct superclass is
     * GenericsCallback2<City>, which still yields City.
     */
    private Type beanType() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            return ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
