package com.jaltalor.entity;

import java.io.Serializable;

/**
 * One balance of the game role, e.g. ("1", "diamond", "120"). The amount is kept as the game sent
 * it.
 */
public class BalaceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String amount;

	public BalaceInfo(String id, String name, String amount) {
		this.id = id;
		this.name = name;
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}
}
