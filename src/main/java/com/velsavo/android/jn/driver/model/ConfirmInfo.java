/*
 * Serializable holder for a driver status code and a car id and number, all filled through
 * setters. driverStatus starts at -1, so callers can tell a status that was never set apart from
 * any real code.
 */
package com.velsavo.android.jn.driver.model;

import java.io.Serializable;

public class ConfirmInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int driverStatus = -1;

    public int getDriverStatus() {
        return driverStatus;
    }

    public void setDriverStatus(int driverStatus) {
        this.driverStatus = driverStatus;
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
        // Returns only the car number, which stays null until setCarnum is called.
        return mCarnum;
    }
}
