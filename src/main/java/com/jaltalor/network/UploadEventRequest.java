/*
 * Uploads an event of a given type and data to upload_event for the active user. The event is
 * tagged with game account and server fields from a ShareInfo and with this app's package name and
 * version. Every response code is first logged at error level. Code 0 then calls onSuccess with no
 * payload, and other codes call onError with NetworkUtil's message and are logged again as a
 * CodedException.
 */
package com.jaltalor.network;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.ShareInfo;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

public abstract class UploadEventRequest extends BaseRequest {
	protected abstract void onSuccess();

	protected abstract void onError(int code, String errorMessage);

	public UploadEventRequest(Activity activity,ShareInfo shareInfo,String type,String data) {
		
		// Both start null. packageName is assigned before the version lookup, so if that lookup
		// throws, the name may be set while the version stays null, and the request is still
		// built.
		String packageName = null;
		String packageVersion = null;
		try {
			packageName=activity.getApplicationContext().getApplicationInfo().packageName;
			packageVersion = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.e(e);
		}

		setUrl(NetworkUtil.getServerUrl() + "/api/fbshare/upload_event");

		// Requires an active user, whose id and token are read with no null check.
		addParam("user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
		addParam("login_token", EngineController.getInstance().getUserManager().getActiveUser().getToken());
		addParam("game_user_id", shareInfo.getGameUserId());
		addParam("game_user_name", shareInfo.getGameUsername());
		addParam("game_server_id", shareInfo.getServerId());
		addParam("game_server_name", shareInfo.getServerName());
		// idfa is always sent as an empty string.
		addParam("idfa", "");
		addParam("package_name", packageName);
		addParam("package_version", packageVersion);
		
		addParam("upload_type", type);
		addParam("upload_data", data);
		// The same game extra value is sent under both extra_data and game_extra.
		addParam("extra_data", shareInfo.getGameExtra());
		addParam("game_extra", shareInfo.getGameExtra());
		
		// The loading text reuses the login message.
		loadingMessage = TivicloudString.network_loading_login;

		setCallback(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				// Logs every response code before success or failure is decided.
				Debug.e("resultData", "JavascriptInterface " + " code=" + code);
				if (code == 0) {					
					onSuccess();					
				} else {
					onError(result.getCode(), NetworkUtil.getErrorMessage(result.getCode()));										
					Debug.e(new CodedException("UploadEventRequest", code));
				}
			}
		});
	}
}
