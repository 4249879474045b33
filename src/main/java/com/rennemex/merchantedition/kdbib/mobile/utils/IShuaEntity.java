package com.rennemex.merchantedition.kdbib.mobile.utils;

/**
 * Payload type of the JSONEntity that UILeShouYin keeps; it reads no field of it.
 */
public class IShuaEntity {
}
