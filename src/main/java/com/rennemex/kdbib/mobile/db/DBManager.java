/*
 * Stores and reads message-center records (MsgCenterListVO) in one SQLite database that
 * DatabaseHelper opens, with one table per message type. Callers pass a type key, one of the
 * constants below, and getTable turns it into the real table name for inserts, queries and
 * deletes. The two read-status updates skip that step and always target the announcement table.
 * The writable connection opened in the constructor is shared by every method until closeDB closes
 * it. Most methods catch and log errors instead of throwing, so on failure a caller sees an empty
 * list or no change.
 */
package com.rennemex.kdbib.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DatabaseHelper helper;
    private SQLiteDatabase db;

    /**
     * Type keys that getTable accepts, compared ignoring case.
     */
    public static final String LI_CAI_XMS = "licai";
    public static final String LE_SHOU_XMS = "leshou";
    public static final String CREDIT_CARD ="credit_card";
    public static final String GONG_GAO = "gonggao";
    public static final String SETTLEMENT_QUOTA="settlement_quota";
    public static final String USER_FISSION = "user_fission";

    /**
     * Each DBManager builds its own helper and opens its own writable connection; helper and db
     * are instance fields, so both are still null here.
     */
    public DBManager(Context context) {
        if(helper == null){
            helper = new DatabaseHelper(context);
        }
        if(db == null){
            db = helper.getWritableDatabase();
        }
        AppConfig2.logInfo("初始化数据库成功");
    }


    /**
     * 在一个事务中插入消息列表
     */
    public void add(List<MsgCenterListVO> list, String tableType) {
        String table = getTable(tableType);

        // All rows go in one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch.
        db.beginTransaction();  //开始事务
        try {
            for (MsgCenterListVO model : list) {
                // Passing null for _id lets AUTOINCREMENT assign it. The twelve placeholders must
                // follow the column order in DatabaseHelper.createTable. Nothing checks for an
                // existing id, so inserting the same message twice adds a second row with a new
                // _id.
                db.execSQL("INSERT INTO " + table + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{model.id,model.userNo,model.contentTxt,model.title,model.summary,
                model.sendTime,model.msgGroup,model.announceId,model.createTime,model.url,model.userRead,model.redirectParams});

            }
            AppConfig2.logInfo("添加数据成功");
            db.setTransactionSuccessful();  //设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e){
            AppConfig2.logError("db--add -err=="+e);
        }finally {
            db.endTransaction(); //结束事务
        }
    }

    /**
     * Returns the table name for a type key, or "" for a null, empty or unknown key; the SQL built
     * from "" then fails in the caller. For example, "GongGao" matches GONG_GAO because the
     * comparison ignores case, and gives TABLE_NAME_GG.
     */
    private String getTable(String tableType) {
        String table ="";
        if(TextUtils.isEmpty(tableType)){
            AppConfig2.logError("table is empty error");
            return "";
        }
        if(tableType.equalsIgnoreCase(LI_CAI_XMS)){
            table = DatabaseHelper.TABLE_NAME_LC;
        }else if(tableType.equalsIgnoreCase(LE_SHOU_XMS)){
            table = DatabaseHelper.TABLE_NAME_LS;
        }else if(tableType.equalsIgnoreCase(CREDIT_CARD)){
            table = DatabaseHelper.TABLE_NAME_CREDIT_CARD;
        }else if(tableType.equalsIgnoreCase(GONG_GAO)){
            table = DatabaseHelper.TABLE_NAME_GG;
        }else if(tableType.equalsIgnoreCase(SETTLEMENT_QUOTA)){
            table = DatabaseHelper.TABLE_NAME_SETTLEMENT;
        }else if(tableType.equalsIgnoreCase(USER_FISSION)){
            table = DatabaseHelper.TABLE_USER_FISSION;
        }
        return table;
    }


    /**
     * 查询表中全部消息
     *
     * @return List<MsgCenterListVO>
     */
    public List<MsgCenterListVO> query(String tableType) {
        // The list is returned even if an error occurs, so it may be empty or hold only the rows
        // read before the failure.
        ArrayList<MsgCenterListVO> list = new ArrayList<>();
        String table;
        try {
            table = getTable(tableType);
            Cursor c = queryTheCursor(table);
            while (c.moveToNext()) {
                MsgCenterListVO model = new MsgCenterListVO();
                // Columns are looked up by name, so their order in the schema does not matter
                // here.
                model._id= c.getInt(c.getColumnIndex("_id"));
                model.id = c.getInt(c.getColumnIndex("id"));
                model.userNo = c.getString(c.getColumnIndex("userNo"));
                model.contentTxt=c.getString(c.getColumnIndex("contentTxt"));
                model.title=c.getString(c.getColumnIndex("title"));
                model.summary=c.getString(c.getColumnIndex("summary"));
                model.sendTime=c.getString(c.getColumnIndex("sendTime"));
                model.msgGroup=c.getString(c.getColumnIndex("msgGroup"));
                model.announceId=c.getInt(c.getColumnIndex("announceId"));
                model.createTime=c.getString(c.getColumnIndex("createTime"));
                model.url=c.getString(c.getColumnIndex("url"));
                model.userRead=c.getInt(c.getColumnIndex("userRead"));
                model.redirectParams=c.getString(c.getColumnIndex("redirectParams"));
                list.add(model);
            }
            c.close();
            AppConfig2.logInfo("查询数据成功");
        } catch (Exception e){
            AppConfig2.logError("query----ERRR==="+e);
        }

        return list;
    }


    /**
     * Announcements are ordered by sendTime and all other tables by createTime, newest first. Both
     * are TEXT columns, so the order is string order, which matches time order only when every
     * value uses the same fixed-width format. This method catches nothing, and the caller must
     * close the returned cursor.
     */
    public Cursor queryTheCursor(String table) {
        Cursor c;
        if(TextUtils.equals(table,DatabaseHelper.TABLE_NAME_GG)){
            c = db.rawQuery("SELECT * FROM " + table + " order by sendTime desc", null);// order by 升序asc 降序desc
        }else{
            c = db.rawQuery("SELECT * FROM " + table + " order by createTime desc", null);// order by 升序asc 降序desc
        }

        return c;
    }

    /*
    按id降序查询
     */
    public List<MsgCenterListVO> queryMaxOrMinById(String tableType) {
        ArrayList<MsgCenterListVO> list = new ArrayList<>();
        String table;
        try {
            table = getTable(tableType);
            // Only id and createTime are filled in. The first element has the highest id and the
            // last the lowest.
            Cursor c = db.rawQuery("SELECT * FROM " + table + " order by id desc", null);// order by 升序asc 降序desc
            while (c.moveToNext()) {
                MsgCenterListVO model = new MsgCenterListVO();
                model.id = c.getInt(c.getColumnIndex("id"));
                model.createTime=c.getString(c.getColumnIndex("createTime"));
                list.add(model);
            }
            c.close();
            AppConfig2.logInfo("queryMaxOrMinById成功");
        } catch (Exception e){
            AppConfig2.logError("query--max--id--ERRR==="+e);
        }

        return list;
    }
    /*
    按id降序查询
     */
    public List<MsgCenterListVO> queryMaxOrMinById2(String tableType) {
        ArrayList<MsgCenterListVO> list = new ArrayList<>();
        String table;
        try {
            table = getTable(tableType);
            // Same as queryMaxOrMinById, but it fills in sendTime instead of createTime, the time
            // field that announcements are sorted by.
            Cursor c = db.rawQuery("SELECT * FROM " + table + " order by id desc", null);// order by 升序asc 降序desc
            while (c.moveToNext()) {
                MsgCenterListVO model = new MsgCenterListVO();
                model.id = c.getInt(c.getColumnIndex("id"));
                model.sendTime=c.getString(c.getColumnIndex("sendTime"));
                list.add(model);
            }
            c.close();
            AppConfig2.logInfo("queryMaxOrMinByid2成功");
        } catch (Exception e){
            AppConfig2.logError("query--max-or--min--id--ERRR==="+e);
        }

        return list;
    }

    /**
     * 删除旧数据
     * @param time 删除早于该时间的数据
     *             除公告的以createTime为删除条件
     *       公告的以sendTime为条件
     */
    public void deleteOldDataByTime(String time, String tableType) {
        // The "<" comparison is done on strings, so time must have the same format as the stored
        // values. Rows whose value sorts before it are removed and the rest stay. No transaction
        // is used.
        try {
            String table = getTable(tableType);
            if (table.equals(DatabaseHelper.TABLE_NAME_GG)){
                db.delete(table, "sendTime < ?", new String[]{time});
                AppConfig2.logInfo("delete db name by sendTime"+table+time);
            }else{
                AppConfig2.logInfo("delete db name by createTime"+table+time);
                db.delete(table, "createTime < ?", new String[]{time});
            }
            AppConfig2.logInfo("deleteOldDataByTime成功");
        } catch (Exception e) {
            AppConfig2.logError("deleteOldData---err");
        }
    }

    /**
     * 清除数据
     *
     */
    public void clearDataByTable(String tableType) {
        try {
            // A null where clause deletes every row. The table itself and its AUTOINCREMENT
            // counter remain.
            db.beginTransaction(); //开始事务
            String table = getTable(tableType);
            db.delete(table, null, null);
            db.setTransactionSuccessful();  //设置事务标志为成功，当结束事务时就会提交事务
            AppConfig2.logInfo("clearDataByTable成功");
        } catch (Exception e){
            AppConfig2.logError("clear data exception"+e);
        }finally {
            db.endTransaction(); //结束事务
        }
    }



    /**
     * 公告  更新阅读状态
     *
     */
    public void updateUserRead2GongGao(int userRead,int ID) {
        // Matches on the message id column, not _id, so every row that has this id is updated.
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", userRead);
            AppConfig2.logInfo("updateUserRead---=="+userRead);
            db.update(DatabaseHelper.TABLE_NAME_GG,cv,"id = ?",new String[]{""+ID});
        } catch (Exception e){
            AppConfig2.logError("updateUserRead---err");
        }
    }

    /**
     * 公告  更新阅读状态ByObj
     *
     */
    public void updateUserRead2GongGaoByObj(MsgCenterListVO info) {
        // Same as updateUserRead2GongGao, taking the new status and the id from info.
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", info.userRead);
            AppConfig2.logInfo("updateUserRead---=="+info.userRead);
            db.update(DatabaseHelper.TABLE_NAME_GG,cv,"id = ?",new String[]{""+info.id});
        } catch (Exception e){
            AppConfig2.logError("updateUserRead---err");
        }
    }


    /**
     * close database
     */
    public void closeDB() {
        // Only the connection is closed; the helper is left as it is.
        if (db != null)
            db.close();
    }

}
