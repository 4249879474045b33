/*
 * Sends gesture-lock and password-check requests to the investors service and turns any failure
 * into a JSONException. Each method posts a form map with the current login key, parses the reply
 * as JSON and treats only returnCode "0000" as success. A server error message or a transport
 * WSError becomes the exception message. On success both methods return null, so callers learn the
 * outcome only from whether an exception was thrown.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.MD5;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel {


    public UserModel() {
    }
    
    /**
     * The context argument is ignored, so this behaves like the no-argument constructor.
     */
    public UserModel(Context context) {

    }

    /**
     * 手势修改接口
     */
    public JSONEntity setGesture(String isGesture, String isNotice, String gesture) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("isGesture", isGesture);
        map.put("isNotice", isNotice);
        map.put("gesture", gesture);
        try {
            JSONObject answer = new JSONObject(Caller.doPost1(map, AppContext.getLoginKey(), AppConfig2.INVESTORS_URL + "/user/setGesture"));
            // optString gives "" for a missing returnCode, so a reply without one also counts as a
            // failure.
            if (!"0000".equals(answer.optString("returnCode"))) {
                throw new JSONException(answer.optString("returnMsg"));
            }
        } catch (WSError e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null" rather than passing null
            // on.
            throw new JSONException(String.valueOf(e.getMessage()));
        }
        return null;
    }

    public JSONEntity passwordCheck(String password) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        // The raw password is never sent; it goes out as its MD5 digest, lowercased with the
        // default locale.
        map.put("password", MD5.encrypt(password).toLowerCase(Locale.getDefault()));
        try {
            JSONObject answer = new JSONObject(Caller.doPost1(map, AppContext.getLoginKey(), AppConfig2.INVESTORS_URL + "/user/passwordCheck"));
            if (!"0000".equals(answer.optString("returnCode"))) {
                throw new JSONException(answer.optString("returnMsg"));
            }
        } catch (WSError e) {
            e.printStackTrace();
            throw new JSONException(String.valueOf(e.getMessage()));
        }
        return null;
    }
}
