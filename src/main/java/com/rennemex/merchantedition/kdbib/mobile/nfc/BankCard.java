package com.rennemex.merchantedition.kdbib.mobile.nfc;

import android.nfc.tech.IsoDep;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Reads a bank card held to the phone (contactless PBOC) through its IsoDep: selects the payment
 * environment (GlobelData.mComing) and the card's application, gets the processing options with
 * the terminal data the card asks for (its PDOL), reads the records the card lists (its AFL), keeps
 * every tag in GlobelData.mTlvaLue and hands the chip data for field 55 to the listener.
 */
public class BankCard {

    /** The chip data that goes to the host in field 55, in this order when the card or terminal has it. */
    private static final String[] FIELD55_TAGS = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C",
            "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "9F63"};

    public static class BankCardInfo {
        /** Card number. */
        public String id;
        /** Cardholder name, empty when the card has none. */
        public String name;
        /** The application's label. */
        public String desc;
    }

    /**
     * Null when the card answers a step with an error status; the listener then gets nothing.
     */
    public static BankCardInfo readBankCardInfo(IsoDep isoDep, HandByDataListerner listener) throws IOException {
        // Cleared first so that tags of a card read earlier cannot reach this card's field 55.
        GlobelData.mTlvaLue.clear();
        String ppse = exchange(isoDep, GlobelData.mComing);
        // find uses its own map, so when the answer lists several applications (several 4F), the
        // last one parsed is selected.
        String aid = ppse == null ? null : find(ppse, "4F");
        if (aid == null) {
            return null;
        }
        // SELECT by name: header 00 A4 04 00, then the AID's length, the AID and Le 00. An 8-byte
        // AID gives a length of "08".
        String app = exchange(isoDep, "00A40400" + lc(aid) + aid + "00");
        if (app == null) {
            return null;
        }
        // Keeps the application's answer so that its 9F38 (the PDOL) is there for dol().
        keep(app);
        // Must come before dol(), which fills the PDOL from the terminal values put here.
        putTerminalData();
        String pdol = dol(GlobelData.mTlvaLue.get("9F38"));
        // GET PROCESSING OPTIONS. The PDOL data is wrapped in tag 83, so Lc counts the tag, the
        // length and the data. With 10 bytes of data the body is 12 bytes and Lc is "0C"; an empty
        // PDOL gives "8300" and Lc "02".
        String gpo = exchange(isoDep, "80A80000" + lc("83" + lc(pdol) + pdol) + "83" + lc(pdol) + pdol + "00");
        if (gpo == null) {
            return null;
        }
        String afl;
        // A format 1 answer (tag 80) holds the AIP in its first 2 bytes (4 hex characters) and the
        // AFL after it. Otherwise the answer is parsed into tags, and the AFL is taken from 94.
        String format1 = find(gpo, "80");
        if (format1 != null) {
            GlobelData.mTlvaLue.put("82", format1.substring(0, 4));
            afl = format1.substring(4);
        } else {
            keep(gpo);
            afl = GlobelData.mTlvaLue.get("94");
        }
        // The AFL comes in 4-byte entries (8 hex characters): SFI in the top five bits of the
        // first byte, then the first record, the last record, and a count this loop does not use.
        // An incomplete trailing entry is skipped, and a null AFL reads nothing.
        for (int i = 0; afl != null && i + 8 <= afl.length(); i += 8) {
            int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
            int first = Integer.parseInt(afl.substring(i + 2, i + 4), 16);
            int last = Integer.parseInt(afl.substring(i + 4, i + 6), 16);
            for (int rec = first; rec <= last; rec++) {
                // READ RECORD: P1 is the record number and P2 is SFI << 3 | 4. SFI 1, record 2
                // gives "00B2020C00".
                String record = exchange(isoDep, String.format("00B2%02X%02X00", rec, (sfi << 3) | 4));
                // A record answered with an error status is skipped, and the read goes on.
                if (record != null) {
                    keep(record);
                }
            }
        }
        String track2 = GlobelData.mTlvaLue.get("57");
        String pan = GlobelData.mTlvaLue.get("5A");
        // The number is taken from track 2 only when 5A is missing. It is whatever comes before
        // the "D" separator: "1234D5678" gives "1234".
        if (pan == null && track2 != null) {
            pan = track2.toUpperCase(Locale.US).split("D")[0];
        }
        if (pan == null) {
            return null;
        }
        // The card sequence number, or null when the card has none.
        GlobelData.str5F34 = GlobelData.mTlvaLue.get("5F34");
        BankCardInfo info = new BankCardInfo();
        // Drops the F padding that fills an odd number of digits to whole bytes:
        // "123456789012345F" gives 15 digits.
        info.id = pan.replace("F", "");
        info.name = text(GlobelData.mTlvaLue.get("5F20"));
        info.desc = text(GlobelData.mTlvaLue.get("50"));
        StringBuilder field55 = new StringBuilder();
        // Field 55 is tag, one-byte length and value, in FIELD55_TAGS order. A tag that neither
        // card nor terminal has is left out.
        for (String tag : FIELD55_TAGS) {
            String value = GlobelData.mTlvaLue.get(tag);
            if (value != null) {
                field55.append(tag).append(lc(value)).append(value);
            }
        }
        // Called only on a read that got this far, and before the result is returned.
        listener.responseFromCMD(field55.toString());
        return info;
    }

    /** The card's answer without its status word; null unless the status is 9000. */
    private static String exchange(IsoDep isoDep, String apdu) throws IOException {
        byte[] res = isoDep.transceive(ISO8583Utile.hexStringToByte(apdu));
        // Only the status word 90 00 counts as success; any other status, or an answer under 2
        // bytes, gives null.
        if (res == null || res.length < 2 || res[res.length - 2] != (byte) 0x90 || res[res.length - 1] != 0) {
            return null;
        }
        // Drops the last 4 hex characters, the 2-byte status: an answer of n bytes becomes 2n - 4
        // characters.
        return ISO8583Utile.bytesToHexString(res).toUpperCase(Locale.US).substring(0, res.length * 2 - 4);
    }

    /** The terminal's own data that the card may ask for, kept beside the card's. */
    private static void putTerminalData() {
        Date now = new Date();
        // A new random value for every read. %08X prints a negative int in two's complement, so
        // this is always 8 hex digits.
        GlobelData.str9f37 = String.format("%08X", new Random().nextInt());
        GlobelData.hhMMss = new SimpleDateFormat("HHmmss", Locale.US).format(now);
        GlobelData.mTlvaLue.put("9F66", "26000080");
        // The amount must be digits only, or Long.parseLong throws out of readBankCardInfo. It is
        // zero-padded to 12 digits, so "100" gives "000000000100", and a null amount gives all
        // zeros.
        GlobelData.mTlvaLue.put("9F02", String.format("%012d", Long.parseLong(AppContext.amount == null ? "0" : AppContext.amount)));
        GlobelData.mTlvaLue.put("9F03", "000000000000");
        // Country and currency are given the same value.
        GlobelData.mTlvaLue.put("9F1A", "0156");
        GlobelData.mTlvaLue.put("5F2A", "0156");
        GlobelData.mTlvaLue.put("95", "0000000000");
        GlobelData.mTlvaLue.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(now));
        // The time is from the same instant as the date in 9A.
        GlobelData.mTlvaLue.put("9F21", GlobelData.hhMMss);
        GlobelData.mTlvaLue.put("9C", "00");
        GlobelData.mTlvaLue.put("9F37", GlobelData.str9f37);
    }

    /** The values of a data object list (tag and length pairs), zeros for a tag the terminal lacks. */
    private static String dol(String list) {
        StringBuilder data = new StringBuilder();
        // Records the tags the card asked for, in its order.
        GlobelData.str9F38.clear();
        int i = 0;
        while (list != null && i < list.length()) {
            // A tag is two bytes when the low five bits of its first byte are all set, else one
            // byte; each length is one byte. "9F3704" gives tag 9F37 with length 4.
            int tagLen = (Integer.parseInt(list.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = list.substring(i, i + tagLen);
            int len = Integer.parseInt(list.substring(i + tagLen, i + tagLen + 2), 16);
            i += tagLen + 2;
            GlobelData.str9F38.add(tag);
            String value = GlobelData.mTlvaLue.get(tag);
            // A missing value, or one of the wrong length, is replaced by zeros of the asked
            // length; length 2 gives "0000".
            if (value == null || value.length() != len * 2) {
                value = String.format("%0" + len * 2 + "d", 0);
            }
            data.append(value);
        }
        return data.toString();
    }

    private static void keep(String data) {
        keep(data, GlobelData.mTlvaLue);
    }

    /** Puts every primitive tag of the data into the map, looking into the constructed ones. */
    private static void keep(String data, Map<String, String> into) {
        int i = 0;
        // Stops once fewer than 4 hex characters (a tag and a length) are left.
        while (i + 4 <= data.length()) {
            int first = Integer.parseInt(data.substring(i, i + 2), 16);
            // Bytes 00 and FF between objects are padding and are skipped.
            if (first == 0x00 || first == 0xFF) {
                i += 2;
                continue;
            }
            int tagLen = 2;
            // In a multi-byte tag, each further byte follows while its top bit is set.
            if ((first & 0x1F) == 0x1F) {
                do {
                    tagLen += 2;
                } while ((Integer.parseInt(data.substring(i + tagLen - 2, i + tagLen), 16) & 0x80) != 0);
            }
            String tag = data.substring(i, i + tagLen);
            int len = Integer.parseInt(data.substring(i + tagLen, i + tagLen + 2), 16);
            int lenLen = 2;
            // Long-form length: 81 means one length byte follows, 82 means two.
            if (len > 0x80) {
                lenLen = 2 + (len - 0x80) * 2;
                len = Integer.parseInt(data.substring(i + tagLen + 2, i + tagLen + lenLen), 16);
            }
            int start = i + tagLen + lenLen;
            // A length that runs past the data is cut at the end of the data.
            String value = data.substring(start, Math.min(start + len * 2, data.length()));
            // Bit 6 of the first tag byte marks a constructed object. Only its inner tags are
            // stored, never the wrapper. A tag seen again overwrites the earlier value.
            if ((first & 0x20) != 0) {
                keep(value, into);
            } else {
                into.put(tag, value);
            }
            i = start + len * 2;
        }
    }

    /** The value of a tag anywhere in the data, without keeping anything. */
    private static String find(String data, String tag) {
        Map<String, String> tags = new HashMap<String, String>();
        keep(data, tags);
        return tags.get(tag);
    }

    private static String lc(String hex) {
        // The byte count of a hex string as two hex digits: "A0000000" gives "04".
        return String.format("%02X", hex.length() / 2);
    }

    private static String text(String hex) {
        // Decodes the bytes with the platform's default charset and trims them; null gives "".
        return hex == null ? "" : new String(ISO8583Utile.hexStringToByte(hex)).trim();
    }
}
