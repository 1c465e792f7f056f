/*
 * Holds the current driver's info in memory for the whole process. getDriverInfo loads it from
 * DriverSPHelper on first use, setDriverInfo replaces the cache and writes it through, and
 * updateDriverInfo2Sp saves changes made directly to the cached object. All three methods lock the
 * application object, so reads and writes of the cache do not interleave.
 */
package com.velsavo.android.jn.driver;

import android.app.Application;
import android.content.Context;

import com.velsavo.android.jn.driver.control.DriverSPHelper;
import com.velsavo.android.jn.driver.model.DriverInfo;

/**
 * 应用入口, 缓存当前司机信息
 */
public class DriverApplication extends Application {

	private DriverInfo mDriverInfo;

	/**
	 * 首次调用时从 SharedPreferences 读取, 之后返回同一个对象
	 */
	public synchronized DriverInfo getDriverInfo(Context context) {
		if (mDriverInfo == null) {
			mDriverInfo = DriverSPHelper.getDriverInfo(context);
		}
		return mDriverInfo;
	}

	/**
	 * 替换缓存并保存; 传 null 时下次读取重新从 SharedPreferences 加载
	 */
	public synchronized void setDriverInfo(DriverInfo driverInfo) {
		mDriverInfo = driverInfo;
		DriverSPHelper.saveDriverInfo(this, driverInfo);
	}

	/** 保存缓存中的司机信息 */
	public synchronized void updateDriverInfo2Sp() {
		// Call this after changing fields on the object returned by getDriverInfo, since those
		// edits only change memory.
		DriverSPHelper.saveDriverInfo(this, mDriverInfo);
	}
}
