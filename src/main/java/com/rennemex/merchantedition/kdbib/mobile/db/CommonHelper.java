/*
 * Provides the area lookup database "common.db". openDatabase opens the file directly if it
 * already exists. Otherwise it copies a prepackaged copy from the assets path "database/common.db"
 * into the database folder and then reopens it. The SQLiteOpenHelper side, where onCreate builds
 * an empty AREA table, runs only when the inherited getReadableDatabase or getWritableDatabase is
 * called, because openDatabase bypasses the helper's version handling.
 */
package com.rennemex.merchantedition.kdbib.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonHelper extends SQLiteOpenHelper {
    String pathStr = "data/data/com.rennemex.kdbib.mobile";
    /**
     * Static DATABASE_NAME is set before instance fields, so with the four-argument constructor
     * this stays "data/data/com.rennemex.kdbib.mobile/databases/common.db".
     */
    String filePath = pathStr + "/databases/"
            + DATABASE_NAME;
    private static String DATABASE_NAME = "common.db";

    SQLiteDatabase database;

    private static final int DATABASE_VERSION = 1;

    public CommonHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
        super(context, name, factory, version);
    }

    public CommonHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The fixed relative path above holds only where the app id is com.rennemex.kdbib.mobile and the
        // working folder is "/": use the app's own database folder.
        filePath = context.getDatabasePath(DATABASE_NAME).getPath();
        pathStr = new File(filePath).getParent();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDB(db);
    }

    /**
     * The code column has no declared type, so SQLite gives it no type affinity. As the primary
     * key it rejects duplicate codes.
     */
    private void initDB(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE [AREA] (");
        buffer.append("[code] NOT NULL PRIMARY KEY,");
        buffer.append("[name] TEXT) ");
        db.execSQL(buffer.toString());
    }

    public SQLiteDatabase openDatabase(Context context) {
        System.out.println("filePath:" + filePath);
        File jhPath = new File(filePath);

        if (jhPath.exists()) {
            Log.i("test", "存在数据库");
            return SQLiteDatabase.openOrCreateDatabase(jhPath, null);

        } else {
            File f = new File(pathStr);

            Log.i("test", "pathStr=" + f);
            // mkdir creates only the last folder level and returns false if it already exists, so
            // a failure is only logged and the copy is still tried.
            if (f.mkdir()) {
                Log.i("test", "创建成功");

            } else {
                Log.i("test", "创建失败");
            }

            // 数据库文件不存在时从assets中复制一份
            try {
                InputStream is = context.getAssets().open(
                        "database/" + DATABASE_NAME);
                Log.i("test", "" + is);
                FileOutputStream fos = new FileOutputStream(jhPath);
                Log.i("test", "fos=" + fos);
                Log.i("test", "jhPath=" + jhPath);
                byte[] buffer = new byte[1024];
                int count = 0;
                // Each read fills at most 1024 bytes, and the loop ends when read returns -1 at
                // the end of the asset.
                while ((count = is.read(buffer)) > 0) {

                    Log.i("test", "得到");
                    fos.write(buffer, 0, count);

                }
                fos.flush();
                fos.close();
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
                // A missing asset or an unwritable target file makes this method return null
                // instead of a database.
                return null;
            }

        }
        // After a successful copy the file exists, so this second call takes the first branch and
        // opens it.
        return openDatabase(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
