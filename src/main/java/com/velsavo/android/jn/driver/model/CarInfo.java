/*
 * Serializable value object that pairs a car id with a car number, plus a service type that only
 * its setter fills. toString returns just the car number, so any display that renders this object
 * through toString shows that number, or null if it was set to null.
 */
package com.velsavo.android.jn.driver.model;

import java.io.Serializable;

public class CarInfo  implements Serializable {
	private static final long serialVersionUID = 1L;
	private String serviceType;
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public CarInfo(String carId, String carnum){
        this.mCarId = carId;
        this.mCarnum = carnum;
    }

	private String mCarId;
    private String mCarnum;

    public String getCarId() {
        return mCarId;
    }

    public void setCarId(String mCarId) {
        this.mCarId = mCarId;
    }

    public String getCarnum() {
        return mCarnum;
    }

    public void setCarnum(String mCarnum) {
        this.mCarnum = mCarnum;
    }

    @Override
    public String toString() {
        return mCarnum;
    }
}
