/*
 * Logs in with a third-party access token through the googlelogin endpoint, using the same
 * parameters, success parsing and error mapping as FacebookLoginRequest. On code 0 the callback
 * reads user id, display name, login token and is_new_user, takes provider name and uid from the
 * optional extra_data, and gathers three timestamps into a map for onLoginSuccess. A missing
 * required field reports the message for -122. Any other code reports NetworkUtil's message for it
 * and is logged.
 */
package com.jaltalor.network;

import android.util.Log;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleLoginRequest extends BaseRequest {

	protected abstract void onLoginSuccess(String userId ,
					String displayName, String loginToken,
					String thirdPartyProvider, String thirdPartyUid,
					Map<String, String> moreInfo, boolean isNewUser);

	protected abstract void onError(String errorMessage);

	public GoogleLoginRequest(String tp_name, String access_token,
			Map<String, String> extraData) {

		setUrl(NetworkUtil.getServerUrl() + "/api/tpuser/googlelogin");
		addParam("tp_name", tp_name);
		addParam("app_id", EngineController.getInstance().getAppId());
		addParam("lang", EngineController.getInstance().getLanguage());
		addParam("access_token", access_token);
		// The caller's extra map is serialized to JSON only when one is given.
		if (extraData !=null){
			addParam("extra_data", new JSONObject(extraData).toString());
		}
		addParam("channel_id", EngineController.getInstance().getChannelId());
		addParam("udid", EngineController.getInstance().getDeviceInfo().udid);

		loadingMessage = TivicloudString.network_loading_login;
		setCallback(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject jsonData = result.getData();
				if (code == 0) {
					// success
					try {
						// Any of these four getters throws JSONException when its key is missing,
						// so onLoginSuccess is skipped and onError gets the -122 message.
						String userId = jsonData.getString("user_id");
						String displayName = jsonData.getString("display_name");
						String loginToken = jsonData.getString("login_token");
						int isNewUser = jsonData.getInt("is_new_user");
						JSONObject extraData = jsonData.optJSONObject("extra_data");
						String thirdPartyProvider = null;   
						String thirdPartyUid = null; 
						
						if (extraData != null) {
							// A null fallback keeps both values null when extra_data lacks the
							// keys.
							thirdPartyProvider = extraData.optString("tp_name", null);
							thirdPartyUid = extraData.optString("tp_uid", null);
						}
						// Prints provider and uid at error level under the tag "Apps" on each
						// parsed success, including "null null" when extra_data is absent.
						Log.e("Apps", thirdPartyProvider+" "+thirdPartyUid);
						Map<String, String> moreInfo = new HashMap<String, String>();
						// Missing timestamps become the string "null" because opt's null is
						// concatenated with "".
						moreInfo.put("create_at",
								"" + jsonData.opt("create_at"));
						moreInfo.put("last_login_at",
								"" + jsonData.opt("last_login_at"));
						moreInfo.put("login_at", "" + jsonData.opt("login_at"));
						// isNewUser == 2 is the only value treated as a new account.
						onLoginSuccess(userId, displayName, loginToken, thirdPartyProvider,
								thirdPartyUid, moreInfo, isNewUser == 2);
					} catch (JSONException e) {
						onError(NetworkUtil.getErrorMessage(-122));
						Debug.w("GoogleLoginRequest", "JSONException");
						Debug.w(e);
					}
				} else {
					// Only the message reaches the subclass; the numeric code is used just for the
					// lookup and the log.
					onError(NetworkUtil.getErrorMessage(code));
					Debug.e(new CodedException("GoogleLoginRequest",
							result.getCode()));
				}
			}
		});
	}

}
