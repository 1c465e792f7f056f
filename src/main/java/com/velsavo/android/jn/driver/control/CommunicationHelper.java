/*
 * Builds and sends the driver's task-order requests through CIMPushManager. Each method creates a
 * SentBody with the TASK_ORDER_KEY key, a sendkey string, the request's own fields and the driver
 * id, then passes it to sendRequest. The driver id comes from DriverApplication.getDriverInfo, so
 * every method needs the application object as its context. Every method returns void and reports
 * nothing back to the caller.
 */
package com.velsavo.android.jn.driver.control;

import android.content.Context;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.message.client.CIMPushManager;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.wyjy.nio.constant.WyjyConstant;
import com.x2s.nio.mutual.SentBody;

/**
 * 类名称：CommunicationHelper <br>
 * 类描述： 把向服务器发送信息的方法都封装在此处<br>
 */
public class CommunicationHelper {

    /**
     * 接受任务
     * 
     * @param context
     * @param orderId
     * @param carId
     */
    public static void beginTaskOrder(Context context, String orderId, String carId) {
        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);

        // Every method here uses TASK_ORDER_KEY and a different sendkey: 102 to 105 and 108 to
        // 110.
        sentBody.put("sendkey", "104");
        sentBody.put("orderidkey", orderId);
        sentBody.put("caridkey", carId);

        // The context must be the DriverApplication instance itself; passing an Activity or any
        // other Context fails this cast with a ClassCastException.
        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);


        String driverId = mDriverInfo.getDriverId();
        sentBody.put("driveridkey", driverId);
        // The request is only handed off here, so the caller learns nothing about delivery or the
        // server's answer.
        CIMPushManager.sendRequest(context, sentBody);
    }

    /**
     * 暂停接单
     * 
     * @param context
     */
    public static void pauseOrder(Context context) {

        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);
        // Only the sendkey and the driver id are sent, with no order or car id.
        sentBody.put("sendkey", "103");

        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);

        String driverId = mDriverInfo.getDriverId();
        sentBody.put("driveridkey", driverId);
        CIMPushManager.sendRequest(context, sentBody);
    }

    /**
     * 司机开始接单
     * 
     * @param context
     */
    public static void startOrder(Context context) {
        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);
        sentBody.put("sendkey", "102");
        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);
        sentBody.put("driveridkey", mDriverInfo.getDriverId());
        CIMPushManager.sendRequest(context, sentBody);
    }

    /**
     * 司机拒绝任务
     * 
     * @param context
     * @param orderId
     * @param cancel
     */
    public static void deriverCancelTask(Context context, String orderId, String cancel) {
        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);

        sentBody.put("sendkey", "105");
        sentBody.put("orderidkey", orderId);
        sentBody.put("ordercancelkey", cancel);
        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);
        sentBody.put("driveridkey", mDriverInfo.getDriverId());
        CIMPushManager.sendRequest(context, sentBody);
    }

    /**
     * 更新司机的服务类型, sendkey = 109
     * 
     * @param context
     * @param serviceType
     * @param carId
     */
    public static void updateServiceType(Context context, String serviceType, String carId) {

        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);
        sentBody.put("sendkey", "109");
        // The service type is sent as the raw string passed in, together with the car id.
        sentBody.put("driverServiceType", serviceType);
        sentBody.put("caridkey", carId);
        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);
        String driverId = mDriverInfo.getDriverId();

        sentBody.put("driveridkey", driverId);
        CIMPushManager.sendRequest(context, sentBody);
    }

    /**
     * 告诉服务器任务已经完成
     * 
     * @param context
     * @param orderId
     */
    public static void completeTask(Context context, String orderId) {
        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);
        // Called from TaskCompleteActivity after the driver confirms the user's payment method.
        sentBody.put("sendkey", "110");
        sentBody.put("orderidkey", orderId);
        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);
        String driverId = mDriverInfo.getDriverId();

        sentBody.put("driveridkey", driverId);
        CIMPushManager.sendRequest(context, sentBody);
    }

    /**
     * 上传司机的位置
     * 
     * @param context
     * @param lat
     * @param lng
     */
    public static void uploadDriverLatAndLng(Context context, String lat, String lng) {

        SentBody sentBody = new SentBody();
        sentBody.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);

        sentBody.put("sendkey", "108");
        // lat and lng come in as strings and are sent unchanged under separate keys; no range or
        // format check happens here.
        sentBody.put("driverLngKey", lng);
        sentBody.put("driverLatKey", lat);

        DriverApplication mDriverApplication = (DriverApplication) context;
        DriverInfo mDriverInfo = mDriverApplication.getDriverInfo(context);

        String driverId = mDriverInfo.getDriverId();
        sentBody.put("driveridkey", driverId);
        CIMPushManager.sendRequest(context, sentBody);
    }

}
