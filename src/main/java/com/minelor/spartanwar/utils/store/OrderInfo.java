/*
 * Carries one order as plain fields with no checks; any field may stay null or false until set.
 * The closed and succeeded flags and both dates have setters only, so they are read back solely
 * through toString.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.consts.PaymentChannel;

/**
 * One row of the order table.
 */
public class OrderInfo {
	private String orderId;
	private String itemId;
	private String userName;
	/**
	 * Holds the enum itself, not its stored int.
	 */
	private PaymentChannel paymentChannel;
	private String itemName;
	private String serialNum;
	/**
	 * Both booleans default to false until set.
	 */
	private boolean isClosed;
	private String closeDate;
	private boolean isSucceeded;
	private String createDate;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}

	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public void setSucceeded(boolean isSucceeded) {
		this.isSucceeded = isSucceeded;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/**
	 * Prints all ten fields, including those without getters; null fields appear as "null", for
	 * example OrderInfo[orderId=null, ...] on a fresh object.
	 */
	@Override
	public String toString() {
		return String.format("OrderInfo[orderId=%s, itemId=%s, userName=%s, paymentChannel=%s, itemName=%s, "
				+ "serialNum=%s, isClosed=%s, closeDate=%s, isSucceeded=%s, createDate=%s]", orderId, itemId, userName,
				paymentChannel, itemName, serialNum, isClosed, closeDate, isSucceeded, createDate);
	}
}
