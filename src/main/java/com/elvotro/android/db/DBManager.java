package com.elvotro.android.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotro.android.lib.Logger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class DBManager {

	Logger logger = Logger.getInstance(DBManager.class);

	// 单一实例
	private static DBManager instance;
	// 底层数据库辅助工具类
	private DBOperator helper;
	// 数据库对象
	private SQLiteDatabase db;

	/**
	 * 构造函数（私有）
	 * 
	 * @param context 上下文
	 */
	private DBManager(Context context) {
		logger.debug("DBManager --> Constructor");
		helper = DBOperator.GetInstance(context);
		// If opening fails, db stays null and later calls on this instance throw.
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			logger.debug("getWritableDatabase 异常");
			e.printStackTrace();
		}
	}

	/**
	 * 获得实例
	 * 
	 * @param context 上下文
	 * @return 单一实例
	 */
	public static DBManager GetInstance(Context context) {
		// Lazily created and not synchronized; the first caller's context is kept for all later
		// calls.
		if (null == instance) {
			instance = new DBManager(context);
		}
		return instance;
	}

	/**
	 * 查询返回Cursor
	 * 
	 * @param tableName 表名
	 * @param colum 字段数组
	 * @param option 条件HashMap
	 *               物品名称 LIKE ?'Book','Pen'
	 * @return 查询结果，出错时为null
	 */
	private Cursor queryCursor(String tableName, String[] colum, Map option) {
		String where = null;
		String[] paras = null;
		String group = null;
		String orderby = null;
		String limit = null;
		String having = null;
		
		try {
			if (null != option && option.size() > 0) {
				// 1 创建StringBuffer作为where的生成器，Arraylist作为条件的收集器
				StringBuffer sb_where = new StringBuffer("");
				ArrayList<String> array_where = new ArrayList<String>();
				
				// 设置字符串型条件的语句拼接和查询值
				Iterator iterator = option.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					
					// LIMIT, GROUPBY, HAVING and ORDERBY are reserved keys that fill query clauses
					// and add no placeholder; all other keys become where conditions.
					if (key.equals("LIMIT")) {
						limit = (String) option.get(key);
						
					} else if (key.equals("GROUPBY")) {
						group = (String) option.get(key);
						
					} else if (key.equals("HAVING")) {
						having = (String) option.get(key);
						
					} else if (key.equals("ORDERBY")) {
						orderby = (String) option.get(key);
						
					} else {
						sb_where.append(sb_where.length() > 0 ? " and " : "");
						sb_where.append(key);
						// Each key must carry its own operator, e.g. key "name LIKE " with value
						// "Book" gives "name LIKE ?"; a bare column name yields invalid SQL.
						sb_where.append("?");
						
						// 2 收集条件的查询值
						array_where.add((String) option.get(key));
					}
				}

				where = sb_where.toString();

				// 把Arraylist转换为字符串数组
				if (array_where.size() > 0) {
					paras = new String[array_where.size()];
					array_where.toArray(paras);
				}
			}
			// With a null or empty option map, where and paras stay null, so every row is
			// returned.
			return db.query(tableName, colum, where, paras, group, having, orderby, limit);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 关闭数据库连接
	 */
	public void closeDB() {
		logger.debug("DBManager --> closeDB");
		db.close();
	}

	/**
	 * 删除方法
	 * 
	 * @param tableName
	 *            表名
	 * @param option
	 *            条件HashMap
	 *            物品名称 LIKE ?'Book','Pen'
	 */
	public void del(String tableName, Map option) {
		// 1 创建StringBuffer作为where的生成器
		String where = null;
		String[] paras = null;
		
		if (null != option && option.size() > 0) {
			StringBuffer sb_where = new StringBuffer("");
			
			// Every entry becomes a placeholder here, so reserved query keys are not special in
			// deletes.
			paras = new String[option.size()];
			int iIndex = 0;
			
			// 设置字符串型条件的语句拼接和查询值
			Iterator iterator = option.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				sb_where.append(sb_where.length() > 0 ? " and " : "");
				sb_where.append(key);
				sb_where.append("?");
				
				// 2 收集条件的查询值
				paras[iIndex] = (String) option.get(key);
				iIndex++;
			}
			where = sb_where.toString();
		}
		
		// 3 调用方法执行删除操作
		db.delete(tableName, where, paras);
	}
}
