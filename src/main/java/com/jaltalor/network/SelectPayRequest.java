/*
 * Asks the pay service which payment page to use for an order, sending app, channel, user, order,
 * language and host-package details. Success means the reply was not JSON: when the client reports
 * code 6, the raw reply text is passed to onSelectSuccess as a URL string. Any other code,
 * including 0 from a JSON reply, goes to onSelectFailure with the mapped message and is logged.
 */
package com.jaltalor.network;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelectPayRequest extends BaseRequest {

	public SelectPayRequest(Activity activity, String userId, String orderId) {

		String packageVersion = null;

		setUrl(NetworkUtil.getServerUrl() + "/mobile/pay/select");

		String packageName = null;
		// If getPackageInfo fails, packageName is already set but packageVersion stays null, and
		// the client later sends the null as an empty string.
		try {
			packageName = activity.getApplicationContext().getApplicationInfo().packageName;
			packageVersion = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Debug.e(e);
		}

		addParam("app_id", EngineController.getInstance().getAppId());
		addParam("channel_id", EngineController.getInstance().getChannelId());
		addParam("user_id", userId);
		addParam("sevenga_order_id", orderId);
		addParam("package_name", packageName);
		addParam("package_version", packageVersion);
		addParam("lang", EngineController.getInstance().getLanguage());

		loadingMessage = TivicloudString.network_loading_login;

		setCallback(new Response() {
			@Override
			public void onResponse(Response.Result result) {
				int ret = result.getCode();
				JSONObject data = result.getData();

				// 6: 返回内容不是json，原文在data字段中
				if (ret == 6) {
					try {
						String url = data.getString("data");
						onSelectSuccess(url);
					} catch (JSONException e) {
						// A missing "data" key is only logged; neither hook runs, so the caller
						// receives no result.
						Debug.w("SelectRequest", "JSONException");
						Debug.w(e);
					}
				} else {

					// Client codes such as -1 for no network or 2 for a timeout also arrive here,
					// with their mapped text.
					onSelectFailure(ret, NetworkUtil.getErrorMessage(ret));
					Debug.e(new CodedException("SelectRequest", ret));
				}
			}
		});

	}

	protected abstract void onSelectSuccess(String urlString);

	protected abstract void onSelectFailure(int errorCode, String errorMsg);

}
