// Stand-in for xUtils 2's DbUtils (not served): stores objects of @Table classes in SQLite, one
// column per @Id/@Column field. Written for this project's callers only (db/MyDBUtil).
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {

	/** 数据库配置: 名字和版本 */
	public static class DaoConfig {
		private final Context context;
		private String dbName = "app.db";
		private int dbVersion = 1;

		public DaoConfig(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}
	}

	private final SQLiteDatabase database;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** Opens (or creates) the database named in config and sets its version. */
	public static DbUtils create(DaoConfig config) {
		// Each call opens the database again and returns a new DbUtils, while xUtils 2 keeps one
		// DbUtils per database name. On a version change this stub only sets the new number, with
		// no upgrade step such as the upgrade listener that xUtils 2's DaoConfig can carry.
		SQLiteDatabase db = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
		if (db.getVersion() != config.dbVersion) {
			db.setVersion(config.dbVersion);
		}
		return new DbUtils(db);
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		List<Field> fields = columnFields(entityType);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(quote(tableName(entityType))).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
			if (field.isAnnotationPresent(Id.class)) {
				sql.append(" PRIMARY KEY");
			}
		}
		sql.append(')');
		try {
			database.execSQL(sql.toString());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** 保存一个对象; the table is created first if it is not there. */
	public void save(Object entity) throws DbException {
		if (entity == null) {
			throw new DbException("cannot save null");
		}
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		ContentValues values = new ContentValues();
		for (Field field : columnFields(type)) {
			Object value;
			try {
				field.setAccessible(true);
				value = field.get(entity);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
			putValue(values, quote(field.getName()), value);
		}
		try {
			database.insertOrThrow(quote(tableName(type)), null, values);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		if (table != null && table.name().length() > 0) {
			return table.name();
		}
		return type.getSimpleName();
	}

	/** The @Id and @Column fields of type and its superclasses. */
	private static List<Field> columnFields(Class<?> type) throws DbException {
		// Only fields marked @Id or @Column become columns here. xUtils 2 stores every field that
		// is not marked transient and has a supported type, and can take a field named id or _id
		// as the key.
		List<Field> fields = new ArrayList<Field>();
		int ids = 0;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				boolean isId = field.isAnnotationPresent(Id.class);
				if (isId || field.isAnnotationPresent(Column.class)) {
					fields.add(field);
					if (isId) {
						ids++;
					}
				}
			}
		}
		if (fields.isEmpty()) {
			throw new DbException(type.getName() + " has no @Id or @Column field");
		}
		if (ids > 1) {
			throw new DbException(type.getName() + " has more than one @Id field");
		}
		return fields;
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == byte.class || t == Byte.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static void putValue(ContentValues values, String key, Object value) {
		if (value == null) {
			values.putNull(key);
		} else if (value instanceof Boolean) {
			values.put(key, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Long) {
			values.put(key, (Long) value);
		} else if (value instanceof Number && !(value instanceof Float || value instanceof Double)) {
			values.put(key, ((Number) value).intValue());
		} else if (value instanceof Number) {
			values.put(key, ((Number) value).doubleValue());
		} else {
			values.put(key, value.toString());
		}
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
