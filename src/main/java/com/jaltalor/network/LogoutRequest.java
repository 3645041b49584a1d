/*
 * Ends a session by posting the user id and login token to the logout endpoint. The callback calls
 * onLogoutSuccess only for ret 0. Every other code, including client codes such as -1 for no
 * network, calls onLogoutFailure with the mapped message and logs a CodedException.
 */
package com.jaltalor.network;

import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TivicloudString;

public abstract class LogoutRequest extends BaseRequest {

    public LogoutRequest(final String userId, final String token) {
        setUrl(NetworkUtil.getServerUrl() + "/api/usercenter/logout");
        addParam("user_id", userId);
        addParam("login_token", token);
        loadingMessage = TivicloudString.network_loading_loading;

        setCallback(new Response() {
            @Override
            public void onResponse(Response.Result result) {
                int ret = result.getCode();
                System.out.println(ret+" code : ");
                if (ret == 0) {
                    onLogoutSuccess();
                } else {
                    onLogoutFailure(ret, NetworkUtil.getErrorMessage(ret));
                    Debug.e(new CodedException("LogoutRequest", result.getCode()));
                }
            }
        });
    }

    protected abstract void onLogoutSuccess();

    protected abstract void onLogoutFailure(int errorCode, String errorMsg);

}
