/*
 * Encrypts or decrypts a byte array with AES in CBC mode with PKCS5 padding. The call builds a
 * cipher, initialises it with the caller's key, a fixed IV and a mode, then runs a single doFinal
 * pass. Any exception is printed, and the method then returns null instead of throwing.
 */
package app.util;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class AesCipher {

    /**
     * mode is passed straight to Cipher.init, so callers use Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE; padding grows output, e.g. encrypting 20 bytes yields 32, and 16 bytes
     * yields 32.
     */
    public static ByteBuffer aesCbcCrypt(SecretKey secretKey, byte[] input, int mode) {

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // Fixed all-zero IV
        IvParameterSpec ivParams = new IvParameterSpec(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });

        try {
            cipher.init(mode, secretKey, ivParams);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }

        // Encrypt or decrypt the data, depending on mode
        byte[] encryptedData;
        try {
            // Decryption fails here with BadPaddingException or IllegalBlockSizeException on wrong
            // keys or truncated input.
            encryptedData = cipher.doFinal(input);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }

        // Copy the resulting bytes into a ByteBuffer
        ByteBuffer encryptedBuffer = ByteBuffer.allocate(encryptedData.length);
        // put leaves the position at the end, so callers must flip or rewind before reading.
        encryptedBuffer.put(encryptedData);

        return encryptedBuffer;
    }
}
