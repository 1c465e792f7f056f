/*
 * On-site rescue record that adds a service item type to the user, place and call time held by
 * RescueInfo.
 */
package com.velsavo.android.jn.driver.model;

/**
 * 现场救援信息
 *
 */
public class LiveRescueInfo extends RescueInfo {

	/**
	 * Leaves mItemType at 0, which equals CARRY_OIL, so any other item needs the four-argument
	 * constructor or setItemType.
	 */
	public LiveRescueInfo(UserInfo userInfo, String place, String callTime) {
		super(userInfo, place, callTime);
	}

	public static final int CARRY_OIL = 0;
	public static final int CARRY_WALTER = 1;
	public static final int CHANGE_SPARE = 2;
	public static final int ELECTRICITY = 3;

	// 救援项目类型, 取值见上面的常量
	private int mItemType;


	/**
	 * Stores type unchecked; nothing limits it to the four constants above.
	 */
	public LiveRescueInfo(UserInfo userInfo, String place, String callTime, int type) {
		super(userInfo, place, callTime);
		
		mItemType = type;
	}

	public int getItemType() {
		return mItemType;
	}

	public void setItemType(int mItemType) {
		this.mItemType = mItemType;
	}
	
	

}
