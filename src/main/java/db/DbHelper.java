/*
 * Opens the application's SQLite database at schema version 1 and creates its eight tables on
 * first open. These include T_SPARAM, the key/value table used by ParamStore, and T_SYNCSESSION,
 * which SyncSessionDao reads. A single shared instance lives in a static field: getOrCreate builds
 * it from the first Context it receives, and getInstance only returns what already exists. Code
 * such as AesCodec that calls getInstance therefore needs getOrCreate to have run earlier.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Helper class for managing the application's database
 */
public final class DbHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String NAME = "xbiomobile";
    /**
     * Stays null until getOrCreate runs. Because it is public, it can also be read or assigned
     * without going through the synchronized accessors.
     */
    public static DbHelper instance;

    /**
     * SQLiteOpenHelper calls this only when the database is first created, and IF NOT EXISTS
     * leaves any existing table untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DBHelper", "onCreate()");
        db.execSQL("CREATE TABLE IF NOT EXISTS T_SPARAM ("+
                "  p TEXT PRIMARY KEY, v TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS T_TEMPLATECACHE (" +
                "  subject_id TEXT PRIMARY KEY, t TEXT, csum TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS T_ENROLLMENT (" +
                "  subject_id TEXT PRIMARY KEY, creation_ts TEXT, source TEXT, first_name TEXT, middle_name TEXT, last_name TEXT, gender TEXT, dob TEXT, sync_ts TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS T_ENROLLMENTIMAGE (" +
                "  img_id TEXT PRIMARY KEY, subject_id NOT NULL, img_type INTEGER NOT NULL, img_data TEXT NOT NULL, thumbnail TEXT, img_csum TEXT NOT NULL)");


        db.execSQL("CREATE TABLE IF NOT EXISTS T_EVENT (" +
                "  id TEXT PRIMARY KEY, source TEXT NOT NULL, event_ts NOT NULL, event_type INTEGER NOT NULL, subject_id TEXT, rc INTEGER, xrc INTEGER, journal_ref TEXT, sync_ts TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS T_EVENTIMAGE (" +
                "  id TEXT PRIMARY KEY, img TEXT, sync_ts TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS T_SYNCSESSION (" +
                "  ticket TEXT PRIMARY KEY, session_id TEXT, source TEXT, creation_ts TEXT, completion_ts TEXT, cancelation_ts TEXT, data_type INT, data_size INT, total_block TEXT, data_chksum TEXT, record_ref TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS T_SYNCDATA (" +
                " id TEXT PRIMARY KEY, ticket TEXT, position INTEGER, data_block TEXT, block_size INTEGER, data_chksum TEXT, creation_ts TEXT, sync_ts TEXT)");
    }

    /**
     * Only logs, so raising VERSION changes no existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBHelper", "onUpgrade()");
    }

    public DbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Later calls return the first instance and ignore their context. synchronized stops two
     * threads from each building an instance.
     */
    public static synchronized DbHelper getOrCreate(Context context){
        if (null == instance) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    /**
     * Returns null if getOrCreate has never run.
     */
    public static synchronized DbHelper getInstance(){
        return instance;
    }
}
