/*
 * Links a Facebook access token to a user account through the bindfacebook endpoint, adding app,
 * channel and device identifiers taken from the EngineController singleton. On reply, code 0
 * passes the same access_token given at construction to onSuccess. Any other code goes to onError
 * with a message picked for -116, -117 or -104, or else from NetworkUtil.getErrorMessage. Neither
 * outcome is logged here.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.TivicloudString;

import java.util.Map;

import org.json.JSONObject;

public abstract class BindFacebookRequest extends BaseRequest {
	protected abstract void onSuccess(String access_token);
	
	protected abstract void onError(int code, String errorMessage);
	
	public BindFacebookRequest(String ucuid, String loginToken,Map<String, String> extraData,final String access_token) {
		setUrl(NetworkUtil.getServerUrl() + "/api/tpuser/bindfacebook");
		
		addParam("app_id", EngineController.getInstance().getAppId());
		addParam("channel_id", EngineController.getInstance().getChannelId());
        
		addParam("user_id", ucuid);
		addParam("login_token", loginToken);
		// The caller's map is serialized into a single JSON string sent under extra_data.
		addParam("extra_data", new JSONObject(extraData).toString());
		addParam("access_token", access_token);
		addParam("udid", EngineController.getInstance().getDeviceInfo().udid);
		setCallback(new Response() {
			@Override
			public void onResponse(Result result) {
				// Success uses break rather than return, which is harmless here because nothing
				// follows the switch.
				switch (result.getCode()) {
				case 0:
					onSuccess(access_token);
					break;                 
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
			}
		});
	}
}
