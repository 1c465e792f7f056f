// Stand-in for AMap navigation's AMapNaviInfo (not served in this API): navigation info passed to AMapNaviListener.onNaviInfoUpdated.
// This stand-in has no route engine, so it carries nothing. Written for this project's callers only.
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
