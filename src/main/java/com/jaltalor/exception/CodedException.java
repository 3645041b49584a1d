/*
 * Checked exception; its two-argument form appends NetworkUtil's message for the code after " : ",
 * not the code itself.
 */
package com.jaltalor.exception;

import com.jaltalor.network.NetworkUtil;

public class CodedException extends Exception {
	public CodedException() {
		super();
	}

	public CodedException(String detailMessage) {
		super(detailMessage);
	}

	public CodedException(String detailMessage, int errorCode) {
		super(detailMessage + " : " + NetworkUtil.getErrorMessage(errorCode));
	}
}
