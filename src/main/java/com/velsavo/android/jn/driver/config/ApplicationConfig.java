/*
 * Holds compile-time app settings: the isTest flag, false here, and a task capacity cap of 20.
 */
package com.velsavo.android.jn.driver.config;

public class ApplicationConfig {

    public static final boolean isTest = false;
    // 任务容量上限
    public static final int TASK_MAX_SIZE = 20;

}
