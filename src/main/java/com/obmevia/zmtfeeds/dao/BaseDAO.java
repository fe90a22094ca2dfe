/*
 * Abstract base for DAOs that reach their table through a ContentProvider: subclasses supply the
 * SQL text and CRUD calls, while this class builds the shared content URI and adds a random local
 * id and a first-row lookup on top of query.
 */
package com.obmevia.zmtfeeds.dao;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public abstract class BaseDAO {
    public final static String AUTHORITIES = "ZMTCommonAuthorities";
    public final static String TABLE_ACTIONS = "TABLE_ACTIONS";
    protected final static char CHARACTER_SLASH = '/';
    protected final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    public abstract String createTableString();
    public abstract String dropTable();

    public abstract <T extends BaseEntity> void insert(T t);
    public abstract <T extends BaseEntity> void insert(ArrayList<T> inList);
    public abstract void delete(String selection, String[] selectionArgs);
    public abstract <T extends BaseEntity> void update(T t, String selection, String[] selectionArgs);
    public abstract ArrayList<? extends BaseEntity> query(String[] columns, String selection, String[] selectionArgs, String sortOrder);

    public static Uri getUri(Context context){
        StringBuffer sb = new StringBuffer();
        sb.append("content://").append(context.getPackageName() + "." + AUTHORITIES).append(CHARACTER_SLASH).append(TABLE_ACTIONS);
        return Uri.parse(sb.toString());
    }

    public String getNewLocalId() {
        long id;
        do {
            // Math.random() times 1000000, rounded, gives 0 to 1000000; a draw of 0.4213 yields
            // "local_421300", which is kept unless a row with that logId is found.
            id = Math.round(Math.random() * 1000000);
        } while(query(null, "logId = ?", new String[] { "local_" + id }, null).size() != 0);
        return "local_" + id;
    }

    public BaseEntity getOne(String[] columns, String selection, String[] selectionArgs) {
        ArrayList<? extends BaseEntity> outList = query(columns, selection, selectionArgs, null);
        if(outList.size() == 0) return null;
        return outList.get(0);
    }


}
