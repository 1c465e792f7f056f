/*
 * Towing rescue record that adds a start place, a destination and a distance to RescueInfo's
 * fields. The constructor sets only the inherited fields, so these three stay null until their
 * setters run. The distance is kept as text.
 */
package com.velsavo.android.jn.driver.model;

/**
 * 拖车救援信息
 * 
 */
public class TrailerRescueInfo extends RescueInfo {
	// 服务距离
	private String mDistance;

	public String getDistance() {
		return mDistance;
	}

	public void setDistance(String mDistance) {
		this.mDistance = mDistance;
	}

	private String mFromPlace;
	private String mToPlace;

	public TrailerRescueInfo(UserInfo userInfo, String place, String callTime) {
		super(userInfo, place, callTime);
	}

	public String getFromPlace() {
		return mFromPlace;
	}

	public void setFromPlace(String mFromPlace) {
		this.mFromPlace = mFromPlace;
	}

	public String getToPlace() {
		return mToPlace;
	}

	public void setToPlace(String mToPlace) {
		this.mToPlace = mToPlace;
	}

}
