/*
 * Stores message-center lists in one of five per-customer tables, chosen by a short key such as
 * "licai" or "gonggao" that getTable turns into a DatabaseHelper table name. The constructor opens
 * one writable connection, and every method reuses it until closeDB closes it. Lists are written
 * with add, read back newest first with query, trimmed with deleteOldDataByTime or
 * clearDataByTable, and announcement read flags are changed in place. Most methods catch and log
 * their own errors, so callers get an empty or partial list, or no change, instead of an
 * exception.
 */
package com.rennemex.merchantedition.kdbib.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    /**
     * These are the keys callers pass in; getTable matches them ignoring case.
     */
    public static final String LI_CAI_XMS = "licai";//理财信息
    public static final String LE_SHOU_XMS = "leshou";//乐收信息
    public static final String CREDIT_CARD = "credit_card";//信用卡信息
    public static final String GONG_GAO = "gonggao";//公告信息
    public static final String SETTLEMENT_QUOTA = "settlement_quota";//智能结算额度申请信息

    private DatabaseHelper helper;
    private SQLiteDatabase db;

    /**
     * Both fields are null on a new instance, so both are set here. getWritableDatabase creates
     * the file, or upgrades it, through DatabaseHelper.
     */
    public DBManager(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        if (db == null) {
            db = helper.getWritableDatabase();
        }
        AppConfig2.logInfo("初始化数据库成功");
    }

    /**
     * Null is passed for _id so SQLite assigns it, and the eleven other values follow the column
     * order made in DatabaseHelper.createTable. A failing row, or an empty tableName from an
     * unknown key, throws inside the transaction, which then ends without success and rolls back
     * the whole batch.
     */
    public void add(List<MsgCenterListVO> msgCenterList, String table) {
        String tableName = getTable(table);
        db.beginTransaction();  //开始事务
        try {
            for (MsgCenterListVO msgCenter : msgCenterList) {

                db.execSQL("INSERT INTO " + tableName + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                        msgCenter.id, msgCenter.userNo,
                        msgCenter.contentTxt, msgCenter.title, msgCenter.summary, msgCenter.sendTime, msgCenter.msgGroup,
                        msgCenter.announceId, msgCenter.createTime, msgCenter.url, msgCenter.userRead
                });
            }
            AppConfig2.logInfo("添加数据成功");
            db.setTransactionSuccessful();  //设置事务成功完成
        } catch (Exception e) {
            AppConfig2.logError("db--add -err==" + e);
        } finally {
            db.endTransaction();    //结束事务
        }
    }

    /**
     * Returns "" for a null or empty key and for any key not listed above. SQL built from "" then
     * fails and is caught by the calling method's handler.
     */
    private String getTable(String table) {
        String tableName = "";
        if (TextUtils.isEmpty(table)){
            AppConfig2.logError("table is empty error");
            return "";
        }
        if (table.equalsIgnoreCase(LI_CAI_XMS)) {
            tableName = DatabaseHelper.TABLE_NAME_LC;
        } else if (table.equalsIgnoreCase(LE_SHOU_XMS)) {
            tableName = DatabaseHelper.TABLE_NAME_LS;
        } else if (table.equalsIgnoreCase(CREDIT_CARD)) {
            tableName = DatabaseHelper.TABLE_NAME_CREDIT_CARD;
        } else if (table.equalsIgnoreCase(GONG_GAO)) {
            tableName = DatabaseHelper.TABLE_NAME_GG;
        }else if (table.equalsIgnoreCase(SETTLEMENT_QUOTA)) {
            tableName = DatabaseHelper.TABLE_NAME_SETTLEMENT;
        }
        return tableName;
    }

    /**
     * Each row is copied whole into a MsgCenterListVO, including the local _id. Row order comes
     * from queryTheCursor.
     */
    public List<MsgCenterListVO> query(String table) {
        ArrayList<MsgCenterListVO> msgCenterList = new ArrayList<>();
        try {
            String tableName = getTable(table);
            Cursor c = queryTheCursor(tableName);
            while (c.moveToNext()) {
                MsgCenterListVO msgCenter = new MsgCenterListVO();
                msgCenter._id = c.getInt(c.getColumnIndex("_id"));
                msgCenter.id = c.getInt(c.getColumnIndex("id"));
                msgCenter.userNo = c.getString(c.getColumnIndex("userNo"));
                msgCenter.contentTxt = c.getString(c.getColumnIndex("contentTxt"));
                msgCenter.title = c.getString(c.getColumnIndex("title"));
                msgCenter.summary = c.getString(c.getColumnIndex("summary"));
                msgCenter.sendTime = c.getString(c.getColumnIndex("sendTime"));
                msgCenter.msgGroup = c.getString(c.getColumnIndex("msgGroup"));
                msgCenter.announceId = c.getInt(c.getColumnIndex("announceId"));
                msgCenter.createTime = c.getString(c.getColumnIndex("createTime"));
                msgCenter.url = c.getString(c.getColumnIndex("url"));
                msgCenter.userRead = c.getInt(c.getColumnIndex("userRead"));
                msgCenterList.add(msgCenter);
            }
            c.close();
            AppConfig2.logInfo("查询数据成功");
        } catch (Exception err) {
            AppConfig2.logError("query----ERRR===" + err);
        }
        return msgCenterList;
    }

    /**
     * Both time columns are TEXT, so rows are sorted by string comparison. Times come out in the
     * right order only when all values share one fixed-width format, such as digit strings of
     * equal length.
     */
    public Cursor queryTheCursor(String tableName) {
        //默认公告按照发送时间排序(降序)，
        if (TextUtils.equals(tableName, DatabaseHelper.TABLE_NAME_GG)) {
            return db.rawQuery("SELECT * FROM " + tableName + " order by sendTime desc", null);
        } else {
            return db.rawQuery("SELECT * FROM " + tableName + " order by createTime desc", null);
        }
    }

    /**
     * desc:按id降序查询所有记录(id和创建时间)
     */
    public List<MsgCenterListVO> queryMaxOrMinById(String table) {
        // Only id and createTime are filled. The first entry has the largest id and the last the
        // smallest, and an empty table gives an empty list.
        ArrayList<MsgCenterListVO> msgCenterList = new ArrayList<>();
        try {
            String tableName = getTable(table);
            Cursor c = db.rawQuery("SELECT * FROM " + tableName + " order by id desc", null);
            while (c.moveToNext()) {
                MsgCenterListVO msgCenter = new MsgCenterListVO();
                msgCenter.id = c.getInt(c.getColumnIndex("id"));
                msgCenter.createTime = c.getString(c.getColumnIndex("createTime"));
                msgCenterList.add(msgCenter);
            }
            c.close();
            AppConfig2.logInfo("queryMaxOrMinById成功");
        } catch (Exception err) {
            AppConfig2.logError("query--max--id--ERRR===" + err);
        }
        return msgCenterList;
    }

    /**
     * desc:按id降序查询所有记录(id和发送时间)
     */
    public List<MsgCenterListVO> queryMaxOrMinById2(String table) {
        // Works like queryMaxOrMinById but fills sendTime, the column that announcements are
        // sorted and trimmed by.
        ArrayList<MsgCenterListVO> msgCenterList = new ArrayList<>();
        try {
            String tableName = getTable(table);
            Cursor c = db.rawQuery("SELECT * FROM " + tableName + " order by id desc", null);
            while (c.moveToNext()) {
                MsgCenterListVO msgCenter = new MsgCenterListVO();
                msgCenter.id = c.getInt(c.getColumnIndex("id"));
                msgCenter.sendTime = c.getString(c.getColumnIndex("sendTime"));
                msgCenterList.add(msgCenter);
            }
            c.close();
            AppConfig2.logInfo("queryMaxOrMinByid2成功");
        } catch (Exception err) {
            AppConfig2.logError("query--max-or--min--id--ERRR===" + err);
        }
        return msgCenterList;
    }

    /**
     * Deletes rows whose time string is less than timestamp by text comparison. With timestamp
     * "100", a createTime of "099" is removed but "99" is kept, because "9" sorts after "1".
     */
    public void deleteOldDataByTime(String timestamp, String table) {
        try {
            String tableName = getTable(table);
            // tableName is never null here, since getTable returns "" rather than null.
            if (tableName.equals(DatabaseHelper.TABLE_NAME_GG)){
                //公告因为会根据发送时间来排序，所以以发送时间为准
                db.delete(tableName, "sendTime < ?", new String[]{timestamp});
                AppConfig2.logInfo("delete db name by sendTime"+tableName + timestamp);
            } else {
                AppConfig2.logInfo("delete db name by createTime"+tableName + timestamp);
                db.delete(tableName, "createTime < ?", new String[]{timestamp});
            }
            AppConfig2.logInfo("deleteOldDataByTime成功");
        } catch (Exception err) {
            AppConfig2.logError("deleteOldData---err");
        }
    }

    /**
     * desc:清除某table中的所有数据
     */
    public void clearDataByTable(String table) {
        try {
            db.beginTransaction();  //开始事务
            String tablename = getTable(table);
            // A null where clause deletes every row of the table.
            db.delete(tablename, null, null);
            db.setTransactionSuccessful();  //设置事务成功完成
            AppConfig2.logInfo("clearDataByTable成功");
        } catch (Exception err) {
            AppConfig2.logError("clear data exception" + err);
        } finally {
            db.endTransaction();    //结束事务
        }
    }

    /**
     * desc:更新公告状态
     * */
    public void updateUserRead2GongGao(int userRead, int id) {
        // Matches on the server id column, not the local _id, so every stored announcement with
        // that id gets the new flag. Tables other than the announcement table are never touched.
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", userRead);
            AppConfig2.logInfo("updateUserRead---==" + userRead);
            db.update(DatabaseHelper.TABLE_NAME_GG, cv, "id = ?", new String[]{"" + id});
        } catch (Exception err) {
            AppConfig2.logError("updateUserRead---err");
        }
    }
    /**
     * Does the same update, taking userRead and id from the given object.
     */
    public void updateUserRead2GongGaoByObj(MsgCenterListVO msgCenter) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", msgCenter.userRead);
            AppConfig2.logInfo("updateUserRead---==" + msgCenter.userRead);
            db.update(DatabaseHelper.TABLE_NAME_GG, cv, "id = ?", new String[]{"" + msgCenter.id});
        } catch (Exception err) {
            AppConfig2.logError("updateUserRead---err");
        }
    }

    /**
     * Afterwards the shared connection is closed and this manager must not be reused; a new
     * DBManager opens a new connection.
     */
    public void closeDB() {
        if (db != null){
            db.close();
        }

    }

}
