/*
 * Status fields inherited by the response beans; different interfaces report status through
 * different pairs, so a given response may fill only one pair and leave the rest null.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class BaseResponseBean implements Serializable {
    /**
     * Fixed so serialized data of this class stays readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    //验证码 接口 用
    public String success;
    public String reason;
    //支付 接口 用
    public String errCode; // 错误码
    public String errMsg; //错误信息

    //查询 接口 用
    public String returnCode;
    public String returnMsg;
    //general 接口 用
    public String code;
    public String msg;

    @Override
    public String toString() {
        return "BaseResponseBean{" +
                "success='" + success + '\'' +
                ", reason='" + reason + '\'' +
                ", errCode='" + errCode + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", returnCode='" + returnCode + '\'' +
                ", returnMsg='" + returnMsg + '\'' +
                ", code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
