package com.jaltalor.engine.controller;

import com.jaltalor.engine.manager.EventDispatcher;
import com.jaltalor.event.Handle;
import com.jaltalor.event.PaymentEvent;
import com.jaltalor.event.exevent.ActivityPayResultEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.utils.Debug;

/**
 * Settles a payment whose pay screen closed without a result. A payment is pending from
 * PaymentManager.requestPay until a PaymentEvent is dispatched; UniformPaymentManagerImpl stays
 * busy and the game's handler hears nothing until then. When a pay activity is destroyed while a
 * payment is still pending, the close counts as a cancel, reported the way PayActivity reports a
 * close without result: an ActivityPayResultEvent with code 2 and no order.
 */
public class PaymentHelper {

	private static final String TAG = "PaymentHelper";
	private static final int PAY_RESULT_CANCELED = 2;

	private volatile boolean payPending = false;

	public PaymentHelper(EventDispatcher eventDispatcher) {
		eventDispatcher.registerEventHandler(new EventHandler() {
			@Handle(PaymentEvent.class)
			private void onPayment(PaymentEvent event) {
				payPending = false;
			}
		});
	}

	/**
	 * Called by AbstractPaymentManager.requestPay before the payment starts.
	 */
	public void onPayRequested() {
		payPending = true;
	}

	/**
	 * Called from the onDestroy of PayActivity and WebPaymentActivity.
	 */
	public void onPayActivityDestroyed() {
		if (payPending) {
			Debug.i(TAG, "pay activity closed without a result, report cancel");
			payPending = false;
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityPayResultEvent(PAY_RESULT_CANCELED, null, null));
		}
	}
}
