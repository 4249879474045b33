package com.rennemex.merchantedition.kdbib.mobile.newwebframe.model;

/**
 * Common part of the extra-server answers: their result code ("00" for success).
 */
public class BaseModel {
    /**
     * Compared as text, and it stays null when the answer has no code.
     */
    public String code;
}
