/*
 * Checked exception that both socket classes throw for any connect, send or read failure, not only
 * for timeouts. It keeps its own message field, and getMessage returns that field instead of the
 * superclass message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.core;

/**
 * 超时异常
 *
 */
public class TimeOutException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 默认构造函数
     */
    public TimeOutException() {
    }

    /**
     * 通过异常信息实例化对象
     */
    public TimeOutException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * 通过中介异常实例化对象
     */
    public TimeOutException(String message, Throwable throwable) {
        super(message, throwable);
        this.message = message;
    }

    /**
     * 通过异常对象实例化对象
     */
    public TimeOutException(Throwable throwable) {
        super("", throwable);
    }

    /**
     * Set only by the two constructors that take a message, so after the no-argument or
     * Throwable-only constructor getMessage returns null.
     */
    protected String message;

    /**
     * 获取异常信息
     *
     * @return 返回异常信息
     */
    @Override
    public String getMessage() {
        return message;
    }
}
