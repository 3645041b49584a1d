/*
 * Collects a snapshot of device, network, screen, carrier and app-version details into public
 * String fields when constructed, then hands them out as maps. The constructor runs init, which
 * fills the fields and resolves a persistent identifier through generateDeviceNudid. It then
 * either starts an asynchronous advertising-ID lookup or notifies EngineController right away;
 * each path ends in onSystemInfoReady. The identifier is kept in a dot-prefixed file on external
 * storage and in SharedPreferences, and a stored copy is reused before a new random UUID is made.
 */
package com.jaltalor.engine.controller;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.NetUtils;
import com.jaltalor.utils.NotProguard;
import com.jaltalor.utils.TivicloudString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SystemInfo implements NotProguard {
	private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
	private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
	/**
	 * Used both as the SharedPreferences file name and as the key inside that file.
	 */
	private static final String SP_GAVEGAME_UUID = "gavegameUUID";
	/**
	 * Appended to "." plus the app ID to form the external file name; the writer and the reader
	 * build the same path from it, so both must change together.
	 */
	private static final String GAVEGAME_UUID_SUFFIX = "_gavegameUUID";
	private static final int CONTEXT_MODE = Context.MODE_PRIVATE;

	public String os_name;
	public String os_version;
	public String os_lang;

	public String mac;
	/**
	 * Set by generateDeviceNudid from a stored or newly generated identifier.
	 */
	public String udid;
	public String ip;

	/**
	 * Filled on the main thread by the advertising-ID task; it is null until that task finishes,
	 * and also null if the lookup fails or Play services are unavailable.
	 */
	public String advertising_id;

	public String model;
	public String brand;
	public String manufacturer;
	public String android_id;
	public String device_serial;

	public String mobile_operator; // SimOperatorName
	public String carrier; // NetworkOperatorName
	public String country; // SimCountryIso

	public String connection_type;

	/**
	 * Formatted as height, width and densityDpi joined by "x"; for example, a 1080 by 1920
	 * portrait screen at 480 dpi gives "1920x1080x480".
	 */
	public String screen_resolution;

	/**
	 * versionName and versionCode joined by an underscore, e.g. "1.2.0_15"; app_versioncode holds
	 * the code alone.
	 */
	public String app_version;
	public String app_versioncode;

	public SystemInfo(Context context) {
		init(context);
	}

    /**
     * Writes the identifier to the dot-prefixed file at the root of external storage, creating the
     * root directory if it is missing; IOExceptions are printed and swallowed.
     */
    private void WriteToExternalStorage(String udid) {
		String dirName = new StringBuilder().append(android.os.Environment.getExternalStorageDirectory()).toString();
		File dir = new File(dirName);
		if (!dir.exists())
			dir.mkdir();

		String path = new StringBuilder().append(dirName).append("/").append(".").append(TivicloudPlatform.getAppID()).append(GAVEGAME_UUID_SUFFIX).toString();
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(udid.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * commit writes synchronously, so the value is stored before init moves on to the
     * advertising-ID step.
     */
    private void WriteToInternalStorage(Context context, String udid) {
		SharedPreferences settings = context.getSharedPreferences(SP_GAVEGAME_UUID, CONTEXT_MODE);
		settings.edit().putString(SP_GAVEGAME_UUID, udid).commit();
	}

    /**
     * Only WRITE_EXTERNAL_STORAGE is tested, not every entry of AppConfig.storagePermissions;
     * generateDeviceNudid uses the result to decide whether the external file is read and written.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkExternalStoragePermission(Context context)
    {
        // Stays PERMISSION_GRANTED below API 23, so older versions count as granted.
        int perm = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            perm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        Debug.i("Permission","Permission="+"sssss"+(perm==PackageManager.PERMISSION_GRANTED));
        Debug.i("Permission","perm="+perm+"++Permission="+AppConfig.storagePermissions[0]);
        Debug.i("Permission","Permission="+AppConfig.storagePermissions[0]);

        return perm==PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Queried on each call rather than read from connection_type, so getSimpleSystemInfo reports
	 * the network active at that moment, or "NO_NETWORK".
	 */
	private String getConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) EngineController
				.getInstance().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? "NO_NETWORK" : info.getTypeName();
	}

	/**
	 * Reads the first row of the attribution provider. It returns an empty string when the cursor
	 * is null or has no rows, and it closes the cursor on both paths.
	 */
	private String getFacebookAttributionId() {
		ContentResolver contentResolver = EngineController.getInstance().getContext()
				.getContentResolver();
		String columns[] = { ATTRIBUTION_ID_COLUMN_NAME };
		Cursor cursor = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI,
				columns, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME);
			String attributionId = cursor.getString(columnIndex);
			cursor.close();
			return attributionId;
		} else {
			if (cursor != null)
				cursor.close();
			return "";
		}
	}

	/**
	 * Returns the first non-loopback address, in interface enumeration order, that
	 * NetUtils.isValidIpAddress accepts; returns "UNKNOWN_IP" when none passes or enumeration
	 * throws SocketException.
	 */
	private String getLocalIpAddress() {
		try {
			List<NetworkInterface> nis = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface ni : nis) {
				List<InetAddress> ias = Collections.list(ni.getInetAddresses());
				for (InetAddress ia : ias) {
					if (!ia.isLoopbackAddress()) {
						String ip = ia.getHostAddress();
						if (NetUtils.isValidIpAddress(ip))
							return ip;
					}
				}
			}
		} catch (SocketException e) {
			Debug.w("SystemInfo", "LocalIpAddress error");
			Debug.w(e);
		}
		return "UNKNOWN_IP";
	}

	/**
	 * Reads back the file written by WriteToExternalStorage; returns null when the file cannot be
	 * opened, which generateDeviceNudid treats as no stored identifier.
	 */
	private String getToExternalStorage() {
        FileInputStream inputStream;
		String result = null;
		try {
			String dirName = new StringBuilder().append(Environment.getExternalStorageDirectory()).toString();
			String path = new StringBuilder().append(dirName).append("/").append(".").append(TivicloudPlatform.getAppID()).append(GAVEGAME_UUID_SUFFIX).toString();
			Debug.d("Permission", "getSaveExternalStage  dirName = " + path);
			inputStream = new FileInputStream(path);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			// The buffer is sized from available(), which for a local file is the remaining byte
			// count; for a UUID string bytes and chars match, so 36 bytes give 36 chars.
			char[] input = new char[inputStream.available()];
			inputStreamReader.read(input);
			inputStreamReader.close();
			inputStream.close();
			result = new String(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Debug.d("Permission", "getSaveExternalStage  result = " + result);
		return result;
	}

	/**
	 * Null when no identifier has been stored yet.
	 */
	private String getToInternalStorage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SP_GAVEGAME_UUID, CONTEXT_MODE);
		return settings.getString(SP_GAVEGAME_UUID, null);
	}


	/**
	 * Each system-service block catches NullPointerException on its own, so a missing service
	 * leaves only its own fields null and the later steps still run.
	 */
	private void init(Context context) {
		try {
			WifiManager wifiMan = (WifiManager) context
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			mac = wifiInf.getMacAddress();
		} catch (NullPointerException e) {
			Debug.w(e);
		}
		DisplayMetrics metrics = new DisplayMetrics();

		os_name = "Android";
		os_version = Build.VERSION.RELEASE;
		os_lang = Locale.getDefault().getLanguage();
		ip = getLocalIpAddress();

		brand = Build.BRAND;
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		android_id = Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);

		// Build.SERIAL exists from API 9; older versions get the fixed placeholder.
		if (VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			device_serial = Build.SERIAL;
		} else {
			device_serial = "NO_SERIAL";
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			connection_type = info == null ? "NO_NETWORK" : info.getTypeName();

		} catch (NullPointerException e) {
			Debug.w("networkInfo NullPointerException ");
		}

		try {
			WindowManager manager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(metrics);
			screen_resolution = new StringBuilder()
					.append(manager.getDefaultDisplay().getHeight()).append("x")
					.append(manager.getDefaultDisplay().getWidth()).append("x")
					.append(metrics.densityDpi).toString();
		} catch (NullPointerException e) {
			Debug.w("WindowManager NullPointerException");
		}

		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mobile_operator = manager.getSimOperatorName();
            carrier = manager.getNetworkOperatorName();
            country = manager.getSimCountryIso();
		} catch (NullPointerException e) {
			Debug.w("TelephonyManager NullPointerException");
		}

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getApplicationInfo().packageName, 0);
            app_version = pInfo.versionName + "_" + pInfo.versionCode;
            app_versioncode = "" + pInfo.versionCode;
		} catch (NameNotFoundException e) {
			Debug.w("SystemInfo", "NameNotFoundException");
			Debug.w(e);
		}

		// Runs before the advertising-ID step, so udid is already set by the time
		// onSystemInfoReady fires.
		generateDeviceNudid(context);

		// On SUCCESS, onSystemInfoReady is deferred to the async task's onPostExecute; any other
		// result, or an exception here, calls it immediately while advertising_id is still null.
		try {
			final int resultCode = GoogleApiAvailability
					.getInstance()
					.isGooglePlayServicesAvailable(context);
			Debug.e("resultCode", "resultCode=" + resultCode);
			if (resultCode == ConnectionResult.SUCCESS) {
				Debug.e("resultCode", "ConnectionResult resultCode  SUCCESS ="
						+ resultCode);
				getadvertId(context);
			} else {
				Debug.e("resultCode", "ConnectionResult resultCode  =" + resultCode);
				EngineController.getInstance().onSystemInfoReady();
			}
		} catch (Exception e) {
			Debug.w("GoogleApiAvailability", "GoogleApiAvailability Exception");
			EngineController.getInstance().onSystemInfoReady();
			Debug.w(e);
		}

	}

    //获取唯一标识
    public void generateDeviceNudid(Context context) {
        // With the storage permission the lookup order is the external file, then preferences
        // (copied out to the external file), then a new UUID saved to both. Without the permission
        // only preferences are read or written.
        try {
            if (SystemInfo.checkExternalStoragePermission(context)) {
                if (getToExternalStorage() != null) {
                    udid = getToExternalStorage();
                    Debug.d("Permission","getToExternalStorage  uuid = " + udid);
                }
                else if (getToInternalStorage(context) != null) {
                    udid = getToInternalStorage(context);
                    Debug.d("Permission","getToInternalStorage  uuid = " + udid);
                    WriteToExternalStorage(udid);
                }
                else {
                    udid = generateUDID();
                    WriteToExternalStorage(udid);
                    WriteToInternalStorage(context, udid);
                }
                Debug.d("Permission", "onCheckSuccess , udid = " + udid);
            }
            else {
                if (getToInternalStorage(context) != null)
                {
                    Debug.d("Permission", "getToInternalStorage  onCheckFailed uuid = " + udid);
                    udid = getToInternalStorage(context);
                }
                else
                {
                    udid = generateUDID();
                    Debug.d("Permission", "  onCheckFailed generateUUID  = " + udid);
                    WriteToInternalStorage(context, udid);
                }
                Debug.d("Permission", "onCheckFailed ， udid = " + udid);
                // Shown on every construction without the permission, including when an identifier
                // was already found in preferences.
                Toast.makeText(context, TivicloudString.perssion_toast_show_text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected, so subclasses can override it; the default returns a random UUID string of 36
     * characters with hyphens.
     */
    protected String generateUDID() {

		String uuid = UUID.randomUUID().toString();
		Debug.i("SystemInfo", "uuid = " + uuid);
		return uuid;
	}

	/**
	 * Values may be null here, unlike in getTotalSystemInfo; advertising_id stays null if this is
	 * called before the advertising-ID task completes.
	 */
	public Map<String, String> getSimpleSystemInfo() {
		Map<String, String> systemInfoMap = new HashMap<String, String>();
		systemInfoMap.put("app_id", EngineController.getInstance().getAppId());
		systemInfoMap.put("udid", udid);
		systemInfoMap.put("app_version", app_version);
		systemInfoMap.put("app_versioncode", app_versioncode);
		systemInfoMap.put("mobile_operator", mobile_operator);
		systemInfoMap.put("connection_type", getConnectionType());
		systemInfoMap.put("advertising_id", advertising_id);
		return systemInfoMap;
	}

	/**
	 * Reflects over the public fields of the runtime class, so every public String field,
	 * including those inherited or added by a subclass, is sent under its field name.
	 */
	public Map<String, String> getTotalSystemInfo() {
		Map<String, String> systemInfoMap = new HashMap<String, String>();
		try {
			Class cls = getClass();
			Field[] fields = cls.getFields();
			for (Field f : fields) {
				// Every String field goes in; a null one is sent as "".
				Object value = f.get(this);
				if (f.getType() != String.class)
					continue;
				String fieldValue = (String) value;
				String fieldName = f.getName();
				if (null == fieldValue) {
					fieldValue = "";
				}
				systemInfoMap.put(fieldName, fieldValue);
			}
			// Added after the loop, so these keys overwrite any field of the same name.
			systemInfoMap.put("app_id", EngineController.getInstance().getAppId());
			systemInfoMap.put("facebook_aid", getFacebookAttributionId());
		} catch (Exception e) {
			Debug.w("SystemInfo", "Make SystemInfoMap Failed.");
			Debug.w(e);
		}

		return systemInfoMap;
	}

	/**
	 * getAdvertisingIdInfo blocks, so it runs in doInBackground; the result is stored in
	 * onPostExecute on the main thread, which is why execute is expected on the main thread.
	 */
	public void getadvertId(final Context context) {
		try {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
                    return fetchAdvertisingId(params);
				}

                @Override
                protected void onPostExecute(String param) {
                    onAdvertisingIdReceived(param);
                }

                protected void onAdvertisingIdReceived(String adId)
                {
                    advertising_id = adId;
                    Debug.e("advertId", "PermissionHelper=" + advertising_id);
                    EngineController.getInstance().onSystemInfoReady();
                }

                protected String fetchAdvertisingId(Void[] params) {
                    try {
                        // Any failure, including Play services missing or needing repair, yields
                        // null, which onPostExecute still stores before reporting ready.
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        return adInfo.getId();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
		} catch (Exception e) {
			// Covers a failure to create or start the task, so the engine is still told the info
			// is ready.
			EngineController.getInstance().onSystemInfoReady();
		}
	}
}
