/*
 * Serves the one SQLite table TABLE_ACTIONS of zmtfeeds.db to ContentResolver callers such as
 * ActionsDao. onCreate builds DBHelper, whose constructor registers the authority and table path
 * in mUriMatcher, and then opens a writable database. Each operation matches the URI and reaches
 * the database only for that code; other URIs get null from query and 0 from delete and update.
 */
package com.obmevia.zmtfeeds.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ZMTProvider extends ContentProvider {
    /**
     * The code mUriMatcher returns for the TABLE_ACTIONS path; any other URI gives
     * UriMatcher.NO_MATCH, -1, and takes the default branch.
     */
    private final int URI_TABLE_ACTIONS = 0;

    private final String DB_NAME = "zmtfeeds.db";
    private final int DB_VERSION = 1;
    private SQLiteDatabase db;
    /**
     * Empty until the DBHelper constructor adds the one path, so no URI matches before onCreate.
     */
    private UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        db = new DBHelper(getContext()).getWritableDatabase();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (mUriMatcher.match(uri)) {
            // Projection and sortOrder are passed through to the table query.
            case URI_TABLE_ACTIONS: return db.query(BaseDAO.TABLE_ACTIONS,  projection, selection, selectionArgs, null, null, sortOrder);
            default: return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return uri.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (mUriMatcher.match(uri)) {
            case URI_TABLE_ACTIONS : {
                // The row id from db.insert, -1 on failure, is dropped, and this method returns
                // null.
                db.insert(BaseDAO.TABLE_ACTIONS, null, values);
                break;
            }
            default: break;
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int returnCount = 0;
        // Each row goes through insert and its URI match inside one transaction; an exception
        // before setTransactionSuccessful makes endTransaction roll back all rows.
        db.beginTransaction();
        try
        {
            // The count is the array length, not the number of rows stored, so an unmatched URI
            // still reports every row.
            returnCount = values.length;
            for (int i = 0; i < returnCount; i++)
            {
                insert(uri, values[i]);
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return returnCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (mUriMatcher.match(uri)) {
            case URI_TABLE_ACTIONS : {
                count = db.delete(BaseDAO.TABLE_ACTIONS, selection, selectionArgs);
                break;
            }
            default: break;
        }
        // Number of rows deleted, or 0 for an unmatched URI.
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (mUriMatcher.match(uri)) {
            case URI_TABLE_ACTIONS : {
                count = db.update(BaseDAO.TABLE_ACTIONS, values, selection, selectionArgs);
                break;
            }
            default: break;
        }
        // Number of rows updated, or 0 for an unmatched URI.
        return count;
    }

    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mUriMatcher.addURI(context.getPackageName()
                    + "." + BaseDAO.AUTHORITIES, BaseDAO.TABLE_ACTIONS, URI_TABLE_ACTIONS);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ActionsDao dao = new ActionsDao(getContext());
            db.execSQL(dao.createTableString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only reached when DB_VERSION rises: from old version 1 nothing changes, and from any
            // other the CREATE TABLE IF NOT EXISTS leaves an existing table as it is.
            if(oldVersion != 1) onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping and recreating loses every stored action row.
            String[] strings = {BaseDAO.TABLE_ACTIONS} ;
            for (String string : strings) {
                String dropTable = "DROP TABLE IF EXISTS " + string + ";";
                db.execSQL(dropTable);
            }

            onCreate(db);
        }
    }

}
