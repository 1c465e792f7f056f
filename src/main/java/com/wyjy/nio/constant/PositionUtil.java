package com.wyjy.nio.constant;

import com.wyjy.nio.bean.Gps;

/**
 * GCJ-02 (火星坐标) 与 BD-09 (百度坐标) 互转
 */
public class PositionUtil {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * GCJ-02 转 BD-09, 参数先纬度后经度
	 */
	public static Gps gcj02_To_Bd09(double ggLat, double ggLon) {
		double x = ggLon, y = ggLat;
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
		double x = bdLon - 0.0065, y = bdLat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double ggLon = z * Math.cos(theta);
		double ggLat = z * Math.sin(theta);
		return new Gps(ggLat, ggLon);
	}
}
