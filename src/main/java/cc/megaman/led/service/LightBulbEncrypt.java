/*
 * Reversibly scrambles light bulb command bytes with two keys loaded from app resources. encrypt
 * treats the command as a 20-byte big-endian number, adds one key modulo 2^160 and then XORs the
 * other; decrypt undoes these in reverse order. Both return a 20-byte ByteBuffer over the working
 * array.
 */
package cc.megaman.led.service;

import android.content.Context;

import cc.megaman.led.R;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class LightBulbEncrypt {

    private static LightBulbEncrypt instance;

    private EncryptionKey encryptionKey;
    private Context context;

    /**
     * The first call creates the shared instance; later calls return it and ignore their context
     * argument.
     */
    public static LightBulbEncrypt getInstance(Context context) {
        if(instance == null) {
            instance = new LightBulbEncrypt(Preconditions.checkNotNull(context));
        }
        return instance;
    }

    public LightBulbEncrypt(Context context) {
        encryptionKey = new EncryptionKey(context);
    }

    public ByteBuffer encrypt(byte[] commandInBytes) {
        final ILLargeInt command = new ILLargeInt(commandInBytes);
        command.add(encryptionKey.addition);
        command.xor(encryptionKey.xor);
        return command.wrapBuffer();
    }

    public ByteBuffer decrypt(byte[] commandInBytes) {
        final ILLargeInt command = new ILLargeInt(commandInBytes);
        command.xor(encryptionKey.xor);
        command.subtract(encryptionKey.addition);
        return command.wrapBuffer();
    }

    public static class ILLargeInt {

        private byte[] bytes = new byte[20];

        // Input is expected to be byte seperated numbers
        public ILLargeInt (byte[] x) {
            // Copies x to the front and leaves the rest zero, so a 5-byte command keeps bytes 5 to
            // 19 at 0; an x longer than 20 bytes throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < x.length; i++) {
                bytes[i] = x[i];
            }
        }

        public void xor (byte[] y) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ y[i]);
            }
        }

        /**
         * Adds from the last byte up and drops the carry out of byte 0, so the result is modulo
         * 2^160. Example: 0xFF + 0x01 = 256 stores 0x00 and carries 1 into the byte before.
         */
        public void add (byte[] y) {
            int carry = 0;
            for (int i = bytes.length - 1; i >= 0; i--) {
                int next = (bytes[i]&0xFF) + (y[i]&0xFF) + carry;
                if (next >= 256) {
                    carry = next >> 8;
                    next -= 256;
                }
                else {
                    carry = 0;
                }
                bytes[i] = (byte) next;
            }
        }

        // Subtracts y as one 20-byte big-endian number, modulo 2^160, so it undoes add.
        public void subtract (byte[] y) {
            int borrow = 0;
            for (int i = bytes.length - 1; i >= 0; i--) {
                int next = (bytes[i]&0xFF) - (y[i]&0xFF) - borrow;
                // A negative next keeps its low 8 bits when cast: 0x00 - 0x01 = -1 stores 0xFF and
                // borrows 1.
                borrow = next < 0 ? 1 : 0;
                bytes[i] = (byte) next;
            }
        }

        public ByteBuffer wrapBuffer() {
            return ByteBuffer.wrap(bytes);
        }
    }

    /**
     * Keeps the low 8 bits of each resource integer; each key array needs at least 20 entries,
     * because add, subtract and xor index all 20 bytes.
     */
    private static class EncryptionKey {
        private byte[] addition;
        private byte[] xor;

        private EncryptionKey(Context context) {
            int[] additionKey = context.getResources().getIntArray(R.array.encryption_key_addition);
            addition = new byte[additionKey.length];
            for(int i = 0; i < additionKey.length; i++) {
                addition[i] = (byte) additionKey[i];
            }
            int[] xorKey = context.getResources().getIntArray(R.array.encryption_key_xor);
            xor = new byte[xorKey.length];
            for(int i = 0; i < xorKey.length; i++) {
                xor[i] = (byte) xorKey[i];
            }
        }
    }

}
