/*
 * Holds the fields of one new-task push. It has no setters and no explicit constructor, so the
 * fields are filled reflectively by Gson and read only through the getters. A field missing from
 * the JSON stays at 0 or null.
 */
package com.wyjy.nio.bean;

/**
 * 新任务推送 (消息类型 "101") 的 JSON 内容, 由 Gson 读取
 */
public class TaskModel {
	private int orderId;
	private String serviceType;
	private String servicePro;
	private int orderStatus;
	/**
	 * The user's coordinates arrive as strings, not numbers, so callers must parse them before
	 * doing any arithmetic.
	 */
	private String userlng;
	private String userlat;
	private int isWyk;
	private String beginLocal;
	private String endLocal;
	private String createTime;
	private String userName;
	private String mobile;
	private String carNum;
	private String carBrand;
	private String price;

	public int getOrderId() {
		return orderId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getServicePro() {
		return servicePro;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public String getUserlng() {
		return userlng;
	}

	public String getUserlat() {
		return userlat;
	}

	public int getIsWyk() {
		return isWyk;
	}

	public String getBeginLocal() {
		return beginLocal;
	}

	public String getEndLocal() {
		return endLocal;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUserName() {
		return userName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getCarNum() {
		return carNum;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public String getPrice() {
		return price;
	}
}
