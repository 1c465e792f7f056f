// Stand-in for AMap navigation's NaviInfo (not served in this API): navigation info passed to AMapNaviListener.onNaviInfoUpdate.
// This stand-in has no route engine, so it carries nothing. Written for this project's callers only.
package com.amap.api.navi.model;

public class NaviInfo {
}
