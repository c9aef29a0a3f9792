/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5 padding, using a key and IV derived from
 * two T_SPARAM parameters: the device id and its creation time. encrypt adds an 8-byte header
 * before encrypting, and decrypt checks and strips that header afterwards, so decrypt accepts what
 * encrypt produced under the same parameters. Both methods reach the database through
 * DbHelper.getInstance(), so DbHelper.getOrCreate and ParamStore.getDeviceId must run first. If
 * either parameter changes, older ciphertexts no longer decrypt.
 */
package db;

import android.database.sqlite.SQLiteDatabase;

import app.util.HashCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCodec {

    /**
     * Returns the bytes after the header, or null if a caught cryptographic exception occurs or
     * the markers differ. A BadPaddingException from a wrong key or corrupt input is one such
     * exception. A missing parameter or a too-short id or creation time throws instead, because
     * only cryptographic exceptions are caught.
     */
    public static byte[] decrypt(byte[] data) {
      SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();

      try {
    	  Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
    	  byte[] idBytes = ParamStore.getParam(db, "xbiomobile.id").getBytes(StandardCharsets.UTF_8);
    	  byte[] creationTimeBytes = ParamStore.getParam(db, "xbiomobile.id.creationTime").getBytes(StandardCharsets.UTF_8);
    	  // Key material: "X" + creation time + "lIn" + id + "K"
    	  ByteBuffer keyMaterial = ByteBuffer.allocate(idBytes.length + creationTimeBytes.length + 5);
    	  keyMaterial.put("X".getBytes(StandardCharsets.UTF_8));
    	  keyMaterial.put(creationTimeBytes);
    	  keyMaterial.put("lIn".getBytes(StandardCharsets.UTF_8));
    	  keyMaterial.put(idBytes);
    	  keyMaterial.put("K".getBytes(StandardCharsets.UTF_8));
    	  // The buffer is sized to hold exactly both parameters plus five literal bytes, so
    	  // array() holds only key material, and its hash becomes the key.
    	  SecretKeySpec key = new SecretKeySpec(HashCodec.sha256(keyMaterial.array(), 0, keyMaterial.array().length), "RAW");
    	  byte[] iv = new byte[16];

    	  // IV mixes the odd id bytes with the creation time bytes from offset 3
    	  for(int i = 0; i < 16; ++i) {
    		  // When i is 0 this reads id byte 1 and time byte 3. When i is 15 it reads id byte 31
    		  // and time byte 18. So the id needs at least 32 bytes and the creation time at least
    		  // 19.
    		  int idIndex = 1 + i * 2;
    		  byte idByte = idBytes[idIndex];
    		  int timeIndex = 3 + i;
    		  byte timeByte = creationTimeBytes[timeIndex];
    		  iv[i] = (byte) (idByte ^ timeByte);
    	  }

    	  cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    	  ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(data));
    	  // The first 8 bytes are a header with fixed marker bytes
    	  if (88 == plain.get(1) && 76 == plain.get(2) && 33 == plain.get(4) && 110 == plain.get(5)) {
    		  // Byte 7 is the last marker. For a 26-byte plaintext, the payload is bytes 8 to 25,
    		  // which is 18 bytes.
    		  if (107 == plain.get(7)) {
    			  byte[] payload = new byte[plain.array().length - 8];
    			  System.arraycopy(plain.array(), 8, payload, 0, payload.length);
    			  return payload;
    		  }
    	  }
    	  return null;
      } catch (NoSuchAlgorithmException e) {
    	  e.printStackTrace();
      } catch (NoSuchPaddingException e) {
    	  e.printStackTrace();
      } catch (InvalidAlgorithmParameterException e) {
    	  e.printStackTrace();
      } catch (InvalidKeyException e) {
    	  e.printStackTrace();
      } catch (IllegalBlockSizeException e) {
    	  e.printStackTrace();
      } catch (BadPaddingException e) {
    	  e.printStackTrace();
      }

      return null;
    }

    /**
     * Returns the ciphertext, or null on a caught cryptographic exception. Padding rounds up to
     * the next multiple of 16 above data.length + 8. For example, 10 data bytes make an 18-byte
     * plaintext and 32 bytes of ciphertext.
     */
    public static byte[] encrypt(byte[] data) {
      // 8-byte header: three random filler bytes and fixed marker bytes
      ByteBuffer plain = ByteBuffer.allocate(data.length + 8);
      // The filler comes from a Random seeded with the current time in milliseconds.
      byte[] filler = new byte[3];
      (new Random((new GregorianCalendar()).getTimeInMillis())).nextBytes(filler);
      // Filler takes positions 0, 3 and 6, and markers take positions 1, 2, 4, 5 and 7, which are
      // exactly the positions decrypt checks.
      plain.put(filler[2]);
      plain.put((byte) 88);
      plain.put((byte) 76);
      plain.put(filler[0]);
      plain.put((byte) 33);
      plain.put((byte) 110);
      plain.put(filler[1]);
      plain.put((byte) 107);
      plain.put(data);
      SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();

      try {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        byte[] idBytes = ParamStore.getParam(db, "xbiomobile.id").getBytes(StandardCharsets.UTF_8);
        byte[] creationTimeBytes = ParamStore.getParam(db, "xbiomobile.id.creationTime").getBytes(StandardCharsets.UTF_8);
        // Key material: "X" + creation time + "lIn" + id + "K"
        ByteBuffer keyMaterial = ByteBuffer.allocate(idBytes.length + creationTimeBytes.length + 5);
        keyMaterial.put("X".getBytes(StandardCharsets.UTF_8));
        keyMaterial.put(creationTimeBytes);
        keyMaterial.put("lIn".getBytes(StandardCharsets.UTF_8));
        keyMaterial.put(idBytes);
        keyMaterial.put("K".getBytes(StandardCharsets.UTF_8));
        SecretKeySpec key = new SecretKeySpec(HashCodec.sha256(keyMaterial.array(), 0, keyMaterial.array().length), "RAW");
        byte[] iv = new byte[16];

        // IV mixes the odd id bytes with the creation time bytes from offset 3
        for(int i = 0; i < 16; ++i) {
          int idIndex = 1 + i * 2;
          byte idByte = idBytes[idIndex];
          int timeIndex = 3 + i;
          byte timeByte = creationTimeBytes[timeIndex];
          // XOR is symmetric, so this IV equals the one decrypt builds, and the two derivations
          // must stay identical.
          iv[i] = (byte) (timeByte ^ idByte);
        }

        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.array());
        return encrypted;
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (NoSuchPaddingException e) {
        e.printStackTrace();
      } catch (InvalidAlgorithmParameterException e) {
        e.printStackTrace();
      } catch (InvalidKeyException e) {
        e.printStackTrace();
      } catch (IllegalBlockSizeException e) {
        e.printStackTrace();
      } catch (BadPaddingException e) {
        e.printStackTrace();
      }

      return null;
    }
}
