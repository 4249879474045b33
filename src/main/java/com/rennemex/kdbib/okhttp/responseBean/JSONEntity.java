package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The envelope of the HTTP services' JSON answers: {"code":"0000","msg":"...","object":{...}};
 * some services answer with returnCode/returnMsg instead of code/msg, and data instead of object.
 * object (or data) is the payload, of the type the caller names; a few services answer with
 * success ("true") and reason.
 */
public class JSONEntity<T> implements Serializable {
    /**
     * Which of code, returnCode or resultCode is filled depends on the service that answered; the
     * others stay null, so callers check the one their service uses.
     */
    private String code;
    private String msg;
    public String returnCode;
    public String returnMsg;
    /**
     * object, data and result share the caller's type T; only the one the service sends is set.
     */
    private T object;
    private T data;
    private String success;
    private String reason;
    private String resultCode;
    private T result;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /** The code of the answers that carry their data as "result" (the M188 trade). */
    public String getResultCode() {
        return resultCode;
    }

    public T getResult() {
        return result;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public T getObject() {
        return object;
    }

    public T getData() {
        return data;
    }

    public String getSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }
}
