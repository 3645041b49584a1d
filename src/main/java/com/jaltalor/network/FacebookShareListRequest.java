/*
 * Builds a request for the active user's share list for one game character and server, and passes
 * the reply to hooks that subclasses must supply. The constructor reads the host app's package
 * name and version, fills the form parameters and installs a callback. Success here means the
 * reply was not JSON: the client reports it as ret 6 with the raw reply text under "data", and
 * that text is handed to onShareListSuccess as a string.
 */
package com.jaltalor.network;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.ShareInfo;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import org.json.JSONObject;

public abstract class FacebookShareListRequest extends BaseRequest {

	public FacebookShareListRequest(Activity activity, ShareInfo shareInfo, String tab) {

		String packageName = null;
		String packageVersion = null;

		// getPackageInfo is the call that can fail, so packageName may already be set while
		// packageVersion stays null; the client later sends a null value as an empty string.
		try {
			packageName = activity.getApplicationContext().getApplicationInfo().packageName;
			packageVersion = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.e(e);
		}
		setUrl(NetworkUtil.getServerUrl() + "/api/fbshare/get_share_list");
		// Needs a logged-in user, because the active user's id and token are read here without a
		// null check.
		addParam("user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
		addParam("login_token", EngineController.getInstance().getUserManager().getActiveUser().getToken());
		addParam("game_user_id", shareInfo.getGameUserId());
		addParam("game_user_name", shareInfo.getGameUsername());
		addParam("game_server_id", shareInfo.getServerId());
		addParam("game_server_name", shareInfo.getServerName());
		addParam("game_extra", shareInfo.getGameExtra());
		addParam("idfa", "");
		addParam("package_name", packageName);
		addParam("package_version", packageVersion);
		// tab must not be null; an empty tab is sent as "0", and any other value is sent as given.
		addParam("tab", tab.equals("") ? "0" : tab);

		loadingMessage = TivicloudString.network_loading_login;

		setCallback(new Response() {
			@Override
			public void onResponse(Response.Result result) {
				int ret = result.getCode();
				JSONObject data = result.getData();
				
				// 6: 返回内容不是json，原文在data字段中
				if (ret == 6) {
					// A missing "data" key, or an exception thrown inside onShareListSuccess, is
					// only logged, so neither hook runs and the caller gets no result.
					try {
						String json = data.getString("data");
						onShareListSuccess(json);
					} catch (Exception e) {
						Debug.w("FacebookShareListRequest", "JSONException");
						Debug.w(e);
					}
				} else {
					// Every code other than 6 lands here, including 0 from a well-formed JSON
					// reply, along with client codes such as -1 or 2.
					onShareListFailure(ret, NetworkUtil.getErrorMessage(ret));
					Debug.e(new CodedException("FacebookShareListRequest", ret));
				}
			}
		});
	}

	protected abstract void onShareListSuccess(String json);

	protected abstract void onShareListFailure(int errorCode, String errorMsg);

}
