// Stand-in for AMap navigation's AMapNaviLocation (not served in this API): a location passed to AMapNaviListener.onLocationChange.
// This stand-in has no route engine, so it carries nothing. Written for this project's callers only.
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
