/*
 * Main sign-in stage. It builds a layout chosen by two AppConfig flags and wires email, guest,
 * Google and Facebook login, plus a fast-registration switch and a help link. Email login trims
 * and validates both fields, then sends a LoginRequest. Its success callback hands the session to
 * EngineController and closes the activity through finishLogin(false), as the guest and
 * third-party paths also do. A dropdown popup backed by UsernameHistoryAdapter lists usernames
 * from EngineController's login history. Picking one fills the username field. Deleting one
 * removes it from the stored history and from the list shared with the popup.
 */
package com.jaltalor.ui.origin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.impl.UserManagerImpl;
import com.jaltalor.entity.User;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.network.GuestLoginRequest;
import com.jaltalor.network.LoginRequest;
import com.jaltalor.network.NetworkUtil;
import com.jaltalor.service.FloatButtonPopup;
import com.jaltalor.ui.BindEmailActivity;
import com.jaltalor.ui.widget.InputField;
import com.jaltalor.utils.AppConfig;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginStage extends BaseStage {
    private View rootView;
    private InputField usernameField;
    private InputField passwordField;
    private ImageView usernameHistoryButton;
    private FrameLayout usernameHistoryLayout;

    /**
     * Both are built lazily on the first history click and reused after that. onDestroy nulls
     * them, so a recreated view builds a fresh popup.
     */
    private UsernameHistoryAdapter historyAdapter;
    private PopupWindow usernamePopup;

    /**
     * The usernames list is only read on the first call, because later calls reuse the existing
     * adapter, which still holds the same list reference.
     */
    private void showUsernameHistory(ArrayList<String> usernames) {
        if (usernamePopup == null) {
            View contentView = getActivity().getLayoutInflater().inflate(TR.layout.gg_username_history_popwindow, null);
            historyAdapter = new UsernameHistoryAdapter(usernames);
            ListView listView = (ListView) contentView.findViewById(TR.id.gg_lv_usernames);
            listView.setAdapter(historyAdapter);
            View usernameBox = rootView.findViewById(TR.id.gg_box_username);
            // The popup is sized to the username box's current width. This relies on the box
            // having been laid out, which is true by the time a user can click the history button.
            int popWidth = usernameBox.getWidth();
            usernamePopup = new PopupWindow(contentView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            usernamePopup.setOutsideTouchable(true);
            usernamePopup.setBackgroundDrawable(null);

            // Restores the collapsed arrow icon that the history click listener swapped to the
            // expanded one, whether the popup closes by an outside touch or a pick.
            usernamePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rootView.findViewById(TR.id.gg_iv_username_history).setBackgroundResource(TR.drawable.gg_btn_username_history_close);
                }
            });
        }
        usernamePopup.showAsDropDown(rootView.findViewById(TR.id.gg_box_username));
    }

    /**
     * Stops at the first failing check: username first, then password. Each failure shows the
     * toast and shake from BaseStage and also marks the offending field.
     */
    private void submitLogin() {
        final String username = usernameField.getText().trim();
        final String password = passwordField.getText().trim();

        if (!validateAccount(username)) {
            usernameField.showAlert();
            return;
        }

        if (!validatePassword(password)) {
            passwordField.showAlert();
            return;
        }

        LoginRequest request = new LoginRequest(username, password) {
            @Override
            protected void onLoginFailure(int code, String message) {
                showError(message);
            }

            @Override
            protected void onLoginSuccess(String email, String phone, String password, String userId, String displayName, String token, Map data) {
                EngineController.getInstance().onUserLogin(email, phone, password, userId, displayName, token, data);
                // No login event is dispatched here because onUserLogin has already recorded the
                // user.
                finishLogin(false);
            }
        };
        request.execute();
    }

    /**
     * Called only from a history row click, which happens while the popup exists and is showing.
     */
    private void dismissUsernameHistory() {
        usernamePopup.dismiss();
    }

    private void guestLogin() {
        GuestLoginRequest request = new GuestLoginRequest() {
            @Override
            protected void onGuestLoginFailure(int code, String message) {
                showError(message);
            }

            @Override
            protected void onGuestLoginSuccess(final String userId, final String token, final String displayName, Map<String, String> data, boolean isNewUser) {
                // New guests have the account saved first and skip the email-binding
                // prompt.
                if (isNewUser) {
                    EngineController.getInstance().saveAccount(userId, displayName, null, null);
                    EngineController.getInstance().onGuestLogin(userId, token, displayName, data);
                    finishLogin(false);
                } else {
                    EngineController.getInstance().onGuestLogin(userId, token, displayName, data);
                    finishLogin(false);
                    // guests may be asked to bind an email right after logging in
                    if (AppConfig.getGuestBindEmail() == 1) {
                        // Hiding the float button goes through runOnMainThread, and any failure
                        // there is only logged, so BindEmailActivity still starts.
                        EngineController.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FloatButtonPopup.getInstance().hide();
                                } catch (Exception e) {
                                    Debug.e("hide float window");
                                    Debug.e(e);
                                }
                            }
                        });
                        Intent intent = new Intent(EngineController.getInstance().getContext(), BindEmailActivity.class);
                        EngineController.getInstance().getContext().startActivity(intent);
                    }
                }

            }
        };
        request.execute();
    }

    @Override
    protected void clearInputs() {
        usernameField.setText("");
        passwordField.setText("");
    }

    @Override
    protected void onStageBack() {
        // Backing out of the login stage leaves the whole flow, with notify true so listeners
        // learn that no user signed in.
        finishLogin(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int loginStageLayout;

        // The two flags give four layouts. For example, FB closed and guest open selects
        // gg_login_hidden_fb_stage. Both open selects the full gg_login_stage.
        if (AppConfig.getCloseFbUserRegister() && AppConfig.getCloseGuestRegister()) {
            loginStageLayout = TR.layout.gg_login_hidden_fb_guest_stage;
        } else if (AppConfig.getCloseFbUserRegister() && !AppConfig.getCloseGuestRegister()) {
            loginStageLayout = TR.layout.gg_login_hidden_fb_stage;
        } else if (!AppConfig.getCloseFbUserRegister() && AppConfig.getCloseGuestRegister()) {
            loginStageLayout = TR.layout.gg_login_hidden_guest_stage;
        } else {
            loginStageLayout = TR.layout.gg_login_stage;
        }

        rootView = inflater.inflate(loginStageLayout, null);


        // Every id below is dereferenced without a null check, so whichever of the four layouts is
        // chosen must contain all of these views.
        rootView.findViewById(TR.id.gg_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EngineController.getInstance().setLoginType("email");
                submitLogin();
            }
        });

        rootView.findViewById(TR.id.gg_btn_guest_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EngineController.getInstance().setLoginType("guest");
                guestLogin();
            }
        });
        //google login
        rootView.findViewById(TR.id.gg_btn_google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EngineController.getInstance().setLoginType("google");
                    // A new handler is registered on each click. It closes the stage when the
                    // user-login event reports success. Failure and cancel are ignored, leaving
                    // the user on this stage.
                    EngineController.getInstance().getEventDispatcher().registerEventHandler(new UserLoginHandler() {
                        @Override
                        protected void onLoginSuccess(User user) {
                            finishLogin(false);
                        }

                        @Override
                        protected void onTPLoginFailed(String message) {

                        }

                        @Override
                        protected void onUserCancel() {

                        }

                        @Override
                        protected void onLoginFailed() {

                        }
                    });
                    ((UserManagerImpl) TivicloudPlatform.getInstance().getUserManager()).getGoogleSignInHelper().startSignIn(getActivity());

                } catch (Exception e) {
                    // Any exception from starting Google sign-in is only logged, so a tap then
                    // simply does nothing.
                    Debug.w("LoginStage", "google login");
                    Debug.w(e);
                }

            }
        });
        //facebook login
        LoginButton facebookLoginButton = (LoginButton) rootView.findViewById(TR.id.gg_btn_facebook_login);


        // Facebook's own button starts the sign-in. This listener only sets the login type and
        // registers the handler that closes the stage on success.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EngineController.getInstance().setLoginType("facebook");
                EngineController.getInstance().getEventDispatcher().registerEventHandler(new UserLoginHandler() {
                    @Override
                    protected void onLoginSuccess(User user) {
                        finishLogin(false);
                    }

                    @Override
                    protected void onTPLoginFailed(String message) {

                    }

                    @Override
                    protected void onUserCancel() {

                    }

                    @Override
                    protected void onLoginFailed() {

                    }
                });
            }
        });
        ((UserManagerImpl) TivicloudPlatform.getInstance().getUserManager()).getFacebookSignInHelper().bindLoginButton(facebookLoginButton);


        // Switches to the register stage with a forward flip through the host activity.
        rootView.findViewById(TR.id.gg_btn_fast_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OriginalLoginActivity) getActivity()).showRegisterStage();
            }
        });

        rootView.findViewById(TR.id.gg_btn_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 创建Intent对象
                    Intent intent = new Intent();
                    // 设置Action
                    intent.setAction(Intent.ACTION_VIEW);
                    // The help page receives app id, language, channel id and device udid.
                    // NetworkUtil.encodeParams packs them into one string, which is URL-encoded as
                    // UTF-8 and sent as the single query parameter "a".
                    Map<String, String> getParmMap = new HashMap<>();

                    getParmMap.put("app_id", EngineController.getInstance().getAppId()); //应用的APPID
                    getParmMap.put("lang", EngineController.getInstance().getLanguage()); //当前语言
                    getParmMap.put("channel_id", EngineController.getInstance().getChannelId()); //当前渠道
                    getParmMap.put("udid", EngineController.getInstance().getDeviceInfo().udid);

                    String parmsInfo = URLEncoder.encode(NetworkUtil.encodeParams(getParmMap), "UTF-8");
                    String helpUrl = NetworkUtil.getServerUrl() + "/privacy/gave_help" + '?';
                    helpUrl += "a=" + parmsInfo + "&";
                    // 设置打开网址
                    intent.setData(Uri.parse(helpUrl));
                    // Opens the URL in an external viewer. If any step fails, including the lack
                    // of an app to handle it, the exception is logged and nothing opens.
                    startActivity(intent);
                } catch (Exception e) {
                    Debug.w("LoginStage", "LoginStage Open the Failure ");
                    Debug.w(e);
                }


            }
        });


        usernameHistoryButton = (ImageView) rootView.findViewById(TR.id.gg_iv_username_history);

        // The same list object later backs the popup adapter, so deletions made in the popup are
        // visible through this captured reference too.
        final ArrayList<String> history = EngineController.getInstance().getLoginHistory().getUsernames();
        usernameHistoryLayout = (FrameLayout) rootView.findViewById(TR.id.gg_fl_username_history);
        // With an empty history the dropdown trigger is removed from the layout altogether.
        if (history.size() > 0) {
            usernameHistoryLayout.setVisibility(View.VISIBLE);

            usernameHistoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    usernameHistoryButton.setBackgroundResource(TR.drawable.gg_btn_username_history_expand);
                    showUsernameHistory(history);
                }
            });
        } else {
            usernameHistoryLayout.setVisibility(View.GONE);
        }

        // The fields are created after the listeners, but before any click can reach submitLogin
        // or a history pick.
        usernameField = new InputField(
                (EditText) rootView.findViewById(TR.id.gg_et_username),
                (ImageView) rootView.findViewById(TR.id.gg_iv_username_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_username_alert));

        passwordField = new InputField(
                (EditText) rootView.findViewById(TR.id.gg_et_password),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_alert));

        return rootView;
    }

    @Override
    public void onDestroy() {
        Debug.i("LoginStage", "onDestroy");
        // Dropping these forces showUsernameHistory to rebuild the popup against the new rootView
        // after a recreate.
        historyAdapter = null;
        usernamePopup = null;

        super.onDestroy();

    }

    @Override
    public void onDetach() {
        Debug.i("LoginStage", "onDetach");
        super.onDetach();
    }

    private class UsernameHistoryAdapter extends BaseAdapter {
        /**
         * The initial empty list is replaced by the constructor, which keeps the caller's list
         * reference rather than a copy.
         */
        private ArrayList<String> usernames = new ArrayList<String>();

        public UsernameHistoryAdapter(ArrayList<String> history) {
            this.usernames = history;
        }

        @Override
        public int getCount() {
            return usernames.size();
        }

        @Override
        public Object getItem(int position) {
            return usernames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag. Both click listeners are set again on
         * every bind, so each one captures the position currently shown.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(TR.layout.gg_username_history_listview_item, null);
                viewHolder.usernameText = (TextView) convertView.findViewById(TR.id.gg_tv_username);
                viewHolder.clearButton = (ImageView) convertView.findViewById(TR.id.gg_iv_name_clear);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }

            viewHolder.usernameText.setText(usernames.get(position));

            viewHolder.usernameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the username field with the chosen name and closes the popup. The
                    // password field is left as it is.
                    usernameField.setText(usernames.get(position));
                    dismissUsernameHistory();
                }
            });

            viewHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the name from persistent login history first, then from the shared
                    // in-memory list, and then refreshes the list. Deleting "bob" at position 1 of
                    // [ann, bob, cy] leaves [ann, cy] with two rows.
                    EngineController.getInstance().getLoginHistory().removeUsername(usernames.get(position));
                    usernames.remove(position);
                    historyAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }


        class ViewHolder {
            TextView usernameText;
            ImageView clearButton;
        }
    }


}
