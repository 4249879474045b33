package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The payload of the cash answer; no screen reads its fields.
 */
public class CashDetailBean implements Serializable {
}
