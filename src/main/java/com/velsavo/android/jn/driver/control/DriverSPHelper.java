/*
 * Persists a DriverInfo as nine separate key/value entries through SPUtils and rebuilds one from
 * them. saveDriverInfo writes each field under its KEY_ constant, or under STATUS. getDriverInfo
 * reads them back with empty-string or zero defaults, so the two methods must keep using the same
 * keys and value types.
 */
package com.velsavo.android.jn.driver.control;

import android.content.Context;

import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.util.SPUtils;

/**
 * 类名称：DriverSPHelper <br>
 * 类描述：存取Driver信息的方法<br>
 */
public class DriverSPHelper {
	public final static String KEY_CAR_ID = "key_car_id";
	public final static String KEY_CAR_NUM = "key_car_num";
	public final static String KEY_CH_ID = "key_ch_id";
	public final static String KEY_CH_NAME = "key_ch_name";
	public final static String KEY_DRIVER_ID = "key_driver_id";
	public final static String KEY_DRIVER_NAME = "key_driver_name";
	public final static String KEY_TEL_NUM = "key_tel_num";
	public final static String KEY_SERVICE_TYPE = "key_service_type";
	public final static String STATUS = "status";

	public static void saveDriverInfo(Context context, DriverInfo mDriverInfo) {
		// A null DriverInfo is ignored and leaves any previously saved values in place.
		if (mDriverInfo != null) {
			SPUtils.put(context, KEY_CAR_ID, mDriverInfo.getCarId());
			SPUtils.put(context, KEY_CAR_NUM, mDriverInfo.getCarNum());
			SPUtils.put(context, KEY_CH_ID, mDriverInfo.getChId());
			SPUtils.put(context, KEY_CH_NAME, mDriverInfo.getChName());
			SPUtils.put(context, KEY_DRIVER_ID, mDriverInfo.getDriverId());
			SPUtils.put(context, KEY_DRIVER_NAME, mDriverInfo.getDriverName());
			SPUtils.put(context, KEY_TEL_NUM, mDriverInfo.getTelNumStr());
			SPUtils.put(context, KEY_SERVICE_TYPE, mDriverInfo.getServiceType());
			SPUtils.put(context, STATUS, mDriverInfo.getStatus());
		}
	}

	public static DriverInfo getDriverInfo(Context context) {
		// Always returns a new object, never null; keys that were never saved read back as empty
		// strings and a status of 0.
		DriverInfo mDriverInfo = new DriverInfo();
		mDriverInfo.setCarId((String) SPUtils.get(context, KEY_CAR_ID, ""));
		mDriverInfo.setCarNum((String) SPUtils.get(context, KEY_CAR_NUM, ""));
		mDriverInfo.setChId((String) SPUtils.get(context, KEY_CH_ID, ""));
		mDriverInfo.setChName((String) SPUtils.get(context, KEY_CH_NAME, ""));
		mDriverInfo.setDriverId((String) SPUtils.get(context, KEY_DRIVER_ID, ""));
		mDriverInfo.setDriverName((String) SPUtils.get(context, KEY_DRIVER_NAME, ""));
		mDriverInfo.setTelNumStr((String) SPUtils.get(context, KEY_TEL_NUM, ""));
		mDriverInfo.setServiceType((String) SPUtils.get(context, KEY_SERVICE_TYPE, ""));
		// These casts rely on each key having been stored with the same type as its default:
		// strings for the first eight and an int for status.
		mDriverInfo.setStatus((Integer) SPUtils.get(context, STATUS, 0));
		return mDriverInfo;

	}
}
