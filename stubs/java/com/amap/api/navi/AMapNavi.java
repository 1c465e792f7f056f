// Stand-in for AMap navigation's AMapNavi (not served in this API): no route engine. It keeps the
// requested route and tells its listeners, on the main thread, that the route was calculated and
// that navigation started. Written for this project's callers only.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {

	/** 算路策略: 距离最短 */
	public static final int DrivingShortDistance = 1;
	/** 导航模式: 实时导航 */
	public static final int GPSNaviMode = 1;
	/** 导航模式: 模拟导航 */
	public static final int EmulatorNaviMode = 2;

	private static AMapNavi sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> mListeners = new ArrayList<AMapNaviListener>();

	private List<NaviLatLng> mFrom;
	private List<NaviLatLng> mTo;
	private List<NaviLatLng> mWayPoints;
	private int mStrategy;
	private int mNaviMode;
	private int mEmulatorSpeed;

	private AMapNavi() {
	}

	/** One instance until destroy(). */
	public static synchronized AMapNavi getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AMapNavi();
		}
		return sInstance;
	}

	/** Adds a listener; one already added is not added again. */
	public synchronized void setAMapNaviListener(AMapNaviListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeAMapNaviListener(AMapNaviListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Keeps the route and, later on the main thread, tells the listeners it was calculated.
	 * Returns false, and tells nobody, when from or to is null or empty.
	 */
	public synchronized boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to,
			List<NaviLatLng> wayPoints, int strategy) {
		if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
			return false;
		}
		mFrom = new ArrayList<NaviLatLng>(from);
		mTo = new ArrayList<NaviLatLng>(to);
		mWayPoints = wayPoints == null ? new ArrayList<NaviLatLng>() : new ArrayList<NaviLatLng>(wayPoints);
		mStrategy = strategy;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : listenersCopy()) {
					l.onCalculateRouteSuccess();
				}
			}
		});
		return true;
	}

	/**
	 * Starts navigation on the calculated route, telling the listeners onStartNavi(mode) on the
	 * main thread. Returns false when no route was calculated or the mode is unknown.
	 */
	public synchronized boolean startNavi(final int naviMode) {
		if (mFrom == null || (naviMode != GPSNaviMode && naviMode != EmulatorNaviMode)) {
			return false;
		}
		mNaviMode = naviMode;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : listenersCopy()) {
					l.onStartNavi(naviMode);
				}
			}
		});
		return true;
	}

	/** 模拟导航速度 (km/h) */
	public synchronized void setEmulatorNaviSpeed(int speed) {
		mEmulatorSpeed = speed;
	}

	/** Drops listeners and route; the next getInstance makes a new instance. */
	public void destroy() {
		synchronized (AMapNavi.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
		synchronized (this) {
			mListeners.clear();
			mFrom = null;
			mTo = null;
			mWayPoints = null;
			mNaviMode = 0;
		}
	}

	private synchronized List<AMapNaviListener> listenersCopy() {
		return new ArrayList<AMapNaviListener>(mListeners);
	}
}
