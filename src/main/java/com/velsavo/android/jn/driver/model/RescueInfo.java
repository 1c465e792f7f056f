/*
 * Base rescue record shared by the live and trailer variants, holding the requesting user, the
 * place and the call time. The single constructor sets all three, and setters can replace them
 * later.
 */
package com.velsavo.android.jn.driver.model;

public class RescueInfo {

	private UserInfo mUserInfo;
	private String mPlace;
	private String mCallTime;
	public RescueInfo(UserInfo userInfo, String place, String callTime){
		mUserInfo = userInfo;
		mPlace = place;
		mCallTime = callTime;
	}
	public UserInfo getUserInfo() {
		return mUserInfo;
	}
	public void setUserInfo(UserInfo mUserInfo) {
		this.mUserInfo = mUserInfo;
	}
	public String getPlace() {
		return mPlace;
	}
	public void setPlace(String mPlace) {
		this.mPlace = mPlace;
	}
	public String getCallTime() {
		return mCallTime;
	}
	public void setCallTime(String mCallTime) {
		this.mCallTime = mCallTime;
	}
	


}
