package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The VIP content of the VIP answer (busData); no screen reads its fields.
 */
public class VIPContent implements Serializable {
}
