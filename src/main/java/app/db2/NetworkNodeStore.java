package app.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Underlying backing layer for storing NetworkNodes to a persistent medium
 *
 */
public interface NetworkNodeStore {
	
	/**
	 * Releases any resources used by the store
	 */
	void close();
	
	/**
	 * Inserts a row into the NetworkNode database.
	 * @param rowData Data to be inserted into the row
	 * @return The Row ID of the inserted item
	 */
	long insert(ContentValues rowData) throws SQLException;
	
	/**
	 * Deletes a row which matches the provided NetworkNode's CppID
	 * @param cppID Key of the entry to delete
	 * @return Number of rows affected
	 */
	int deleteByCppId(String cppID) throws SQLException;
	
	/**
	 * Searches the NetworkNodeTable using the provided criteria
	 * @param selection String representation of the SQL command's WHERE clause
	 * @param selectionArgs Arguments to sanitize the query from
	 * @return Cursor over the matching rows
	 */
	Cursor query(String selection, String[] selectionArgs)  throws SQLException;
}
