/*
 * Fetches the account profile for a user id and login token from get_user_info with showLoading
 * turned off. On code 0 seven string fields are read from the data and passed to onUserInfo in its
 * own parameter order. A non-zero code is mapped to a message and logged.
 */
package com.jaltalor.network;

import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserInfoRequest extends BaseRequest {
	protected abstract void onUserInfo( String name, String mobile, String udid, String uid,
			String email, String createdTime, String thirdParty);

	protected abstract void onError(int code, String errorMessage);

	public UserInfoRequest(String userId, String loginToken) {
		setUrl(NetworkUtil.getServerUrl() + "/api/usercenter/get_user_info");
		addParam("user_id", userId);
		addParam("login_token", loginToken);
		showLoading = false;
		setCallback(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject jsonObject = result.getData();
						
				if (code == 0) {
					// Every field is read with getString, so one missing key skips onUserInfo
					// and reports onError with code -122.
					try{
						String mobile = jsonObject.getString("mobile");
						String udid = jsonObject.getString("device_id");
						// Reads and callback order differ: social_provider is passed last as
						// thirdParty, username first as name, device_id as udid and create_at as
						// createdTime.
						String social_provider = jsonObject.getString("social_provider");
						String name = jsonObject.getString("username");
						String uid = jsonObject.getString("user_id");
						String email = jsonObject.getString("email");
						String createdTime=jsonObject.getString("create_at");
						onUserInfo(name, mobile, udid, uid, email,createdTime,social_provider);
					} catch (JSONException e) {
						onError(-122, NetworkUtil.getErrorMessage(-122));
						Debug.w("UserInfoRequest", "JSONException");
						Debug.w(e);
					}
				} else {
					// Only -117 and -107 have fixed messages; other codes use NetworkUtil's text,
					// and every code is logged after the switch.
					switch (code) {
					
					case -117: // 该邮箱已被绑定                    
                        onError(code, TivicloudString.network_email_has_been_bound);
                        break;                    
					case -107: //用户名已存在
						onError(code, TivicloudString.network_register_username_exists);
						break;
					default:                    
						onError(code, NetworkUtil.getErrorMessage(code));
						break;
					}
					Debug.e(new CodedException("UserInfoRequest", code));
				}
			}
		});
	}
}
