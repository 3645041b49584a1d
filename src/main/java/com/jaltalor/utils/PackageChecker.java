/*
 * Looks up the application's own ApplicationInfo with metadata and only logs a failure; nothing is
 * returned to the caller.
 */
package com.jaltalor.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageChecker {
    public static void checkPackageName(Application app) {
        try {
            PackageManager manager = app.getPackageManager();
            manager.getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PackConfig", "Package Name Not Found Exception");

        }
    }
}
