/*
 * Binds an email and password to an existing user through the server's guest_bind_email endpoint,
 * sending the user id and login token with them. The response callback maps result codes onto the
 * subclass's abstract hooks. Code 0 calls onSuccess with the email captured at construction. Every
 * other code calls onError with a message chosen by code.
 */
package com.jaltalor.network;

import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

public abstract class BindEmailRequest extends BaseRequest {
	protected abstract void onSuccess(String loginEmail);

	protected abstract void onError(int code, String errorMessage);

	/**
	 * email is final so the anonymous callback can hand it back to onSuccess; the server's reply
	 * is not read for it.
	 */
	public BindEmailRequest(String userId, String loginToken, final String email, String password) {
		setUrl(NetworkUtil.getServerUrl() + "/api/usercenter/guest_bind_email");

		addParam("user_id", userId);
		addParam("email", email);
		addParam("password", password);
		addParam("login_token", loginToken);

		setCallback(new Response() {
			@Override
			public void onResponse(Result result) {
				// Only code 0 returns early; each error branch breaks out to the Debug.e call
				// after the switch, so failures are logged and successes are not.
				switch (result.getCode()) {
				case 0:
					onSuccess(email);
					return;
				case -116: // 邮箱格式不正确        
					onError(result.getCode(), TivicloudString.email_format_incorrect); 
                    break;                   
			    case -117: // 该邮箱已被绑定                    
                	onError(result.getCode(), TivicloudString.network_email_has_been_bound);
                    break;                   
				case -104:                    
					onError(result.getCode(), TivicloudString.network_login_password_incorrect);
				break;                   
				default:                    
					onError(result.getCode(), NetworkUtil.getErrorMessage(result.getCode()));
					break;                                       
				}
				Debug.e(new CodedException("BindEmailRequest", result.getCode()));
			}
		});
	}
}
