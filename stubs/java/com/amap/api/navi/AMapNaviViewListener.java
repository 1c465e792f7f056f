// Stand-in for AMap navigation's AMapNaviViewListener (not served in this API): the events of an
// AMapNaviView. Written for this project's callers only (NaviEmulatorActivity).
package com.amap.api.navi;

public interface AMapNaviViewListener {

	boolean onNaviBackClick();

	void onNaviCancel();

	void onNaviSetting();

	void onNaviMapMode(int mode);

	void onNaviTurnClick();

	void onNextRoadClick();

	void onScanViewButtonClick();

	void onLockMap(boolean isLock);
}
