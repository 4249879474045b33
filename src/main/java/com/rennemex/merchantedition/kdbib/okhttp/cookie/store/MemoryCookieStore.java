/*
 * Keeps cookies in memory in a HashMap keyed by the URL's host, so all URLs on one host share one
 * list. add merges new cookies into that list, first dropping stored cookies whose name matches a
 * new one. get returns the live list, creating and storing an empty one on first lookup.
 * getCookies copies every host's cookies into one fresh list.
 */
package com.rennemex.merchantedition.kdbib.okhttp.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * <dl><dt><span class="strong">类描述</span></dt><dd>cookie管理类</dd></dl>
 */
public class MemoryCookieStore implements CookieStore {

    /**
     * Maps a host name to its cookie list; these lists are the same objects passed to add or
     * returned by get, so changes made through them show up here.
     */
    private final HashMap<String, List<Cookie>> allCookies;

    public MemoryCookieStore() {
        super();
        allCookies = new HashMap<>();
    }

    @Override
    public void add(HttpUrl httpUrl, List<Cookie> cookies) {

        List<Cookie> cookiesOld = allCookies.get(httpUrl.host());
        if (cookiesOld != null) {

            Iterator<Cookie> cookie1Iterator = cookies.iterator();

            // drop stored cookies that the new ones replace by name
            while (cookie1Iterator.hasNext()) {
                String name1 = cookie1Iterator.next().name();
                Iterator<Cookie> cookie0Iterator = cookiesOld.iterator();
                while (name1 != null && cookie0Iterator.hasNext()) {
                    String name0 = cookie0Iterator.next().name();
                    if (name0 != null && name1.equals(name0)) {
                        cookie0Iterator.remove();
                    }
                }
            }
            // Example: stored [a=1, b=2] plus new [b=3] leaves [a=1, b=3].
            cookiesOld.addAll(cookies);
        } else {
            // On a host's first add, the caller's list itself is stored rather than a copy, so
            // later merges for that host add to that list.
            allCookies.put(httpUrl.host(), cookies);
        }
    }

    @Override
    public List<Cookie> get(HttpUrl httpUrl) {

        List<Cookie> cookie = allCookies.get(httpUrl.host());
        if (cookie == null) {
            cookie = new ArrayList<>();
            // Storing the empty list means cookies a caller later adds to the returned list are
            // kept for this host.
            allCookies.put(httpUrl.host(), cookie);
        }
        return cookie;
    }

    @Override
    public boolean removeAll() {
        allCookies.clear();
        return true;
    }

    @Override
    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<>();

        for (String key : allCookies.keySet()) {
            cookies.addAll(allCookies.get(key));
        }
        return cookies;
    }

    @Override
    public boolean remove(HttpUrl httpUrl, Cookie cookie) {


        List<Cookie> cookies = allCookies.get(httpUrl.host());
        if (cookie != null) {
            // Matching uses Cookie.equals, so only a cookie equal to a stored one is removed.
            return cookies.remove(cookie);
        }
        return false;
    }


}
