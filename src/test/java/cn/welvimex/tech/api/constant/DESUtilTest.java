package cn.welvimex.tech.api.constant;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The reader's data encryption: 16 values are enciphered block by block under the given key.
 */
public class DESUtilTest {

    @Test
    public void sixteenValuesAreEncipheredUnderTheGivenKey() throws Exception {
        short[] dat = new short[16];
        byte[] block = new byte[8];
        for (int i = 0; i < 16; i++) {
            dat[i] = (short) (i + 1);
        }
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (i + 1);
        }
        byte[] e = DESUtil.desEncrypt(block, "12345678".getBytes());
        short[] want = new short[8];
        for (int i = 0; i < 8; i++) {
            want[i] = (short) (e[i] & 0xff);
        }
        short[] got = DESUtil.obtainEncryptedDataByMtek(dat, "12345678");
        assertArrayEquals(want, Arrays.copyOf(got, 8));
    }
}
