/*
 * Reports a numbered event to the message service without a loading indicator, and adds the active
 * user's id and token only when someone is logged in. The reply counts as success only when it
 * reaches the callback as code 6, meaning the body failed the client's standard parsing, and its
 * raw text then parses as JSON with "code" 0. Every other outcome calls onReportFailure with the
 * real code but the message for -10.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.Debug;

import org.json.JSONObject;

public abstract class ReportEventRequest extends BaseRequest {

    public ReportEventRequest(int event) {
        showLoading = false;
        setMethod("POST");
        setUrl(NetworkUtil.getMessageUrl() + "/message/api/report-event");
        addParam("platform_id", EngineController.getInstance().getPlatformId());
        addParam("event_id", event + "");
        if (EngineController.getInstance().getUserManager().getActiveUser() != null) {
            addParam("user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
            addParam("token", EngineController.getInstance().getUserManager().getActiveUser().getToken());
        }
        setCallback(new Response() {
            @Override
            public void onResponse(Response.Result result) {
                int ret = result.getCode();
                try {
                    JSONObject data = result.getData();
                    // 6: 返回内容不是标准格式，原文在data字段中
                    if (ret == 6) {
                        String json = data.getString("data");
                        data = new JSONObject(json);
                        // A reply whose "code" is non-zero falls through to failure; a missing
                        // "code", or text that is not JSON, throws and also ends in failure.
                        if (data.getInt("code") == 0) {
                            onReportSuccess(data);
                            return;
                        }
                    }

                } catch (Exception e) {
                    Debug.w(e);
                }
                onReportFailure(result.getCode(), NetworkUtil.getErrorMessage(-10));
            }
        });
    }

    /**
     * Sets inProgress directly and shows the loading text only when showLoading is true, and the
     * constructor sets showLoading to false.
     */
    @Override
    protected void markStarted() {
        inProgress = true;
        if(showLoading){
            EngineController.getInstance().showLoading(loadingMessage);
        }
    }

    protected abstract void onReportSuccess(JSONObject msg);

    protected abstract void onReportFailure(int ret, String msg);
}
