package app.db2;

import com.philips.cdp.dicommclient.util.DICommLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static class for managing database version migrations.
 */

public class DatabaseMigrations {

    /**
     * SQL statements
     **/

    private static String[] clientCredentialsMigration() {
        // Both columns are nullable TEXT, so rows from before step 8 read back NULL.
        String colTypeString = "TEXT";
        return new String[]{
                "ALTER TABLE network_node " +
                        "ADD COLUMN client_id " + colTypeString + ";",
                "ALTER TABLE network_node " +
                      "ADD COLUMN client_secret " + colTypeString + ";"
        };
    }

    /**
     * Nullable TEXT, so rows from before step 9 hold NULL.
     */
    private static String[] hsdpidMigration() {
        String colTypeString = "TEXT";
        return new String[]{
                "ALTER TABLE network_node " +
                        "ADD COLUMN hsdpid " + colTypeString + ";"
        };
    }

    private static String[] httpsMigration() {
        // SQLite allows ADD COLUMN with NOT NULL only when a non-null DEFAULT is given. Existing
        // rows receive 0.
        String colType = "SMALLINT NOT NULL DEFAULT 0";
        return new String[]{
                "ALTER TABLE network_node " +
                        "ADD COLUMN https " + colType + ";"
        };
    }

    /**
     * The UPDATE must come after the ALTER. It gives every existing row its cppid as mac_address.
     */
    private static String[] macAddressMigration() {
        // In SQLite, the declared type STRING gives the column NUMERIC affinity, not TEXT.
        String colType = "STRING NULL";
        return new String[]{
                "ALTER TABLE network_node " +
                        "ADD COLUMN mac_address " + colType,
                "UPDATE network_node " +
                        "SET mac_address = cppid"
        };
    }

    /**
     * Step 6 must stay after step 5, because the table rebuilt in step 5 has no mismatched_pin
     * column.
     */
    private static String[] mismatchedPinMigration() {
        String colTypeString = "TEXT";
        return new String[]{
                "ALTER TABLE network_node " +
                        "ADD COLUMN mismatched_pin " + colTypeString + ";"
        };
    }

    /**
     * Step 4 must stay between the rebuilds. Step 3 creates no pin column, and step 5 copies pin
     * from the old table.
     */
    private static String[] pinMigration() {
        String colTypeString = "TEXT";
        return new String[]{
                "ALTER TABLE network_node " +
                        "ADD COLUMN pin " + colTypeString + ";"
        };
    }

    /**
     * Gets a list of SQLite database migration statements for the given versions
     * @param oldVersion        Version to migrate from
     * @param newVersion        Version to migrate to
     * @return                  A list of SQL statements
     */
    public static String[] getMigrations(int oldVersion, int newVersion) {
        List<String> migrations = new ArrayList<>();

        // i is incremented before the switch, so each step after oldVersion runs in order. For
        // example, 1 to 4 gives steps 2, 3, 4. When oldVersion >= newVersion, the result is empty.
        for (int i = oldVersion; i < newVersion;) {
            ++i;
            switch (i) {

                case 2:
                    migrations.addAll(Arrays.asList(httpsMigration()));
                    break;
                case 3:
                    migrations.addAll(Arrays.asList(rebuildTableWithModelName()));
                    break;
                case 4:
                    migrations.addAll(Arrays.asList(pinMigration()));
                    break;
                case 5:
                    migrations.addAll(Arrays.asList(rebuildTableWithDeviceType()));
                    break;
                case 6:
                    migrations.addAll(Arrays.asList(mismatchedPinMigration()));
                    break;
                case 7:
                    migrations.addAll(Arrays.asList(macAddressMigration()));
                    break;
                case 8:
                    migrations.addAll(Arrays.asList(clientCredentialsMigration()));
                    break;
                case 9:
                    migrations.addAll(Arrays.asList(hsdpidMigration()));
                    break;
                // Any step outside 2..9 only logs and adds no statements.
                default:
                    DICommLog.error("DatabaseAir", "Table creation error");
                    break;
            }
        }

        return migrations.toArray(new String[migrations.size()]);
    }

    /**
     * Step 3 needs step 2 first, because the copy selects https from the old table. Columns not
     * listed in the SELECT, such as model_type, are lost. _id values are preserved.
     */
    private static String[] rebuildTableWithModelName() {
        return new String[] {
                // There is no "ALTER COLUMN" option in SQLite, so we have to rebuild the table to change an existing column
                "BEGIN TRANSACTION;", // Begin block

                "ALTER TABLE network_node RENAME TO tmp_network_node;", // Move network_node to a temp table
                // Recreate the network_node table
                "CREATE TABLE IF NOT EXISTS network_node("+
                        "_id INTEGER NOT NULL UNIQUE,"+
                        "cppid TEXT UNIQUE,"+
                        "bootid NUMERIC,"+
                        "encryption_key TEXT,"+
                        "dev_name TEXT,"+
                        "lastknown_network TEXT,"+
                        "is_paired SMALLINT NOT NULL DEFAULT 0,"+
                        "last_paired NUMERIC,"+
                        "ip_address TEXT,"+
                        "model_name TEXT,"+
                        "model_id TEXT,"+
                        "https SMALLINT NOT NULL DEFAULT 0,"+
                        "PRIMARY KEY(_id));",
                // Insert contents of old table into the new table, model_type becomes model_id
                "INSERT INTO network_node(" +
                        "_id," +
                        "cppid," +
                        "bootid," +
                        "encryption_key," +
                        "dev_name," +
                        "lastknown_network," +
                        "is_paired," +
                        "last_paired," +
                        "ip_address," +
                        "model_name," +
                        "model_id," +
                        "https)\n" +
                        "SELECT " +
                        "_id," + // Same name
                        "cppid," + // Same
                        "bootid," + // Same
                        "encryption_key," + // Same
                        "dev_name," + // Same
                        "lastknown_network," + // Same
                        "is_paired," + // Same
                        "last_paired," + // Same
                        "ip_address," + // Same
                        "model_name," + // Same
                        "model_type," + // Old column name migrates to modelId
                        "https\n" + // Same name
                        "FROM tmp_network_node;",
                "DROP TABLE tmp_network_node;",

                "COMMIT;" // Changes made
        };
    }

    /**
     * The copy selects pin, so step 4 must already have run. model_name is dropped after its
     * values move into device_type.
     */
    private static String[] rebuildTableWithDeviceType() {
        return new String[] {
                // There is no "ALTER COLUMN" option in SQLite, so we have to rebuild the table to replace the model_name column
                "BEGIN TRANSACTION;", // Begin block

                "ALTER TABLE network_node RENAME TO tmp_network_node;", // Move network_node to a temp table
                // Recreate the network_node table with device_type in place of model_name
                "CREATE TABLE IF NOT EXISTS network_node("+
                        "_id INTEGER NOT NULL UNIQUE,"+
                        "cppid TEXT UNIQUE,"+
                        "bootid NUMERIC,"+
                        "encryption_key TEXT,"+
                        "dev_name TEXT,"+
                        "lastknown_network TEXT,"+
                        "is_paired SMALLINT NOT NULL DEFAULT 0,"+
                        "last_paired NUMERIC,"+
                        "ip_address TEXT,"+
                        "device_type TEXT,"+
                        "model_id TEXT,"+
                        "https SMALLINT NOT NULL DEFAULT 0,"+
                        "pin TEXT,"+
                        "PRIMARY KEY(_id));",
                // Insert contents of old table into the new table
                "INSERT INTO network_node(" +
                        "_id," +
                        "cppid," +
                        "bootid," +
                        "encryption_key," +
                        "dev_name," +
                        "lastknown_network," +
                        "is_paired," +
                        "last_paired," +
                        "ip_address," +
                        "device_type," +
                        "model_id," +
                        "https," +
                        "pin)\n" +
                        "SELECT " +
                        "_id," + // Same name
                        "cppid," + // Same
                        "bootid," + // Same
                        "encryption_key," + // Same
                        "dev_name," + // Same
                        "lastknown_network," + // Same
                        "is_paired," + // Same
                        "last_paired," + // Same
                        "ip_address," + // Same
                        "model_name," + // modelName (old) migrates to deviceType (new)
                        "model_id," + // Same
                        "https," + 
                        "pin\n" +
                        "FROM tmp_network_node;",
                "DROP TABLE tmp_network_node;",

                "COMMIT;" // Changes made
        };
    }
}
