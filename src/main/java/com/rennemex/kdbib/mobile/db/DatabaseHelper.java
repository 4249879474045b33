/*
 * Defines the message-center SQLite database for one customer: the file name and each table name
 * have AppContext.getCustomerNo() appended, so each customer number gets its own file and tables.
 * The names are static fields, set once when the class is first initialized, so they keep the
 * customer number read at that moment for the rest of the process. All six tables share the same
 * thirteen-column schema. It is created in onCreate when the file is new and brought up to date in
 * onUpgrade when the stored version is lower.
 */
package com.rennemex.kdbib.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the version stored in the existing
     * file.
     */
    private static final int DATABASE_VERSION = 3;

    private static String DATABASE_NAME = "msg_center"+ AppContext.getCustomerNo()+".db";

    /**
     * 理财消息
     */
    static String TABLE_NAME_LC = "lc_xms"+ AppContext.getCustomerNo();

    /**
     * 乐收消息
     */
    static String TABLE_NAME_LS = "ls_xms"+ AppContext.getCustomerNo();
    /**
     * 信用卡消息
     */
    static String TABLE_NAME_CREDIT_CARD = "credit_card"+ AppContext.getCustomerNo();
    /**
     * 公告
     */
    static String TABLE_NAME_GG = "gg_tz"+ AppContext.getCustomerNo();
    /**
     * 分润
     */
    static String TABLE_NAME_SETTLEMENT = "settlement_quota"+ AppContext.getCustomerNo();

    /*
     * 邀请好友表
     */
    static String TABLE_USER_FISSION = "user_fission"+AppContext.getCustomerNo();

    /**
     * One CREATE TABLE is run per entry in createTable; any new table name must be added here to
     * exist in fresh databases.
     */
    private final String TABLES[] = {TABLE_NAME_LC, TABLE_NAME_LS,TABLE_NAME_CREDIT_CARD,TABLE_NAME_GG, TABLE_NAME_SETTLEMENT,TABLE_USER_FISSION};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Lets the caller choose the file name and version, but the table names are still the static
     * per-customer ones.
     */
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Square brackets quote the identifiers for SQLite. There is no IF NOT EXISTS, so this only
     * works on a database where none of these tables exist yet, as in onCreate.
     */
    private void createTable(SQLiteDatabase db){
        for (int i = 0;i<TABLES.length;i++){
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE [");
            sb.append(TABLES[i]);
            sb.append("] (");
            sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
            sb.append("[id] INTEGER, ");
            sb.append("[userNo] TEXT, ");
            sb.append("[contentTxt] TEXT, ");
            sb.append("[title] TEXT, ");
            sb.append("[summary] TEXT, ");
            sb.append("[sendTime] TEXT, ");
            sb.append("[msgGroup] TEXT, ");
            sb.append("[announceId] INTEGER, ");
            sb.append("[createTime] TEXT, ");
            sb.append("[url] TEXT, ");
            sb.append("[userRead] INTEGER, ");
            sb.append("[redirectParams] TEXT) ");

            db.execSQL(sb.toString());
            AppConfig2.logInfo("onCreate---DB--=="+i+sb.toString());
        }

    }

    /**
     * 新建分润消息表
     */
    private void version2Upgrade(SQLiteDatabase db){

        // Same schema as createTable, for databases created at version 1 that do not yet have the
        // settlement table.
        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("CREATE TABLE [");
        stringBuffer.append(TABLE_NAME_SETTLEMENT);
        stringBuffer.append("] (");
        stringBuffer.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        stringBuffer.append("[id] INTEGER, ");
        stringBuffer.append("[userNo] TEXT, ");
        stringBuffer.append("[contentTxt] TEXT, ");
        stringBuffer.append("[title] TEXT, ");
        stringBuffer.append("[summary] TEXT, ");
        stringBuffer.append("[sendTime] TEXT, ");
        stringBuffer.append("[msgGroup] TEXT, ");
        stringBuffer.append("[announceId] INTEGER, ");
        stringBuffer.append("[createTime] TEXT, ");
        stringBuffer.append("[url] TEXT, ");
        stringBuffer.append("[userRead] INTEGER, ");
        stringBuffer.append("[redirectParams] TEXT) ");

        db.execSQL(stringBuffer.toString());

    }

    /**
     * 删除并重建分润消息表
     */
    private void version3Upgrade(SQLiteDatabase db){
        // Dropping first lets the CREATE below succeed whether or not the table exists, and
        // discards any stored settlement rows.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_SETTLEMENT);
        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("CREATE TABLE [");
        stringBuffer.append(TABLE_NAME_SETTLEMENT);
        stringBuffer.append("] (");
        stringBuffer.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        stringBuffer.append("[id] INTEGER, ");
        stringBuffer.append("[userNo] TEXT, ");
        stringBuffer.append("[contentTxt] TEXT, ");
        stringBuffer.append("[title] TEXT, ");
        stringBuffer.append("[summary] TEXT, ");
        stringBuffer.append("[sendTime] TEXT, ");
        stringBuffer.append("[msgGroup] TEXT, ");
        stringBuffer.append("[announceId] INTEGER, ");
        stringBuffer.append("[createTime] TEXT, ");
        stringBuffer.append("[url] TEXT, ");
        stringBuffer.append("[userRead] INTEGER, ");
        stringBuffer.append("[redirectParams] TEXT) ");

        db.execSQL(stringBuffer.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // There is no break between the cases, so they fall through. From version 1 both steps
        // run: the table is created, then dropped and created again. From version 2 only the
        // drop-and-recreate runs.
        switch (oldVersion){
            case 1:
                version2Upgrade(db);
            case 2:
                version3Upgrade(db);
            default:
                break;
        }
    }
}
