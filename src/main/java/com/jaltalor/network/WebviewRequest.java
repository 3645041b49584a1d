/*
 * Requests the product list for a store page from a caller-given URL, sending account, app,
 * device, orientation and game server fields with action set to requestProducts. Success here is
 * code 6, not 0: the callback reads the data object's "data" value and hands it as text to
 * onProducts. Any other code goes to onError and is logged. A missing "data" key reports -122.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.exception.CodedException;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebviewRequest extends BaseRequest {
    protected abstract void onProducts(String jsonString);
    protected abstract void onError(int code, String errorMessage);

    public WebviewRequest(String url, PaymentManager.PaymentRequest params) {
        setUrl(url);
        
        // User id and token are added only when a user is active, so the request can also be built
        // before login.
        if (EngineController.getInstance().getUserManager().getActiveUser() != null) {
        	addParam("user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
            addParam("login_token", EngineController.getInstance().getUserManager().getActiveUser().getToken());
        }
        addParam("app_id", EngineController.getInstance().getAppId());
        addParam("lang", EngineController.getInstance().getLanguage());
        addParam("channel_id", EngineController.getInstance().getChannelId());
        addParam("udid", EngineController.getInstance().getDeviceInfo().udid);
        // An orientation of 0 is sent as "2"; any other value is sent as its own number, so 1
        // becomes "1".
        String orientationValue = (EngineController.getInstance().getScreenOrientation() == 0 ? "2" : ""
				+ EngineController.getInstance().getScreenOrientation());
		addParam("orientation", orientationValue);
		
        // 以下为商品请求需要的参数
        addParam("game_server_id", params.getServerId());
        addParam("game_server_name", params.getServerName());
        addParam("game_user_id", params.getGameUserId());
        addParam("game_user_name", params.getGameUsername());

		addParam("action", "requestProducts");
        // game_extra is sent only when present.
        if (params.getGameExtra()!= null) {
        	addParam("game_extra", params.getGameExtra());
        }


        // The loading text reuses the login message.
        loadingMessage = TivicloudString.network_loading_login;

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject jsonObject = result.getData();
                if (code == 6) {
                    try {
                    	 // onProducts receives the value as a string, and parsing it is left to
                    	 // the subclass.
                    	 String jsonString = jsonObject.getString("data");
                    	 onProducts(jsonString);
                    } catch (JSONException e) {
                        onError(-122, NetworkUtil.getErrorMessage(-122));
                        Debug.w("WebviewRequest", "JSONException");
                        Debug.w(e);
                    }
                } else {
                	onError(code, NetworkUtil.getErrorMessage(code));
                	Debug.e(new CodedException("WebviewRequest", code));
                }
            }
        });
    }
}
