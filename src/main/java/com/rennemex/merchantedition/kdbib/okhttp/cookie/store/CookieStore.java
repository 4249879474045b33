/*
 * Declares a cookie store keyed by URL: add and get the cookies for a URL, list every stored
 * cookie, and remove one cookie or clear them all.
 */
package com.rennemex.merchantedition.kdbib.okhttp.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * <dl><dt><span class="strong">类描述</span></dt><dd>总的cookie大头目</dd></dl>
 *
 */
public interface CookieStore {
    void add(HttpUrl uri, List<Cookie> cookie);

    List<Cookie> get(HttpUrl uri);

    List<Cookie> getCookies();

    boolean remove(HttpUrl uri, Cookie cookie);

    boolean removeAll();
}
