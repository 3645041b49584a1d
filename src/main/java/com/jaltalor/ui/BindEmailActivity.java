/*
 * Collects an email, a password and its confirmation, checks them in that order, and sends a bind
 * request for the active user. Each check asks InputValidator for a message, where null means
 * valid. On failure the message is shown as a toast and only the first failing field is flagged. A
 * successful bind records the email with the engine and the user manager, then leaves through the
 * same exit as the close icon and the back key.
 */
package com.jaltalor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.network.BindEmailRequest;
import com.jaltalor.service.FloatButtonPopup;
import com.jaltalor.ui.widget.CheckBoxField;
import com.jaltalor.ui.widget.InputField;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.InputValidator;
import com.jaltalor.utils.TR;

public class BindEmailActivity extends Activity {

	private InputField emailField;
	private InputField passwordField;
	private InputField confirmPasswordField;

	/**
	 * Finishes first, then posts the float button's show onto the main thread through the engine.
	 * Any exception from showing it is only logged, so the activity still closes.
	 */
	private void closeWithFloat() {
		finish();

		EngineController.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					FloatButtonPopup.getInstance().show();
				} catch (Exception e) {
					Debug.e("show float window");
					Debug.e(e);
				}
			}
		});
	}

	/**
	 * Returns true when the validator yields no message; otherwise the message is toasted and
	 * false is returned. The two sibling checks below follow the same pattern.
	 */
	protected boolean validateEmail(String email) {
		String errorMsg = InputValidator.validateEmail(email);
		if (errorMsg != null) {
			showError(errorMsg);
			return false;
		}
		return true;
	}

	protected boolean validatePasswordMatch(String password, String confirmPassword) {
		String errorMsg = InputValidator.validateConfirmPassword(password, confirmPassword);
		if (errorMsg != null) {
			showError(errorMsg);
			return false;
		}
		return true;
	}

	protected boolean validatePassword(String password) {
		String errorMsg = InputValidator.validatePassword(password);
		if (errorMsg != null) {
			showError(errorMsg);
			return false;
		}
		return true;
	}

	protected void showError(String errorMsg) {
		EngineController.getInstance().showToast(errorMsg);
	}

	@Override
	public void onBackPressed() {
		closeWithFloat();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(TR.layout.gg_bind_email);

		findViewById(TR.id.gg_iv_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						closeWithFloat();
					}
				});

		// Each InputField pairs a text box with two image views. They are kept as fields because
		// the submit handler reads them and flags them later.
		emailField = new InputField(
				(EditText) findViewById(TR.id.gg_et_bindemail),
				(ImageView) findViewById(TR.id.gg_iv_bindemail_clear),
				(ImageView) findViewById(TR.id.gg_iv_bindemail_alert));

		passwordField = new InputField(
				(EditText) findViewById(TR.id.gg_et_password),
				(ImageView) findViewById(TR.id.gg_iv_password_clear),
				(ImageView) findViewById(TR.id.gg_iv_password_alert));

		confirmPasswordField = new InputField(
				(EditText) findViewById(TR.id.gg_et_confirm_password),
				(ImageView) findViewById(TR.id.gg_iv_confirm_password_clear),
				(ImageView) findViewById(TR.id.gg_iv_confirm_password_alert));

		new CheckBoxField(
				findViewById(TR.id.gg_checkbox_password_visible),
				(ImageView) findViewById(TR.id.gg_iv_password_visible))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// 0x81 is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (masked). 0x91 is
						// TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. Both fields switch
						// together.
						passwordField.setInputType(isChecked ? 0x00000091 : 0x00000081);
						confirmPasswordField.setInputType(isChecked ? 0x00000091 : 0x00000081);
					}
				});

		findViewById(TR.id.gg_btn_bindemail).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// All three inputs are trimmed, so leading or trailing spaces in a
						// password are dropped before validation and before being sent.
						String email = emailField.getText().trim();

						String password = passwordField.getText().trim();

						String confirmPassword = confirmPasswordField.getText().trim();

						// The else-if chain stops at the first failure. With a valid email but a
						// password that fails validation, only the password alert shows and the
						// confirmation is never compared.
						if (!validateEmail(email)) {
							emailField.showAlert();
						} else if (!validatePassword(password)) {
							passwordField.showAlert();
						} else if (!validatePasswordMatch(password, confirmPassword)) {
							confirmPasswordField.showAlert();
						} else {
							// If there is no active user, the click does nothing and no message is
							// shown.
							if (EngineController.getInstance().getUserManager().getActiveUser() != null) {
								String userId = EngineController.getInstance().getUserManager().getActiveUser().getUserId();
								String token = EngineController.getInstance().getUserManager().getActiveUser().getToken();
								new BindEmailRequest(userId, token, email, password) {
									@Override
									protected void onError(int code,
											String errorMsg) {
										showError(errorMsg);
									}

									@Override
									protected void onSuccess(String email) {

										// On success the account is marked bound under the tag
										// "email", and the stored email becomes the value the
										// request hands back, before the screen closes.
										EngineController.getInstance().onAccountBound("email");
										EngineController.getInstance().getUserManager().updateEmail(email);

										closeWithFloat();

									}
								}.execute();

							}
						}
					}
				});

	}

}
