package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent by the pay activities when they end: result code 0 OK, 1 failed, 2 cancelled,
 * 4 processing (any other code counts as a failure), with the order and product concerned.
 */
public class ActivityPayResultEvent extends Event {

    private final int resultCode;
    private final String orderId;
    private final String productId;

    public ActivityPayResultEvent(int resultCode, String orderId, String productId) {
        this.resultCode = resultCode;
        this.orderId = orderId;
        this.productId = productId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
