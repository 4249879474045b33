/*
 * Runs the key tool's main with standard output captured and XORs the two printed 16-byte
 * components into the transport key. It then decrypts the first master key in the CSV and
 * recomputes its check value. Standard output, the CSV and any directory this run created are
 * restored or removed whatever happens.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.kdbib.mobile.utils.ByteUtil;
import com.rennemex.kdbib.mobile.utils.CSVUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The offline key tool's batch (its main): each master key it exports, encrypted under the XOR of
 * two random components, can be decrypted again with the components the run prints.
 */
public class DesUtilsTest {

    @Test
    public void theExportedKeysOpenWithThePrintedComponents() throws Exception {
        File dir = new File("F:");
        // mkdir returns true only when it creates the directory, so the directory is deleted
        // afterwards only if this run made it.
        boolean made = dir.mkdir();
        File csv = new File(dir, "data_0609.csv");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each print into the buffer, so the components can be parsed once main
        // returns.
        System.setOut(new PrintStream(printed, true));
        try {
            DesUtils.main(new String[0]);
            // Restored before asserting so failure output reaches the console; the finally block
            // restores it again if main throws.
            System.setOut(out);
            // Each component is 32 word characters, 16 bytes in hex.
            Matcher m = Pattern.compile("key1=(\\w{32}) key2=(\\w{32})").matcher(printed.toString());
            assertTrue("components printed", m.find());
            String key = ByteUtil.bytesToHexString(ByteUtil.getXorbyte_16(
                    ByteUtil.hexStringToByte(m.group(1)), ByteUtil.hexStringToByte(m.group(2))));
            // Text after "=" on the first CSV row holds the encrypted key and its check value,
            // separated by a space.
            String[] line = CSVUtils.importCsv(csv).get(0).split("=")[1].split(" ");
            String mk = ByteUtil.bytesToHexString(DesUtils.des3De(line[0], key));
            // The check value is a block of zeros encrypted under the recovered key, and only its
            // first 8 hex digits (4 bytes) are compared.
            String cv = ByteUtil.bytesToHexString(DesUtils.des3En("00000000000000000000000000000000", mk));
            assertEquals(line[1], cv.substring(0, 8));
        } finally {
            System.setOut(out);
            csv.delete();
            if (made) {
                dir.delete();
            }
        }
    }
}
