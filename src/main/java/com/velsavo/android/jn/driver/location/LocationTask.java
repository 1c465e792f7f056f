/*
 * Reports device positions by registering one listener with the platform LocationManager for the
 * GPS and network providers. Updates come at most every 5 seconds, are not filtered by distance,
 * and are delivered on the main looper. Each fix is converted from WGS-84 to GCJ-02 by
 * PositionUtil and passed to the current OnLocationGetListener as a PositionEntity. startLocate
 * first removes any earlier registration, and onDestroy stops updates.
 */
package com.velsavo.android.jn.driver.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.wyjy.nio.bean.Gps;
import com.wyjy.nio.constant.PositionUtil;

import java.util.List;

/**
 * 定位: 通过 LocationManager 获取 GPS / 网络位置, 每个位置转成 GCJ-02 后交给 OnLocationGetListener
 */
public class LocationTask {
	/**
	 * Minimum interval between updates for each provider, in milliseconds.
	 */
	private static final long MIN_TIME = 5000;
	/**
	 * Zero means updates are not filtered by the distance moved.
	 */
	private static final float MIN_DISTANCE = 0;

	private static LocationTask mLocationTask;

	private Context mContext;
	private LocationManager mLocationManager;
	private OnLocationGetListener mOnLocationGetListener;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Reads the field once, so a listener swapped from another thread cannot change
			// between the null check and the call.
			OnLocationGetListener listener = mOnLocationGetListener;
			if (listener != null && location != null) {
				// 设备给的是 WGS-84, 调用者按 GCJ-02 使用
				Gps gps = PositionUtil.gps84_To_Gcj02(location.getLatitude(), location.getLongitude());
				// Latitude and longitude come from the converted Gps; the other two PositionEntity
				// fields are left null.
				listener.onLocationGet(new PositionEntity(gps.getWgLat(), gps.getWgLon(), null, null));
			}
		}

		// 旧系统上这三个方法是抽象的, 这里不需要处理
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private LocationTask() {
	}

	public static synchronized LocationTask getInstance(Context context) {
		if (mLocationTask == null) {
			mLocationTask = new LocationTask();
		}
		// Stores the application context so the static instance does not retain an Activity.
		mLocationTask.mContext = context.getApplicationContext();
		return mLocationTask;
	}

	public void setOnLocationGetListener(OnLocationGetListener listener) {
		mOnLocationGetListener = listener;
	}

	/**
	 * 开始定位; 先取消之前的定位请求
	 */
	public synchronized void startLocate() {
		// Clears any earlier registration and mLocationManager before registering again.
		onDestroy();
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		mLocationManager = lm;
		// Only providers the device lists are requested; a provider that is missing is skipped.
		List<String> providers = lm.getAllProviders();
		String[] wanted = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : wanted) {
			if (providers != null && providers.contains(provider)) {
				try {
					// Callbacks run on the main thread whatever thread called startLocate. Both
					// providers share one listener, so GPS and network fixes arrive interleaved.
					lm.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, mLocationListener, Looper.getMainLooper());
				} catch (SecurityException e) {
					Log.e("Location", "no permission for " + provider, e);
				} catch (IllegalArgumentException e) {
					Log.e("Location", "provider unavailable: " + provider, e);
				}
			}
		}
	}

	/** 停止定位 */
	public synchronized void onDestroy() {
		// mLocationManager is set only after a successful service lookup, so this does nothing
		// when locating was never started.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
	}
}
