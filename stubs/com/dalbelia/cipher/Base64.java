// Stand-in for the OCR SDK's Base64 helper: Base64 of UTF-8 text, both ways.
package com.dalbelia.cipher;

import java.io.IOException;
import java.nio.charset.Charset;

public class Base64 {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String encodeStrFromStr(String s) {
        return android.util.Base64.encodeToString(s.getBytes(UTF8), android.util.Base64.NO_WRAP);
    }

    public String decodeStrFromStr(String s) throws IOException {
        try {
            return new String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), UTF8);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
