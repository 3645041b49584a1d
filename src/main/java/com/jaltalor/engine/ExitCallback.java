/*
 * Declares two no-argument callbacks, one for a confirmed exit and one for a cancelled exit.
 */
package com.jaltalor.engine;

public interface ExitCallback {
	void onExitSuccess();

	void onExitCancel();
}
