/*
 * Reads and writes string parameters in the T_SPARAM key/value table. It creates the device id and
 * its creation time, from which AesCodec derives its key, and stores a secret key encrypted
 * through AesCodec as JSON under xbio.sk. saveSecretKey and loadParams are inverses, so the device
 * id parameters must exist before either is called.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.HashCodec;
import app.util.TimeUtil;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class ParamStore {

    /**
     * Returns the stored map with sk replaced by the Base64 form of the decrypted key, leaving t
     * unchanged. Returns null if nothing is stored or decryption fails.
     */
    public static LinkedHashMap<String, String> loadParams(SQLiteDatabase db) {
      Gson gson = new Gson();
      String json = getParam(db, "xbio.sk");
      if (null == json) {
        return null;
      } else {
        LinkedHashMap map = gson.fromJson(json, LinkedHashMap.class);
        byte[] secretKey = AesCodec.decrypt(HashCodec.base64Decode((String)map.get("sk")));
        if (null == secretKey) {
          return null;
        }
        map.put("sk", HashCodec.base64Encode(secretKey));

        // Wipe the decrypted key bytes
        for(int i = 0; i < secretKey.length; ++i) {
          secretKey[i] = 0;
        }

        return map;
      }
    }

    /**
     * Creates the id and its creation time together when the id is missing or empty, then reads
     * the id back so the stored value is returned.
     */
    public static String getDeviceId(Context context) {
        SQLiteDatabase db = DbHelper.getOrCreate(context.getApplicationContext()).getWritableDatabase();
        String deviceId = getParam(db, "xbiomobile.id");
        if (null == deviceId || 0 == deviceId.length()) {
            putParam(db, "xbiomobile.id", UUID.randomUUID().toString());
            putParam(db, "xbiomobile.id.creationTime", TimeUtil.nowTimestamp());
            deviceId = getParam(db, "xbiomobile.id");
        }

        return deviceId;
    }

    /**
     * p is the primary key, so at most one row matches, and the result is null when none does.
     */
    public static String getParam(SQLiteDatabase db, String name) {
        Cursor cursor = db.query("T_SPARAM", new String[]{"p", "v"}, "p = ?", new String[]{name}, null, null, null);

        String value = null;
        if (cursor.moveToNext()) {
            value = cursor.getString(1);
        }
        cursor.close();

        return value;
    }

    /**
     * CONFLICT_REPLACE overwrites any existing value, and a null name writes nothing.
     */
    public static void putParam(SQLiteDatabase db, String name, String value) {
      if (null != name) {
        ContentValues values = new ContentValues();
        values.put("p", name);
        values.put("v", value);
        db.insertWithOnConflict("T_SPARAM", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      }

    }

    /**
     * Stores {"t": type, "sk": Base64 ciphertext} as JSON, replacing any earlier key.
     */
    public static void saveSecretKey(SQLiteDatabase db, String type, byte[] secretKey) {
      byte[] encrypted = AesCodec.encrypt(secretKey);
      LinkedHashMap map = new LinkedHashMap();
      map.put("t", type);
      map.put("sk", HashCodec.base64Encode(encrypted));
      String json = (new Gson()).toJson(map);
      putParam(db, "xbio.sk", json);
    }

}
