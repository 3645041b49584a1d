package com.jaltalor.entity;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.PreferencesUtil;

/**
 * Keeps orders where the trackers look them up: in the default preferences under the order id.
 */
public class OrderRepository {

	private static OrderRepository instance;

	public static synchronized OrderRepository getInstance() {
		if (instance == null) {
			instance = new OrderRepository();
		}
		return instance;
	}

	/**
	 * Replaces any order stored under the same id.
	 */
	public void saveOrder(Order order) {
		PreferencesUtil.putObject(EngineController.getInstance().getApplicationContext(), order.getOrderId(), order);
	}
}
