/*
 * Maps ActionsEntity objects to rows of TABLE_ACTIONS and back. Every database call goes through
 * the ContentResolver at BaseDAO.getUri, so ZMTProvider does the actual SQLite work.
 * createTableString only builds SQL text, which the provider's DBHelper runs. insert and update
 * write the same eight entity fields that query reads back. The logId key is assigned by SQLite
 * and is never read into an entity.
 */
package com.obmevia.zmtfeeds.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class ActionsDao extends BaseDAO {
    /**
     * Supplies both the ContentResolver and the package name that getUri puts into the authority.
     */
    private Context context;
    /**
     * Each string is at once the column name in the CREATE statement, the ContentValues key and
     * the cursor lookup name, so one change keeps all three in step.
     */
    private String requestId = "requestId";
    private String itemType = "itemType";
    private String itemId = "itemId";
    private String action = "action";
    private String actionTime = "actionTime";
    private String winnotice = "winnotice";
    private String logStatus = "logStatus";
    private String isLocked = "isLocked";

    public ActionsDao(Context context){
        this.context = context;
    }

    @Override
    public String createTableString() {
        StringBuffer sb = new StringBuffer();
        // logId is the only key column; with AUTOINCREMENT SQLite does not reuse the id of a
        // deleted row.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_ACTIONS).append("(")
                .append("logId integer primary key AUTOINCREMENT,")
                .append(requestId).append(" text,")
                .append(itemType).append(" integer,")
                .append(itemId).append(" text,")
                .append(action).append(" integer,")
                .append(actionTime).append(" integer,")
                .append(winnotice).append(" text,")
                .append(logStatus).append(" integer,")
                .append(isLocked).append(" integer")
                .append(");");
        return sb.toString();
    }

    @Override
    public void delete(String selection, String[] selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        // The selection passes unchanged through ZMTProvider to SQLiteDatabase.delete, where null
        // removes every row of the table.
        resolver.delete(getUri(context), selection, selectionArgs);
    }

    @Override
    public String dropTable() {
        StringBuffer sb = new StringBuffer();
        sb.append(DROP_TABLE).append(TABLE_ACTIONS);
        return sb.toString();
    }

    @Override
    public <T extends BaseEntity> void insert(T t) {
        ActionsEntity entity = (ActionsEntity) t;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(requestId, entity.getRequestId());
        values.put(itemType, entity.getItemType());
        values.put(itemId, entity.getItemId());
        values.put(action, entity.getAction());
        values.put(actionTime, entity.getActionTime());
        values.put(winnotice, entity.getWinnotice());
        values.put(logStatus, entity.getLogStatus());
        values.put(isLocked, entity.getIsLocked());
        // The returned URI is ignored; ZMTProvider.insert returns null in any case, so the new
        // logId is not learned here.
        resolver.insert(getUri(context), values);
    }

    @Override
    public <T extends BaseEntity> void insert(ArrayList<T> list) {
        // Rows are inserted one resolver call at a time, not inside ZMTProvider.bulkInsert's
        // transaction; an empty list inserts nothing.
        for (T t : list) {
            insert(t);
        }
    }

    @Override
    public ArrayList<ActionsEntity> query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = context.getContentResolver();
        // sortOrder is passed on to the provider.
        Cursor cursor = resolver.query(getUri(context), columns, selection, selectionArgs, sortOrder);

        ArrayList<ActionsEntity> list = new ArrayList<ActionsEntity>();
        // A null cursor, as ZMTProvider returns for an unmatched URI, gives an empty list.
        if (cursor == null) return list;
        if (cursor.getCount() < 1) {
            cursor.close();
            return list;
        }

        // The count is at least 1 here, so the do-while can read the first row before moveToNext
        // ends the loop after the last one.
        if (cursor.getCount() > 0) cursor.moveToFirst();
        do {
            ActionsEntity entity = new ActionsEntity();
            // columns should be null or name all eight fields, because getColumnIndex returns -1
            // for a column left out of the projection.
            entity.setRequestId(cursor.getString(cursor.getColumnIndex(requestId)));
            entity.setItemType(cursor.getInt(cursor.getColumnIndex(itemType)));
            entity.setItemId(cursor.getString(cursor.getColumnIndex(itemId)));
            entity.setAction(cursor.getInt(cursor.getColumnIndex(action)));
            entity.setActionTime(cursor.getInt(cursor.getColumnIndex(actionTime)));
            entity.setWinnotice(cursor.getString(cursor.getColumnIndex(winnotice)));
            entity.setLogStatus(cursor.getInt(cursor.getColumnIndex(logStatus)));
            entity.setIsLocked(cursor.getInt(cursor.getColumnIndex(isLocked)));
            list.add(entity);
        } while (cursor.moveToNext());

        cursor.close();
        return list;
    }

    @Override
    public <T extends BaseEntity> void update(T t, String selection, String[] selectionArgs) {
        // Every column is overwritten from the entity, so fields left unset on it replace stored
        // values; the selection picks the rows, and null picks all.
        ActionsEntity entity = (ActionsEntity) t;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(requestId, entity.getRequestId());
        values.put(itemType, entity.getItemType());
        values.put(itemId, entity.getItemId());
        values.put(action, entity.getAction());
        values.put(actionTime, entity.getActionTime());
        values.put(winnotice, entity.getWinnotice());
        values.put(logStatus, entity.getLogStatus());
        values.put(isLocked, entity.getIsLocked());
        resolver.update(getUri(context), values, selection, selectionArgs);
    }

    @Override
    public ActionsEntity getOne(String[] columns, String selection, String[] selectionArgs) {
        // All matching rows are read and the first is kept; with no sort order, which row comes
        // first is up to SQLite. No match returns null.
        ArrayList<ActionsEntity> outList = query(columns, selection, selectionArgs, null);
        if (outList.size() == 0) return null;

        return outList.get(0);
    }

}
