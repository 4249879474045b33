package com.rennemex.merchantedition.kdbib.mobile.widget;

/**
 * Base of the presenters of the gesture and settings screens: one request at a time (isSending),
 * and destroy to drop what they hold when the screen goes.
 */
public abstract class BasePersenter {

    /**
     * Subclasses set this while a request is out, so only one is sent.
     */
    protected boolean isSending;

    public abstract void destroy();
}
