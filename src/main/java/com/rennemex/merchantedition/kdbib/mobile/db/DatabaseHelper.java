/*
 * Defines the per-customer message-center database, at version 3, whose file and five tables all
 * carry the customer number in their names. onCreate builds all five tables with one shared column
 * layout, and onUpgrade adds the settlement table to a database created at version 1. DBManager
 * reads the table names through the package-private static fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * These static names are built once, when the class is first loaded, from the customer number
     * at that moment. They keep that value for the rest of the process.
     */
    private static String DATABASE_NAME ="msg_center"+AppContext.getCustomerNo()+".db";
    private static final int DATABASE_VERSION = 3;

    static String TABLE_NAME_LC = "lc_xms"+ AppContext.getCustomerNo();//理财信息
    static String TABLE_NAME_LS = "ls_xms"+AppContext.getCustomerNo();//乐收信息
    static String TABLE_NAME_CREDIT_CARD = "credit_card"+AppContext.getCustomerNo();//信用卡信息
    static String TABLE_NAME_GG = "gg_tz"+AppContext.getCustomerNo();//公告信息
    static String TABLE_NAME_SETTLEMENT = "settlement_quota"+AppContext.getCustomerNo();//智能结算通道信息

    /**
     * The order here is only the order of creation, and every entry gets the same schema.
     */
    private final String[] TABLES = new String[] {
            TABLE_NAME_LC,
            TABLE_NAME_LS,
            TABLE_NAME_CREDIT_CARD,
            TABLE_NAME_GG,
            TABLE_NAME_SETTLEMENT,
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    //创建数据库时只是创建表
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建数据库的时候，把所有表都创建
        createTable(db);
    }

    /**
     * _id is the local autoincrement key. id holds the message's own id, which DBManager uses for
     * ordering and for read-flag updates.
     */
    private void createTable(SQLiteDatabase db) {
        for (int i=0;i<TABLES.length;i++){
            StringBuffer buffer = new StringBuffer();
            buffer.append("CREATE TABLE [").append(TABLES[i]).
                    append("] (").append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,").
                    append("[id] INTEGER, ").append("[userNo] TEXT, ").
                    append("[contentTxt] TEXT, ").append("[title] TEXT, ").
                    append("[summary] TEXT, ").append("[sendTime] TEXT, ")
                    .append("[msgGroup] TEXT, ").append("[announceId] INTEGER, ")
                    .append("[createTime] TEXT, ").append("[url] TEXT, ")
                    .append("[userRead] INTEGER) ");
            db.execSQL(buffer.toString());
            AppConfig2.logInfo("onCreate---DB--=="+i+buffer.toString());
        }
    }

    /**
     * desc:第二版新增的表。
     * */
    private void version2Upgrade(SQLiteDatabase db) {
        // Uses the same columns as createTable, so settlement rows map to MsgCenterListVO the same
        // way as rows of the other tables.
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE [").append(TABLE_NAME_SETTLEMENT).
                append("] (").append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,").
                append("[id] INTEGER, ").append("[userNo] TEXT, ").
                append("[contentTxt] TEXT, ").append("[title] TEXT, ").
                append("[summary] TEXT, ").append("[sendTime] TEXT, ")
                .append("[msgGroup] TEXT, ").append("[announceId] INTEGER, ")
                .append("[createTime] TEXT, ").append("[url] TEXT, ")
                .append("[userRead] INTEGER) ");
        db.execSQL(buffer.toString());
    }

    //更新表
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 does anything. A database at version 2 moves to 3 with no
        // schema change, and a fresh install gets every table from onCreate.
        if (oldVersion == 1) {
            version2Upgrade(db);
        }
    }
}
