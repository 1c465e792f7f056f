/*
 * Serializable snapshot of one rescue task: customer, vehicle, route, price, service type, order
 * status and payment status. Two tasks are equal when their order ids are equal, and hashCode
 * hashes that same id, so hash-based collections treat tasks with one order id as a single entry.
 * The instance helpers turn the service type and pay status codes into drawable ids or labels. The
 * static getOrderStatusString maps an order status to a string resource through a Context. User
 * coordinates can only be written together from a Gps object, while driver coordinates are kept as
 * strings.
 */
package com.velsavo.android.jn.driver.model;

import android.content.Context;

import com.velsavo.android.jn.driver.R;
import com.wyjy.nio.bean.Gps;

import java.io.Serializable;

/**
 * 一个任务的基本信息
 */
public class TaskBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Values for serviceType; the icon and label helpers compare against these two and treat any
	 * other value as unknown.
	 */
	public static final int RESCUE_LIVE = 1;
	public static final int RESCUE_TRAILER = 2;

	// 支付状态, 0 未支付 1 已支付 2 免费
	public static final int PAY_STATUS_NOT = 0;
	public static final int PAY_STATUS_HAS = 1;
	public static final int PAY_STATUS_FREE = 2;

	// ***************************字段******************************
	// 1.订单id
	private String orderId;
	// 2. 用户名、
	private String userName;
	// 3.用户手机号
	private String mobile;
	// 4.用户坐标
	private double userlng;
	private double userlat;
	// 5.司机坐标
	private String driverlng;
	/**
	 * Kept as strings, unlike the user's doubles, so they must be parsed before any distance math.
	 */
	private String driverlat;
	// 7.车牌号
	private String carNum;
	// 8.车型
	private String carBrand;
	// 9.是否是 wyk 车, 1 为是
	private int isWyk;
	// 10.价格
	private String price;
	// 11.起点位置
	private String beginLocal;
	// 12.终点位置
	private String endLocal;
	// 13.标准服务项目
	private String servicePro;
	// 14.1 现场 2 拖车
	private int serviceType;
	// 15.创建时间
	private String createTime;
	//16.支付方式
	private String paymentconfigname;
	public String getPaymentconfigname() {
		return paymentconfigname;
	}
	public void setPaymentconfigname(String paymentconfigname) {
		this.paymentconfigname = paymentconfigname;
	}
	// 17订单修改时间
	private String  modifydate;   //(订单修改时间)
	public String getModifydate() {
		return modifydate;
	}
	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}

	@Override
	public boolean equals(Object o) {
		// Calls equals on this task's orderId, so the receiver must have an order id set; the
		// argument's id may be null and then simply gives false.
		if(o instanceof TaskBean){
			TaskBean b = (TaskBean)o;
			System.out.println("equal"+b.orderId);
			return this.orderId.equals(b.orderId);
		}
		// A non-TaskBean argument uses Object's identity comparison, so it is equal only when it
		// is this same instance.
		return super.equals(o);
	}

	/** 与 equals 一致: 按 orderId */
	@Override
	public int hashCode() {
		return orderId == null ? 0 : orderId.hashCode();
	}

	// 17, 加了一个距离用户起点的距离
	private double distance;

	//17.1订单状态, 对应文字见 getOrderStatusString
	private int orderStatus;

	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	/**
	 * Statuses 2, 3 and 8 all map to the same in-service string. Any value outside 1 to 8, such as
	 * 0 or 9, gets the unknown string. mContext must be non-null because every branch reads its
	 * resources.
	 */
	public static String getOrderStatusString(Context mContext,int status){
		String name = "";
		if(status == 1){
			name = mContext.getResources().getString(R.string.order_not_receives) ;   //"待接单";
		}else if(status == 2){
			name = mContext.getResources().getString(R.string.order_doing) ;   //  "服务中";
		}else if(status == 3){
			name = mContext.getResources().getString(R.string.order_doing) ;   //  "服务中";
		}else if(status == 4){
			name = mContext.getResources().getString(R.string.order_complete) ;   // "完成";
		}else if(status == 5){
			name = mContext.getResources().getString(R.string.order_user_cancel) ;   // "用户取消";
		}else if(status == 6){
			name = mContext.getResources().getString(R.string.order_driver_cancel) ;  // "司机取消";
		}else if(status == 7){
			name = mContext.getResources().getString(R.string.order_sys_cancel) ;  // "系统取消";
		}else if(status == 8){
			name = mContext.getResources().getString(R.string.order_doing) ;   //"服务中";
		}else{
			name = mContext.getResources().getString(R.string.order_unknow) ;
		}
		return name;
	}

	// 17.1 加上支付状态 0未支付 1 已支付 2 免费
	private int payStatus;
	//17.2  是否是新任务
	private boolean isNewTask = true;

	/**
	 * isNewTask starts true for every instance and stays true until setIsNewTask(false) is called.
	 */
	public boolean isNewTask() {
		return isNewTask;
	}
	public void setIsNewTask(boolean isNewTask) {
		this.isNewTask = isNewTask;
	}
	public int getPayStatus() {
		return payStatus;
	}
	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	// ***************************字段***********************************
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public double getUserlng() {
		return userlng;
	}

	/**
	 * Private, like setUserlat, so outside code can set the user position only through
	 * setUserLatAndLng.
	 */
	private void setUserlng(double userlng) {
		this.userlng = userlng;
	}

	public double getUserlat() {
		return userlat;
	}

	private void setUserlat(double userlat) {
		this.userlat = userlat;
	}
    /**
     * Copies getWgLat and getWgLon from one Gps object so latitude and longitude always change
     * together; gps must be non-null.
     */
    public void setUserLatAndLng(Gps gps) {
		userlat = gps.getWgLat();
		userlng = gps.getWgLon();
	}
	public String getDriverlng() {
		return driverlng;
	}

	public void setDriverlng(String driverlng) {
		this.driverlng = driverlng;
	}

	public String getDriverlat() {
		return driverlat;
	}

	public void setDriverlat(String driverlat) {
		this.driverlat = driverlat;
	}

	public String getCarNum() {
		return carNum;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	/**
	 * Returns the raw int flag, while getIsWyk gives the boolean form.
	 */
	public int isWyk() {
		return isWyk;
	}

	public void setIsWyk(int isWyk) {
		this.isWyk = isWyk;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBeginLocal() {
		return beginLocal;
	}

	public void setBeginLocal(String beginLocal) {
		this.beginLocal = beginLocal;
	}

	public String getEndLocal() {
		return endLocal;
	}

	public void setEndLocal(String endLocal) {
		this.endLocal = endLocal;
	}

	public String getServicePro() {
		return servicePro;
	}

	public void setServicePro(String servicePro) {
		this.servicePro = servicePro;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Boxes the primitive field, so the result is never null and is 0.0 until setDistance runs.
	 */
	public Double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * 获取服务任务类型图片
	 * 
	 * @return
	 */
	public int getServiceTypeImgId() {
		// Live rescue gets one icon and trailer another; any other serviceType, including the
		// default 0, falls back to the launcher icon.
		return serviceType == RESCUE_LIVE ? R.drawable.ic_task_xianchang
				: (serviceType == RESCUE_TRAILER ? R.drawable.ic_task_tuoche
						: R.drawable.ic_launcher);
	}

	/**
	 * 获取服务字字符串
	 * @return "未知" 或 "现场救援" 或 "拖车救援"
	 */
	public String getServiceTypeString(){
		// Uses the same branching as the icon, so serviceType 2 gives the trailer label and 0
		// gives the unknown label. The labels are literals, not resources, so they do not follow
		// the device language.
		return serviceType == RESCUE_LIVE ? "现场救援"
				: (serviceType == RESCUE_TRAILER ? "拖车救援" : "未知");
	}
	/**
	 * 获取业务类型图片
	 * 
	 * @return
	 */
	public int getBnessImgId() {
		// The same icon as getServiceTypeImgId.
		return serviceType == RESCUE_LIVE ? R.drawable.ic_task_xianchang
				: (serviceType == RESCUE_TRAILER ? R.drawable.ic_task_tuoche
						: R.drawable.ic_launcher);
	}

	/**
	 * 获取支付状态图片
	 * 
	 * @return
	 */
	public int getPayStauseImgId() {
		// Paid and free share the paid icon; unpaid, which is also the default 0, gets the unpaid
		// icon, and any other code gets the launcher icon.
		return payStatus == PAY_STATUS_NOT ? R.drawable.ic_all_task_no_pay
				: (payStatus == PAY_STATUS_HAS || payStatus == PAY_STATUS_FREE ? R.drawable.ic_all_task_pay
						: R.drawable.ic_launcher);
	}

	/**
	 * 是否是 wyk 任务
	 * 
	 * @return bool
	 */
	public boolean getIsWyk() {
		// True only for exactly 1; 0, 2 or any other value is false.
		return isWyk == 1;
	}
}
