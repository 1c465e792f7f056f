/*
 * Plain holder with public mutable fields for one position's coordinates, address and city.
 */
package com.velsavo.android.jn.driver.location;

/**
 * 记录坐标, 经度, 纬度
 */
public class PositionEntity
{
    public double longitude;
    public double latitue;
    public String city;
    public String address;

    public PositionEntity()
    {
    }

    /**
     * Latitude comes before longitude here, the reverse of the field order.
     */
    public PositionEntity(double latitue, double longtitude, String address, String city)
    {
        this.latitue = latitue;
        this.longitude = longtitude;
        this.address = address;
        this.city = city;
    }
}
