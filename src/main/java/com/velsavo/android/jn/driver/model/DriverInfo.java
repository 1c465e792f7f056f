/*
 * Driver record mapped to a database table by xUtils annotations: @Table marks the class, @Id
 * makes the driver id the row key, and each @Column field is a stored column. It also carries a
 * position and a service type. isValid is the single check on whether enough of the record is
 * filled to be used.
 */
package com.velsavo.android.jn.driver.model;

import com.velsavo.android.jn.driver.util.StringUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 司机信息, 存在数据库中
 */
@Table
public class DriverInfo implements Serializable {
	/**
	 * Status codes with the same meaning as the existing comments on each line; setStatus accepts
	 * any int and does not check against these two.
	 */
	public static final int DRIVER_STATUS_FORBIT = 0; // 禁止命令
	public static final int DRIVER_STATUS_BEGIN = 1; // 开始命令

	private static final long serialVersionUID = 1L;
	@Override
	public String toString() {
		// Covers the ids, names, status, position and service type, but not the phone number or
		// car number fields.
		return "DriverInfo [mDriverId=" + mDriverId + ", mCarId=" + mCarId
				+ ", mChId=" + mChId + ", mChName=" + mChName + ", mDriverName=" + mDriverName + ", mStatus=" + mStatus +", lng=" + lng
				+ ", lat=" + lat+ ", serviceType="+serviceType+"]";
	}
	private double lng;
	private double lat;
	// 服务类型
	private String serviceType;

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}
	/**
	 * The identity of the stored row, so two records with the same driver id map to the same row.
	 */
	@Id
	private String mDriverId; // 司机id
	@Column
	private String mCarId;  // 车队的id
	@Column
	private String mChId;  // 车号 id
	@Column
	private String mChName; // 车号 name
	/**
	 * Starts as an empty string rather than null, so getDriverName never returns null unless null
	 * is set explicitly.
	 */
	@Column
	private String mDriverName = "";
	@Column
	private int mStatus;
	/**
	 * Defaults to empty like the name; only setTelNumStr changes it.
	 */
	@Column
	private String mTelNumStr = "";
	/**
	 * Starts empty, so a new record fails isValid until setCarNum stores a non-empty value.
	 */
	@Column
	private String mCarNum = "";
	public String getDriverName() {
		return mDriverName;
	}
	public void setDriverName(String mDriverName) {
		this.mDriverName = mDriverName;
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
	public String getDriverId() {
		return mDriverId;

	}
	public void setDriverId(String mDriverId) {
		this.mDriverId = mDriverId;
	}

	public String getCarId() {
		return mCarId;
	}
	public void setCarId(String mCarId) {
		this.mCarId = mCarId;
	}
	public String getChId() {
		return mChId;
	}
	public void setChId(String mChId) {
		this.mChId = mChId;
	}
	public String getChName() {
		return mChName;
	}
	public void setChName(String mChName) {
		this.mChName = mChName;
	}

   	// 车队信息不能为空
	public boolean isValid() {
		// Requires four fields to be non-empty through StringUtils.isEmpty; mChId, mChName and the
		// driver name are not checked. Example: a record with driver id, car id and car number set
		// but serviceType still null returns false.
		return !StringUtils.isEmpty(mDriverId)
					&& !StringUtils.isEmpty(mCarId)
					&& !StringUtils.isEmpty(serviceType)
					&& !StringUtils.isEmpty(mCarNum);  
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}



	
}
