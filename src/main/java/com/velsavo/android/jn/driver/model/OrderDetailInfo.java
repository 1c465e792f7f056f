/*
 * Order detail fields for a one-off service, layered on TaskSimpleBean's service-type and
 * pay-status constants. Each field is a plain property with a getter and setter; nothing validates
 * or converts values.
 */
package com.velsavo.android.jn.driver.model;

public class OrderDetailInfo extends TaskSimpleBean {

	// （换油卡 ：一次性服务  增加 车牌号 所属 加油站  品牌  预交金额  支付方式  ）
	
	private String wykId;  //所属加油站
	private String cust_car_num;  //   车牌号
	private String bness_name2;   //所属加油站(有可能为空)
	private String brand_name;    //品牌(有可能为空)

	/**
	 * Kept as text exactly as set, so a caller doing arithmetic must parse it first and handle a
	 * null or non-numeric value.
	 */
	private String expect_price;  //预交金额
	
	private String paymentconfigname;//用户实际支付方式;
	/**
	 * Starts at 0 until set; if passed to TaskBean.getOrderStatusString, 0 lies outside the mapped
	 * 1 to 8 range and yields the unknown label.
	 */
	private int order_status; //订单状态
	/**
	 * Stored as a string with no parsing, so its format is whatever the setter received.
	 */
	private String modifydate; //订单修改时间

	public String getWykId() {
		return wykId;
	}

	public void setWykId(String wykId) {
		this.wykId = wykId;
	}

	public String getCust_car_num() {
		return cust_car_num;
	}

	public void setCust_car_num(String cust_car_num) {
		this.cust_car_num = cust_car_num;
	}

	public String getBness_name2() {
		return bness_name2;
	}

	public void setBness_name2(String bness_name2) {
		this.bness_name2 = bness_name2;
	}

	public String getBrand_name() {
		return brand_name;
	}

	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}

	public String getExpect_price() {
		return expect_price;
	}

	public void setExpect_price(String expect_price) {
		this.expect_price = expect_price;
	}

	public String getPaymentconfigname() {
		return paymentconfigname;
	}

	public void setPaymentconfigname(String paymentconfigname) {
		this.paymentconfigname = paymentconfigname;
	}

	public int getOrder_status() {
		return order_status;
	}

	public void setOrder_status(int order_status) {
		this.order_status = order_status;
	}

	public String getModifydate() {
		return modifydate;
	}

	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}

}
