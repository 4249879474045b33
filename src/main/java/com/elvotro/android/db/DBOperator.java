/*
 * Opens the SQLite database file "elvotro.db" at version 1 through one shared helper. On first
 * creation it makes the TB_PHONE_PARAMETER table, whose sixteen TEXT columns match DBParameter's
 * fields name for name.
 */
package com.elvotro.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the reader's database, which keeps the audio link settings per phone model in
 * TB_PHONE_PARAMETER.
 */
public class DBOperator extends SQLiteOpenHelper {

	/**
	 * The single instance shared by every caller of GetInstance.
	 */
	private static DBOperator instance;

	private DBOperator(Context context) {
		super(context, "elvotro.db", null, 1);
	}

	public static DBOperator GetInstance(Context context) {
		if (null == instance) {
			// The application context is kept rather than the caller's context, so the helper does
			// not hold on to a screen.
			instance = new DBOperator(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this only when the database file is first created. Every column is
		// TEXT, which is why every DBParameter field is a String.
		db.execSQL("CREATE TABLE TB_PHONE_PARAMETER (OSname TEXT, decodeprm TEXT, headlength TEXT, inSampleF TEXT, "
				+ "isSoundeffect TEXT, lastreading TEXT, modelnumber TEXT, oldInSampleF TEXT, oldOutSampleF TEXT, "
				+ "oldSendspeed TEXT, outSampleF TEXT, pausestype TEXT, playtime TEXT, sendspeed TEXT, "
				+ "streamVolume TEXT, streamVolumeflags TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
