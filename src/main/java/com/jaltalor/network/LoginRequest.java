/*
 * Logs a user in with a username and password and routes the result to hooks that subclasses must
 * supply. Only the MD5 digest of the password is sent, but the plain password given to the
 * constructor is passed back to onLoginSuccess. That call also carries the user id, display name,
 * login token and three timestamps from the reply. The username comes back as either an email or a
 * phone number, chosen by isEmail.
 */
package com.jaltalor.network;

import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.Md5Utils;
import com.jaltalor.utils.TivicloudString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginRequest extends BaseRequest {

    public LoginRequest(final String username, final String password) {
        setUrl(NetworkUtil.getServerUrl() + "/api/usercenter/login");
        addParam("username", username);
        // The server receives Md5Utils.md5 of the password; the password itself is not added as a
        // parameter.
        addParam("password", Md5Utils.md5(password));
        loadingMessage = TivicloudString.network_loading_login;

        setCallback(new Response() {
            @Override
            public void onResponse(Response.Result result) {
                int ret = result.getCode();
                JSONObject data = result.getData();
                if (ret == 0) {
                    try {
                        String userId = data.getString("user_id");
                        String display_name = data.getString("display_name");
                        String token = data.getString("login_token");

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("create_at", "" + data.opt("create_at"));
                        map.put("last_login_at", "" + data.opt("last_login_at"));
                        map.put("login_at", "" + data.opt("login_at"));
                        String email = "";
                        String phone = "";
                        // Any username that isEmail rejects is treated as a phone number, so one
                        // of email and phone holds the username and the other is empty.
                        if (!isEmail(username)) {
                            phone = username;
                            email = "";
                        } else {
                            email = username;
                            phone = "";
                        }

                        onLoginSuccess(email, phone, password, userId, display_name, token, map);
                    } catch (JSONException e) {
                        // A missing user_id, display_name or login_token reports code -122 with
                        // its mapped message.
                        onLoginFailure(-122, NetworkUtil.getErrorMessage(-122));
                        Debug.w("LoginRequest", "JSONException");
                        Debug.w(e);
                    }

                } else {
                    // Only -104 gets the dedicated wrong-password text; every other code,
                    // including client codes such as -1 or 2, uses getErrorMessage.
                    String msg = "";
                    // -104: 密码错误
                    if (ret == -104) {
                        msg = TivicloudString.network_login_password_incorrect;
                    } else {
                        msg = NetworkUtil.getErrorMessage(ret);
                    }
                    onLoginFailure(ret, msg);
                    // Failures are logged as a CodedException after the hook has run.
                    Debug.e(new CodedException("LoginRequest", result.getCode()));
                }
            }
        });
    }

    protected abstract void onLoginFailure(int errorCode, String errorMsg);

    protected abstract void onLoginSuccess(String email, String phone,String password, String userId, String display_name, String token, Map<String, String> data);
}
