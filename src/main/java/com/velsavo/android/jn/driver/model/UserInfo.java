/*
 * Customer contact record built from a car number. The phone number starts as an empty string and
 * can be filled later through its setter.
 */
package com.velsavo.android.jn.driver.model;

public class UserInfo {
	
	private String mTelNumStr = "";
	private String mCarNum = "";
	
	public UserInfo(String carnum){
		this.mCarNum = carnum;
	}
	
	public String getTelNumStr() {
		return mTelNumStr;
	}
	public void setTelNumStr(String mTelNumStr) {
		this.mTelNumStr = mTelNumStr;
	}
	public String getCarNum() {
		return mCarNum;
	}
	public void setCarNum(String mCarNum) {
		this.mCarNum = mCarNum;
	}
}
