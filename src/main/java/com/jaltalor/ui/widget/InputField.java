package com.jaltalor.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * An input box with its two icons: the clear icon shows while there is text and empties the box
 * when tapped; the alert icon marks the input as rejected until the text is changed.
 */
public class InputField {

	private final EditText input;
	private final ImageView clearButton;
	private final ImageView alertIcon;

	public InputField(EditText input, ImageView clearButton, ImageView alertIcon) {
		this.input = input;
		this.clearButton = clearButton;
		this.alertIcon = alertIcon;

		alertIcon.setVisibility(View.GONE);
		updateClearButton();

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputField.this.input.setText("");
				InputField.this.input.requestFocus();
			}
		});

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit answers the alert, so it is hidden until the next failed check.
				InputField.this.alertIcon.setVisibility(View.GONE);
				updateClearButton();
			}
		});
	}

	private void updateClearButton() {
		clearButton.setVisibility(input.getText().length() > 0 ? View.VISIBLE : View.GONE);
	}

	public String getText() {
		return input.getText().toString();
	}

	public void setText(String text) {
		input.setText(text);
		// The cursor goes after the new text, e.g. after a name picked from the history.
		input.setSelection(input.getText().length());
	}

	/**
	 * Marks the input as rejected and moves the focus to it.
	 */
	public void showAlert() {
		alertIcon.setVisibility(View.VISIBLE);
		input.requestFocus();
	}

	/**
	 * Switches between masked and visible text (0x81 / 0x91), keeping the cursor at the end.
	 */
	public void setInputType(int inputType) {
		input.setInputType(inputType);
		input.setSelection(input.getText().length());
	}
}
