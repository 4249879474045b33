package com.rennemex.kdbib;

/**
 * The addresses, environment and logging of {@link A} under the name that most screens use. It
 * holds no copy: IP, PORT, ENVIRONMENT and the LEFU_* bases are A's own fields, so a change made
 * through either name (a spare host chosen at login, {@link A#pointAt}) is seen through both.
 */
public class AppConfig2 extends A {

	/**
	 * These only pass on to A's i, e and d.
	 */
	public static void logInfo(String msg) {
		i(msg);
	}

	public static void logError(String msg) {
		e(msg);
	}

	public static void logError(String msg, Throwable throwable) {
		e(msg, throwable);
	}

	/**
	 * The same as logError(msg, throwable).
	 */
	public static void logErrorWithThrowable(String msg, Throwable throwable) {
		e(msg, throwable);
	}

	public static void logDebug(String msg) {
		d(msg);
	}
}
