/*
 * Reports a status change for an order to the Google billing endpoint, without a loading
 * indicator. Caller options are added after the order id and status but before the user, app,
 * channel and udid parameters, so a matching option key replaces the first two and is itself
 * replaced by the rest. The callback maps ret 0 to onUpdateSuccess, and every other code to
 * onUpdateFailure with its mapped message.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.User;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

import java.util.Map;

public abstract class UpdateGoogleOrderRequest extends BaseRequest {

    public UpdateGoogleOrderRequest(String orderId, int status, Map<String,String> options) {
        setUrl(NetworkUtil.getServerUrl() + "/api/googlebill/update_google_order");

        addParam("sevenga_order_id", orderId);
        addParam("status",""+status);

        if (options!=null){
            // A null options map adds nothing, and null values in it are later sent as empty
            // strings.
            for (Map.Entry<String,String> entry : options.entrySet()){
                addParam(entry.getKey(), entry.getValue());
            }
        }

        showLoading = false;
        User user = EngineController.getInstance().getUserManager().getActiveUser();
        // With no active user, "-1" is sent as user_id.
        addParam("user_id", user == null ? "-1" : user.getUserId());
        addParam("app_id", EngineController.getInstance().getAppId());
        addParam("channel_id", EngineController.getInstance().getChannelId());
        addParam("udid", EngineController.getInstance().getDeviceInfo().udid);

        loadingMessage = TivicloudString.network_loading_pay;

        setCallback(new Response() {
            @Override
            public void onResponse(Response.Result result) {
                int ret = result.getCode();
                if (ret == 0) {
                    onUpdateSuccess();
                } else {
                    onUpdateFailure(ret, NetworkUtil.getErrorMessage(ret));
                    Debug.e(new CodedException("NewUpdateOrderRequest", ret));
                }
            }
        });
    }

    protected abstract void onUpdateSuccess();

    protected abstract void onUpdateFailure(int errorCode, String errorMsg);
}
