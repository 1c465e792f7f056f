/*
 * Wraps the driver-side server calls. A request method puts its arguments into the URL path and
 * fetches the body with HttpUtils.getJsonContent. It then parses the body as a JSON object and
 * checks the top-level "status" against StatusConstant.DRIVER_SUCC before reading the payload
 * under "msg". Failures such as network errors, missing keys or a wrong cast are caught, and the
 * method falls back to a default: false, an empty list, null, an empty string or -1. The methods
 * keep no shared state. taskModel2TaskBean sends no request; it converts a TaskModel into the same
 * TaskBean type the detail request builds.
 */
package com.velsavo.android.jn.driver.tools;

import android.content.Context;
import android.util.Log;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.constant.StatusConstant;
import com.velsavo.android.jn.driver.model.CarInfo;
import com.velsavo.android.jn.driver.model.ConfirmInfo;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.model.UserPayment;
import com.velsavo.android.jn.driver.model.VersionUpdateInfo;
import com.velsavo.android.jn.driver.util.HttpUtils;
import com.wyjy.nio.bean.Gps;
import com.wyjy.nio.bean.TaskModel;
import com.wyjy.nio.constant.PositionUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverJsonTools {
	
	/**
	 * 开始执行订单
	 * @param orderId
	 * @return
	 */
	public static boolean setOrderDoing(String orderId){
		// Returns true only when the reply's status equals DRIVER_SUCC; an unreachable server, a
		// non-JSON body or a missing status key all leave it false.
		boolean result = false;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/updateOrderStatus/orderId=%s", orderId);
			String dataStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+dataStr);
			JSONObject obj = new JSONObject(dataStr);
			int status = obj.getInt("status");
			if (StatusConstant.DRIVER_SUCC == status) {
				result = true;
			}
		}catch (JSONException e) {
			// JSONException has to be caught before Exception because it is a subclass. Both
			// branches only print the trace, so the default result is returned either way.
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据司机id获取司机的所有订单
	 * @param driverId
	 * @return
	 */
	public static List<TaskBean> getDriverAllOrder(String driverId){
		// Starts as an empty list, so a failed request or a non-success status returns no orders
		// rather than null.
		List<TaskBean> result = new ArrayList<TaskBean>();
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getMCHDriverAllOrder/driverId=%s", driverId);
			String dataStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+dataStr);
			JSONObject obj = new JSONObject(dataStr);
			int status = obj.getInt("status");
			if (StatusConstant.DRIVER_SUCC == status) {
				JSONArray items = obj.getJSONArray("msg");
				for (int i = 0; i < items.length(); i++) {
					// If one item lacks a key, getString or getInt throws and the loop stops.
					// Orders added before that item are still returned, because result is returned
					// after the catch.
					JSONObject item = items.getJSONObject(i);
					TaskBean task = new TaskBean();
					task.setOrderId(item.getString("orderId"));
					// The numeric bness_name field becomes the service type, as it does in
					// getOrderDetailInfo.
					task.setServiceType(item.getInt("bness_name"));
					task.setBeginLocal(item.getString("begin_addr"));
					task.setPayStatus(item.getInt("paymentstatus"));
					task.setCreateTime(item.getString("createdate"));
					task.setOrderStatus(item.getInt("order_status"));
					result.add(task);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取订单详细信息
	 * @param driverId
	 * @return
	 */
	public static TaskBean getOrderDetailInfo(String driverId, String orderId){
		// result is set only after every field has been read, so any missing or mistyped key
		// returns null instead of a half-filled bean.
		TaskBean result = null;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getMCHDriverOrderInfo/driverId=%s&orderId=%s", driverId, orderId);
			String dataStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+dataStr);
			JSONObject obj = new JSONObject(dataStr);
			int status = obj.getInt("status");
			if (StatusConstant.DRIVER_SUCC == status) {
				JSONObject task = obj.getJSONObject("msg");
				
				TaskBean taskBean = new TaskBean();
				taskBean.setIsWyk(task.getInt("wykId"));
				taskBean.setServiceType(task.getInt("bness_name"));
				taskBean.setOrderId(task.getString("orderId"));
				taskBean.setCarNum(task.getString("cust_car_num"));
				taskBean.setBeginLocal(task.getString("begin_addr"));
				// bness_name supplies the numeric service type, while bness_name2 supplies the
				// servicePro text.
				taskBean.setServicePro(task.getString("bness_name2"));
				taskBean.setCreateTime(task.getString("createdate"));
				taskBean.setCarBrand(task.getString("brand_name"));
				taskBean.setPrice(task.getString("expect_price"));
				taskBean.setPaymentconfigname(task.getString("paymentconfigname"));
				taskBean.setOrderStatus(task.getInt("order_status"));
				taskBean.setModifydate(task.getString("modifydate"));
				taskBean.setPayStatus(task.getInt("paymentstatus"));
				taskBean.setMobile(task.getString("mobile"));
				taskBean.setUserName(task.getString("username"));
				// Longitude is passed first and latitude second, the same argument order
				// taskModel2TaskBean uses.
				Gps latAndLng = PositionUtil.bd09_To_Gcj02(task.getDouble("cust_lng"), task.getDouble("cust_lat"));
				taskBean.setUserLatAndLng(latAndLng);
				String endLocal = task.getString("end_addr");
				taskBean.setEndLocal(endLocal);
				result = taskBean;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static List<CarInfo> getAllUnBindCarList(Context mContext, String key){
		List<CarInfo> data = new ArrayList<CarInfo>();
		try{
			// The cast needs the application Context; passing an Activity throws
			// ClassCastException, which the generic catch turns into an empty list.
			DriverApplication driverApplication = (DriverApplication) mContext;
			DriverInfo driverInfo = driverApplication.getDriverInfo(mContext);
			// getChId fills the mchId parameter. If getDriverInfo yields null, the
			// NullPointerException here also ends in an empty list.
			String mchId = driverInfo.getChId();
			// The search key is URL-encoded as UTF-8 so spaces and Chinese characters survive in
			// the path, e.g. "闽A" becomes "%E9%97%BDA".
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getSearchMCHCar/mchId=%s&search=%s", mchId, URLEncoder.encode(key,"UTF-8"));
			String dataStr = HttpUtils.getJsonContent(url);
			JSONObject rootObj = new JSONObject(dataStr);
			int status = rootObj.getInt("status");
			if(StatusConstant.DRIVER_SUCC==status){
				JSONArray array=rootObj.getJSONArray("msg");
				if(0!=array.length()){
					data=new ArrayList<CarInfo>();
				}
				// As in getDriverAllOrder, a bad item stops the loop but keeps the cars already
				// added.
				for(int i=0;i<array.length();i++){
					JSONObject obj=array.getJSONObject(i);
					CarInfo carInfo=new CarInfo(obj.getString("carId"), obj.getString("carnum"));
					carInfo.setServiceType(obj.getString("servicetype"));
					data.add(carInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Mobile and code are both URL-encoded. A DriverInfo comes back only on DRIVER_SUCC with every
	 * msg field present, and null otherwise.
	 */
	public static DriverInfo getLoginResult(String telNumStr, String loginPass){
		DriverInfo result = null;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/mCHDriverLogin/mobile=%s&code=%s", URLEncoder.encode(telNumStr,"UTF-8"), URLEncoder.encode(loginPass,"UTF-8"));
			String rootStr = HttpUtils.getJsonContent(url);
			JSONObject rootObj = new JSONObject(rootStr);
			int status = rootObj.getInt("status");
			if(StatusConstant.DRIVER_SUCC==status){
				JSONObject msgObj=rootObj.getJSONObject("msg");
				DriverInfo driverInfo=new DriverInfo();
				driverInfo.setDriverId(msgObj.getString("driverId"));
				driverInfo.setCarId(msgObj.getString("mcarId"));
				driverInfo.setChId(msgObj.getString("mchId"));
				driverInfo.setChName(msgObj.getString("mchName"));
				driverInfo.setDriverName(msgObj.getString("name"));
				driverInfo.setTelNumStr(msgObj.getString("mobile"));
				driverInfo.setCarNum(msgObj.getString("carNum"));
				// This is the "status" field inside msg, which is separate from the top-level
				// status checked above.
				driverInfo.setStatus(msgObj.getInt("status"));
				driverInfo.setServiceType(msgObj.getString("servicetype"));
				result = driverInfo;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * True only when getVc returns exactly DRIVER_SUCC; any other server status, or -1 from a
	 * failed request, gives false.
	 */
	public static boolean isGetVcSuccess(String telNumStr){
		boolean result = false;
		if(StatusConstant.DRIVER_SUCC==getVc(telNumStr)){
			result = true;
		}
		return result;
	}
	
	public static int getVc(String telNumStr){
		// -1 is returned when the request, the parse or the status lookup fails; otherwise the
		// server's status is passed through unchanged.
		int result = -1;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getCode/mobile=%s", URLEncoder.encode(telNumStr,"UTF-8"));
			String rootStr = HttpUtils.getJsonContent(url);
			JSONObject rootObj = new JSONObject(rootStr);
			result=rootObj.getInt("status");
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends the driver and car ids in the path; true only on a DRIVER_SUCC reply, false on any
	 * other status or failure.
	 */
	public static boolean updateDriverCarInfo(String driverId, String carId){
		boolean result = false;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/saveMCHDriverCar/driverId=%s&carId=%s", driverId, carId);
			String dataStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+dataStr);
			JSONObject obj = new JSONObject(dataStr);
			int status = obj.getInt("status");
			if (StatusConstant.DRIVER_SUCC == status) {
				result = true;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean unbind(String driverId){
		boolean result = false;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/relieveCar/driverId=%s", driverId);
			String dataStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+dataStr);
			JSONObject obj = new JSONObject(dataStr);
			int status = obj.getInt("status");
			if (StatusConstant.DRIVER_SUCC == status) {
				result = true;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns msg.price as text; the empty-string default also comes back on any failure or
	 * non-success status.
	 */
	public static String getOrderPriceInfo(String orderId){
		String result = "";
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getOrderPrice/orderId=%s", orderId);
			String rootStr = HttpUtils.getJsonContent(url);
			JSONObject rootObj = new JSONObject(rootStr);
			int status = rootObj.getInt("status");
			if(StatusConstant.DRIVER_SUCC==status){
				JSONObject msgObj=rootObj.getJSONObject("msg");
				result=msgObj.getString("price");
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null unless the status is DRIVER_SUCC and msg holds carId, carnum and an integer
	 * driver_status.
	 */
	public static ConfirmInfo getConfirmInfo(String driverId){
		ConfirmInfo result = null;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getMCHDriverCar/driverId=%s", driverId);
			String rootStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+rootStr);
			JSONObject rootObj = new JSONObject(rootStr);
			int status = rootObj.getInt("status");
			if(StatusConstant.DRIVER_SUCC==status){
				JSONObject msgObj=rootObj.getJSONObject("msg");
				String carId=msgObj.getString("carId");
				String carnum=msgObj.getString("carnum");
				ConfirmInfo info=new ConfirmInfo();
				info.setCarId(carId);
				info.setCarnum(carnum);
				info.setDriverStatus(msgObj.getInt("driver_status"));
				result = info;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A null input returns null without throwing. The orderId is turned into text (496 becomes
	 * "496"), and a text service type is parsed to an int ("1" becomes 1).
	 */
	public static TaskBean taskModel2TaskBean(TaskModel taskModel){
		TaskBean result = null;
		try{
			if(null==taskModel){
				result=null;
			}else{
				TaskBean taskBean=new TaskBean();
				taskBean.setOrderId(taskModel.getOrderId()+"");
				// When the service type is text, non-numeric or null text makes valueOf throw. The
				// catch below then returns null and drops the whole task.
				taskBean.setServiceType(Integer.valueOf(taskModel.getServiceType()));
				taskBean.setServicePro(taskModel.getServicePro());
				taskBean.setUserName(taskModel.getUserName());
				taskBean.setOrderStatus(taskModel.getOrderStatus());
				
				taskBean.setMobile(taskModel.getMobile());
				taskBean.setCarNum(taskModel.getCarNum());
				taskBean.setCarBrand(taskModel.getCarBrand());
				taskBean.setIsWyk(taskModel.getIsWyk());
				taskBean.setPrice(taskModel.getPrice());
				
				taskBean.setBeginLocal(taskModel.getBeginLocal());
				taskBean.setEndLocal(taskModel.getEndLocal());
				taskBean.setCreateTime(taskModel.getCreateTime());
				
				// Double.parseDouble throws on null or non-numeric coordinates, so a task without
				// a position converts to null rather than to a bean without coordinates.
				Gps pGps = PositionUtil.bd09_To_Gcj02(Double.parseDouble(taskModel.getUserlng()),Double.parseDouble(taskModel.getUserlat()));
				taskBean.setUserLatAndLng(pGps);
				
				result=taskBean;
			}
		}catch (Exception e) {
			// Unlike the request methods, this catch prints nothing, so conversion failures are
			// silent.
			result=null;
		}
		return result;
	}
	
	/**
	 * Takes no arguments. A success reply must carry content, url, an integer versioncode and
	 * versionname, otherwise null comes back.
	 */
	public static VersionUpdateInfo getVersionUpdateInfo(){
		VersionUpdateInfo result = null;
		try{
			String url = "http://api.rescue.example/wyjy/wyjy/driver/getMCHDriverViesion";
			String rootStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+rootStr);
			JSONObject rootObj = new JSONObject(rootStr);
			int status = rootObj.getInt("status");
			if(StatusConstant.DRIVER_SUCC==status){
				VersionUpdateInfo info=new VersionUpdateInfo();
				JSONObject msgObj=rootObj.getJSONObject("msg");
				info.setContent(msgObj.getString("content"));
				info.setUrl(msgObj.getString("url"));
				info.setVersioncode(msgObj.getInt("versioncode"));
				info.setVersionname(msgObj.getString("versionname"));
				result = info;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static UserPayment getUserPayment(String orderId){
		UserPayment result = null;
		try{
			String url = String.format("http://api.rescue.example/wyjy/wyjy/driver/getOrderPayType/orderId=%s", orderId);
			String rootStr = HttpUtils.getJsonContent(url);
			Log.e("DriverLog",""+rootStr);
			JSONObject rootObj = new JSONObject(rootStr);
			int status = rootObj.getInt("status");
			if(StatusConstant.DRIVER_SUCC==status){
				UserPayment info=new UserPayment();
				// Only paymentconfigname is read, as an int from msg; getOrderDetailInfo reads the
				// same key with getString.
				info.setPayment(rootObj.getJSONObject("msg").getInt("paymentconfigname"));
				result = info;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
