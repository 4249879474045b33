package com.rennemex.merchantedition.kdbib.okhttp.builder;

import com.rennemex.merchantedition.kdbib.okhttp.request.GetRequest;
import com.rennemex.merchantedition.kdbib.okhttp.request.OkHttpRequest;
import com.rennemex.merchantedition.kdbib.okhttp.request.PostFormRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Collects the url, the parameters and (for a post) the files of one request.
 * A get puts its parameters into the query of the url.
 */
public class RequestBuilder {

    private final boolean post;
    private String url;
    /**
     * Insertion order is kept, so parameters go out in the order added; a repeated key keeps its
     * last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<PostFormRequest.FileInput> files = new ArrayList<>();

    public RequestBuilder(boolean post) {
        this.post = post;
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder addParams(String key, String val) {
        params.put(key, val);
        return this;
    }

    public RequestBuilder addFile(String name, String filename, File file) {
        files.add(new PostFormRequest.FileInput(name, filename, file));
        return this;
    }

    public OkHttpRequest build() {
        if (post) {
            // Tag and headers are null and id is 0 for every request built here.
            return new PostFormRequest(url, null, params, null, files, 0);
        }
        // A get carries its params in the url; they are also handed on to GetRequest.
        return new GetRequest(appendParams(url, params), null, params, null, 0);
    }

    private static String appendParams(String url, Map<String, String> params) {
        // HttpUrl.parse gives null for a url that is not well-formed http or https; such a url, or
        // null, comes back unchanged with no params added.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || params.isEmpty()) {
            return url;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }
}
