/*
 * Holds one order: the fields the game asked for, copied by the request constructor, plus the
 * order id, pay way, type, pay sum and times that the server supplies through setters. It is
 * Serializable so the whole object can be stored and read back. The two date getters derive
 * readable strings from the integer second fields through formatSeconds. Fields the server has not
 * yet set stay at null or 0.
 */
package com.jaltalor.entity;

import com.jaltalor.manager.PaymentManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A platform order as the trackers report it. createdAt and updatedAt are server times in seconds;
 * the date getters format them as "yyyy-MM-dd HH:mm:ss" in the default time zone.
 */
public class Order implements Serializable {
	/**
	 * Version of the serialized form; changing it makes copies written under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String orderId;
	private String payWay;
	private int paymentType;
	/**
	 * paySum is the server's figure, kept apart from amount, the float the game requested, so the
	 * two can differ.
	 */
	private double paySum;
	private float amount;
	private String currency;
	private int count;
	private String productId;
	private String productName;
	private String productDescription;
	private String serverId;
	private String serverName;
	private String gameUserId;
	private String gameUsername;
	/**
	 * Stays 0 until set, so getCreatedDate then formats the epoch start in the default time zone.
	 */
	private int createdAt;
	private int updatedAt;

	/**
	 * Leaves every field at its default, null for strings and 0 for numbers.
	 */
	public Order() {
	}

	/**
	 * Copies what the game asked for; the order id, pay way, type, pay sum and times come from the
	 * server later.
	 */
	public Order(PaymentManager.PaymentRequest request) {
		this.productId = request.getProductId();
		this.productName = request.getProductName();
		this.productDescription = request.getProductDescription();
		this.amount = request.getAmount();
		this.currency = request.getCurrency();
		this.count = request.getCount();
		this.serverId = request.getServerId();
		this.serverName = request.getServerName();
		this.gameUserId = request.getGameUserId();
		this.gameUsername = request.getGameUsername();
	}

	/**
	 * A new formatter per call is used because SimpleDateFormat is not thread-safe, and Locale.US
	 * keeps digits ASCII on any device.
	 */
	private static String formatSeconds(int seconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The 1000L widens to long before multiplying: 1,700,000,000 seconds times an int 1000
		// would overflow, while as long it gives 1,700,000,000,000 ms.
		return sdf.format(new Date(seconds * 1000L));
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPayWay() {
		return payWay;
	}

	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public double getPaySum() {
		return paySum;
	}

	public void setPaySum(double paySum) {
		this.paySum = paySum;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getGameUserId() {
		return gameUserId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public String getGameUsername() {
		return gameUsername;
	}

	public void setGameUsername(String gameUsername) {
		this.gameUsername = gameUsername;
	}

	public int getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(int createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatedDate() {
		return formatSeconds(createdAt);
	}

	public int getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(int updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getUpdatedDate() {
		return formatSeconds(updatedAt);
	}
}
