/*
 * Holds a payment code and maps it to a label; any code other than 0, 1 or 2, including the
 * default -1, reads as unknown.
 */
package com.velsavo.android.jn.driver.model;

public class UserPayment {

	// 0未支付 1微信支付 2 现金支付
	private int payment = -1;

	public int getPayment() {
		return payment;
	}

	public void setPayment(int payment) {
		this.payment = payment;
	}
	
	public String getPaymentString(){
		return payment == 0 ? "未支付" : (payment == 1 ? "微信支付" : (payment == 2 ? "现金支付" : "未知"));
	}
}
