package com.jaltalor.engine.manager;

import android.app.Activity;
import android.content.Context;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.PaymentEvent;
import com.jaltalor.event.handler.PaymentHandler;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.utils.Debug;

import java.lang.ref.SoftReference;

/**
 * Base of the payment managers. Outcomes are reported by dispatching a PaymentEvent on the
 * engine's event dispatcher, never by calling a stored handler, so a manager created inside
 * another one reaches the handler the game gave to the outer manager.
 */
public abstract class AbstractPaymentManager implements PaymentManager {

	private static final String TAG = "AbstractPaymentManager";

	protected PaymentHandler lastHandler;
	protected SoftReference<Activity> activityRef;

	/**
	 * Only the last caller's handler stays registered, so an earlier caller does not also receive
	 * this payment's events. A null handler drops the previous one and registers none.
	 */
	@Override
	public void requestPay(Activity activity, PaymentRequest request, PaymentHandler handler) {
		if (lastHandler != null) {
			EngineController.getInstance().getEventDispatcher().unregisterEventHandler(lastHandler);
			lastHandler = null;
		}
		if (handler != null) {
			EngineController.getInstance().getEventDispatcher().registerEventHandler(handler);
			lastHandler = handler;
		}
		activityRef = new SoftReference<Activity>(activity);
		EngineController.getInstance().getPaymentHelper().onPayRequested();
		doPay(request);
	}

	/**
	 * The activity given to requestPay; the engine's context when none was given or it was
	 * reclaimed (managers created inside another manager never get requestPay).
	 */
	protected Context getActivityContext() {
		return activityRef == null || activityRef.get() == null ? EngineController.getInstance().getContext() : activityRef.get();
	}

	protected abstract void doPay(PaymentRequest request);

	/**
	 * Subclass hook for a server check of a paid order; does nothing by default.
	 */
	protected void checkPurchase(String orderId) {
	}

	public abstract void notifyActivityPayResult(int resultCode, String orderId, String productId);

	protected void notifyPaySuccess(String orderId, String productId) {
		Debug.i(TAG, "notifyPaySuccess , orderId = " + orderId);
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new PaymentEvent(PaymentEvent.SUCCESS, orderId, productId));
	}

	protected void notifyPayFailed(String orderId, String productId) {
		Debug.i(TAG, "notifyPayFailed , orderId = " + orderId);
		EngineController.getInstance().getTrackManager()
				.trackEvent(new TrackManager.TrackEvent("PAY_FAILED").addParam("orderId", orderId));
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new PaymentEvent(PaymentEvent.FAILED, orderId, productId));
	}

	/**
	 * A failure before any order exists.
	 */
	protected void notifyPayFailed() {
		notifyPayFailed(null, null);
	}

	protected void notifyCancelPay(String orderId, String productId) {
		Debug.i(TAG, "notifyCancelPay , orderId = " + orderId);
		EngineController.getInstance().getTrackManager()
				.trackEvent(new TrackManager.TrackEvent("CANCEL_PAY").addParam("orderId", orderId));
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new PaymentEvent(PaymentEvent.CANCELED, orderId, productId));
	}

	protected void notifyPayProcessing(String orderId, String productId) {
		Debug.i(TAG, "notifyPayProcessing , orderId = " + orderId);
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new PaymentEvent(PaymentEvent.PROCESSING, orderId, productId));
	}

	protected void notifyUserTokenUnavailable() {
		Debug.i(TAG, "notifyUserTokenUnavailable");
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new PaymentEvent(PaymentEvent.TOKEN_UNAVAILABLE, null, null));
	}
}
