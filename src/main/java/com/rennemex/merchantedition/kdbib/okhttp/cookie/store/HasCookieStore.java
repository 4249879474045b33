/*
 * Exposes one accessor through which an implementor hands out its CookieStore.
 */
package com.rennemex.merchantedition.kdbib.okhttp.cookie.store;

/**
 * <dl><dt><span class="strong">类描述</span></dt><dd>getCookieStore往后分发</dd></dl>
 */
public interface HasCookieStore {
    CookieStore getCookieStore();
}
