/*
 * Reads and writes rows of the AREA table in common.db through CommonHelper.openDatabase. Each
 * call opens a fresh connection and closes it before returning.
 */
package com.rennemex.merchantedition.kdbib.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.City;

import java.util.ArrayList;
import java.util.List;

public class CommonManager {
    private CommonHelper helper;

    private Context mContext;

    public CommonManager(Context context) {
        helper = new CommonHelper(context);
        this.mContext = context;
    }

    /**
     * All inserts share one transaction. If any insert throws, for example on a duplicate primary
     * key code, the error is logged and endTransaction rolls back every row of the batch.
     */
    public void addArea(List<City.DataBean> list) {
        SQLiteDatabase db = helper.openDatabase(mContext);
        db.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                City.DataBean city = list.get(i);
                db.execSQL("insert into area(code,name) values(?,?)",
                        new String[]{city.code, city.name});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppConfig2.logError(e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns rows whose code starts with the given prefix: code "11" becomes the pattern "11%"
     * and matches "1101". On an error, the rows read so far are returned.
     */
    public List<City.DataBean> showAreaListByCode(String code) {
        List<City.DataBean> list = new ArrayList<City.DataBean>();
        SQLiteDatabase db = helper.openDatabase(mContext);
        try {
            Cursor c = db.rawQuery("select * from area where code like ? ", new String[]{code + "%"});
            City city = new City();
            while (c.moveToNext()) {
                // DataBean is created through a City instance, the form Java requires for a
                // non-static inner class.
                City.DataBean bean = city.new DataBean();
                bean.code = c.getString(c.getColumnIndex("code"));
                bean.name = c.getString(c.getColumnIndex("name"));
                list.add(bean);
            }
        } catch (Exception e) {
            AppConfig2.logError(e.getMessage());
        } finally {
            db.close();
        }
        return list;
    }

}
