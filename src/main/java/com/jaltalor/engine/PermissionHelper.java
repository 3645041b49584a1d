/*
 * Runs the runtime check for the storage permissions listed in AppConfig and reports the outcome
 * through one static ExitCallback. checkPermissions refills the shared pendingPermissions list. On
 * API 23 and above it asks the system for any missing entries with request code 1000; otherwise it
 * reports success at once. A request's outcome reaches the listener only when
 * onRequestPermissionsResult is called with the grant results.
 */
package com.jaltalor.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jaltalor.engine.controller.AppConfig;

import java.util.ArrayList;

public class PermissionHelper
{
    /**
     * Static, so one callback serves every caller; while it is null, both outcomes are dropped
     * silently.
     */
    public static ExitCallback listener;

	protected static ArrayList<String> pendingPermissions = new ArrayList<String>();

	/**
	 * The context is cast to Activity, so any other Context type throws ClassCastException here.
	 */
	@SuppressLint("NewApi")
	private static void requestMissingPermissions(int requestCode, Context context)
	{
		((Activity)context).requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), requestCode);
	}

	/**
	 * requestCode is not checked, so results from any request are judged as this helper's.
	 */
	public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, Context context)
	{
        boolean permissionsAccepted = grantResults.length > 0;
		// Every result must be granted. An empty grantResults array (an interrupted request)
		// counts as a cancel.
		for (int i = 0; i < grantResults.length; i++)
		{
            permissionsAccepted = (permissionsAccepted && grantResults[i] == PackageManager.PERMISSION_GRANTED);
		}
        if (listener!=null)
        {
            if (permissionsAccepted)
            {
                listener.onExitSuccess();
            }
            else
            {
                listener.onExitCancel();
            }
        }
	}

	@SuppressLint("NewApi")
	public static void checkPermissions(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final int permissionResult = findMissingPermissions(context);
			switch (permissionResult)
			{
				case 2:
				case 0:
					requestMissingPermissions(1000, context);
					return;
				case 1:
					break;
			}
		}

		/* System Api < M || All permissions granted */
        if (listener==null) return;
        listener.onExitSuccess();
	}

	// Returns 2 when some permissions are missing, 1 when all are granted
	@SuppressLint("NewApi")
	private static int findMissingPermissions(Context context)
	{
		// Cleared first so that entries from an earlier check are not requested again.
		pendingPermissions.clear();
		for (String permission : AppConfig.storagePermissions)
		{
			if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
			{
				pendingPermissions.add(permission);
			}
		}

		if (pendingPermissions != null && pendingPermissions.size() > 0)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}
}
