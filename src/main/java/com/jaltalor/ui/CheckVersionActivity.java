/*
 * Shows an update notice page in a full-screen WebView, driven by the force_update and
 * description_url extras of the launching intent. When force_update parses to 0, the user may
 * close the screen with the close button or the back key. Any other value hides the button and
 * swallows back, so the screen cannot be left from here. Links carrying a special prefix go to an
 * external viewer, and all others load inside the same WebView.
 */
package com.jaltalor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

public class CheckVersionActivity extends Activity {
	String descriptionUrl;
	int forceUpdate;

	private WebView webView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing or non-numeric force_update makes parseInt throw, and the activity finishes
		// before any layout is set.
		try {
			forceUpdate = Integer
					.parseInt(getIntent().getStringExtra("force_update"));
			descriptionUrl = getIntent().getStringExtra("description_url");
		} catch (Exception e) {
			Debug.w(e);
			finish();
			return;
		}

		setContentView(TR.layout.gg_check_activity);
		webView = (WebView) findViewById(TR.id.gg_webview_check);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBlockNetworkImage(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// Returning true below means the WebView never navigates on its own. Prefixed
					// URLs have the prefix cut off and the remainder opened by an ACTION_VIEW
					// intent; other URLs are loaded explicitly into this view.
					if (url.startsWith("gavegamesystem")) {
						String newUrl = url.substring("gavegamesystem"
								.length());
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(newUrl));
						CheckVersionActivity.this.startActivity(i);
					} else {
						webView.loadUrl(url);
					}
				} catch (Exception e) {
					Debug.w("CheckVersionActivity", "shouldOverrideUrlLoading");
					Debug.w(e);
				}
				return true;
			}
		});
		EngineController.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(descriptionUrl);
			}
		});
		if (forceUpdate == 0) {
			findViewById(TR.id.gg_btn_close_check).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		} else {
			findViewById(TR.id.gg_btn_close_check).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a forced update the back key is still consumed but does nothing; otherwise it
			// walks back through the page history before finishing.
			if (forceUpdate == 0) {
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
