/*
 * Reports this app's package name and version to the check_update_version endpoint and passes the
 * verdict to subclass hooks. The version comes from the Android PackageManager entry for the
 * engine context's own package. Each response's data is first fed to a new AppConfig whatever the
 * code. Then code 0 calls onVersionInfo, and other codes call onError and are logged.
 */
package com.jaltalor.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.exception.CodedException;
import com.jaltalor.utils.AppConfig;
import com.jaltalor.utils.Debug;

import org.json.JSONObject;

public abstract class CheckVersionRequest extends BaseRequest {
    protected abstract void onVersionInfo(int updateStatus, JSONObject jsonObject);

    protected abstract void onError(int code, String errorMessage);

    public CheckVersionRequest() {
        setUrl(NetworkUtil.getServerUrl() + "/api/server/check_update_version");

        Context context = EngineController.getInstance().getContext();
        String packageName = context.getApplicationInfo().packageName;

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.w("CheckRequest", "Cannot get PackageInfo.");
            Debug.w(e);
        }

        addParam("package_name", packageName);
        addParam("version_name", packageInfo.versionName);
        // versionCode is an int, turned into a string by concatenating it with an empty string.
        addParam("version_code", "" + packageInfo.versionCode);

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                try {
                    // The AppConfig instance is not kept; an exception while building it is logged
                    // with the response code and does not stop the dispatch below.
                    new AppConfig(result.getData());
                } catch (Exception e) {
                    Debug.e(new CodedException("CheckVersionRequest", code));
                }
                if (code == 0) {
                    // The response code is passed as updateStatus, so on this path it is always 0.
                    onVersionInfo(code, result.getData());
                } else {
                    onError(code, NetworkUtil.getErrorMessage(code));
                    Debug.e(new CodedException("CheckRequest", code));
                }
            }
        });
    }
}
