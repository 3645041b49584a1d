package com.jaltalor.event;

/**
 * Result of a payment for one order and product. The ids may be null when the order was never
 * created.
 */
public class PaymentEvent extends Event {

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int CANCELED = 2;
    public static final int SERVER_ERROR = 3;
    public static final int PROCESSING = 4;
    public static final int TOKEN_UNAVAILABLE = 5;

    private final int result;
    private final String orderId;
    private final String productId;

    public PaymentEvent(int result, String orderId, String productId) {
        this.result = result;
        this.orderId = orderId;
        this.productId = productId;
    }

    public int getResult() {
        return result;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
