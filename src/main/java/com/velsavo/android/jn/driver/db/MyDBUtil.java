/*
 * Wraps an xUtils DbUtils handle for a database whose name and version are set in the constructor,
 * creating the DriverInfo table when built; callers store rows through save or take the handle
 * from getDbUtils for other queries.
 */
package com.velsavo.android.jn.driver.db;

import android.content.Context;

import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.User;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class MyDBUtil {
	
	private DbUtils db;
	public DbUtils getDbUtils(){
		return db;
	}
	
	public MyDBUtil(Context context) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
		config.setDbName("jinuo-db");
		config.setDbVersion(1);
		db = DbUtils.create(config);
		try {
			db.createTableIfNotExist(DriverInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		User user = new User();
		user.setPassword("124");
		user.setUserName("张三");
		
		try {
			db.save(user);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any DbException is printed and swallowed, so the caller gets no signal that the row was not
	 * stored.
	 */
	public void save(Object object) {
		try {
			db.save(object);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
}
