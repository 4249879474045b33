// Stand-in for SafeWebViewBridge's InjectedChromeClient: once a page has loaded past a quarter, it
// injects a JS object of the given name whose functions are the public static methods of the given
// class that take the WebView first; a call goes out through prompt() and onJsPrompt hands it on to
// that method (WebView first, then the JS arguments), returning its result to the page.
package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Injection happens once per page load, since the flag clears at progress 25 or below. A call runs
 * the first public static method of matching name whose parameter count is the JS argument count
 * plus one, converting arguments to int, long, double, boolean or else string; no match, a failed
 * invocation or a null result gives the page an empty string.
 */
public class InjectedChromeClient extends WebChromeClient {
    private final String name;
    private final Class<?> bridge;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class<?> injectedCls) {
        name = injectedName;
        bridge = injectedCls;
    }

    private boolean isBridgeMethod(Method m) {
        Class<?>[] p = m.getParameterTypes();
        return Modifier.isStatic(m.getModifiers()) && p.length > 0 && p[0] == WebView.class;
    }

    String script() {
        StringBuilder js = new StringBuilder("window." + name + "={");
        for (Method m : bridge.getMethods()) {
            if (isBridgeMethod(m)) {
                js.append(m.getName()).append(":function(){return prompt(JSON.stringify({obj:'").append(name)
                        .append("',method:'").append(m.getName())
                        .append("',args:Array.prototype.slice.call(arguments)}));},");
            }
        }
        return js.append("};").toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl("javascript:" + script());
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            JSONObject call = new JSONObject(message);
            if (name.equals(call.optString("obj"))) {
                Object ret = call(view, call.getString("method"), call.getJSONArray("args"));
                result.confirm(ret == null ? "" : String.valueOf(ret));
                return true;
            }
        } catch (JSONException e) {
            // not a bridge call
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    Object call(WebView view, String method, JSONArray args) throws JSONException {
        for (Method m : bridge.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (!isBridgeMethod(m) || !m.getName().equals(method) || p.length != args.length() + 1) {
                continue;
            }
            Object[] values = new Object[p.length];
            values[0] = view;
            for (int i = 1; i < p.length; i++) {
                values[i] = convert(p[i], args, i - 1);
            }
            try {
                return m.invoke(null, values);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, JSONArray args, int i) throws JSONException {
        if (args.isNull(i)) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        }
        if (type == long.class || type == Long.class) {
            return args.getLong(i);
        }
        if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        }
        if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        }
        return args.getString(i);
    }
}
