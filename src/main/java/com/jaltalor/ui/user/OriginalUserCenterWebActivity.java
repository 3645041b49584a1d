/*
 * Shows the user center page in a WebView and lets page script close it, switch account, open
 * feedback links and read session info through the "js2java" bridge. onCreate configures the
 * WebView and, through the engine's main thread, posts an encoded parameter set to the user center
 * profile endpoint. The parameters cover user, app, channel, device, language and package details.
 * Navigation stays in the WebView only for http(s) URLs on the user center host, and everything
 * else goes to external apps. closeDialog, and a back press with no history left, both call
 * checkGuestAccount, which may change the engine's login type from "guest" to "notguest".
 */
package com.jaltalor.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.AccountEvent;
import com.jaltalor.network.NetworkUtil;
import com.jaltalor.network.UserInfoRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class OriginalUserCenterWebActivity extends Activity {
    private WebView webView;

    /**
     * Confirming finishes the activity, while the other button only dismisses the dialog and
     * leaves the page open.
     */
    public AlertDialog.Builder buildExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TR.string.gg_user_center_title_text);
        builder.setTitle(TR.string.gg_user_center_exit_text);
        builder.setPositiveButton(TR.string.gg_paymengt_alertdialog_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OriginalUserCenterWebActivity.this.finish();
            }
        });
        builder.setNegativeButton(TR.string.gg_paymengt_alertdialog_neutral_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    /**
     * Does nothing unless the login type is "guest". Otherwise it asks the server for the active
     * user's info and sets the login type to "notguest" when the returned udid is empty. The
     * request is asynchronous, so callers that finish right after it do not wait, and errors are
     * ignored.
     */
    public void checkGuestAccount() {
        if (EngineController.getInstance().getLoginType().equals("guest")) {
            (new UserInfoRequest(EngineController.getInstance().getUserManager().getActiveUser().getUserId(), EngineController.getInstance().getUserManager().getActiveUser().getToken()) {
                protected void onError(int errorCode, String errorMessage) {
                }

                protected void onUserInfo(String name, String mobile, String udid, String uid, String email, String createdTime, String socialProvider) {
                    if (udid.equals("")) {
                        EngineController.getInstance().setLoginType("notguest");
                    }

                }
            }).execute();
        }

    }

    @JavascriptInterface
    public Boolean closeDialog() {
        this.checkGuestAccount();
        this.finish();
        return true;
    }

    @JavascriptInterface
    public void feedbackProblems(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            this.startActivity(intent);
        } catch (Exception e) {
            ;
        }

    }

    @JavascriptInterface
    public String getInfo() {
        HashMap info = new HashMap();

        try {
            Intent intent = this.getIntent();
            String userId = intent.getStringExtra("userId");
            String loginToken = intent.getStringExtra("loginToken");
            info.put("app_id", EngineController.getInstance().getAppId());
            info.put("channel_id", EngineController.getInstance().getChannelId());
            info.put("user_id", userId);
            info.put("login_token", loginToken);
            info.put("udid", EngineController.getInstance().getDeviceInfo().udid);
            info.put("lang", EngineController.getInstance().getLanguage());
        } catch (Exception e) {
            Debug.w(e);
        }

        return (new JSONObject(info)).toString();
    }

    @JavascriptInterface
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(TR.layout.gg_user_center_activity);
        this.webView = (WebView) this.findViewById(TR.id.gg_webview_user_center);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setBlockNetworkImage(false);
        // The profile page is posted to below rather than loaded with a GET request.
        final String profileUrl = NetworkUtil.getUcenterUrl() + "/api/usercenter/profile";
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load.
                handler.cancel();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every https URL also starts with "http", so the scheme part only rejects
                // non-http schemes. For example, a mailto: link or an http link on another host
                // opens externally, while http or https on the user center host loads here.
                // Returning true means the WebView never navigates on its own.
                if (!url.startsWith("http") && !url.startsWith("https") || !OriginalUserCenterWebActivity.this.isUcenterUrl(url)) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        OriginalUserCenterWebActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        Debug.w("OriginalUserCenterWebActivity", "shouldOverrideUrlLoading");
                        Debug.w(e);
                    }
                } else {
                    OriginalUserCenterWebActivity.this.webView.loadUrl(url);
                }

                return true;
            }
        });
        this.webView.addJavascriptInterface(this, "js2java");
        // Runs through the engine's main-thread runner so the WebView post happens on the UI
        // thread.
        EngineController.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                try {
                    HashMap params = new HashMap();
                    // User id and token are sent only when there is an active user; the other
                    // parameters are added either way.
                    if (EngineController.getInstance().getUserManager().getActiveUser() != null) {
                        params.put("user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                        params.put("login_token", EngineController.getInstance().getUserManager().getActiveUser().getToken());
                    }

                    params.put("app_id", EngineController.getInstance().getAppId());
                    params.put("lang", EngineController.getInstance().getLanguage());
                    params.put("channel_id", EngineController.getInstance().getChannelId());
                    params.put("udid", EngineController.getInstance().getDeviceInfo().udid);
                    params.put("sdk_version", "2.0.7");
                    String packageName = OriginalUserCenterWebActivity.this.getPackageName();

                    PackageInfo packageInfo;
                    try {
                        packageInfo = OriginalUserCenterWebActivity.this.getPackageManager().getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Debug.w("OriginalUserCenterWebActivity", " throw NameNotFoundException");
                        Debug.w(e);
                        // Without package info nothing is posted and the WebView stays empty.
                        return;
                    }

                    params.put("package_name", packageName);
                    params.put("package_version", packageInfo.versionName);
                    params.put("package_versioncode", packageInfo.versionCode + "");
                    // Overwrites the engine language added earlier, so the page receives the
                    // device locale's language code.
                    params.put("lang", Locale.getDefault().getLanguage());
                    // The whole map is turned into one string by NetworkUtil.encodeParams,
                    // URL-encoded as UTF-8, and sent as the single form field "a" followed by a
                    // trailing "&".
                    String encoded = URLEncoder.encode(NetworkUtil.encodeParams(params), "UTF-8");
                    byte[] postData = ("a=" + encoded + "&").getBytes();
                    OriginalUserCenterWebActivity.this.webView.postUrl(profileUrl, postData);
                } catch (Exception e) {
                    // Any other failure is also ignored, which leaves the page unloaded.
                    ;
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history; with none left, it runs the guest check and asks for
            // confirmation before exiting. The key is always consumed.
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                this.checkGuestAccount();
                this.buildExitDialog().create().show();
            }

            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean isUcenterUrl(String url) {
        // Compares hosts only, ignoring case; the scheme and port are not checked here, and a URL
        // with no host never counts as user center.
        String host = Uri.parse(url).getHost();
        String ucenterHost = Uri.parse(NetworkUtil.getUcenterUrl()).getHost();
        return host != null && host.equalsIgnoreCase(ucenterHost);
    }

    @JavascriptInterface
    public Boolean switchAccount() {
        // Dispatches an AccountEvent with code 2, closes the activity and returns true to the
        // calling script.
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new AccountEvent(2));
        this.finish();
        return true;
    }
}
