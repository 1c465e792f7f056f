/*
 * Database row for a login, mapped by xUtils annotations. userName is the primary key, so there is
 * one row per name and password is the only other stored column.
 */
package com.velsavo.android.jn.driver.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户, 存在数据库中
 */
@Table
public class User {
	/** 用户名为主键, 同一用户只存一行 */
	@Id
	private String userName;
	@Column
	private String password;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
