package com.rennemex.merchantedition.kdbib.okhttp.callback;

import okhttp3.Response;

/**
 * Hands the answer's body on as text.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        // The whole body as one string; the request closes the body afterwards.
        return response.body().string();
    }
}
