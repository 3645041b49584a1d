/*
 * Holds mutable static settings read elsewhere in the engine, including the list of storage
 * permissions that PermissionHelper checks and requests at runtime.
 */
package com.jaltalor.engine.controller;

import android.Manifest;

public class AppConfig {
	public static String host = "platform.example";

 	public static String serverIp = "203.0.113.10";
	public static boolean loggingEnabled = true;
	public static boolean sandboxMode;

	public static boolean autoRequestPermissions = true;
	// Storage permissions checked and requested at runtime
	public static String[] storagePermissions =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
}
