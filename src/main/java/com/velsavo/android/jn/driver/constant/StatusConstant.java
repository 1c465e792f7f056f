package com.velsavo.android.jn.driver.constant;

/**
 * 状态码
 * 
 */
public class StatusConstant {

    /**
     * 司机状态
     */
    /** 未知错误 */
    public static final int DRIVER_ERROR = 0;
    /** 正常 */
    public static final int DRIVER_SUCC = 1;
    /** 参数错误 */
    public static final int DRIVER_NOT_PARAMETER = 2;
    /** 手机格式错误 */
    public static final int DRIVER_NOT_MOBILE = 3;
    /** 验证码错误 */
    public static final int DRIVER_NOT_CODE = 4;
    /** 没有该车 */
    public static final int DRIVER_NOT_CAR = 5;
    /** 车辆被占用 */
    public static final int DRIVER_NOT_CAR_ERR = 6;
    /** 图片不存在 */
    public static final int DRIVER_NOT_IMG = 7;
    /** 图片格式不正确 */
    public static final int DRIVER_NOT_IMGFORMAT = 8;
    /** 图片过大 */
    public static final int DRIVER_NOT_IMGSIZE = 9;
}
