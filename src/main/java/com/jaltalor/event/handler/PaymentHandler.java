/*
 * Maps each PaymentEvent that the dispatcher delivers to one of six abstract callbacks by its
 * result constant. Subclasses implement the callbacks and never see the private routing method.
 */
package com.jaltalor.event.handler;

import com.jaltalor.event.Handle;
import com.jaltalor.event.PaymentEvent;

/**
 * Receives the outcome of a payment, one callback per PaymentEvent code; only a success passes
 * the event on (it carries the order id).
 */
public abstract class PaymentHandler extends EventHandler {

    @Handle(PaymentEvent.class)
    private void routePaymentEvent(PaymentEvent event) {
        // A result equal to none of the six constants matches no case, so no callback runs.
        switch (event.getResult()) {
            case PaymentEvent.SUCCESS:
                onPaymentSuccess(event);
                break;
            case PaymentEvent.FAILED:
                onPaymentFailed();
                break;
            case PaymentEvent.CANCELED:
                onUserCancel();
                break;
            case PaymentEvent.SERVER_ERROR:
                onServerError();
                break;
            case PaymentEvent.PROCESSING:
                onPaymentProcessing();
                break;
            case PaymentEvent.TOKEN_UNAVAILABLE:
                onUserTokenUnavailable();
                break;
        }
    }

    /**
     * Called only for PaymentEvent.SUCCESS. The other five callbacks take no arguments, so their
     * implementations cannot read the event.
     */
    protected abstract void onPaymentSuccess(PaymentEvent paymentEvent);

    protected abstract void onPaymentFailed();

    protected abstract void onUserCancel();

    protected abstract void onServerError();

    protected abstract void onPaymentProcessing();

    protected abstract void onUserTokenUnavailable();
}
