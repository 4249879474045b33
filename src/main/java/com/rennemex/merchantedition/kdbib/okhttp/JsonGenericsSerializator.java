package com.rennemex.merchantedition.kdbib.okhttp;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Turns the JSON text of an answer into the bean type that a GenericsCallback names.
 */
public class JsonGenericsSerializator {

    private final Gson gson = new Gson();

    /**
     * Passing a Type rather than a Class keeps generic arguments such as List<City>.
     */
    public <T> T transform(String response, Type type) {
        return gson.fromJson(response, type);
    }
}
