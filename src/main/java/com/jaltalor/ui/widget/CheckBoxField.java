package com.jaltalor.ui.widget;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

/**
 * A check box with the icon beside it: tapping the icon toggles the box too, and the icon is
 * selected while the box is checked. Changes are passed on to the listener set here.
 */
public class CheckBoxField {

	private final CompoundButton checkBox;
	private final ImageView icon;
	private CompoundButton.OnCheckedChangeListener listener;

	public CheckBoxField(View checkBox, ImageView icon) {
		this.checkBox = (CompoundButton) checkBox;
		this.icon = icon;

		icon.setSelected(this.checkBox.isChecked());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBoxField.this.checkBox.toggle();
			}
		});

		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CheckBoxField.this.icon.setSelected(isChecked);
				if (listener != null) {
					listener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});
	}

	/**
	 * Before a listener is set this only changes the box and the icon.
	 */
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.listener = listener;
	}
}
