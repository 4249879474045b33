package com.elvotro.android.db;

import android.content.ContentValues;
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

/**
 * Maps bean objects to table rows and back by reflection, using getter and setter names built from
 * field and column names.
 */
public class DBManager
{
	Logger logger = Logger.getInstance(DBManager.class);
	private SQLiteDatabase db;
	public long insert(String tableName, Object bean)
	{
		logger.error("开始插入数据++++++++++++++++");
		// Stays 0 when reflection throws before the insert runs.
		long result = 0;
		try
		{
			Field[] fields = bean.getClass().getDeclaredFields();
			ContentValues cv = new ContentValues();
			Class<?> dynamicClass = bean.getClass();
			Method method = null;
			for (Field field : fields)
			{
				// The primary key field is skipped so the database assigns it. Tables with no
				// entry in DBBean.primaryKey insert every declared field.
				if (DBBean.primaryKey.containsKey(tableName) && ((String) DBBean.primaryKey.get(tableName)).equals(field.getName()))
				{
					continue;
				}
				StringBuffer sb = new StringBuffer();
				String hFstr = field.getName().substring(0, 1).toUpperCase();
				sb.append("get").append(hFstr).append(field.getName().substring(1));
				// Getter name is "get" plus the field name with its first letter upper-cased, e.g.
				// field "sendspeed" gives "getSendspeed". A missing public no-arg getter throws,
				// and the whole insert is abandoned.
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
					cv.put(field.getName(), ((Long) method.invoke(bean)).intValue());
				}
				else
				{
					// Any field type other than float, boolean, int or long must return a String,
					// or the cast throws.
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
	
	public List queryBeanList(String tableName, Map conditions)
	{
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = queryCursor(tableName, new String[] { "*" }, conditions);
		
		if (cursor != null)
		{
			try
			{
				// DBBean.needInitTables maps the table name to a bean class name. That class needs
				// a public no-arg constructor.
				Class<?> cla = Class.forName((String) DBBean.needInitTables.get(tableName));
				
				Constructor<?> cc = cla.getConstructor();
				
				cla.getDeclaredFields();
				
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					
					Object object = cc.newInstance();
					
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("set");
						String columnName = cursor.getColumnName(i);
						String value = cursor.getString(i);
						// getField sees only public fields, so every returned column needs a
						// public field of the same name. It also needs a setter "set" plus the
						// capitalised name that takes the field's type.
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
							// Boolean columns read "0" as false and any other value as true.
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
				// An exception stops reading, but beans already built stay in the returned list.
				e.printStackTrace();
			}
			finally
			{
				// The cursor is closed on every path, including failure.
				cursor.close();
			}
		}
		
		return list;
	}
	
	public List queryDBParameterList(Map conditions)
	{
		List<DBParameter> list = new ArrayList<DBParameter>();
		// One projection string lists every column. The getString indices below follow this order
		// exactly, so reorder both together.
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
	
	public long update(String tableName, ContentValues cv, Map params)
	{
		long result = 0;
		try
		{
			String rule = null;
			String[] strs = null;
			// With null or empty params the where clause stays null, so every row in the table is
			// updated.
			if (params != null && params.size() > 0)
			{
				StringBuffer sb = new StringBuffer("");
				strs = new String[params.size()];
				int num = 0;
				String objStr = null;
				for (Object obj : params.keySet())
				{
					objStr = (String) obj;
					// Conditions are joined with " and ". strs is filled in the same keySet order,
					// so each placeholder lines up with its value.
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
	
	public long update(String tableName, Map params, Map where)
	{
		ContentValues cv = new ContentValues();
		for (Iterator iter = params.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry element = (Map.Entry) iter.next();
			// Every key and value is cast to String, so any other type throws ClassCastException.
			cv.put((String) element.getKey(), (String) element.getValue());
		}
		return update(tableName, cv, where);
	}
}
