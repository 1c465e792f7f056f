/*
 * Converts points between WGS-84, GCJ-02 and BD-09 with closed-form formulas. The methods share
 * only constants. WGS-84 to GCJ-02 adds offsets computed from polynomial and sine terms about the
 * point (35, 105), then turns them into degrees using the ellipsoid's radii of curvature. The two
 * BD-09 methods shift, rotate and rescale in the plane in opposite directions. Argument order
 * differs: the first two methods take latitude first and bd09_To_Gcj02 takes longitude first.
 * Every returned Gps holds latitude first.
 */
package com.wyjy.nio.constant;

import com.wyjy.nio.bean.Gps;

/**
 * WGS-84 (GPS 坐标) 转 GCJ-02 (火星坐标); GCJ-02 与 BD-09 (百度坐标) 互转
 */
public class PositionUtil {
	/**
	 * Pi times 3000/180. It serves as the angular frequency of the small sine and cosine
	 * perturbations in the BD-09 formulas.
	 */
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	/** 克拉索夫斯基椭球的长半轴与第一偏心率的平方 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * WGS-84 转 GCJ-02, 参数先纬度后经度; 国外的点不变
	 */
	public static Gps gps84_To_Gcj02(double lat, double lon) {
		// A rough box in degrees around the region. Points outside it come back unchanged, so the
		// offset is applied only inside.
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new Gps(lat, lon);
		}
		// Both offset series are evaluated relative to longitude 105 and latitude 35, in metres
		// before scaling.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		// magic is 1 - e²·sin²(lat). The meridian radius A(1-e²)/magic^1.5 and the prime-vertical
		// radius A/√magic (times cos lat) turn the metre offsets into degrees of latitude and
		// longitude.
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new Gps(lat + dLat, lon + dLon);
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * GCJ-02 转 BD-09, 参数先纬度后经度
	 */
	public static Gps gcj02_To_Bd09(double ggLat, double ggLon) {
		double x = ggLon, y = ggLat;
		// Radius and angle each get a tiny perturbation, and then the fixed offsets 0.0065 and
		// 0.006 are added to the rotated point.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		double bdLon = z * Math.cos(theta) + 0.0065;
		double bdLat = z * Math.sin(theta) + 0.006;
		return new Gps(bdLat, bdLon);
	}

	/**
	 * BD-09 转 GCJ-02, 参数先经度后纬度
	 */
	public static Gps bd09_To_Gcj02(double bdLon, double bdLat) {
		// Removes the fixed offsets first, then applies the perturbations with opposite signs.
		// They are evaluated at the shifted BD-09 point rather than the GCJ-02 one, so a round
		// trip lands close to the input, not exactly on it.
		double x = bdLon - 0.0065, y = bdLat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double ggLon = z * Math.cos(theta);
		double ggLat = z * Math.sin(theta);
		return new Gps(ggLat, ggLon);
	}
}
