// Stand-in for the OCR SDK's SqliteHelperUtils: the SDK's small database (table old_lsc keeps an
// earlier licence text); queryData answers the first column after _id of the first row, or null.
package com.kernal.bankcard.lisence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelperUtils extends SQLiteOpenHelper {
    public SqliteHelperUtils(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists old_lsc (_id integer primary key, lsc text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public String queryData(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() && c.getColumnCount() > 1 ? c.getString(1) : null;
        } finally {
            c.close();
        }
    }
}
