/*
 * Wraps an OkHttp Cookie so it can pass through Java serialization by writing its parts by hand.
 * writeObject stores name, value, expiry, domain, path and four flags. readObject reads them back
 * in that same order and rebuilds a Cookie into clientCookie. getCookie prefers that rebuilt
 * cookie, so a deserialized wrapper returns it, while a freshly constructed one returns the cookie
 * passed in.
 */
package com.rennemex.merchantedition.kdbib.okhttp.cookie.store;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * <dl><dt><span class="strong">类描述</span></dt><dd>Cookie序列化</dd></dl>
 */
public class SerializableHttpCookie implements Serializable {

    private static final long serialVersionUID = 6374381323722046732L;

    /**
     * Both fields are transient, so default serialization skips them; after reading back, cookie
     * is null and only clientCookie is set.
     */
    private transient final Cookie cookie;
    private transient Cookie clientCookie;

    public SerializableHttpCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }


    /**
     * Each read must match the write order and type exactly, or later fields would be read from
     * the wrong bytes.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        // persistent flag, not used when rebuilding
        in.readBoolean();
        Cookie.Builder builder = new Cookie.Builder()
                .name(name)
                .value(value)
                .expiresAt(expiresAt);
        // A host-only cookie must be rebuilt with hostOnlyDomain; using domain would let it also
        // match subdomains.
        if (hostOnly) {
            builder.hostOnlyDomain(domain);
        } else {
            builder.domain(domain);
        }
        builder.path(path);
        if (secure) {
            builder.secure();
        }
        if (httpOnly) {
            builder.httpOnly();
        }

        clientCookie = builder.build();

    }
}
