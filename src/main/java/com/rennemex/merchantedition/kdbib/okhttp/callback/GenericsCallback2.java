package com.rennemex.merchantedition.kdbib.okhttp.callback;

import android.text.TextUtils;

import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.utils.L;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A GenericsCallback with the JSON serializer built in, whose callers need not handle a failure:
 * by default it is only logged. The screens take a null answer as refused: a JSONEntity whose
 * returnCode is other than "0000" (as the KDBib screens read the same services), or whose success
 * is "false", shows its returnMsg (or reason) and reaches onResponse as null. Its code is left to
 * the screens that read it.
 */
public abstract class GenericsCallback2<T> extends GenericsCallback<T> {

    public GenericsCallback2() {
        super(new JsonGenericsSerializator());
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        // Runs on the network thread; a parse error from super is thrown on and ends in onError.
        T bean = super.parseNetworkResponse(response, id);
        if (bean instanceof JSONEntity) {
            JSONEntity<?> entity = (JSONEntity<?>) bean;
            // && binds tighter than ||: refused when a returnCode is present and not "0000", or
            // when success is "false". A bean with neither field passes.
            if (entity.getReturnCode() != null && !"0000".equals(entity.getReturnCode())
                    || "false".equalsIgnoreCase(entity.getSuccess())) {
                String msg = entity.getReturnMsg() != null ? entity.getReturnMsg() : entity.getReason();
                MeTools.showNotify(TextUtils.isEmpty(msg) ? "获取数据失败" : msg);
                // The null reaches onResponse, not onError.
                return null;
            }
        }
        return bean;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        // Only logged; a screen that must show the failure overrides this.
        L.e("request failed: " + e);
    }
}
