/*
 * Registration stage. Its button trims the three inputs and validates them as email, password and
 * matching confirmation, stopping at the first failure. It then sends a RegisterRequest. On
 * success the account is saved and a LoginRequest is sent at once with the same credentials. That
 * login's success reports the user to EngineController and closes the activity. A protocol
 * checkbox enables or disables the register button. A second checkbox switches both password
 * fields between two input types. A link opens the policy page built the same way as the login
 * stage's help link.
 */
package com.jaltalor.ui.origin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.network.LoginRequest;
import com.jaltalor.network.NetworkUtil;
import com.jaltalor.network.RegisterRequest;
import com.jaltalor.ui.widget.CheckBoxField;
import com.jaltalor.ui.widget.InputField;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RegisterStage extends BaseStage {
    private InputField usernameField;
    private InputField passwordField;
    private InputField confirmField;
    private CheckBoxField protocolCheckBox;
    private CheckBoxField passwordVisibleCheckBox;
    private Button registerButton;

    @Override
    protected void clearInputs() {
        usernameField.setText("");
        passwordField.setText("");
        confirmField.setText("");
        super.clearInputs();
    }

    /**
     * Back on this stage returns to the login stage, with flip direction forward, rather than
     * leaving the flow.
     */
    @Override
    protected void onStageBack() {
        ((OriginalLoginActivity) getActivity()).showLoginStage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(TR.layout.gg_register_stage, null);
        registerButton = (Button) rootView.findViewById(TR.id.gg_btn_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = usernameField.getText().trim();
                final String password = passwordField.getText().trim();
                String passwordConfirm = confirmField.getText().trim();

                // The username field is checked as an email, because the value is sent as the
                // account's email and reused for the follow-up login.
                if (!validateEmail(username)) {
                    usernameField.showAlert();
                    return;
                }

                if (!validatePassword(password)) {
                    passwordField.showAlert();
                    return;
                }

                if (!validatePasswordConfirm(password, passwordConfirm)) {
                    confirmField.showAlert();
                    return;
                }
				// Registration and login are chained: the LoginRequest starts only inside
				// onSuccess, so a registration error never triggers a login.
				new RegisterRequest(username, password){

					@Override
					protected void onSuccess(String email, String password,
											 String userId, String loginEmail){
						// The email is passed twice to saveRegisteredAccount, in the first and
						// third positions. The loginEmail from the server is not used.
						EngineController.getInstance().saveRegisteredAccount(email,password,email);

                        // Inside this request the callback's email and password parameters shadow
                        // the registration values of the same names.
                        new LoginRequest(email, password) {

							@Override
							protected void onLoginFailure(int code, String message) {
								showError(message);
							}

							@Override
							protected void onLoginSuccess(String email,
                                                          String phone, String password, String userId,
														  String displayName, String token, Map data) {
								// The login type is set only once this chained login succeeds,
								// unlike the login stage, which sets it on click.
								EngineController.getInstance().setLoginType("email");
                                // An empty e-mail is passed in place of the one from the
                                // server.
                                EngineController.getInstance().onUserLogin("",phone, password, userId, displayName, token,data);
								finishLogin(false);

							}
						}.execute();

					}

					@Override
					protected void onError(int errorCode, String errorDesc) {
						// Registration errors surface as a toast and shake, and the inputs are
						// kept, so the user can correct and resubmit.
						showError(errorDesc);
					}

				}.execute();
            }
        });

        usernameField = new InputField(
                (EditText) rootView.findViewById(TR.id.gg_et_username),
                (ImageView) rootView.findViewById(TR.id.gg_iv_username_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_username_alert));
        passwordField = new InputField(
                (EditText) rootView.findViewById(TR.id.gg_et_password),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_alert));
        confirmField = new InputField(
                (EditText) rootView.findViewById(TR.id.gg_et_confirm_password),
                (ImageView) rootView.findViewById(TR.id.gg_iv_confirm_password_clear),
                (ImageView) rootView.findViewById(TR.id.gg_iv_confirm_password_alert));
        protocolCheckBox = new CheckBoxField(
                rootView.findViewById(TR.id.gg_checkbox_protocol_show),
                (ImageView) rootView.findViewById(TR.id.gg_iv_protocol_show));
        // The box starts checked. The listener is attached afterwards, so it reacts only to later
        // changes and the register button keeps its layout state at first.
        protocolCheckBox.setChecked(true);

        // Unchecking disables the register button and checking enables it again, so registering
        // requires the box to be ticked.
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                registerButton.setEnabled(isChecked);
            }
        });

        rootView.findViewById(TR.id.gg_tv_protocol_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // 创建Intent对象
                    Intent intent = new Intent();
                    // 设置Action
                    intent.setAction(Intent.ACTION_VIEW);
                    Map<String, String> getParmMap = new HashMap<>();

                    getParmMap.put("app_id", EngineController.getInstance().getAppId()); //应用的APPID
                    getParmMap.put("lang", EngineController.getInstance().getLanguage()); //当前语言
                    getParmMap.put("channel_id", EngineController.getInstance().getChannelId()); //当前渠道
                    getParmMap.put("udid", EngineController.getInstance().getDeviceInfo().udid);

                    // Builds the same app id, language, channel and udid payload as the login
                    // stage's help link, sent as parameter "a", but to the policy path.
                    String parmsInfo = URLEncoder.encode(NetworkUtil.encodeParams(getParmMap), "UTF-8");
                    String privacyUrl = NetworkUtil.getServerUrl() + "/privacy/gave_policy" + '?';
                    privacyUrl += "a=" + parmsInfo + "&";
                    // 设置打开网址
                    intent.setData(Uri.parse(privacyUrl));
                    // Failures are logged and leave the user on this stage.
                    startActivity(intent);
                } catch (Exception e) {
                    Debug.w("registerStage", " registerStage Open the Failure ");
                    Debug.w(e);

                }


            }
        });

        passwordVisibleCheckBox = new CheckBoxField(
                rootView.findViewById(TR.id.gg_checkbox_password_visible),
                (ImageView) rootView.findViewById(TR.id.gg_iv_password_visible)
        );

        // One toggle drives both password inputs, so the confirmation always shows or hides
        // together with the password.
        passwordVisibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int inputType;
                if (isChecked) {
                    inputType = 0x00000091;//visible input type
                    passwordField.setInputType(inputType);
                } else {
                    inputType = 0x00000081;//invisible input type
                    passwordField.setInputType(inputType);
                }
                confirmField.setInputType(inputType);
            }
        });


        return rootView;
    }
}
