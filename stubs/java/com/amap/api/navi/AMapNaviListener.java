// Stand-in for AMap navigation's AMapNaviListener (not served in this API): the events AMapNavi
// reports. Written for this project's callers only (NewTaskFragment, TTSController).
package com.amap.api.navi;

import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;

public interface AMapNaviListener {

	void onArriveDestination();

	void onArrivedWayPoint(int wayPointIndex);

	void onCalculateRouteFailure(int errorCode);

	void onCalculateRouteSuccess();

	void onEndEmulatorNavi();

	void onGetNavigationText(int type, String text);

	void onGpsOpenStatus(boolean enabled);

	void onInitNaviFailure();

	void onInitNaviSuccess();

	void onLocationChange(AMapNaviLocation location);

	void onNaviInfoUpdate(NaviInfo naviInfo);

	void onNaviInfoUpdated(AMapNaviInfo naviInfo);

	void onReCalculateRouteForTrafficJam();

	void onReCalculateRouteForYaw();

	void onStartNavi(int naviMode);

	void onTrafficStatusUpdate();
}
