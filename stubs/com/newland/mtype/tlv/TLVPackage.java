// Stand-in for the card-reader SDK class com.newland.mtype.tlv.TLVPackage (the SDK's TLV container); only the members the reader code calls.
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** BER-TLV objects keyed by their tag number (0x9F26 = 40742). */
public class TLVPackage {

    private final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

    public void append(int tag, byte[] value) {
        if (value != null) {
            values.put(tag, value);
        }
    }

    public byte[] getValue(int tag) {
        return values.get(tag);
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            int tag = e.getKey();
            for (int shift = 24; shift >= 0; shift -= 8) {
                if ((tag >> shift) != 0 || shift == 0) {
                    out.write(tag >> shift);
                }
            }
            byte[] v = e.getValue();
            if (v.length > 0x7f) {
                out.write(v.length > 0xff ? 0x82 : 0x81);
                if (v.length > 0xff) {
                    out.write(v.length >> 8);
                }
            }
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }

    public void unpack(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int tag = data[i] & 0xff;
            if ((data[i++] & 0x1f) == 0x1f) {
                do {
                    tag = (tag << 8) | (data[i] & 0xff);
                } while ((data[i++] & 0x80) != 0);
            }
            int len = data[i++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = 0;
                while (n-- > 0) {
                    len = (len << 8) | (data[i++] & 0xff);
                }
            }
            byte[] v = new byte[len];
            System.arraycopy(data, i, v, 0, len);
            values.put(tag, v);
            i += len;
        }
    }
}
