/*
 * Toolbar manager whose show, hide and release do nothing; it only keeps the given context in the
 * inherited activityRef and passes account-event registration to the parent class.
 */
package com.jaltalor.engine.manager.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.jaltalor.engine.manager.AbstractToolBarManager;
import com.jaltalor.event.handler.AccountEventHandler;

import java.lang.ref.SoftReference;

public final class  ToolBarManagerImpl extends AbstractToolBarManager {

	@SuppressLint("NewApi")
	public ToolBarManagerImpl(Context context) {
		// The cast throws ClassCastException unless the context is an Activity.
		activityRef=new SoftReference<Activity>((Activity)context);
	}

	@Override
	public void hide() {

	}

	@Override
	public void show() {


	}

	@Override
	public void registerAccountEvent(final Activity activity, final AccountEventHandler listener) {
		super.registerAccountEvent(activity, listener);
	}

	@Override
	public void release() {

	}

}
