package com.velsavo.android.jn.driver.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户, 存在数据库中
 */
@Table
public class User {
	@Column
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
