/*
 * Checks a web payment's order on the server and records it locally. checkPurchase sends a
 * CheckOrderRequest; on success it builds an Order of pay type 3 from the response fields and
 * saves it in OrderRepository. It then tracks FINISH_ORDER when the status is 100 or more, and
 * CHECK_FAILED otherwise. doPay and notifyActivityPayResult do nothing, so this manager starts no
 * payment itself.
 */
package com.jaltalor.engine.manager.impl;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.AbstractPaymentManager;
import com.jaltalor.entity.Order;
import com.jaltalor.entity.OrderRepository;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.network.CheckOrderRequest;
import com.jaltalor.utils.Debug;

import org.json.JSONObject;

public class WebPaymentManagerImpl extends AbstractPaymentManager {
	private final int TYPE_WEB = 3;

	public WebPaymentManagerImpl() {
		super();

	}

	@Override
	protected void checkPurchase(final String orderId) {
		new CheckOrderRequest(orderId,null) {
			@Override
			protected void onError(int errorCode, String errorMessage) {
				// A server error is only logged; no tracking event or notification follows.
				Debug.w("WebPaymentManagerImpl", "checkPurchase : failed to checkPurchase " + errorCode + " , " + errorMessage);
			}

			@Override
			protected void onSuccess(JSONObject result) {
				try {
					Debug.i("WebPaymentManagerImpl", "onCheckOrderSuccess");
					Order order = new Order();
					order.setOrderId(orderId);
					order.setPayWay(result.optString("payment_type"));
					order.setPaymentType(TYPE_WEB);
					order.setPaySum(result.optDouble("paysum"));
					// Each parse call throws on a missing or non-numeric field, and the catch then
					// tracks CHECK_FAILED; since saving comes after these parses, nothing is saved
					// in that case.
					order.setCreatedAt(Integer.parseInt(result.optString("create_at")));
					order.setUpdatedAt(Integer.parseInt(result.optString("update_at")));
					order.setAmount(Float.parseFloat(result.optString("amount")));
					order.setProductId(result.optString("product_id"));
					order.setProductName(result.optString("product_name"));
					order.setProductDescription(result.optString("product_description"));
					order.setCurrency(result.optString("currency"));
					order.setCount(Integer.parseInt(result.optString("count")));
					order.setOrderId(orderId);
					order.setCreatedAt(Integer.parseInt(result.optString("create_at")));
					order.setUpdatedAt(Integer.parseInt(result.optString("update_at")));
					OrderRepository.getInstance().saveOrder(order);
					// Status "100" tracks FINISH_ORDER and "99" tracks CHECK_FAILED. A status that
					// fails to parse throws after the order is saved, so the order is kept but
					// CHECK_FAILED is tracked.
					int orderStatus = Integer.valueOf(result.optString("status"));
					if (orderStatus >= 100) {
						order.setUpdatedAt(Integer.valueOf(result.optString("update_at")));
						EngineController.getInstance().getTrackManager()
								.trackEvent(new TrackManager.TrackEvent("FINISH_ORDER")
										.addParam("orderId", orderId)
								);
					}
					else {
						EngineController.getInstance().getTrackManager()
								.trackEvent(new TrackManager.TrackEvent("CHECK_FAILED")
										.addParam("orderId", orderId)
								);						
					}
				} catch (Exception e) {
					Debug.w("WebPaymentManagerImpl", "checkPurchase throw exception");
					Debug.w(e);
					EngineController.getInstance().getTrackManager()
							.trackEvent(new TrackManager.TrackEvent("CHECK_FAILED")
									.addParam("orderId", orderId)
							);					
				}
			}
		}.execute();
	}
	
	@Override
	protected void doPay(final PaymentManager.PaymentRequest request) {

	}

	@Override
	public void notifyActivityPayResult(int resultCode,
			String orderId, String productId) {
		
	}

}
