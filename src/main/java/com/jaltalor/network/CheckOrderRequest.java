/*
 * Asks the server's check_order endpoint about an order for the active user, with any
 * caller-supplied params added as extra form fields. Code 0 passes the response data object to
 * onSuccess. Any other code goes to onError with NetworkUtil's message and is logged as a
 * CodedException.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import java.util.Map;

import org.json.JSONObject;

public abstract class CheckOrderRequest extends BaseRequest {
	protected abstract void onSuccess(JSONObject extraData);
	
	protected abstract void onError(int code, String errorMessage);
	
	public CheckOrderRequest(String orderId, Map<String, String> params) {
		setUrl(NetworkUtil.getServerUrl() + "/api/pay/check_order");
		// The active user must be set before construction, since its id and token are read from it
		// directly.
		String userId = EngineController.getInstance().getUserManager().getActiveUser()
				.getUserId();
		String loginToken = EngineController.getInstance().getUserManager().getActiveUser()
				.getToken();
		addParam("order_id", orderId);
		// A null params map is allowed and simply adds nothing beyond order_id, user_id and
		// login_token.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				addParam(entry.getKey(), entry.getValue());
			}
		}
		addParam("user_id", userId);
		addParam("login_token", loginToken);
		// Loading display is turned off for this check, although the pay loading text is still
		// stored on the request.
		showLoading = false;
		loadingMessage = TivicloudString.network_loading_pay;
		setCallback(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject jsonData = result.getData();
				if (code == 0) {
					onSuccess(jsonData);
				} else {
					onError(code, NetworkUtil.getErrorMessage(code));
					Debug.e(new CodedException("CheckOrderRequest", code));
				}
			}
		});
	}
	
}
