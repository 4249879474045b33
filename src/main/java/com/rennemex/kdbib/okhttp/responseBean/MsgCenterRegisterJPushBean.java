/*
 * Adds no fields, so a response of this type carries only the inherited code and msg.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * 消息中心注册极光推送返回的数据
 *
 */
public class MsgCenterRegisterJPushBean extends MsgCenterBaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

}
