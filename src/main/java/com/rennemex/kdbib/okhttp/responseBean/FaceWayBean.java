package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The answer of getFaceWay; no screen reads its fields.
 */
public class FaceWayBean implements Serializable {
}
