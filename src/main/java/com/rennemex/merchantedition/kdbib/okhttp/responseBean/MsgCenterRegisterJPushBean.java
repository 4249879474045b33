/*
 * Push-registration response that adds nothing to the inherited code and msg fields.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * 注册极光推送接口返回结果
 */
public class MsgCenterRegisterJPushBean extends MsgCenterBaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;

}
