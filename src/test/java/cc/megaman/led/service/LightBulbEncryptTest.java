/*
 * Checks that decrypting the output of encrypting gives back the input, for 2042 twenty-byte
 * values made of edge patterns and seeded random bytes.
 */
package cc.megaman.led.service;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightBulbEncryptTest {

    @Test
    public void decryptUndoesEncryptForAnyTwentyByteValue() {
        LightBulbEncrypt encrypt = new LightBulbEncrypt(RuntimeEnvironment.getApplication());
        List<byte[]> values = new ArrayList<>();
        // Builds 42 edge values: all 0x00 and all 0xFF, each also with one of its 20 bytes flipped
        // to the other extreme.
        for (int fill : new int[]{0x00, 0xFF}) {
            byte[] value = new byte[20];
            Arrays.fill(value, (byte) fill);
            values.add(value);
            for (int i = 0; i < 20; i++) {
                byte[] single = value.clone();
                single[i] = (byte) (0xFF - fill);
                values.add(single);
            }
        }
        Random random = new Random(42);
        for (int i = 0; i < 2000; i++) {
            byte[] value = new byte[20];
            for (int j = 0; j < 20; j++) {
                // Seed 42 repeats the same inputs on each run; each byte is 0x00 a quarter of the
                // time, 0xFF a quarter of the time, and otherwise any byte.
                int pick = random.nextInt(4);
                value[j] = (byte) (pick == 0 ? 0x00 : pick == 1 ? 0xFF : random.nextInt(256));
            }
            values.add(value);
        }
        for (byte[] value : values) {
            // The assertion message names the input that failed.
            assertArrayEquals(Arrays.toString(value), value, encrypt.decrypt(encrypt.encrypt(value).array()).array());
        }
    }
}
