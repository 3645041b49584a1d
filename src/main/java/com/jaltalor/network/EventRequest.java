/*
 * Fetches an event from the message server's get-event endpoint as a GET request with loading
 * turned off. For type 10, the active user's id and token are added when a user is logged in. A
 * reply counts as success only when the outer code is 6 and its "data" string parses as JSON whose
 * own code is 0. Every other outcome goes to onError.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.Debug;

import org.json.JSONObject;

public abstract class EventRequest extends BaseRequest {

    protected abstract void onSuccess(JSONObject jsonObject);

    protected abstract void onError(int code, String errorMessage);

    public EventRequest(final int type) {
        showLoading = false;

        setMethod("GET");

        setUrl(NetworkUtil.getMessageUrl() + "/message/api/get-event");

        addParam("platform_id", EngineController.getInstance().getPlatformId());
        addParam("type", "" + type);

        if (type == 10) {
            if (EngineController.getInstance().getUserManager().getActiveUser() != null) {
            	addParam("user_id", EngineController.getInstance().getUserManager().getActiveUser()
                        .getUserId());
                addParam("token", EngineController.getInstance().getUserManager().getActiveUser()
                        .getToken());
            }
        }

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();

                try {
                    JSONObject jsonObject = result.getData();

                    // The payload is nested: the outer code must be 6, and "data" is a string that
                    // is parsed again as JSON. For example, outer code 6 with inner code 3 falls
                    // through to onError with 6.
                    if (code == 6) {
                        JSONObject jsonData = new JSONObject(jsonObject.getString("data"));
                        if (jsonData.getInt("code") == 0) {
                            onSuccess(jsonData);
                            return;
                        }
                    }
                } catch (Exception e) {
                    Debug.w(e);
                }

                // onError gets the outer code but always the message for -10, whatever failed;
                // parse exceptions only log a warning before this.
                onError(code, NetworkUtil.getErrorMessage(-10));
            }
        });
    }

    /**
     * Overrides cancel to set the cancelled flag and dismiss the loading message only when
     * showLoading is on, which the constructor has switched off.
     */
    @Override
    public void cancel() {
        cancelled = true;

        if (showLoading) {
            EngineController.getInstance().dismissLoading(loadingMessage);
        }
    }
}
