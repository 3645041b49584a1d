package com.jaltalor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jaltalor.utils.TR;

/**
 * Asks the player to confirm leaving the game. Confirm reports onConfirm; the cancel button, the
 * back key and a touch outside report onCancel. The listener hears exactly one of the two.
 */
public class ExitDialog {

	public interface ExitDialogListener {
		void onConfirm();

		void onCancel();
	}

	/**
	 * The application's label is the title and gg_exit_message the question; the buttons use the
	 * gg_confirm and gg_cancel texts.
	 */
	public void show(Activity activity, final ExitDialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		builder.setMessage(TR.string.gg_exit_message);
		builder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirm();
			}
		});
		builder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		});
		// Back and outside touches cancel the dialog; they count as the cancel button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		builder.create().show();
	}
}
