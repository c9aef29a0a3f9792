/*
 * Computes SHA-256 digests and hex strings, and converts bytes to and from URL-safe unpadded
 * Base64. The two hex methods delegate to sha256, which yields null on null input or a failed
 * digest lookup.
 */
package app.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashCodec {
    public static String sha256Hex(byte[] input) {
        // input must be non-null here because its length is read before sha256's null check.
        return sha256HexRange(input, 0, input.length);
    }
    public static String sha256HexRange(byte[] input, int start, int length) {
        byte[] result = sha256(input, start, length);

        if (result == null) {
            return null;
        }

        String resultHex = "";
        for (byte b : result) {
            // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so a 32-byte digest
            // gives 64 characters.
            resultHex = new StringBuilder(resultHex).append(String.format("%02x", b)).toString();
        }
        return resultHex;
    }

    public static byte[] base64Decode(String input) {
        // Uses the same flags as base64Encode, so encoded strings decode back to the original
        // bytes.
        return Base64.decode(input, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }
    public static String base64Encode(byte[] input) {
        // A null array encodes to an empty string rather than throwing.
        return input == null ? "" : Base64.encodeToString(input, 0, input.length, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    public static byte[] sha256(byte[] input, int offset, int length) {
        if (input == null) {
            return null;
        }

        MessageDigest md = null;
        byte[] result = null;

        try {
            md = MessageDigest.getInstance("SHA256");
            md.update(input, offset, length);
            result = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }
}
