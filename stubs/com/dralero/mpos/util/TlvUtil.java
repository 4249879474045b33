// Stand-in for the reader vendor's util library class com.dralero.mpos.util.TlvUtil: BER-TLV (EMV
// tags) to a map of upper-case hex tag -> hex value and back.
package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class TlvUtil {

    public static Map<String, String> tlvToMap(byte[] tlv) {
        return parse(tlv, false);
    }

    /** As tlvToMap, but skips the 0x00/0xFF filler bytes that may stand between objects. */
    public static Map<String, String> SpecialtlvToMap(byte[] tlv) {
        return parse(tlv, true);
    }

    /**
     * The 8583 field list the reader sends: a two-byte field number, a two-byte length, then the
     * value; keys are the decimal field numbers, values hex.
     */
    public static Map<String, String> tlv8583ToMap(byte[] data) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int i = 0;
        while (data != null && i + 4 <= data.length) {
            int field = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            int len = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            i += 4;
            len = Math.min(len, data.length - i);
            map.put(String.valueOf(field), HexUtil.toString(ByteUtil.cut(data, i, len)));
            i += len;
        }
        return map;
    }

    /** Entries with a null value are left out. */
    public static byte[] mapToTlv(Map<String, String> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            byte[] tag = HexUtil.toBCD(e.getKey());
            byte[] value = HexUtil.toBCD(e.getValue());
            out.write(tag, 0, tag.length);
            if (value.length > 0xff) {
                out.write(0x82);
                out.write(value.length >> 8);
                out.write(value.length);
            } else if (value.length > 0x7f) {
                out.write(0x81);
                out.write(value.length);
            } else {
                out.write(value.length);
            }
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(byte[] tlv, boolean skipFiller) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int i = 0;
        while (tlv != null && i < tlv.length) {
            if (skipFiller && (tlv[i] == 0x00 || tlv[i] == (byte) 0xff)) {
                i++;
                continue;
            }
            int tagStart = i;
            if ((tlv[i++] & 0x1f) == 0x1f) {
                while (i < tlv.length && (tlv[i++] & 0x80) != 0) {
                }
            }
            if (i >= tlv.length) {
                break;
            }
            String tag = HexUtil.toString(ByteUtil.cut(tlv, tagStart, i - tagStart));
            int len = tlv[i++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = 0;
                for (int k = 0; k < n && i < tlv.length; k++) {
                    len = (len << 8) | (tlv[i++] & 0xff);
                }
            }
            if (len > tlv.length - i) {
                break;
            }
            map.put(tag, HexUtil.toString(ByteUtil.cut(tlv, i, len)));
            i += len;
        }
        return map;
    }
}
