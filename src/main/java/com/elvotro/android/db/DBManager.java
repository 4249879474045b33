/*
 * Keeps one shared SQLiteDatabase, opened writable through DBOperator, and offers delete, insert,
 * query and update on it for any table. The query, delete and update methods build a WHERE clause
 * from a map whose keys carry their own column and operator. Each key is followed by "?", and its
 * value is bound to that placeholder. insert and queryBeanList map rows to and from bean objects
 * by reflection, using the getters and setters named after the fields. closeDB closes the database
 * and clears the singleton, so the next GetInstance opens a fresh connection.
 */
package com.elvotro.android.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotro.android.lib.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
		try {
			// If opening fails, the exception is only printed and db stays null for every later
			// call.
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
		// A context passed after the first call is ignored until closeDB clears the instance.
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
		// All clause parts start as null, so a null or empty option map gives an unfiltered query
		// over every row.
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
					
					// The four reserved keys are copied as raw clause text and never bound. For
					// example, {"age>": "3", "ORDERBY": "age"} gives where "age>?", paras ["3"]
					// and order by "age".
					if (key.equals("LIMIT")) {
						limit = (String) option.get(key);
						
					} else if (key.equals("GROUPBY")) {
						group = (String) option.get(key);
						
					} else if (key.equals("HAVING")) {
						having = (String) option.get(key);
						
					} else if (key.equals("ORDERBY")) {
						orderby = (String) option.get(key);
						
					} else {
						// Conditions are joined with " and "; the first one gets no separator
						// because the buffer is still empty.
						sb_where.append(sb_where.length() > 0 ? " and " : "");
						sb_where.append(key);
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
			// The caller owns the returned cursor and must close it. Any exception yields null
			// instead.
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
		// Clearing the instance makes the next GetInstance build a new manager rather than return
		// one whose database is closed.
		instance = null;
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
			
			// Each key fills exactly one slot, in the same iteration order used for the "?" marks,
			// so values line up with placeholders.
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

	/**
	 * Builds ContentValues from the bean's declared fields by calling the getter "get" plus the
	 * capitalised field name, so field "playtime" is read via getPlaytime. Returns the new row id
	 * from db.insert, or 0 if reflection or the insert throws.
	 */
	public long insert(String tableName, Object bean)
	{
		logger.error("开始插入数据++++++++++++++++");
		long result = 0;
		try
		{
			Field[] fields = bean.getClass().getDeclaredFields();
			ContentValues cv = new ContentValues();
			Class<?> dynamicClass = bean.getClass();
			Method method = null;
			for (Field field : fields)
			{
				// The field registered as this table's primary key in DBBean.primaryKey is left
				// out of the inserted values.
				if (DBBean.primaryKey.containsKey(tableName) && DBBean.primaryKey.get(tableName).equals(field.getName()))
				{
					continue;
				}
				StringBuffer sb = new StringBuffer();
				String hFstr = field.getName().substring(0, 1).toUpperCase();
				sb.append("get").append(hFstr).append(field.getName().substring(1));
				method = dynamicClass.getMethod(sb.toString());
				if (field.getType().equals(float.class))
				{
					cv.put(field.getName(), (Float) (method.invoke(bean)));
				}
				else if (field.getType().equals(boolean.class))
				{
					cv.put(field.getName(), (Boolean) (method.invoke(bean)));
				}
				else if (field.getType().equals(int.class))
				{
					cv.put(field.getName(), (Integer) (method.invoke(bean)));
				}
				else if (field.getType().equals(long.class))
				{
					cv.put(field.getName(), (Long) method.invoke(bean));
				}
				else
				{
					// Any type other than float, boolean, int or long is cast to String, so such a
					// getter must return a String.
					cv.put(field.getName(), (String) method.invoke(bean));
				}
			}
			result = db.insert(tableName, null, cv);
			logger.debug("数据插入成功---------------------------------------" + result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Finds the bean class by the name that DBBean.needInitTables holds for the table, and creates
	 * one instance per row with the public no-argument constructor. Each column is matched to a
	 * public field of the same name, because getField only sees public fields, and the value is
	 * set through "set" plus the capitalised column name.
	 */
	public List queryBeanList(String tableName, Map conditions)
	{
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = queryCursor(tableName, new String[] { "*" }, conditions);
		
		if (cursor != null)
		{
			try
			{
				Class<?> cla = Class.forName(DBBean.needInitTables.get(tableName));
				
				Constructor<?> cc = cla.getConstructor();
				
				cla.getDeclaredFields();
				
				// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop adds
				// nothing.
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					
					Object object = cc.newInstance();
					
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("set");
						String columnName = cursor.getColumnName(i);
						// Every column is read as text and parsed to the field's type, so a value
						// that fails to parse throws. That ends the whole scan, and only the rows
						// already added are returned.
						String value = cursor.getString(i);
						Field field = cla.getField(columnName);
						String hFstr = columnName.substring(0, 1).toUpperCase();
						sb.append(hFstr).append(columnName.substring(1));
						Method method = null;
						Object[] values = null;
						if (field.getType().equals(float.class))
						{
							method = cla.getMethod(sb.toString(), float.class);
							values = new Object[] { Float.parseFloat(value) };
						}
						else if (field.getType().equals(boolean.class))
						{
							method = cla.getMethod(sb.toString(), boolean.class);
							// Only the text "0" maps to false; any other value becomes true.
							if (value.equals("0"))
							{
								values = new Object[] { false };
							}
							else
							{
								values = new Object[] { true };
							}
						}
						else if (field.getType().equals(int.class))
						{
							method = cla.getMethod(sb.toString(), int.class);
							values = new Object[] { Integer.parseInt(value) };
						}
						else if (field.getType().equals(long.class))
						{
							method = cla.getMethod(sb.toString(), long.class);
							values = new Object[] { Long.parseLong(value) };
						}
						else
						{
							method = cla.getMethod(sb.toString(), String.class);
							values = new Object[] { value };
						}
						method.invoke(object, values);
					}
					list.add(object);
					cursor.moveToNext();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The cursor is closed here whether the loop finished or threw.
				cursor.close();
			}
		}
		
		return list;
	}
	
	public List queryDBParameterList(Map conditions)
	{
		List<DBParameter> list = new ArrayList<DBParameter>();
		// All sixteen names sit in one comma-separated element. The getString indices 0 to 15
		// below depend on this exact order.
		Cursor cursor = queryCursor("TB_PHONE_PARAMETER", new String[] { "OSname,decodeprm,headlength,inSampleF,isSoundeffect,"
				+ "lastreading,modelnumber,oldInSampleF,oldOutSampleF,oldSendspeed,outSampleF,pausestype,playtime,sendspeed,"
				+ "streamVolume,streamVolumeflags" }, conditions);
		if (cursor != null)
		{
			try
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					DBParameter p = new DBParameter();
					p.setOSname(cursor.getString(0));
					p.setDecodeprm(cursor.getString(1));
					p.setHeadlength(cursor.getString(2));
					p.setInSampleF(cursor.getString(3));
					p.setIsSoundeffect(cursor.getString(4));
					
					p.setLastreading(cursor.getString(5));
					p.setModelnumber(cursor.getString(6));
					p.setOldInSampleF(cursor.getString(7));
					p.setOldOutSampleF(cursor.getString(8));
					p.setOldSendspeed(cursor.getString(9));
					
					p.setOutSampleF(cursor.getString(10));
					p.setPausestype(cursor.getString(11));
					p.setPlaytime(cursor.getString(12));
					p.setSendspeed(cursor.getString(13));
					p.setStreamVolume(cursor.getString(14));
					p.setStreamVolumeflags(cursor.getString(15));
					
					list.add(p);
					cursor.moveToNext();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Builds the WHERE clause the same way as del. Returns the number of rows changed, which is 0
	 * when nothing matched or an exception was caught. With null or empty params, every row is
	 * updated.
	 */
	public long update(String tableName, ContentValues cv, Map params)
	{
		long result = 0;
		try
		{
			String rule = null;
			String[] strs = null;
			if (params != null && params.size() > 0)
			{
				StringBuffer sb = new StringBuffer("");
				strs = new String[params.size()];
				int num = 0;
				String objStr = null;
				for (Object obj : params.keySet())
				{
					objStr = (String) obj;
					sb.append(sb.length() > 0 ? " and " : "");
					sb.append(objStr);
					sb.append("?");
					strs[num] = (String) params.get(objStr);
					num++;
				}
				rule = sb.toString();
			}
			result = db.update(tableName, cv, rule, strs);
			logger.debug("更新数据成功" + result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Every value in params is cast to String before it goes into ContentValues. The where map is
	 * passed on unchanged to the ContentValues overload.
	 */
	public long update(String tableName, Map params, Map where)
	{
		ContentValues cv = new ContentValues();
		for (Iterator iter = params.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry element = (Map.Entry) iter.next();
			cv.put((String) element.getKey(), (String) element.getValue());
		}
		return update(tableName, cv, where);
	}
}
