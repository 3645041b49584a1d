/*
 * The URL helpers read EngineController.devEnvironment on each call, so changing that flag affects
 * only requests built afterwards. getErrorMessage covers both server codes and the client codes
 * that NetworkClientURLConnectionImpl produces. encodeParams nests a URL-encoded JSON of the
 * parameters, together with its signature, inside a second JSON object, then encrypts that object
 * and Base64-encodes it.
 */
package com.jaltalor.network;

import android.util.Base64;

import com.jaltalor.engine.controller.AppConfig;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;
import com.utils.EncryptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络层的辅助方法：
 * 服务器地址、错误码对应的提示信息、请求参数的签名和加密
 * */
public class NetworkUtil {

    public static String getServerUrl() {
        return (EngineController.devEnvironment? "https://dev." : "https://service.") + AppConfig.host;
    }
    
    public static String getUcenterUrl(){
    	// Only dev mode builds this URL from AppConfig.host; release returns a fixed host.
    	return EngineController.devEnvironment? "https://dev." + AppConfig.host : "https://ucenter.vendor.example";
    }
    
    public static String getMessageUrl(){
    	return (EngineController.devEnvironment ? "http://message." : "http://message.") + AppConfig.host;
    }

    /**
     * Codes without a case get the generic unknown-error text with the number appended; for
     * example, -122, 4 or 6 gives that text followed by " : " and the code, while code 5 gets the
     * generic text alone.
     */
    public static String getErrorMessage(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case -5:
                errorMessage = TivicloudString.network_parameter_error;
                break;
            case -6:
                errorMessage = TivicloudString.network_invalid_app;
                break;
            case -103:
                errorMessage = TivicloudString.network_account_does_not_exist;
                break;
            case -10:
                errorMessage = TivicloudString.network_error_handling;
                break;
            case -1:
            	errorMessage = TivicloudString.network_not_available;
            	break;
            case 2:
            	errorMessage = TivicloudString.network_timed_out;
            	break;
            case -210:
            	errorMessage = TivicloudString.network_information_already_exists;
            	break;
            case -211:
            	errorMessage = TivicloudString.network_invalid_information_submitted;
            	break;
            case -212:
            	errorMessage = TivicloudString.network_information_not_stored;
            	break;
            case -213:
                errorMessage = TivicloudString.network_anti_addiction_error;
                break;
            case -124:
                errorMessage = TivicloudString.error_guest_pay_refused;
                break;
            case 5:
                errorMessage = TivicloudString.network_unknown_error;
                break;
            default:
                errorMessage = TivicloudString.network_unknown_error + " : " + errorCode;
                break;
        }
        return errorMessage;
    }
    
    /**
     * 请求参数转为json并签名后，经java native aes加密及Base64编码返回。
     * @param maps
     * @return
     */
    public static String encodeParams(Map<String, String> maps) {
		// Adds "testing"="1" to the caller's own map when logging or dev mode is on, so the map
		// passed in is changed.
		if (AppConfig.loggingEnabled || EngineController.devEnvironment) {
			maps.put("testing", "1");
		}
		try {
			JSONObject paramsJson = new JSONObject(maps);
			Debug.d("params : " + paramsJson.toString());
			String encodedParams = URLEncoder.encode(paramsJson.toString(), "UTF-8");
			// The sign covers the URL-encoded JSON followed by the engine's sign key, and that
			// same encoded string is what goes into "data".
			String sign = EncryptUtil.encryptString(encodedParams + EngineController.getInstance().getSignKey());
			JSONObject jo = new JSONObject();
			try {
				jo.put("sign", sign);
				jo.put("data", encodedParams);
			} catch (JSONException e) {
				Debug.w("NetworkUtil", "JSONException");
				Debug.w(e);
			}
			byte[] encrypted = EncryptUtil.nativeAES(jo.toString());
			// The outer {"sign","data"} JSON is AES-encrypted natively, then Base64-encoded with
			// DEFAULT flags, which adds line breaks to long output.
			byte[] base64 = Base64.encode(encrypted, Base64.DEFAULT);

			return new String(base64, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Debug.w("NetworkUtil", "UnsupportedEncodingException");
			Debug.w(e);
		}
		// Null is returned only when an encoding step throws UnsupportedEncodingException.
		return null;
	}
}
