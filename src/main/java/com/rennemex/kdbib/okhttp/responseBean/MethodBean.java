package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * One authentication method of myAuthMethods; no screen reads its fields.
 */
public class MethodBean implements Serializable {
}
