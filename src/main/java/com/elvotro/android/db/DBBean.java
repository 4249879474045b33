package com.elvotro.android.db;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables DBManager maps to beans: the bean class of each table, and the primary key field
 * that an insert leaves to the database.
 */
public class DBBean {

	/**
	 * Table name to the full name of the bean class its rows are filled into.
	 */
	public static final Map<String, String> needInitTables = new HashMap<String, String>();
	/**
	 * Table name to the key field an insert leaves out; nothing is put here, so no table has one.
	 */
	public static final Map<String, String> primaryKey = new HashMap<String, String>();

	static {
		needInitTables.put("TB_PHONE_PARAMETER", DBParameter.class.getName());
	}
}
