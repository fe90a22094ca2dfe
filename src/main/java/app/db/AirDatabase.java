/*
 * Keeps the app's local SQLite store behind one shared instance and offers typed reads and writes
 * for users, devices, places, ads, promotions, cached responses, per-device metadata and a rolling
 * log of AQI readings. Data methods bracket their work with acquireDatabase and releaseDatabase,
 * so concurrent callers share one reference-counted handle that is closed when the last of them
 * finishes. Most writes run inside a transaction whose exception is printed, not rethrown, which
 * leaves the transaction unmarked so its statements are rolled back. Private helpers such as
 * insertDevice, queryDeviceMaxOrder and tableExists use the current handle directly and may only
 * run between an acquire and its release. onCreate builds the version 24 schema for fresh
 * installs, and onUpgrade brings older files to the same shape step by step.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.BannerItem;
import com.galrilor.airindex.bean.DataBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.DeviceMetaBean;
import com.galrilor.airindex.bean.FIInterstitialAd;
import com.galrilor.airindex.bean.FocusAd;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.PlaceSubscription;
import com.galrilor.airindex.bean.PmpAd;
import com.galrilor.airindex.bean.StandardConfig;

import app.cloud.CloudDevice;
import app.fennobex.BaseFennoBexDevice;
import app.util2.Accumulator;
import app.util2.FileUtils;
import app.util2.ViewUtils;

import io.bravotia.philips.model.PhilipsDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public class AirDatabase extends SQLiteOpenHelper {
    /**
     * Single shared instance created lazily by getInstance; every caller of getInstance receives
     * this same object.
     */
    private static AirDatabase instance;
    /**
     * Handle shared by all data methods; set by acquireDatabase and set back to null by
     * releaseDatabase once openCount drops to zero.
     */
    private SQLiteDatabase database = null;
    /**
     * Guards openCount and the database reference. aqiLock is separate and serializes only the
     * T_FENNOBEX_AQI methods.
     */
    private Object lock = new Object();
    /**
     * Number of callers currently between acquireDatabase and releaseDatabase; each acquire must
     * be matched by exactly one release, or the handle stays open (count too high) or is closed
     * under another thread (count too low).
     */
    private int openCount = 0;
    /**
     * Held by getAqiHistory, deleteOldAqi and insertAqi so AQI reads, pruning and inserts don't
     * interleave with each other; it doesn't block other tables.
     */
    private final Object aqiLock = new Object();

    /**
     * Class-level synchronization makes the null check and construction atomic, so two threads
     * asking at once still get one helper.
     */
    public static synchronized AirDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AirDatabase(context);
        }
        return instance;
    }

    private AirDatabase(Context context) {
        // The version number here drives SQLiteOpenHelper: a file with a lower stored version goes
        // through onUpgrade with that old number, and a missing file goes through onCreate.
        // Raising it requires a matching new block in onUpgrade and the same change in onCreate.
        super(context, "AirIndex.db", null, 24);
    }

    /**
     * Due to concurrent access in different threads that we have to ensure database
     * is "ready" before accessing
     */
    private void acquireDatabase() {
        // The lock makes the count change and the open check one step, so two callers can't both
        // see a closed handle and open it twice, and a release can't close it between another
        // caller's check and use.
        synchronized (lock) {
            openCount++;
            if (database == null || !database.isOpen()) {
                // SQLiteOpenHelper.getReadableDatabase normally returns a writable database, which
                // is why the write methods can run their INSERT, UPDATE and DELETE statements on
                // this handle.
                database = getReadableDatabase();
            }
        }
    }

    private void releaseDatabase() {
        synchronized (lock) {
            openCount--;
            // we are done accessing database, close it now to release resources
            if (openCount <= 0) {
                if (database != null && database.isOpen()) {
                    database.close();
                    database = null;
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the file has no schema yet; every table here must
        // match what onUpgrade produces for the same version, because a fresh install never runs
        // onUpgrade.
        try {
            // All CREATE statements share one transaction, so a failure in any of them rolls back
            // the tables created before it in this method.
            db.beginTransaction();

            String sql = null;
            // 初始化T_DEVICE_V2表
            sql = "CREATE TABLE IF NOT EXISTS T_DEVICE_V2 (DEVICE_ID TEXT PRIMARY KEY,BRAND_ID VARCHAR(50),BRAND_KEY VARCHAR(100),BRAND_NAME VARCHAR(180),BRAND_URL VARCHAR(100),BRAND_DISPLAY_URL VARCHAR(200),PURCHASE_URL VARCHAR(200),BRAND_LOGO_URL VARCHAR(100),BRAND_SMALL_LOGO_URL VARCHAR(100),BRAND_APP_ICON_URL VARCHAR(100),TYPE INTEGER,PRODUCT INTEGER,HOME_SSID VARCHAR(100),IDFV VARCHAR(100),ACCESS_KEY VARCHAR(100),DEVICE_NAME VARCHAR(180),DEVICE_DESCRIPTION TEXT,DISPLAY_BRAND_MODEL VARCHAR(100),LAT TEXT,LON TEXT,ADDRESS_DETAILS TEXT,FOLLOWERS INTEGER,SHARING_ENABLED INTEGER,CAPACITIES TEXT,ORDER_INDEX INTEGER,CHANNEL CHAR(36),MODEL_ID CHAR(30),MODEL_TYPE CHAR(30),JOIN_TIME LONG,F_PAIR INTEGER,PAIR INTEGER,SWVERSION CHAR(36))";
            db.execSQL(sql);

            // 初始化T_USER表
            sql = "CREATE TABLE IF NOT EXISTS T_USER (USER_ID VARCHAR(100) PRIMARY KEY,USER_EMAIL TEXT,ACCESS_TOKEN TEXT,AVATAR_URL VARCHAR(120),ACCOUNT VARCHAR(100),NICK_NAME VARCHAR(100),ACCOUNT_TYPE VARCHAR(100),LOGIN_TIME TEXT)";
            db.execSQL(sql);

            // 初始化T_SocialAccount表
            sql = "CREATE TABLE IF NOT EXISTS T_SOCIAL_ACCOUNT (_ID VARCHAR(100) PRIMARY KEY,TOKEN VARCHAR(120),AVATAR_URL VARCHAR(120),ACCOUNT VARCHAR(100),NICK_NAME VARCHAR(100),ACCOUNT_TYPE VARCHAR(100),AQI_TOKEN VARCHAR(100),AQI_ACCOUNT_ID VARCHAR(100),BIND_TIME TEXT)";
            db.execSQL(sql);

            // 初始化T_ADS表
            sql = "CREATE TABLE IF NOT EXISTS T_ADS (CAMPAIGN_ID VARCHAR(45) PRIMARY KEY,TYPE VARCHAR(15),DURATION LONG,EXPIRE LONG,IMAGE_URL VARCHAR(200),DEFAULT_ACTION_TYPE VARCHAR(15),DEFAULT_ACTION_ADDRESS VARCHAR(200),ACTION_TYPE1 VARCHAR(15),ACTION_TYPE2 VARCHAR(15),ACTION_ADDRESS1 VARCHAR(200),ACTION_ADDRESS2 VARCHAR(200),SHOW_FLAG CHAR(1),CACHE_FLAG CHAR(1),LAST_TIME LONG)";
            db.execSQL(sql);

            //初始化T_PLACE表
            sql = "CREATE TABLE IF NOT EXISTS T_PLACE (PLACE_ID VARCHAR(45) PRIMARY KEY, NAME VARCHAR(120), TYPE VARCHAR(30), LATITUDE DOUBLE, LONGITUDE DOUBLE, PARENT_PLACE_ID VARCHAR(45), PARENT_PLACE_NAME VARCHAR(120), ORDER_INDEX INTEGER, SUBSCRIPTION CHAR(1))";
            db.execSQL(sql);

            // 初始化T_FENNOBEX_AQI表
            sql = "CREATE TABLE IF NOT EXISTS T_FENNOBEX_AQI (C_TIME_MILLIS LONG PRIMARY KEY, AQI INTEGER)";
            db.execSQL(sql);

            // 初始化T_REQUEST_CACHE表
            sql = "CREATE TABLE IF NOT EXISTS T_REQUEST_CACHE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, BASIC_URL TEXT, C_CONTENT TEXT, LATEST_TIME TEXT)";
            db.execSQL(sql);

            // 创建表t_promote
            sql = "CREATE TABLE IF NOT EXISTS t_promote (campaign_id VARCHAR(45) PRIMARY KEY,web_url TEXT,action_url TEXT,action_type VARCHAR(15),c_title VARCHAR(180),c_visible CHAR(6),c_foldable CHAR(6),c_folded CHAR(6))";
            db.execSQL(sql);

            // 创建表t_pmp
            sql = "CREATE TABLE IF NOT EXISTS t_pmp (_id VARCHAR(45) PRIMARY KEY,display_count INTEGER,exp_time LONG,html_content TEXT,material_url VARCHAR(200),nurl VARCHAR(200),target_url VARCHAR(200),template_id VARCHAR(15),dealid VARCHAR(45),bid_id VARCHAR(45),cid VARCHAR(45),impid VARCHAR(45),material_status CHAR(2),imp_tracks TEXT,clk_tracks TEXT)";
            db.execSQL(sql);

            // 创建表t_adirects
            sql = "CREATE TABLE IF NOT EXISTS t_adirects (_id VARCHAR(45) PRIMARY KEY,d_status CHAR(2),display_count INTEGER,update_time LONG,exp_time LONG,html_content TEXT,material_url VARCHAR(200),nurl VARCHAR(200),target_url VARCHAR(200),material_type VARCHAR(15),dealid VARCHAR(45),bid_id VARCHAR(45),space_id VARCHAR(45),material_status CHAR(2),display_tracks TEXT,clk_tracks TEXT,open_mode VARCHAR(15))";
            db.execSQL(sql);

            // 创建表t_device_meta
            sql = "CREATE TABLE IF NOT EXISTS t_device_meta (_id VARCHAR(100) PRIMARY KEY, meta_data TEXT)";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = null;
        try {
            // One transaction covers every step, so an exception in any block rolls back all
            // earlier blocks as well, and it is printed rather than rethrown.
            db.beginTransaction();

            if (oldVersion < 4) {
                // T_CARD is only altered here and read by clearCards and getCardEntries; onCreate
                // never creates it, so it exists only in files that already had it.
                sql = "ALTER TABLE T_CARD ADD COLUMN STATION_FLAG CHAR(1)";
                db.execSQL(sql);
                sql = "ALTER TABLE T_CARD ADD COLUMN STATION_NAME VARCHAR(120)";
                db.execSQL(sql);
            }

            if (oldVersion < 6) {
                // Creates the device table with its early column set; the later blocks add the
                // remaining columns with ALTER TABLE, so an upgrade from below 6 ends with the
                // same columns onCreate declares.
                sql = "CREATE TABLE IF NOT EXISTS T_DEVICE_V2 (DEVICE_ID TEXT PRIMARY KEY,BRAND_ID VARCHAR(50),BRAND_KEY VARCHAR(100),BRAND_NAME VARCHAR(180),BRAND_URL VARCHAR(100),BRAND_LOGO_URL VARCHAR(100),BRAND_SMALL_LOGO_URL VARCHAR(100),BRAND_APP_ICON_URL VARCHAR(100),TYPE INTEGER,IDFV VARCHAR(100),ACCESS_KEY VARCHAR(100),DEVICE_NAME VARCHAR(180),DEVICE_DESCRIPTION TEXT,DISPLAY_BRAND_MODEL VARCHAR(100),LAT TEXT,LON TEXT,ADDRESS_DETAILS TEXT,FOLLOWERS INTEGER,SHARING_ENABLED INTEGER,CAPACITIES TEXT,ORDER_INDEX INTEGER,CHANNEL CHAR(36))";
                db.execSQL(sql);
            }

            // 增加BRAND_DISPLAY_URL和PURCHASE_URL列
            if (oldVersion < 8) {
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN BRAND_DISPLAY_URL VARCHAR(200)";
                db.execSQL(sql);
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN PURCHASE_URL VARCHAR(200)";
                db.execSQL(sql);
            }

            if (oldVersion < 10) {
                // 初始化T_USER表
                sql = "CREATE TABLE IF NOT EXISTS T_USER (USER_ID VARCHAR(100) PRIMARY KEY,ACCESS_TOKEN TEXT,AVATAR_URL VARCHAR(120),ACCOUNT VARCHAR(100),NICK_NAME VARCHAR(100),ACCOUNT_TYPE VARCHAR(100),LOGIN_TIME TEXT)";
                db.execSQL(sql);

                // 初始化T_SocialAccount表
                sql = "CREATE TABLE IF NOT EXISTS T_SOCIAL_ACCOUNT (_ID VARCHAR(100) PRIMARY KEY,TOKEN VARCHAR(120),AVATAR_URL VARCHAR(120),ACCOUNT VARCHAR(100),NICK_NAME VARCHAR(100),ACCOUNT_TYPE VARCHAR(100),AQI_TOKEN VARCHAR(100),AQI_ACCOUNT_ID VARCHAR(100),BIND_TIME TEXT)";
                db.execSQL(sql);

                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN PRODUCT INTEGER";
                db.execSQL(sql);
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN HOME_SSID VARCHAR(100)";
                db.execSQL(sql);

                // Sets TYPE to 1 on every device row that existed before this version, since
                // earlier rows had no type distinction in this table.
                sql = "UPDATE T_DEVICE_V2 SET TYPE=?";
                db.execSQL(sql, new Integer[]{1});
            }

            if (oldVersion < 11) {
                // 增加t_device表通道的模型类型
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN MODEL_TYPE VARCHAR(30)";
                db.execSQL(sql);

                //创建T_PLACE表格
                sql = "CREATE TABLE IF NOT EXISTS T_PLACE (PLACE_ID VARCHAR(45) PRIMARY KEY, NAME VARCHAR(120), TYPE VARCHAR(30), LATITUDE DOUBLE, LONGITUDE DOUBLE, PARENT_PLACE_ID VARCHAR(45), PARENT_PLACE_NAME VARCHAR(120), ORDER_INDEX INTEGER, SUBSCRIPTION CHAR(1))";
                db.execSQL(sql);

                // 增加T_SOCIAL_ACCOUNT
                sql = "CREATE TABLE IF NOT EXISTS T_SOCIAL_ACCOUNT (_ID VARCHAR(100) PRIMARY KEY,TOKEN VARCHAR(120),AVATAR_URL VARCHAR(120),ACCOUNT VARCHAR(100),NICK_NAME VARCHAR(100),ACCOUNT_TYPE VARCHAR(100),AQI_TOKEN VARCHAR(100),AQI_ACCOUNT_ID VARCHAR(100),BIND_TIME TEXT)";
                db.execSQL(sql);

                // 初始化广告表T_ADS
                sql = "CREATE TABLE IF NOT EXISTS T_ADS (CAMPAIGN_ID VARCHAR(45) PRIMARY KEY,TYPE VARCHAR(15),DURATION LONG,EXPIRE LONG,IMAGE_URL VARCHAR(200),DEFAULT_ACTION_TYPE VARCHAR(15),DEFAULT_ACTION_ADDRESS VARCHAR(200),ACTION_TYPE1 VARCHAR(15),ACTION_TYPE2 VARCHAR(15),ACTION_ADDRESS1 VARCHAR(200),ACTION_ADDRESS2 VARCHAR(200),SHOW_FLAG CHAR(1),CACHE_FLAG CHAR(1),LAST_TIME LONG)";
                db.execSQL(sql);
            }

            // 增加表T_FENNOBEX_AQI
            if (oldVersion < 12) {
                sql = "CREATE TABLE IF NOT EXISTS T_FENNOBEX_AQI (C_TIME_MILLIS LONG PRIMARY KEY, AQI INTEGER)";
                db.execSQL(sql);
            }

            // 增加T_USER的USER_EMAIL
            if (oldVersion < 13) {
                sql = "ALTER TABLE T_USER ADD COLUMN USER_EMAIL TEXT";
                db.execSQL(sql);
            }

            // 建立T_REQUEST_CACHE表
            if (oldVersion < 14) {
                sql = "CREATE TABLE IF NOT EXISTS T_REQUEST_CACHE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, BASIC_URL TEXT, C_CONTENT TEXT, LATEST_TIME TEXT)";
                db.execSQL(sql);
            }

            // 给存储的缓存数据进行加密
            if (oldVersion < 15) {
                // Only the single cache row keyed by hashKey(StandardConfig.storageKey) is
                // converted; other cached responses are left in their existing form.
                sql = "SELECT * FROM T_REQUEST_CACHE WHERE BASIC_URL=?";
                Cursor cursor = db.rawQuery(sql, new String[]{ViewUtils.hashKey(StandardConfig.storageKey)});
                String result = null;
                if (cursor.moveToFirst()) {
                    String dbValue = cursor.getString(cursor.getColumnIndex("C_CONTENT"));
                    // Reads the stored text with the legacy decoder, then the block below writes
                    // it back through ViewUtils.encode so later reads in getRequestCache can use
                    // ViewUtils.decode. A missing row or a null decode result leaves the table
                    // untouched.
                    result = ViewUtils.decodeLegacy(dbValue);
                }
                cursor.close();

                // update record
                if (result != null) {
                    String encrypt = ViewUtils.encode(result);
                    sql = "UPDATE T_REQUEST_CACHE SET C_CONTENT=? WHERE BASIC_URL=?";
                    db.execSQL(sql, new Object[]{encrypt, ViewUtils.hashKey(StandardConfig.storageKey)});
                }
            }

            // 创建表T_PMP和T_PROMOTE
            if (oldVersion < 16) {
                // Rewrites DISPLAY_BRAND_MODEL for rows whose BRAND_KEY equals the second literal;
                // other devices are unchanged.
                sql = "UPDATE T_DEVICE_V2 SET DISPLAY_BRAND_MODEL=? WHERE BRAND_KEY=?";
                db.execSQL(sql, new String[]{"352 M25", "352"});

                // 创建表t_promote
                sql = "CREATE TABLE IF NOT EXISTS t_promote (campaign_id VARCHAR(45) PRIMARY KEY,web_url TEXT,action_url TEXT,action_type VARCHAR(15),c_title VARCHAR(180),c_visible CHAR(6),c_foldable CHAR(6),c_folded CHAR(6))";
                db.execSQL(sql);

                // 创建表t_pmp
                sql = "CREATE TABLE IF NOT EXISTS t_pmp (_id VARCHAR(45) PRIMARY KEY,display_count INTEGER,exp_time LONG,html_content TEXT,material_url VARCHAR(200),nurl VARCHAR(200),target_url VARCHAR(200),template_id VARCHAR(15),dealid VARCHAR(45),bid_id VARCHAR(45),cid VARCHAR(45),impid VARCHAR(45),material_status CHAR(2),imp_tracks TEXT,clk_tracks TEXT)";
                db.execSQL(sql);
            }

            // 为设备增加join_time加入时间列表
            if (oldVersion < 17) {
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN JOIN_TIME LONG";
                db.execSQL(sql);

                // 初始化join_time为当前时间
                sql = "UPDATE T_DEVICE_V2 SET JOIN_TIME=?";
                db.execSQL(sql, new Object[]{System.currentTimeMillis()});
            }

            if (oldVersion < 18) {
                // 为设备增加MODEL_ID
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN MODEL_ID VARCHAR(30)";
                db.execSQL(sql);
            }

            if (oldVersion < 19) {
                // 为设备增加F_PAIR
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN F_PAIR INTEGER";
                db.execSQL(sql);
                // Marks existing rows with TYPE 2 or 4 with F_PAIR 1; getDeviceInfo later reads
                // F_PAIR == 1 as fixedPair. The same update is repeated in the version 20 block.
                sql = "UPDATE T_DEVICE_V2 SET F_PAIR=? WHERE TYPE=2 OR TYPE=4";
                db.execSQL(sql, new Integer[]{1});
            }

            if (oldVersion < 20) {
                // 创建表T_ADIRECTS
                sql = "CREATE TABLE IF NOT EXISTS t_adirects (_id VARCHAR(45) PRIMARY KEY,d_status CHAR(2),display_count INTEGER,update_time LONG,exp_time LONG,html_content TEXT,material_url VARCHAR(200),nurl VARCHAR(200),target_url VARCHAR(200),material_type VARCHAR(15),dealid VARCHAR(45),bid_id VARCHAR(45),space_id VARCHAR(45),material_status CHAR(2),display_tracks TEXT,clk_tracks TEXT,open_mode VARCHAR(15))";
                db.execSQL(sql);

                String accountA = null;
                String emailA = null;
                String token = null;
                // SQL's <> excludes rows whose ACCOUNT_TYPE is NULL as well as the excluded
                // literal, and moveToFirst below takes only the first matching row, so at most one
                // user's token and email are converted.
                sql = "SELECT * FROM T_USER WHERE ACCOUNT_TYPE<>'philips'";
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    accountA = cursor.getString(cursor.getColumnIndex("USER_ID"));
                    emailA = cursor.getString(cursor.getColumnIndex("USER_EMAIL"));
                    token = cursor.getString(cursor.getColumnIndex("ACCESS_TOKEN"));
                }
                cursor.close();
                if (accountA != null) {
                    sql = "UPDATE T_USER SET ACCESS_TOKEN=?,USER_EMAIL=? WHERE USER_ID=?";
                    // Rewrites the plain token and email with ViewUtils.encrypt so they match what
                    // saveUserRecord and updateAccessToken store from now on.
                    db.execSQL(sql, new String[]{ViewUtils.encrypt(token), ViewUtils.encrypt(emailA), accountA});
                }

                sql = "UPDATE T_DEVICE_V2 SET F_PAIR=? WHERE TYPE=2 OR TYPE=4";
                db.execSQL(sql, new Integer[]{1});
            }
            if (oldVersion < 21) {
                // Drops rows of the excluded account type that have no user id, since
                // saveUserRecord keys them by an encrypted USER_ID.
                sql = "DELETE FROM T_USER WHERE ACCOUNT_TYPE ='philips' AND USER_ID IS NULL";
                db.execSQL(sql);
            }
            if (oldVersion < 22) {
                // Assigns the ACCOUNT keys "A" and "P" that queryUserByAccount looks up through
                // getAccountA and getAccountP. As with the version 20 step, rows with a NULL
                // ACCOUNT_TYPE match neither statement.
                sql = "UPDATE T_USER SET ACCOUNT=? WHERE ACCOUNT_TYPE<>'philips'";
                db.execSQL(sql, new String[]{"A"});
                sql = "UPDATE T_USER SET ACCOUNT=? WHERE ACCOUNT_TYPE='philips'";
                db.execSQL(sql, new String[]{"P"});
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN PAIR INTEGER";
                db.execSQL(sql);
            }

            if (oldVersion < 23) {
                sql = "ALTER TABLE T_DEVICE_V2 ADD COLUMN SWVERSION CHAR(36)";
                db.execSQL(sql);
            }

            if (oldVersion < 24) {
                // 创建表t_device_meta
                sql = "CREATE TABLE IF NOT EXISTS t_device_meta (_id VARCHAR(100) PRIMARY KEY, meta_data TEXT)";
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Printed only; the upgrade transaction is then ended without success and all steps
            // above are rolled back.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Copies the database file while holding an acquired handle, so the file is not closed by
     * another caller's release during the copy.
     */
    public void backupDatabase() {
        acquireDatabase();
        String sourcePath = database.getPath();
        try {
            if (sourcePath != null && sourcePath.length() > 0) {
                // String.format joins the two parts with no separator, so the directory string
                // from FileUtils.getExternalFilesDir2 must already end with one for the copy to
                // land inside it.
                String backPath = String.format("%s%s", FileUtils.getExternalFilesDir2(), "AirIndex.db");
                FileUtils.copyFile(sourcePath, backPath);
            }
        } catch (IOException e) {
            // A failed copy is printed only; the release below still runs because the catch
            // doesn't return.
            e.printStackTrace();
        }
        releaseDatabase();
    }

    /**
     * Needs an acquired handle. MAX over an empty table yields one NULL row, which getInt reads as
     * 0, so the first place inserted after a full delete gets order 1.
     */
    private int queryPlaceMaxOrder() {
        int orderIndex = 0;
        String sql = "SELECT MAX(ORDER_INDEX) FROM T_PLACE";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            orderIndex = cursor.getInt(0);
        }
        cursor.close();
        return orderIndex;
    }

    /**
     * Same rule as queryPlaceMaxOrder for devices: with existing orders 1, 2 and 5 it returns 5
     * and the caller inserts at 6. Called inside the caller's transaction, it sees rows inserted
     * earlier in the same loop.
     */
    private int queryDeviceMaxOrder() {
        int orderIndex = 0;
        String sql = "SELECT MAX(ORDER_INDEX) FROM T_DEVICE_V2";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            orderIndex = cursor.getInt(0);
        }
        cursor.close();
        return orderIndex;
    }

    /**
     * Returns the first T_USER row whose ACCOUNT equals the key ("A", "P" or "M" from the public
     * getters), or null when none exists.
     */
    private AccountBean queryUserByAccount(String account) {
        acquireDatabase();
        String sql = "SELECT * FROM T_USER WHERE ACCOUNT=?";
        Cursor cursor = database.rawQuery(sql, new String[]{account});
        AccountBean bean = null;
        if (cursor.moveToFirst()) {
            bean = new AccountBean(cursor);
        }
        cursor.close();
        releaseDatabase();
        return bean;
    }

    /**
     * Shared by saveAccount, saveUser and storeAccount. Email and access token are always stored
     * through ViewUtils.encrypt; the user id is encrypted only for the one account type tested
     * below, and the other fields are stored as given.
     */
    private void saveUserRecord(AccountBean bean) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String userId = bean.userId;
            if ("philips".equals(bean.accountType)) {
                // philips帐号的userId加密后存储
                userId = ViewUtils.encrypt(bean.userId);
            }
            // The %s placeholder is filled with a SQL expression before binding, so LOGIN_TIME is
            // computed by SQLite in local time while the seven ? marks still take bound values.
            String sql = "INSERT INTO T_USER (USER_ID,USER_EMAIL,ACCESS_TOKEN,ACCOUNT,AVATAR_URL,NICK_NAME,ACCOUNT_TYPE,LOGIN_TIME) VALUES(?,?,?,?,?,?,?,%s)";
            sql = String.format(sql, "datetime(CURRENT_TIMESTAMP,'localtime')");
            // USER_ID is the primary key, so saving a user whose stored id already exists throws,
            // is printed, and the transaction rolls back without changing the table.
            database.execSQL(sql, new String[]{userId, ViewUtils.encrypt(bean.email),
                    ViewUtils.encrypt(bean.getAccessToken()), bean.account, bean.avatarUrl, bean.nickName,
                    bean.accountType});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Deletes every T_USER row with this ACCOUNT key; for key "A" the social accounts are removed
     * too, in the same transaction, so either both deletes apply or neither does.
     */
    private void deleteUserByAccount(String account) {
        try {
            acquireDatabase();
            String sql;
            database.beginTransaction();
            // The key is placed into the SQL text rather than bound, so it must not contain a
            // single quote; the public callers pass only the fixed keys "P" and "A".
            sql = String.format("DELETE FROM T_USER WHERE ACCOUNT='%s'", account);
            database.execSQL(sql);
            if ("A".equals(account)) {
                sql = "DELETE FROM T_SOCIAL_ACCOUNT";
                database.execSQL(sql);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    public AccountBean getAccountA() {
        return queryUserByAccount("A");
    }

    public AccountBean getAccountP() {
        return queryUserByAccount("P");
    }

    public AccountBean getAccountM() {
        return queryUserByAccount("M");
    }

    public void saveAccount(AccountBean bean) {
        saveUserRecord(bean);
    }

    public void saveUser(AccountBean bean) {
        saveUserRecord(bean);
    }

    public void storeAccount(AccountBean accountBean) {
        saveUserRecord(accountBean);
    }

    /**
     * Empties T_CARD when it exists; on installs without that table the transaction commits with
     * no statements.
     */
    public void clearCards() {
        try {
            acquireDatabase();
            database.beginTransaction();
            if (tableExists("T_CARD")) {
                String sql = "DELETE FROM T_CARD";
                database.execSQL(sql);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Upserts each device by DEVICE_ID inside one transaction. Existing rows get only name,
     * description, sharing flag and coordinates updated, keeping order, type and pairing; unknown
     * ids are inserted at the end of the order, so new devices in one call get consecutive indexes
     * such as 4, 5, 6 after a max of 3.
     */
    public void updateDevices(ArrayList<DeviceBean> listDevice) {
        try {
            acquireDatabase();
            database.beginTransaction();
            for (DeviceBean loaded : listDevice) {
                String deviceId = loaded.deviceId;
                String sql = "SELECT DEVICE_ID FROM T_DEVICE_V2 WHERE DEVICE_ID=?";
                Cursor cursor = database.rawQuery(sql, new String[]{deviceId});
                int rowCount = 0;
                // The query selects by primary key, so the count is 0 or 1.
                if (cursor.moveToFirst()) {
                    rowCount = cursor.getCount();
                }

                // device already saved, update fields
                cursor.close();
                if (rowCount > 0) {
                    sql = "UPDATE T_DEVICE_V2 SET DEVICE_NAME=?,DEVICE_DESCRIPTION=?,SHARING_ENABLED=?,LAT=?,LON=? WHERE DEVICE_ID=?";
                    database.execSQL(sql, new Object[]{loaded.name, loaded.description, loaded.sharingEnabled,
                            loaded.latitude, loaded.longitude, deviceId});
                } else {
                    int orderIndex = queryDeviceMaxOrder() + 1;
                    insertDevice(loaded, orderIndex);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Uses getCount without moving the cursor, which is enough to know whether any row matched.
     */
    public boolean hasType2Or4Device() {
        acquireDatabase();
        boolean result = false;
        String sql = "SELECT DEVICE_ID FROM T_DEVICE_V2 WHERE TYPE=2 OR TYPE=4";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0)
            result = true;
        cursor.close();
        releaseDatabase();
        return result;
    }

    public ArrayList<DeviceBean> getType2Or4Devices() {
        ArrayList<DeviceBean> listDevice = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_DEVICE_V2 WHERE TYPE=2 OR TYPE=4";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            listDevice.add(new DeviceBean(cursor));
        }
        cursor.close();
        releaseDatabase();
        return listDevice;
    }

    /**
     * Writes each bean's orderIndex back by PLACE_ID; an empty or null list returns before the
     * database is opened, and ids not in the table match nothing.
     */
    public void updatePlaceOrders(ArrayList<PlaceBean> listPlaces) {
        if (listPlaces == null || listPlaces.isEmpty()) {
            return;
        }

        // 更新order index
        try {
            acquireDatabase();
            database.beginTransaction();
            for (PlaceBean placeBean : listPlaces) {
                String sql = "UPDATE T_PLACE SET ORDER_INDEX=? WHERE PLACE_ID=? ";
                database.execSQL(sql, new Object[]{placeBean.orderIndex, placeBean.placeId});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Updates descriptive fields of places already stored; PLACE_IDs that aren't in T_PLACE are
     * skipped because the UPDATE matches no row. ORDER_INDEX and SUBSCRIPTION stay unchanged.
     */
    public void updatePlaces(ArrayList<PlaceBean> listPlaces) {
        try {
            acquireDatabase();
            database.beginTransaction();
            for (PlaceBean place : listPlaces) {
                String sql = "UPDATE T_PLACE SET NAME=?, TYPE=?, LATITUDE=?, LONGITUDE=?, PARENT_PLACE_ID=?, PARENT_PLACE_NAME=? WHERE PLACE_ID=?";
                Object[] params = new Object[]{place.name, place.type,
                        place.latitude, place.longitude, place.parentPlaceId, place.parentPlaceName, place.placeId};
                database.execSQL(sql, params);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    public void updatePlaceSubscription(PlaceSubscription place) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_PLACE SET SUBSCRIPTION=? WHERE PLACE_ID=? ";
            // Stored as "Y" or "N"; getSubscribedPlaces selects only "Y", and rows inserted
            // without a subscription value (NULL) are not returned by it.
            database.execSQL(sql, new Object[]{place.subscribed ? "Y" : "N", place.id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Writes F_PAIR, the column getDeviceInfo turns into fixedPair; the separate PAIR column is
     * written by saveDevice, updateDeviceInfo and insertDevice.
     */
    public void updateDevicePair(String deviceId, int priority) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET F_PAIR=? WHERE DEVICE_ID=?";
            database.execSQL(sql, new Object[]{priority, deviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    public void updateDeviceName(String deviceName, String deviceId) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET DEVICE_NAME=? WHERE DEVICE_ID=?";
            database.execSQL(sql, new Object[]{deviceName, deviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Stores the cloud fields of one device by DEVICE_ID; getDeviceInfos reads the same four
     * columns back for TYPE 6 or 7 rows.
     */
    public void updateDeviceInfo(CloudDevice philipsDeviceInfo) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET MODEL_ID=?,MODEL_TYPE=?,PAIR=?,SWVERSION=? WHERE DEVICE_ID=?";
            database.execSQL(sql, new Object[]{philipsDeviceInfo.modelId, philipsDeviceInfo.modelType,
                    philipsDeviceInfo.pair, philipsDeviceInfo.swVersion, philipsDeviceInfo.deviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    public void updateDeviceJoinTime(String deviceId, long joinTime) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET JOIN_TIME=? WHERE DEVICE_ID=?";
            database.execSQL(sql, new Object[]{joinTime, deviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * An empty or null model id returns early, so the stored MODEL_ID is never cleared through
     * this method.
     */
    public void updateDeviceModelId(String modelId, String deviceId) {
        if (TextUtils.isEmpty(modelId)) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET MODEL_ID=? WHERE DEVICE_ID=?";
            database.execSQL(sql, new String[]{modelId, deviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * As with updateDeviceModelId, an empty model type is ignored and the existing value kept.
     */
    public void updateDeviceModelType(String modelType, String deviceId) {
        if (TextUtils.isEmpty(modelType)) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET MODEL_TYPE=? WHERE DEVICE_ID=?";
            database.execSQL(sql, new String[]{modelType, deviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Applies to every TYPE 3 row at once, not to one device id.
     */
    public void updateType3DeviceModel(String modelType, String deviceName) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET MODEL_TYPE=?,DEVICE_NAME=? WHERE TYPE=3";
            database.execSQL(sql, new String[]{modelType, deviceName});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Writes each bean's orderIndex back by DEVICE_ID; getDevices and getSelectedDevices sort by
     * this column.
     */
    public void updateDeviceOrders(ArrayList<DeviceBean> listDevice) {
        if (listDevice == null || listDevice.isEmpty()) {
            return;
        }

        // 更新order index
        try {
            acquireDatabase();
            database.beginTransaction();
            for (DeviceBean loaded : listDevice) {
                String sql = "UPDATE T_DEVICE_V2 SET ORDER_INDEX=? WHERE DEVICE_ID=? ";
                database.execSQL(sql, new Object[]{loaded.orderIndex, loaded.deviceId});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * For each banner: if its campaign already exists, the stored visibility is copied into the
     * caller's bean.enabled so a hidden banner stays hidden; only new campaigns are inserted.
     * Other fields of existing rows are not refreshed.
     */
    public void insertPromotes(ArrayList<BannerItem> listPromotes) {
        if (ViewUtils.isEmpty(listPromotes)) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();
            for (BannerItem bean : listPromotes) {
                String sql = "SELECT c_visible FROM t_promote WHERE campaign_id=?";
                Cursor cursor = database.rawQuery(sql, new String[]{bean.campaignId});
                if (cursor.moveToFirst()) {
                    // c_visible holds "true" or "false"; Boolean.valueOf turns any other text into
                    // false, and a NULL column leaves bean.enabled as it was.
                    String visible = cursor.getString(0);
                    if (visible != null) {
                        bean.enabled = Boolean.valueOf(visible);
                    }
                } else {
                    sql = "INSERT INTO t_promote (campaign_id,web_url,action_url,action_type,c_title,c_visible,c_foldable,c_folded) VALUES(?,?,?,?,?,?,?,?)";
                    // The booleans are stored as the strings "true"/"false", which is the form
                    // getHiddenPromoteIds and updatePromoteVisible compare against.
                    database.execSQL(sql, new Object[]{bean.campaignId, bean.webviewUrl, bean.actionAddress, bean.actionType,
                            bean.title, Boolean.toString(bean.enabled), Boolean.toString(bean.foldable),
                            Boolean.toString(bean.folded)});
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Runs without a transaction, as a single statement; a campaign id not present in t_promote
     * changes nothing.
     */
    public void updatePromoteVisible(String campaignId, boolean visible) {
        acquireDatabase();
        String sql = "UPDATE t_promote SET c_visible=? WHERE campaign_id=?";
        database.execSQL(sql, new String[]{Boolean.toString(visible), campaignId});
        releaseDatabase();
    }

    /**
     * Inserts without a transaction; _id is the primary key, so adding an id that already exists
     * throws to the caller.
     */
    public void addPmp(PmpAd pmpBean) {
        acquireDatabase();
        insertPmp(pmpBean);
        releaseDatabase();
    }

    public void addDevice(DeviceBean bean) {
        try {
            acquireDatabase();
            database.beginTransaction();
            int orderIndex = queryDeviceMaxOrder() + 1;
            insertDevice(bean, orderIndex);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Updates the row by its _id through updateAdDirectRow; display_count and space_id are left as
     * stored.
     */
    public void updateAdDirect(FocusAd bean) {
        acquireDatabase();
        updateAdDirectRow(bean);
        releaseDatabase();
    }

    public void saveAdDirect(FocusAd bean) {
        acquireDatabase();
        insertAdDirect(bean);
        releaseDatabase();
    }

    /**
     * Compares exp_time against the current epoch milliseconds unchanged, the same basis
     * getActiveAdDirects uses.
     */
    public void deleteExpiredAds() {
        acquireDatabase();
        String sql = "DELETE FROM t_adirects WHERE exp_time<?";
        database.execSQL(sql, new Long[]{System.currentTimeMillis()});
        releaseDatabase();
    }

    /**
     * t_pmp expiry is compared against the current time shifted by the default time zone's offset,
     * matching getActivePmps. Example: with an offset of +3,600,000 ms the cutoff is now minus one
     * hour, so a row expiring 30 minutes ago by the raw clock is kept.
     */
    public void deleteExpiredPmps() {
        long currentTimeMillis = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone != null) {
            int offset = timeZone.getOffset(currentTimeMillis);
            currentTimeMillis -= offset;
        }
        acquireDatabase();
        String sql = "DELETE FROM t_pmp WHERE exp_time<?";
        database.execSQL(sql, new Long[]{currentTimeMillis});
        releaseDatabase();
    }

    public void updateAdDisplayCount(String id, int count) {
        acquireDatabase();
        // Besides the count, d_status becomes 'N', which excludes the row from getActiveAdDirects
        // (it requires 'Y') until updateAdDirect writes a new status.
        String sql = "UPDATE t_adirects SET display_count=?, d_status='N' WHERE _id=?";
        database.execSQL(sql, new Object[]{count, id});
        releaseDatabase();
    }

    public void updatePmpRecord(PmpAd pmpBean) {
        acquireDatabase();
        updatePmpRow(pmpBean);
        releaseDatabase();
    }

    public void updatePmpDisplayCount(String id, int count) {
        acquireDatabase();
        String sql = "UPDATE t_pmp SET display_count=? WHERE _id=?";
        database.execSQL(sql, new Object[]{count, id});
        releaseDatabase();
    }

    /**
     * Upserts by CAMPAIGN_ID: a known campaign only gets LAST_TIME refreshed from displayTime; a
     * new one is inserted with its image and action fields, leaving TYPE, DURATION, EXPIRE,
     * SHOW_FLAG and CACHE_FLAG NULL.
     */
    public void saveAd(FIInterstitialAd fiInterstitialAd) {
        if (fiInterstitialAd == null) return;
        // 在这里决定插入和更新
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT CAMPAIGN_ID FROM T_ADS WHERE CAMPAIGN_ID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{fiInterstitialAd.campaignId});
            boolean isExist = cursor.moveToFirst();
            if (isExist) {
                sql = "UPDATE T_ADS SET LAST_TIME=? WHERE CAMPAIGN_ID=?";
                database.execSQL(sql, new Object[]{fiInterstitialAd.displayTime, fiInterstitialAd.campaignId});
            } else {
                sql = "INSERT INTO T_ADS (CAMPAIGN_ID,IMAGE_URL,DEFAULT_ACTION_TYPE,DEFAULT_ACTION_ADDRESS,ACTION_TYPE1,ACTION_TYPE2,ACTION_ADDRESS1,ACTION_ADDRESS2,LAST_TIME) VALUES(?,?,?,?,?,?,?,?,?)";
                database.execSQL(sql, new Object[]{fiInterstitialAd.campaignId, fiInterstitialAd.bannerAddress,
                        fiInterstitialAd.actionType, fiInterstitialAd.actionAddress,
                        fiInterstitialAd.button1Type, fiInterstitialAd.button2Type,
                        fiInterstitialAd.button1Address, fiInterstitialAd.button2Address, fiInterstitialAd.displayTime});
            }
            cursor.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }

    }

    /**
     * Returns ids whose c_visible is the string "false", i.e. those hidden through
     * updatePromoteVisible or stored that way by insertPromotes.
     */
    public ArrayList<String> getHiddenPromoteIds() {
        ArrayList<String> list = new ArrayList<>();
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT campaign_id FROM t_promote WHERE c_visible=?";
            Cursor cursor = database.rawQuery(sql, new String[]{Boolean.FALSE.toString()});
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return list;
    }

    /**
     * Builds one PlaceSubscription per row with SUBSCRIPTION 'Y', in table order since no ORDER BY
     * is given.
     */
    public ArrayList<PlaceSubscription> getSubscribedPlaces() {
        ArrayList<PlaceSubscription> list = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_PLACE WHERE SUBSCRIPTION='Y'";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(new PlaceSubscription(cursor));
        }
        cursor.close();
        releaseDatabase();
        return list;
    }

    /**
     * Ids come back in ascending ORDER_INDEX, the order set by updatePlaceOrders and the insert
     * helpers.
     */
    public ArrayList<String> getPlaceIds() {
        ArrayList<String> listIds = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT PLACE_ID FROM T_PLACE ORDER BY ORDER_INDEX ASC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String placeId = cursor.getString(0);
            listIds.add(placeId);
        }
        cursor.close();
        releaseDatabase();
        return listIds;
    }

    public ArrayList<PlaceBean> getPlaces() {
        ArrayList<PlaceBean> listPlaces = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_PLACE ORDER BY ORDER_INDEX ASC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            PlaceBean placeBean = new PlaceBean(cursor);
            listPlaces.add(placeBean);
        }
        cursor.close();
        releaseDatabase();
        return listPlaces;
    }

    public ArrayList<PlaceSubscription> getPlaceModels() {
        ArrayList<PlaceSubscription> listPlaces = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_PLACE ORDER BY ORDER_INDEX ASC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            PlaceSubscription placeBean = new PlaceSubscription(cursor);
            listPlaces.add(placeBean);
        }
        cursor.close();
        releaseDatabase();
        return listPlaces;
    }

    public ArrayList<DeviceBean> getDevices() {
        ArrayList<DeviceBean> listDevice = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_DEVICE_V2 ORDER BY ORDER_INDEX ASC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DeviceBean bean = new DeviceBean(cursor);
            listDevice.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listDevice;
    }

    /**
     * Maps TYPE 6 or 7 rows column by column; a NULL PAIR reads as 0 through getInt.
     */
    public ArrayList<CloudDevice> getDeviceInfos() {
        ArrayList<CloudDevice> listDevice = new ArrayList<>();
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT * FROM T_DEVICE_V2 WHERE TYPE=6 OR TYPE=7";
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                CloudDevice philipsDeviceInfo = new CloudDevice();
                philipsDeviceInfo.deviceId = cursor.getString(cursor.getColumnIndex("DEVICE_ID"));
                philipsDeviceInfo.name = cursor.getString(cursor.getColumnIndex("DEVICE_NAME"));
                philipsDeviceInfo.modelId = cursor.getString(cursor.getColumnIndex("MODEL_ID"));
                philipsDeviceInfo.modelType = cursor.getString(cursor.getColumnIndex("MODEL_TYPE"));
                philipsDeviceInfo.pair = cursor.getInt(cursor.getColumnIndex("PAIR"));
                philipsDeviceInfo.swVersion = cursor.getString(cursor.getColumnIndex("SWVERSION"));
                listDevice.add(philipsDeviceInfo);
            }
            cursor.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return listDevice;
    }

    /**
     * Only TYPE 1 and TYPE 3 rows, sorted by ORDER_INDEX; these are the same two types
     * replaceAllData deletes and reinserts.
     */
    public ArrayList<DeviceBean> getSelectedDevices() {
        ArrayList<DeviceBean> listDevice = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_DEVICE_V2 WHERE TYPE=1 OR TYPE=3 ORDER BY ORDER_INDEX ASC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DeviceBean bean = new DeviceBean(cursor);
            listDevice.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listDevice;
    }

    /**
     * Returns the first TYPE 3 row or null; when several exist, which one comes first is not fixed
     * by the query.
     */
    public DeviceBean getType3Device() {
        DeviceBean bean = null;
        acquireDatabase();
        String sql = "SELECT * FROM T_DEVICE_V2 WHERE TYPE=3";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            bean = new DeviceBean(cursor);
        }
        cursor.close();
        releaseDatabase();
        return bean;
    }

    public boolean hasType3Device() {
        acquireDatabase();
        boolean result = false;
        String sql = "SELECT DEVICE_ID FROM T_DEVICE_V2 WHERE TYPE=3";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        releaseDatabase();
        return result;
    }

    public boolean hasType6Or7Device() {
        acquireDatabase();
        boolean result = false;
        String sql = "SELECT DEVICE_ID FROM T_DEVICE_V2 WHERE TYPE=6 OR TYPE=7";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        releaseDatabase();
        return result;
    }

    /**
     * The parameter holds a DEVICE_ID; any failure is printed and reported as false, and the
     * release in finally runs either way.
     */
    public boolean hasDevice(String orderId) {
        boolean result = false;
        try {
            acquireDatabase();
            String sql = "SELECT DEVICE_ID FROM T_DEVICE_V2 WHERE DEVICE_ID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{orderId});
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseDatabase();
        }
        return result;
    }

    /**
     * Returns the row as a DeviceBean, or null when the id is unknown or the read throws.
     */
    public DeviceBean getDevice(String orderId) {
        DeviceBean device = null;
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT * FROM T_DEVICE_V2 WHERE DEVICE_ID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{orderId});
            if (cursor.moveToFirst()) {
                device = new DeviceBean(cursor);
            }
            cursor.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return device;
    }

    public ArrayList<DeviceBean> getType1Devices() {
        ArrayList<DeviceBean> listDevice = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_DEVICE_V2 WHERE TYPE=1";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DeviceBean bean = new DeviceBean(cursor);
            listDevice.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listDevice;
    }

    /**
     * Lists TYPE 1 devices as DataBean entries with count 2 and label "device", the id in value
     * and the device name in unit; getPlaceItems builds the same shape for places.
     */
    public ArrayList<DataBean> getDeviceItems() {
        ArrayList<DataBean> listDevice = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_DEVICE_V2 WHERE TYPE=1";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DataBean item = new DataBean();
            item.count = 2;
            item.label = "device";
            item.value = cursor.getString(cursor.getColumnIndex("DEVICE_ID"));
            item.unit = cursor.getString(cursor.getColumnIndex("DEVICE_NAME"));
            listDevice.add(item);
        }
        cursor.close();
        releaseDatabase();
        return listDevice;
    }

    public ArrayList<DataBean> getPlaceItems() {
        ArrayList<DataBean> listItems = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM T_PLACE ORDER BY ORDER_INDEX ASC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DataBean item = new DataBean();
            item.count = 2;
            item.label = "place";
            item.value = cursor.getString(cursor.getColumnIndex("PLACE_ID"));
            item.unit = cursor.getString(cursor.getColumnIndex("NAME"));
            listItems.add(item);
        }
        cursor.close();
        releaseDatabase();
        return listItems;
    }

    /**
     * Returns null when T_CARD doesn't exist and an empty list when it exists but has no rows.
     * Each entry is "city|type|station", where type is 1 for TYPE "embassy" and 2 for anything
     * else; an empty station keeps the trailing bar, e.g. "Lyon|2|".
     */
    public ArrayList<String> getCardEntries() {
        ArrayList<String> listEntries = null;
        try {
            acquireDatabase();
            database.beginTransaction();
            if (tableExists("T_CARD")) {
                listEntries = new ArrayList<>();
                String sql = "SELECT TYPE,CITY_NAME,STATION_NAME FROM T_CARD ORDER BY ORDER_INDEX ASC";
                Cursor cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    String typeName = cursor.getString(0);
                    String cityName = cursor.getString(1);
                    String stationName = cursor.getString(2);
                    int type = "embassy".equals(typeName) ? 1 : 2;
                    String card = null;
                    if (TextUtils.isEmpty(stationName)) {
                        card = String.format("%s|%s|", cityName, type);
                    } else {
                        card = String.format("%s|%s|%s", cityName, type, stationName);
                    }
                    listEntries.add(card);
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return listEntries;
    }

    /**
     * Looks the URL up by ViewUtils.hashKey and returns the decoded content, or null when nothing
     * is cached for it.
     */
    public String getRequestCache(String url) {
        acquireDatabase();
        String content = null;
        String sql = "SELECT C_CONTENT FROM T_REQUEST_CACHE WHERE BASIC_URL=?";
        String hashKey = ViewUtils.hashKey(url);
        Cursor cursor = database.rawQuery(sql, new String[]{hashKey});
        if (cursor.moveToFirst()) {
            content = cursor.getString(cursor.getColumnIndex("C_CONTENT"));
            content = ViewUtils.decode(content);
        }
        cursor.close();
        releaseDatabase();
        return content;
    }

    /**
     * Upserts one cache entry keyed by the URL's hash; content is encoded before storage in both
     * branches and LATEST_TIME is set by SQLite in local time.
     */
    public void saveRequestCache(String basicUrl, String content) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String hashKey = ViewUtils.hashKey(basicUrl);
            int count = 0;
            String sql = "SELECT _ID FROM T_REQUEST_CACHE WHERE BASIC_URL=?";
            Cursor cursor = database.rawQuery(sql, new String[]{hashKey});
            if (cursor.moveToFirst()) {
                count ++;
            }
            cursor.close();
            if (count > 0) {
                sql = "UPDATE T_REQUEST_CACHE SET C_CONTENT=?, LATEST_TIME=datetime(CURRENT_TIMESTAMP,'localtime') WHERE BASIC_URL=? ";
                content = ViewUtils.encode(content);
                database.execSQL(sql, new Object[]{content, hashKey});
            } else {
                sql = "INSERT INTO T_REQUEST_CACHE (BASIC_URL, C_CONTENT, LATEST_TIME) VALUES(?,?,datetime(CURRENT_TIMESTAMP,'localtime'))";
                content = ViewUtils.encode(content);
                database.execSQL(sql, new String[]{hashKey, content});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Rebuilds a 20-second trend for the last 2 hours (7,200,000 ms). Readings inside one bucket
     * are averaged; each skipped bucket becomes a point of value -1. Example with start T: rows at
     * T+5s and T+12s accumulate; a row at T+65s gives offsets 3, so the average is emitted at T,
     * gaps at T+20s and T+40s, and that row starts a new bucket.
     */
    public ArrayList<LevelDescription> getAqiHistory(BaseFennoBexDevice device) {
        synchronized (aqiLock) {
            ArrayList<LevelDescription> listAqi = new ArrayList<>();

            long cutted = System.currentTimeMillis() - 7200 * 1000;
            long timeBase = cutted;
            long mills = cutted;
            // 第一次查询，应该查询最近的2小时的记录
            acquireDatabase();
            String sql = "SELECT * FROM T_FENNOBEX_AQI WHERE C_TIME_MILLIS >= ?";
            Cursor cursor = database.rawQuery(sql, new String[]{"" + timeBase});
            final int DELTA = 20 * 1000;
            long offsets = 0; // 偏移几个20s
            Accumulator acc = new Accumulator(0);
            while (cursor.moveToNext()) {
                // 只取20s为区分的数据点
                int aqiValue = cursor.getInt(cursor.getColumnIndex("AQI"));
                mills = cursor.getLong(cursor.getColumnIndex("C_TIME_MILLIS"));
                // The query has no ORDER BY, so the walk depends on rows arriving by ascending
                // time; a row earlier than timeBase gives an offset below 1 and is folded into the
                // current bucket.
                offsets = (mills - timeBase) / DELTA;
                if (offsets < 1) {
                    acc.add(aqiValue);
                } else {
                    // 先计算平均值
                    LevelDescription dataPoint = device.createTrendPoint(acc.total / acc.count, timeBase);
                    listAqi.add(dataPoint);

                    // Emits offsets - 1 gap points and then starts the new bucket with this
                    // reading; with offsets 1 no gap is emitted, only the bucket restart.
                    for (int i = 1; i <= offsets; i++) {
                        if (i == offsets) { // 最后一个数据点使用当前查询得到的值
                            acc.reset();
                            acc.add(aqiValue);
                        } else {
                            timeBase += DELTA;
                            dataPoint = device.createTrendPoint(-1, timeBase);
                            listAqi.add(dataPoint);
                        }
                    }
                    // The next bucket is measured from this row's own timestamp, not from the
                    // 20-second grid, so bucket starts drift with the data.
                    timeBase = mills;
                }
            }
            cursor.close();

            releaseDatabase();
            return listAqi;
        }
    }

    /**
     * Removes readings older than 2 hours, the same window getAqiHistory reads, so pruning never
     * drops a row that the history query would still use.
     */
    public void deleteOldAqi() {
        synchronized (aqiLock) {
            try {
                acquireDatabase();
                database.beginTransaction();
                String sql = "DELETE FROM T_FENNOBEX_AQI WHERE C_TIME_MILLIS < ?";
                database.execSQL(sql, new Long[]{(System.currentTimeMillis() - 7200000L)});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
                releaseDatabase();
            }
        }
    }

    /**
     * A reading whose timestamp is already stored violates the primary key, is printed and rolled
     * back, so the first reading for that millisecond is kept.
     */
    public void insertAqi(long timeMills, int aqi) {
        synchronized (aqiLock) {
            try {
                acquireDatabase();
                database.beginTransaction();
                String sql = "INSERT INTO T_FENNOBEX_AQI (C_TIME_MILLIS, AQI) VALUES(?,?)";
                database.execSQL(sql, new Object[]{timeMills, aqi});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
                releaseDatabase();
            }
        }
    }

    /**
     * Upserts one device by DEVICE_ID. Existing rows get descriptive fields, followers, sharing,
     * coordinates and PAIR (from bean.priority) updated, while order, type and model columns stay;
     * a new device is appended after the current maximum order.
     */
    public void saveDevice(DeviceBean bean) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String deviceId = bean.deviceId;
            String sql = "SELECT DEVICE_ID FROM T_DEVICE_V2 WHERE DEVICE_ID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{deviceId});
            int rowCount = 0;
            if (cursor.moveToFirst()) {
                rowCount = cursor.getCount();
            }

            // device already saved, update fields
            cursor.close();
            if (rowCount > 0) {
                sql = "UPDATE T_DEVICE_V2 SET DEVICE_NAME=?,DEVICE_DESCRIPTION=?,DISPLAY_BRAND_MODEL=?,FOLLOWERS=?,SHARING_ENABLED=?,LAT=?,LON=?,PAIR=? WHERE DEVICE_ID=?";
                database.execSQL(sql, new Object[]{bean.name, bean.description, bean.displayBrandModel,
                        bean.followers, bean.sharingEnabled, bean.latitude, bean.longitude, bean.priority, deviceId});
            } else {
                int orderIndex = queryDeviceMaxOrder() + 1;
                insertDevice(bean, orderIndex);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * A null id returns null without opening the database; otherwise the stored meta_data text is
     * handed to DeviceMetaBean, and a missing row gives null.
     */
    public DeviceMetaBean getDeviceMeta(String deviceId) {
        DeviceMetaBean deviceMetaBean = null;
        if (deviceId == null) {
            return null;
        }
        try {
            acquireDatabase();
            String sql = "SELECT meta_data FROM t_device_meta WHERE _id=?";
            Cursor cursor = database.rawQuery(sql, new String[]{deviceId});
            if (cursor.moveToFirst()) {
                String metaData = cursor.getString(cursor.getColumnIndex("meta_data"));
                deviceMetaBean = new DeviceMetaBean(metaData);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseDatabase();
        }
        return deviceMetaBean;
    }

    /**
     * Upserts the raw metadata text for a device; a null id or null text returns without writing.
     */
    public void saveDeviceMeta(String deviceId, String metaData) {
        if (deviceId == null || metaData == null) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT _id FROM t_device_meta WHERE _id=?";
            Cursor cursor = database.rawQuery(sql, new String[]{deviceId});
            boolean exists = cursor.moveToFirst();
            cursor.close();
            if (exists) {
                sql = "UPDATE t_device_meta SET meta_data=? WHERE _id=? ";
                database.execSQL(sql, new String[]{metaData, deviceId});
            } else {
                sql = "INSERT INTO t_device_meta (_id, meta_data) VALUES(?,?)";
                database.execSQL(sql, new String[]{deviceId, metaData});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Active means d_status 'Y', material_status 'Y' and exp_time later than the current raw
     * milliseconds, newest update_time first; updateAdDisplayCount sets d_status to 'N', which
     * removes an entry from this list.
     */
    public ArrayList<FocusAd> getActiveAdDirects() {
        ArrayList<FocusAd> listAds = new ArrayList<>();
        acquireDatabase();
        String sql = "SELECT * FROM t_adirects WHERE d_status='Y' AND material_status='Y' AND exp_time>"
                + System.currentTimeMillis()
                + " ORDER BY update_time DESC";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            FocusAd bean = new FocusAd(cursor);
            listAds.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listAds;
    }

    /**
     * Returns every stored entry for the one fixed space id, whatever its status or expiry.
     */
    public ArrayList<FocusAd> getAdDirects() {
        ArrayList<FocusAd> listAds = new ArrayList<>();
        acquireDatabase();
        String spaceId = "BravoTia-Interstitial-Android";
        String sql = "SELECT * FROM t_adirects WHERE space_id=?";
        Cursor cursor = database.rawQuery(sql, new String[]{spaceId});
        while (cursor.moveToNext()) {
            FocusAd bean = new FocusAd(cursor);
            listAds.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listAds;
    }

    /**
     * Returns every t_pmp row with the fixed template id, including expired ones or those whose
     * material_status isn't 'Y'.
     */
    public ArrayList<PmpAd> getDefaultPmps() {
        ArrayList<PmpAd> listAds = new ArrayList<>();
        acquireDatabase();
        String templateId = "20001";
        String sql = "SELECT * FROM t_pmp WHERE template_id=?";
        Cursor cursor = database.rawQuery(sql, new String[]{templateId});
        while (cursor.moveToNext()) {
            PmpAd bean = new PmpAd(cursor);
            listAds.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listAds;
    }

    /**
     * Uses the same offset-shifted clock as deleteExpiredPmps, keeps only rows with
     * material_status 'Y' for the fixed template, and orders them by display_count so the least
     * shown comes first.
     */
    public ArrayList<PmpAd> getActivePmps() {
        long currentTimeMillis = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone != null) {
            int offset = timeZone.getOffset(currentTimeMillis);
            currentTimeMillis -= offset;
        }
        ArrayList<PmpAd> listAds = new ArrayList<>();
        acquireDatabase();
        String templateId = "20001";
        String sql = String.format("SELECT * FROM t_pmp WHERE template_id='%s' AND material_status='Y' AND exp_time>%s ORDER BY display_count ASC",
                templateId, currentTimeMillis);
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            PmpAd bean = new PmpAd(cursor);
            listAds.add(bean);
        }
        cursor.close();
        releaseDatabase();
        return listAds;
    }

    /**
     * Concatenates ids from T_ADS and then t_promote without removing duplicates, so an id present
     * in both tables appears twice.
     */
    public ArrayList<String> getCampaignIds() {
        ArrayList<String> listIds = new ArrayList<>();
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT CAMPAIGN_ID FROM T_ADS";
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                listIds.add(cursor.getString(0));
            }
            cursor.close();

            sql = "SELECT campaign_id FROM t_promote";
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                listIds.add(cursor.getString(0));
            }
            cursor.close();

            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return listIds;
    }

    /**
     * Needs an acquired handle; reports whether sqlite_master lists a table of that exact name.
     */
    private boolean tableExists(String tableName) {
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        boolean result = false;
        Cursor cursor = database.rawQuery(sql, new String[]{tableName});
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }

    /**
     * Upserts by PLACE_ID. Existing rows get name, type, coordinates and parent name updated but
     * keep PARENT_PLACE_ID, ORDER_INDEX and SUBSCRIPTION; a new place is appended after the
     * current maximum order.
     */
    public void upsertPlace(PlaceBean place) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT PLACE_ID FROM T_PLACE WHERE PLACE_ID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{place.placeId});
            int rowCount = 0;
            if (cursor.moveToFirst()) {
                rowCount = cursor.getCount();
            }

            // place already saved, update fields
            cursor.close();
            if (rowCount > 0) {
                sql = "UPDATE T_PLACE SET NAME=?, TYPE=?, LATITUDE=?, LONGITUDE=?, PARENT_PLACE_NAME=? WHERE PLACE_ID=?";
                Object[] params = new Object[]{place.name, place.type,
                        place.latitude, place.longitude, place.parentPlaceName, place.placeId};
                database.execSQL(sql, params);
            } else {
                int orderIndex = queryPlaceMaxOrder() + 1;
                insertPlace(place, orderIndex);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Runs as a single statement without a transaction; an unknown id deletes nothing.
     */
    public void deletePlace(String strId) {
        acquireDatabase();
        String sql = "DELETE FROM T_PLACE WHERE PLACE_ID=?";
        database.execSQL(sql, new String[]{strId});
        releaseDatabase();
    }

    public void deleteDevice(String orderId) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "DELETE FROM T_DEVICE_V2 WHERE DEVICE_ID=?";
            database.execSQL(sql, new String[]{orderId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Deletes every TYPE 6 row.
     */
    public void deleteDevicesOfType6() {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "DELETE FROM T_DEVICE_V2 WHERE TYPE=?";
            database.execSQL(sql, new Integer[]{6});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Deletes every row of TYPE 2 or 4, the same set hasType2Or4Device and getType2Or4Devices
     * read.
     */
    public void deleteSharedDevices() {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "DELETE FROM T_DEVICE_V2 WHERE TYPE=? or TYPE=?";
            database.execSQL(sql, new Integer[]{2, 4});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Encrypts the token and stores it only on the row keyed "M"; the "A" and "P" rows keep their
     * tokens.
     */
    public void updateAccessToken(String accessToken) {
        try {
            acquireDatabase();
            database.beginTransaction();

            // 对access_token进行加密
            String token = ViewUtils.encrypt(accessToken);

            String sql = "UPDATE T_USER SET ACCESS_TOKEN=? WHERE ACCOUNT=?";
            database.execSQL(sql, new Object[]{token, "M"});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Returns null when the id is unknown. fixedPair is true only when F_PAIR is exactly 1, so a
     * NULL or 0 value gives false.
     */
    public PhilipsDevice getDeviceInfo(String deviceId) {
        PhilipsDevice philipsDeviceInfo = null;
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "SELECT * FROM T_DEVICE_V2 WHERE DEVICE_ID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{deviceId});
            if (cursor.moveToFirst()) {
                philipsDeviceInfo = new PhilipsDevice();
                philipsDeviceInfo.deviceId = cursor.getString(cursor.getColumnIndex("DEVICE_ID"));
                philipsDeviceInfo.name = cursor.getString(cursor.getColumnIndex("DEVICE_NAME"));
                philipsDeviceInfo.modelId = cursor.getString(cursor.getColumnIndex("MODEL_ID"));
                philipsDeviceInfo.modelType = cursor.getString(cursor.getColumnIndex("MODEL_TYPE"));
                int pair = cursor.getInt(cursor.getColumnIndex("F_PAIR"));
                philipsDeviceInfo.fixedPair = (pair == 1);
            }
            cursor.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return philipsDeviceInfo;
    }

    /**
     * Returns without change only when both lists are empty. Otherwise every place and every TYPE
     * 1 or 3 device is deleted, then the lists are reinserted in one transaction, so a failure
     * leaves the old data intact.
     */
    public void replaceAllData(ArrayList<String> listPlaceIds, ArrayList<DeviceBean> listDevices) {
        if (ViewUtils.isEmpty(listPlaceIds) && ViewUtils.isEmpty(listDevices)) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();

            // delete place list
            String sql = "DELETE FROM T_PLACE";
            database.execSQL(sql);

            // delete devices
            sql = "DELETE FROM T_DEVICE_V2 WHERE TYPE=1 OR TYPE=3";
            database.execSQL(sql);

            if (!ViewUtils.isEmpty(listPlaceIds)) {
                for (String placeId : listPlaceIds) {
                    // T_PLACE was emptied above, so the given ids receive orders 1, 2, 3 in list
                    // order; only PLACE_ID and ORDER_INDEX are set, the other columns stay NULL.
                    int orderIndex = queryPlaceMaxOrder() + 1;
                    sql = "INSERT INTO T_PLACE (PLACE_ID,ORDER_INDEX) VALUES(?,?)";
                    database.execSQL(sql, new Object[]{placeId, orderIndex});
                }
            }

            if (!ViewUtils.isEmpty(listDevices)) {
                for (DeviceBean bean : listDevices) {
                    // Devices of other types survive the delete, so reinserted devices are
                    // numbered after their highest ORDER_INDEX.
                    int orderIndex = queryDeviceMaxOrder() + 1;
                    insertDevice(bean, orderIndex);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Needs an acquired handle and runs inside the caller's transaction; a DEVICE_ID already
     * stored violates the primary key and throws to that caller.
     */
    private void insertDevice(DeviceBean bean, int orderIndex) {

        // A join time below 1 (unset or zero) becomes the current time, written back into the
        // caller's bean as well as the row.
        if (bean.joinTime < 1) { // 一定保证该参数的非空
            bean.joinTime = System.currentTimeMillis();
        }

        String sql = "INSERT INTO T_DEVICE_V2 (DEVICE_ID,BRAND_ID,BRAND_KEY,BRAND_NAME,BRAND_URL,BRAND_DISPLAY_URL,PURCHASE_URL,BRAND_LOGO_URL,BRAND_SMALL_LOGO_URL,BRAND_APP_ICON_URL,TYPE,HOME_SSID,IDFV,ACCESS_KEY,DEVICE_NAME,DEVICE_DESCRIPTION,DISPLAY_BRAND_MODEL,LAT,LON,ADDRESS_DETAILS,FOLLOWERS,SHARING_ENABLED,ORDER_INDEX,MODEL_ID,MODEL_TYPE,JOIN_TIME,PAIR,SWVERSION) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Values bind positionally to the column list: brandIconUrl goes to BRAND_DISPLAY_URL,
        // brandIcon to PURCHASE_URL, modelNumber to MODEL_TYPE, priority to PAIR and notes to
        // SWVERSION; CAPACITIES, PRODUCT, CHANNEL and F_PAIR are left NULL.
        database.execSQL(sql, new Object[]{bean.deviceId, bean.brandId, bean.brandKey, bean.brandName,
                bean.brandUrl, bean.brandIconUrl, bean.brandIcon, bean.brandLogoUrl, bean.brandSmallLogoUrl,
                bean.brandAppIconUrl, bean.type, bean.homeSsid, bean.idfv, bean.accessKey, bean.name,
                bean.description, bean.displayBrandModel, bean.latitude, bean.longitude, bean.addressDetails,
                bean.followers, bean.sharingEnabled, orderIndex, bean.modelId,
                bean.modelNumber, bean.joinTime, bean.priority, bean.notes});
    }

    /**
     * Appends each place after the current maximum order within one transaction; one duplicate
     * PLACE_ID makes the whole batch roll back.
     */
    public void insertPlaces(ArrayList<PlaceBean> listPlaces) {
        if (ViewUtils.isEmpty(listPlaces)) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();
            for (PlaceBean bean : listPlaces) {
                int orderIndex = queryPlaceMaxOrder() + 1;
                insertPlace(bean, orderIndex);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Inserts bare ids with consecutive orders after the current maximum; all other place columns
     * stay NULL until upsertPlace or updatePlaces fills them.
     */
    public void insertPlaceIds(ArrayList<String> listPlaceIds) {
        if (ViewUtils.isEmpty(listPlaceIds)) {
            return;
        }
        try {
            acquireDatabase();
            database.beginTransaction();

            for (String placeId : listPlaceIds) {
                int orderIndex = queryPlaceMaxOrder() + 1;
                String sql = "INSERT INTO T_PLACE (PLACE_ID,ORDER_INDEX) VALUES(?,?)";
                database.execSQL(sql, new Object[]{placeId, orderIndex});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * SUBSCRIPTION is not written, so new places stay out of getSubscribedPlaces until
     * updatePlaceSubscription stores "Y".
     */
    private void insertPlace(PlaceBean bean, int orderIndex) {
        String sql = "INSERT INTO T_PLACE (PLACE_ID, NAME, TYPE, LATITUDE, LONGITUDE,  PARENT_PLACE_ID, PARENT_PLACE_NAME, ORDER_INDEX) VALUES(?,?,?,?,?,?,?,?)";

       database.execSQL(sql, new Object[]{bean.placeId, bean.name, bean.type,
                bean.latitude, bean.longitude, bean.parentPlaceId, bean.parentPlaceName, orderIndex});
    }

    /**
     * Binds campaignId as _id, bannerAddress as material_url and actionAddress as target_url; the
     * tracking lists are stored as the JSON text the bean produces.
     */
    private void insertPmp(PmpAd bean) {
        String sql = "INSERT INTO t_pmp (_id,exp_time,html_content,material_url,nurl,target_url,template_id,dealid,bid_id,cid,impid,material_status,imp_tracks,clk_tracks,display_count) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        database.execSQL(sql, new Object[]{bean.campaignId, bean.expirationTime, bean.h5Content,
                bean.bannerAddress, bean.nurl, bean.actionAddress, bean.templateId, bean.dealId,
                bean.bidId, bean.cId, bean.impId, bean.imageStatus,
                bean.getImpTrackingsJson(), bean.getClkTrackingsJson(), bean.displayCount});
    }

    /**
     * Binds autoPlay into d_status and bannerAddress into both html_content and material_url, the
     * same mapping updateAdDirectRow uses.
     */
    private void insertAdDirect(FocusAd bean) {
        String sql = "INSERT INTO t_adirects (_id,display_count,d_status,update_time,exp_time,html_content,material_url,nurl,target_url,material_type,dealid,bid_id,space_id,material_status,display_tracks,clk_tracks,open_mode) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        database.execSQL(sql, new Object[]{bean.campaignId, bean.displayCount, bean.autoPlay, bean.updateTime,
                bean.expirationTime, bean.bannerAddress, bean.bannerAddress, bean.winNotice,
                bean.actionAddress, bean.materialType, bean.dealId, bean.bidId,
                bean.spaceId, bean.imageStatus, bean.displayTracksJson(), bean.clickTracks,
                bean.landOpenMode});
    }

    /**
     * Rewrites every column except display_count, so a refreshed row keeps the count kept by
     * updatePmpDisplayCount.
     */
    private void updatePmpRow(PmpAd bean) {
        String sql = "UPDATE t_pmp SET exp_time=?,html_content=?,material_url=?,nurl=?,target_url=?,template_id=?,dealid=?,bid_id=?,cid=?,impid=?,material_status=?,imp_tracks=?,clk_tracks=? WHERE _id=?";
        database.execSQL(sql, new Object[]{bean.expirationTime, bean.h5Content,
                bean.bannerAddress, bean.nurl, bean.actionAddress, bean.templateId, bean.dealId, bean.bidId,
                bean.cId, bean.impId, bean.imageStatus, bean.getImpTrackingsJson(),
                bean.getClkTrackingsJson(), bean.campaignId});
    }

    /**
     * Leaves display_count and space_id untouched; d_status is overwritten from autoPlay, which
     * can reactivate an entry that updateAdDisplayCount had set to 'N'.
     */
    private void updateAdDirectRow(FocusAd bean) {
        String sql = "UPDATE t_adirects SET exp_time=?,update_time=?,d_status=?,html_content=?,material_url=?,nurl=?,target_url=?,material_type=?,dealid=?,bid_id=?,material_status=?,display_tracks=?,clk_tracks=?,open_mode=? WHERE _id=?";
        database.execSQL(sql, new Object[]{bean.expirationTime, bean.updateTime, bean.autoPlay,
                bean.bannerAddress, bean.bannerAddress, bean.winNotice, bean.actionAddress, bean.materialType,
                bean.dealId, bean.bidId, bean.imageStatus, bean.displayTracksJson(), bean.clickTracks,
                bean.landOpenMode, bean.campaignId});
    }

    /**
     * Sets MODEL_ID on every TYPE 3 row, binding the int into a text-declared column.
     */
    public void setType3DeviceModelId(int modelId) {
        try {
            acquireDatabase();
            database.beginTransaction();
            String sql = "UPDATE T_DEVICE_V2 SET MODEL_ID=? WHERE TYPE=3";
            database.execSQL(sql, new Integer[]{modelId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Removes the T_USER rows keyed "P"; social accounts are kept, unlike clearAccountA.
     */
    public void clearPhilipsAccount() {
        deleteUserByAccount("P");
    }

    /**
     * Removes the "A" user rows and every T_SOCIAL_ACCOUNT row in one transaction.
     */
    public void clearAccountA() {
        deleteUserByAccount("A");
    }
}
