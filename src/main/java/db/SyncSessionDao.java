/*
 * Loads T_SYNCSESSION rows into SyncSession objects, ordered by creation_ts ascending.
 */
package db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sync.SyncSession;

import java.util.ArrayList;
import java.util.List;

public final class SyncSessionDao {
    /**
     * selection is a raw WHERE clause without arguments, and null returns every row. Columns are
     * read by position, so the projection and the getter indices must change together.
     * completion_ts and cancelation_ts are not read.
     */
    public static ArrayList<SyncSession> querySessions(SQLiteDatabase db, String selection) {
        Cursor cursor = db.query("T_SYNCSESSION", new String[]{"ticket", "session_id", "source", "creation_ts", "data_type", "data_size", "total_block", "data_chksum", "record_ref"}, selection, null, null, null, "creation_ts");
        ArrayList<SyncSession> sessions = new ArrayList<>();

        while(cursor.moveToNext()) {
            SyncSession session = new SyncSession();
            session.ticket = cursor.getString(0);
            session.sessionId = cursor.getString(1);
            session.source = cursor.getString(2);
            session.creationTimestamp = cursor.getString(3);
            session.dataType = cursor.getInt(4);
            session.dataSize = cursor.getInt(5);
            session.totalBlock = cursor.getInt(6);
            session.dataChksum = cursor.getString(7);
            session.recordReference = cursor.getString(8);
            sessions.add(session);
        }
        cursor.close();

        return sessions;
    }

}
