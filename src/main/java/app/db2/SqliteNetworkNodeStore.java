package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The network nodes kept in their own SQLite database (network_node.db, version 9); older
 * versions are brought up to date with DatabaseMigrations. A node is keyed by its cppid: saving it
 * again replaces the row.
 */
public class SqliteNetworkNodeStore extends SQLiteOpenHelper implements NetworkNodeStore {
    private static final String TABLE = "network_node";

    public SqliteNetworkNodeStore(Context context) {
        super(context, "network_node.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS network_node("
                + "_id INTEGER NOT NULL UNIQUE,"
                + "cppid TEXT UNIQUE,"
                + "bootid NUMERIC,"
                + "encryption_key TEXT,"
                + "dev_name TEXT,"
                + "lastknown_network TEXT,"
                + "is_paired SMALLINT NOT NULL DEFAULT 0,"
                + "last_paired NUMERIC,"
                + "ip_address TEXT,"
                + "device_type TEXT,"
                + "model_id TEXT,"
                + "https SMALLINT NOT NULL DEFAULT 0,"
                + "pin TEXT,"
                + "mismatched_pin TEXT,"
                + "mac_address TEXT,"
                + "client_id TEXT,"
                + "client_secret TEXT,"
                + "hsdpid TEXT,"
                + "PRIMARY KEY(_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String statement : DatabaseMigrations.getMigrations(oldVersion, newVersion)) {
            db.execSQL(statement);
        }
    }

    @Override
    public long insert(ContentValues rowData) throws SQLException {
        return getWritableDatabase().insertWithOnConflict(TABLE, null, rowData, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public int deleteByCppId(String cppId) throws SQLException {
        return getWritableDatabase().delete(TABLE, "cppid = ?", new String[]{cppId});
    }

    @Override
    public Cursor query(String selection, String[] selectionArgs) throws SQLException {
        return getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, null);
    }
}
