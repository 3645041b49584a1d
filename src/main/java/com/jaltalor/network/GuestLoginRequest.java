/*
 * Asks the user center to register a guest account and turns the reply into calls to hooks that
 * subclasses must supply. No parameters are added; the constructor only sets the URL and the
 * callback. On ret 0 it reads the user id, login token, display name and new-user flag from the
 * reply's data object, and passes them to onGuestLoginSuccess with three timestamp fields; on any
 * other code, onGuestLoginFailure gets the code and the server's "msg" if there is one.
 */
package com.jaltalor.network;

import com.jaltalor.utils.Debug;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GuestLoginRequest extends BaseRequest {

    public GuestLoginRequest(){
        setUrl(NetworkUtil.getServerUrl() + "/api/usercenter/register_guest");

        setCallback(new Response() {
            @Override
            public void onResponse(Response.Result result) {
                int ret = result.getCode();
                JSONObject data = result.getData();
                if (ret == 0) {
                    try {
                        String userId = data.getString("user_id");
                        String token = data.getString("login_token");
                        String userName = data.getString("display_name");
                        // Only a flag value of 2 marks a new user; for example, 1 or 0 gives
                        // false.
                        int flag = data.getInt("is_new_user");
                        boolean isNewUser = flag == 2;
                        Map<String,String> map = new HashMap<String,String>();
                        // opt returns null for a missing key, and concatenating it stores the text
                        // "null" instead of throwing.
                        map.put("create_at",""+data.opt("create_at"));
                        map.put("last_login_at",""+data.opt("last_login_at"));
                        map.put("login_at",""+data.opt("login_at"));
                        onGuestLoginSuccess(userId, token,userName, map, isNewUser);
                    } catch (JSONException e) {
                        // A missing required key reports code -122 with its mapped message, not
                        // the server's own code.
                        onGuestLoginFailure(-122, NetworkUtil.getErrorMessage(-122));
                        Debug.w("GuestLoginRequest", "JSONException");
                        Debug.w(e);
                    }
                } else {
                    // msg stays null when data is null, as it is for client codes such as -1 or 4,
                    // or when the reply has no "msg" key.
                    String msg = null;
                    if (data != null && data.has("msg")){
                        try {
                            msg  = data.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    onGuestLoginFailure(ret, msg);
                }
            }
        });
    }

    protected abstract void onGuestLoginSuccess(String userId, String token, String username, Map<String,String> data, boolean isNewUser);
    protected abstract void onGuestLoginFailure(int ret, String msg);
}
