/*
 * Registers a new account by email and password at register_email. On code 0 it reads user_id from
 * the data and calls onSuccess with the email passed twice, as username and as loginEmail, along
 * with the password given at construction. Non-zero codes get fixed TivicloudString messages for
 * five codes and NetworkUtil's text otherwise, then are logged.
 */
package com.jaltalor.network;

import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterRequest extends BaseRequest {
    protected abstract void onSuccess(String username, String pwd, String userId, String loginEmail);

    protected abstract void onError(int code, String errorMessage);

    public RegisterRequest(final String email, final String password) {
        setUrl(NetworkUtil.getServerUrl() + "/api/usercenter/register_email");

        addParam("email", email);
        addParam("password", password);

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject jsonObject = result.getData();
                
                if (code == 0) {
                    try {
                        // If user_id is missing, only warnings are logged and neither onSuccess
                        // nor onError is called.
                        String userId = jsonObject.getString("user_id");
                        // The password handed back is the one given to the constructor, not a
                        // value read from the server.
                        onSuccess(email, password, userId, email);
                    } catch (JSONException e) {
                        Debug.w("RegisterRequest", "JSONException");
                        Debug.w(e);
                    }
                } else {
                	// -100, -101, -107, -116 and -117 get fixed strings; any other code, for
                	// example -104, falls to NetworkUtil.getErrorMessage.
                	switch (code) {
					case -100:
						onError(code, TivicloudString.username_format_incorrect);
						break;
					case -101:
						onError(code, TivicloudString.password_format_incorrect);
						break;
					case -107:
						onError(code, TivicloudString.username_exists);
						break;
					case -116: // 邮箱格式不正确        
						onError(result.getCode(), TivicloudString.email_format_incorrect); 
	                    break;                   
				    case -117: // 该邮箱已被绑定                    
	                	onError(result.getCode(), TivicloudString.network_email_has_been_bound);
	                    break;
					default:
						onError(code, NetworkUtil.getErrorMessage(code));
						break;
					}
                	Debug.e(new CodedException("RegisterRequest", code));
                }
            }
        });
    }
}
