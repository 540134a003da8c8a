// Stand-in for the card reader's DUKPT keys and the payment host's copy of them: one fixed test key,
// shared by the pinpad stand-in (com.datecs.pinpad.Pinpad) and the payment host stand-in.
package standin;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The test key and the functions the reader and the host compute with it.
 */
public final class TestKey {

    /**
     * Double-length triple-DES key.
     */
    private static final byte[] KEY = {
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
            (byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98, 0x76, 0x54, 0x32, 0x10};

    private TestKey() {
    }

    /**
     * The MAC the reader computes for dukptCalculateMACOnline and the host computes over the same
     * message: triple-DES CBC from the given 8-byte IV over the data padded with zeros to whole
     * blocks, the last block being the MAC.
     */
    public static byte[] mac(byte[] iv, byte[] data) {
        byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, iv, data);
        return Arrays.copyOfRange(cipherText, cipherText.length - 8, cipherText.length);
    }

    /**
     * Triple-DES CBC encryption from a zero IV of the data padded with zeros to whole blocks.
     */
    public static byte[] encrypt(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, new byte[8], data);
    }

    public static byte[] decrypt(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, new byte[8], data);
    }

    private static byte[] crypt(int mode, byte[] iv, byte[] data) {
        byte[] key = new byte[24];
        System.arraycopy(KEY, 0, key, 0, 16);
        System.arraycopy(KEY, 0, key, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
