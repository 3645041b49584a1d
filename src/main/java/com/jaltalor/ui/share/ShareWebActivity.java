/*
 * Hosts a server-rendered Facebook share list in a WebView, and page script drives sharing through
 * the "js2java" bridge. onCreate reads a ShareInfo from the intent, configures the WebView and
 * fetches the list HTML through FacebookShareListRequest. Page script calls resultTab to record
 * the current tab, resultData to share a link on Facebook, and result to send invitations. After a
 * successful share or invitation, an UploadEventRequest reports it and the list is fetched again
 * with the stored tab. Navigation stays inside the WebView only for the server's own host, and
 * other links go to external apps.
 */
package com.jaltalor.ui.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.ShareInfo;
import com.jaltalor.event.exevent.ActivityResultEvent;
import com.jaltalor.event.handler.InvitationHandler;
import com.jaltalor.event.handler.ShareHandler;
import com.jaltalor.manager.ShareManager;
import com.jaltalor.network.FacebookShareListRequest;
import com.jaltalor.network.NetworkUtil;
import com.jaltalor.network.UploadEventRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareWebActivity extends Activity {
    private ShareInfo shareInfo;
    /**
     * Used as the base URL for the loaded list HTML, so relative links in it resolve against the
     * server.
     */
    private final String shareListUrl = NetworkUtil.getServerUrl() + "/api/fbshare/get_share_list";
    private WebView webView;
    /**
     * Starts empty and changes only when page script calls resultTab; every list load sends the
     * current value.
     */
    private String shareTab = "";

    public String getShareTab() {
        return shareTab;
    }

    /**
     * Fetches the list HTML for one tab and shows it; failures are ignored and leave the current
     * page as it is.
     */
    protected void loadShareList(final Activity activity, ShareInfo shareInfo, String tab, final String baseUrl) {
        try {
            new FacebookShareListRequest(activity, shareInfo, tab) {
                @Override
                protected void onShareListFailure(int errorCode, String errorMessage) {

                }

                @Override
                protected void onShareListSuccess(final String html) {
                    // The success callback posts to the main thread because WebView methods must
                    // be called on the UI thread.
                    EngineController.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Because the base URL is the server's, relative links in the HTML
                            // resolve to the server host, and shouldOverrideUrlLoading then keeps
                            // them inside the WebView.
                            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                        }
                    });

                }
            }.execute();
        } catch (Exception e) {
            Debug.e(e);
        }
    }

    public void setShareTab(String tab) {
        this.shareTab = tab;
    }

    /**
     * True only for http or https URLs whose host equals the server host, ignoring case. For
     * example, an https link on the server host passes, while the same host under another scheme,
     * or an https link on another host, fails. A URL with no host returns false.
     */
    private boolean isServerUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String serverHost = Uri.parse(NetworkUtil.getServerUrl()).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(serverHost);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Results are broadcast as an ActivityResultEvent; an exception from any handler is
            // logged so the base call below still runs.
            EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityResultEvent(requestCode, resultCode, data));
        } catch (Exception e) {
            Debug.e("onActivityResult throw exception");
            Debug.e(e);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @JavascriptInterface
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = this.getIntent();

        try {
            this.shareInfo = (ShareInfo) intent.getSerializableExtra("shareInfo");
        } catch (Exception e) {
            Debug.w(e);
            // A failed cast closes the activity before any view is set up.
            this.finish();
            return;
        }

        this.setContentView(TR.layout.gg_share_activity);
        this.webView = ((WebView) this.findViewById(TR.id.gg_webview_share));
        this.webView.setBackgroundColor(2);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setBlockNetworkImage(false);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // URLs that start with the "gavegamesystem" prefix are unwrapped: the prefix
                    // is cut off and the remainder is opened with a VIEW intent. This check runs
                    // first, so the prefix takes priority over the host check.
                    if (url.startsWith("gavegamesystem")) {
                        String target = url.substring("gavegamesystem".length());
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(target));
                        ShareWebActivity.this.startActivity(viewIntent);
                    } else if (ShareWebActivity.this.isServerUrl(url)) {
                        ShareWebActivity.this.webView.loadUrl(url);
                    } else {
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        ShareWebActivity.this.startActivity(viewIntent);
                    }
                } catch (Exception e) {
                    Debug.w("ShareWebActivity", "shouldOverrideUrlLoading");
                    Debug.w(e);
                }

                // Always true, so the WebView never follows a link by itself; each branch either
                // loads the URL explicitly or hands it off, and a failed hand-off is only logged.
                return true;
            }
        });
        // Exposes this activity's methods annotated with @JavascriptInterface to page script under
        // the name js2java.
        this.webView.addJavascriptInterface(this, "js2java");
        // Remote WebView debugging is enabled only when the app's debuggable flag is set.
        this.webView.setWebContentsDebuggingEnabled((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The first load uses the initial tab value, since page script has had no chance to call
        // resultTab yet.
        this.loadShareList(this, this.shareInfo, this.getShareTab(), this.shareListUrl);
        this.findViewById(TR.id.gg_btn_close_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShareWebActivity.this.finish();
            }
        });
        this.findViewById(TR.id.gg_btn_share_refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Refresh fetches again with whatever tab the page last reported.
                ShareWebActivity.this.loadShareList(ShareWebActivity.this, ShareWebActivity.this.shareInfo, ShareWebActivity.this.getShareTab(), ShareWebActivity.this.shareListUrl);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history first and closes the activity only when there is
            // none; either way the key is consumed.
            if (this.webView != null && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            } else {
                this.finish();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @JavascriptInterface
    public void result(String titie, String message) {
        Debug.i("ShareWebActivity result ", "JavascriptInterface  message=" + message + "titie=" + titie);
        // Called from page script with a title and message; a cancelled or failed invitation is
        // ignored.
        TivicloudPlatform.requestInvitation(this, titie, message, new InvitationHandler() {
            @Override
            protected void onInvitationCancel() {

            }

            @Override
            protected void onInvitationFailed() {

            }

            @Override
            protected void onInvitationSuccess(final List list) {
                try {
                    JSONArray jsonArray = new JSONArray();

                    // Each returned entry is copied in order. For example, a list of two ids
                    // becomes {"fb_to":[id1,id2]} as the upload content.
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.put(list.get(i));
                    }

                    final JSONObject content = new JSONObject();
                    content.put("fb_to", jsonArray);
                    // Invitations are uploaded with event type "2", and link shares below with
                    // "1"; a successful upload reloads the list so the page reflects it.
                    new UploadEventRequest(ShareWebActivity.this, ShareWebActivity.this.shareInfo, "2", content.toString()) {
                        @Override
                        protected void onError(int errorCode, String errorMessage) {

                        }

                        @Override
                        protected void onSuccess() {
                            ShareWebActivity.this.loadShareList(ShareWebActivity.this, ShareWebActivity.this.shareInfo, ShareWebActivity.this.getShareTab(), ShareWebActivity.this.shareListUrl);
                        }
                    }.execute();

                } catch (JSONException e) {
                    Debug.e(e);
                    return;
                }
            }
        });
    }

    @JavascriptInterface
    public void resultData(final String url) {
        Debug.i("ShareWebActivity resultData", "url = " + url);
        // A null url is dropped before anything is queued.
        if (null == url)
            return;
        // Bridge calls arrive on a WebView background thread, so the share request is started on
        // the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                ShareManager.ShareRequest shareRequest = new ShareManager.ShareRequest();
                // Only the target link is set on this request before it goes to the Facebook
                // platform.
                shareRequest.setTargetLink(url);
                TivicloudPlatform.requestShare(ShareWebActivity.this, "Facebook", shareRequest, new ShareHandler() {
                    @Override
                    protected void onPlatformDisabled() {

                    }

                    @Override
                    protected void onPlatformNotSupport() {

                    }

                    @Override
                    protected void onShareFailed() {

                    }

                    @Override
                    protected void onShareSuccess(String id) {
                        final JSONObject content = new JSONObject();

                        try {
                            content.put("content_url", url);
                        } catch (JSONException e) {
                            // If the JSON can't be built, the share is not reported and the list
                            // is not reloaded.
                            return;
                        }

                        new UploadEventRequest(ShareWebActivity.this, ShareWebActivity.this.shareInfo, "1", content.toString()) {
                            @Override
                            protected void onError(int errorCode, String errorMessage) {

                            }

                            @Override
                            protected void onSuccess() {
                                ShareWebActivity.this.loadShareList(ShareWebActivity.this, ShareWebActivity.this.shareInfo, ShareWebActivity.this.getShareTab(), ShareWebActivity.this.shareListUrl);
                            }
                        }.execute();
                    }

                    @Override
                    protected void onUserCancel() {

                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void resultTab(String tab) {
        Debug.i("ShareWebActivity resultTab  ", "JavascriptInterface  tab=" + tab);
        // The tab is only stored; nothing reloads now, and the next load or refresh sends it.
        this.setShareTab(tab);
    }
}
