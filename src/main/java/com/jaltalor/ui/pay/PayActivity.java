package com.jaltalor.ui.pay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.Order;
import com.jaltalor.entity.OrderRepository;
import com.jaltalor.event.exevent.ActivityPayResultEvent;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.network.CheckOrderRequest;
import com.jaltalor.network.NetworkUtil;
import com.jaltalor.network.SelectPayRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.Md5Utils;
import com.jaltalor.utils.SignatureUtil;
import com.jaltalor.utils.TR;
import com.jaltalor.utils.TivicloudString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

    /**
     * Only portrait or landscape is ever stored here; onCreate sets it, and it is forwarded to the
     * launched app as the "screen_orientation" extra.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Deserialized from the launching intent's "request" extra; checkPurchase copies its server
     * and game-user fields into the saved Order.
     */
    private PaymentManager.PaymentRequest paymentRequest = null;
    private String orderId;
    /**
     * pendingIntent and launchUrl keep the last handled link so the retry dialog can replay
     * handleIntentUrl with the same intent and URL.
     */
    private Intent pendingIntent;
    private String launchUrl;
    /**
     * Taken from the link's "packgae_download_url" query parameter in launchSignedPackage; the
     * download path, asset copy and DownloadManager request all depend on it being non-null.
     */
    private String packageDownloadUrl;
    private String packageName;

    protected DownloadManager downloadManager;
    protected BroadcastReceiver downloadReceiver;
    protected long downloadId;

    /**
     * Base URL for the HTML loaded from SelectPayRequest, so relative links in that page resolve
     * against the payment server.
     */
    private final String selectUrl = NetworkUtil.getServerUrl() + "/mobile/pay/select";
    private final int maxRetry = 3;

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, because the
     * caller's try-with-resources owns both.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    /**
     * Only the root of the assets tree is listed, so a path with a directory part never matches;
     * the argument is trimmed but the listed names are not, and an IOException yields false.
     */
    private boolean assetExists(String path) {
        AssetManager assetManager = getAssets();
        try {
            String[] names = assetManager.list("");
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(path.trim())) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The file name is everything after the last '/', e.g. ".../files/app.apk" gives
     * "/Download/app.apk" under external storage; a URL with no '/' gives index -1 + 1 = 0, so the
     * whole URL is used as the name.
     */
    private String getDownloadFilePath() {
        return Environment.getExternalStorageDirectory() + "/Download/" + packageDownloadUrl.substring(packageDownloadUrl.lastIndexOf("/") + 1);
    }

    private boolean downloadFileExists() {
        File file = new File(getDownloadFilePath());
        return file.exists();
    }

    /**
     * Compares the file's MD5 with the link's "inclusions_signature" parameter; if that parameter
     * is absent, getQueryParameter returns null and the check is false.
     */
    private boolean isDownloadVerified() {
        Uri launchUri = Uri.parse(launchUrl);
        String md5Sum = Md5Utils.md5File(getDownloadFilePath());
        String checkSum = launchUri.getQueryParameter("inclusions_signature");

        return md5Sum.equals(checkSum);
    }

    /**
     * Writes the bundled asset under the file name taken from packageDownloadUrl, so later checks
     * find it at getDownloadFilePath. Any existing file is overwritten, and mkdir creates only the
     * last directory level. An IOException returns false after logging.
     */
    private Boolean copyApkFromAssets() {
        AssetManager assetManager = getAssets();

        try (InputStream is = assetManager.open("jiangjunling.apk")) {
            String destPath = Environment.getExternalStorageDirectory() + "/Download/";

            String fileName = packageDownloadUrl.substring(packageDownloadUrl.lastIndexOf("/") + 1);

            File dir = new File(destPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            File outFile = new File(destPath, fileName);
            try (OutputStream os = new FileOutputStream(outFile)) {
                copyStream(is, os);
                os.flush();
            }
        } catch (IOException e) {
            Debug.w(e);
            return false;
        }
        return true;
    }

    /**
     * Confirming reports ret 2 with the activity's orderId and closes the screen; the negative
     * button only dismisses, leaving the payment page open. Callers create and show the returned
     * builder.
     */
    public AlertDialog.Builder buildCancelDialog() {
        AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(this);
        cancelBuilder.setMessage(TR.string.gg_pay_cancel_tips);
        cancelBuilder.setTitle(TR.string.gg_pay_title);
        cancelBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                notifyPayResult(2, orderId, null);
                finish();
            }
        });
        cancelBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return cancelBuilder;
    }

    public AlertDialog.Builder buildMessageDialog(String message) {
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this);
        messageBuilder.setMessage(message);
        messageBuilder.setTitle(TR.string.gg_pay_title);
        messageBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        return messageBuilder;
    }

    /**
     * ret is passed through unchanged: this class sends 2 on cancel, 1 on close or failed install,
     * the app's own code from onActivityResult, or the page's "ret" from payResult.
     */
    protected void notifyPayResult(int ret, String orderId, String productId) {
        ActivityPayResultEvent event = new ActivityPayResultEvent(ret, orderId, productId);
        EngineController.getInstance().getEventDispatcher().dispatchEvent(event);
    }

    /**
     * The intent and URL are stored first so the retry dialog can replay them. Clearing the
     * selector makes resolution and launch use the parsed intent itself. If no signed app handles
     * the link, WRITE_EXTERNAL_STORAGE must already be granted, because this method only shows a
     * toast and does not request it. With permission, a missing file is copied from assets if
     * bundled, then installed only when it exists and its MD5 matches; otherwise the error dialog
     * offers a download.
     */
    protected void handleIntentUrl(Intent intent, String url) {
        launchUrl = url;
        pendingIntent = intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        Uri launchUri = Uri.parse(url);
        if (!launchSignedPackage(intent, launchUri)) {

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, TivicloudString.token_app_url_not_authorize, Toast.LENGTH_LONG).show();
            } else {
                // copyApkFromAssets' return value is ignored because existence is checked again on
                // the next step anyway.
                if (!downloadFileExists()) {
                    if (assetExists("jiangjunling.apk")) {
                        copyApkFromAssets();
                    }
                }

                if (downloadFileExists() && isDownloadVerified()) {
                    installApk();
                } else {
                    //show dialog
                    buildErrorDialog(TivicloudString.token_app_not_installed_tips).create().show();
                }
            }
        }
    }

    /**
     * Also fills packageDownloadUrl and packageName as a side effect, even when it returns false,
     * which the download branch of handleIntentUrl relies on. Each resolved activity's signing key
     * is MD5-hashed and compared with the "package_sign" parameter, and the first match is started
     * for result with request code 16800. No resolvers or no match returns false.
     */
    private boolean launchSignedPackage(Intent intent, Uri launchUri) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
        packageDownloadUrl = launchUri.getQueryParameter("packgae_download_url");
        packageName = launchUri.getQueryParameter("package");

        Debug.d("PayActivity", "PayActivity UrlLoading packgae_download_url " + packageDownloadUrl);
        Debug.d("PayActivity", "PayActivity UrlLoading package = " + launchUri.getQueryParameter("package") + ", package_sign = " + launchUri.getQueryParameter("package_sign"));
        Debug.d("PayActivity", "PayActivity UrlLoading resolves.size = " + resolves.size());

        if (resolves.size() > 0) {
            for (ResolveInfo resolveInfo : resolves) {
                String sign = SignatureUtil.getSignatureKey(this, resolveInfo.activityInfo.packageName);

                String packageSign = Md5Utils.md5(sign);
                Debug.d("PayActivity", "PayActivity UrlLoading resolves packageName = " + resolveInfo.activityInfo.packageName);
                Debug.d("PayActivity", "PayActivity UrlLoading resolves packageSign = " + packageSign);
                if (packageSign.equals(launchUri.getQueryParameter("package_sign"))) {
                    startActivityForResult(intent, 16800);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The response is copied into a new Order with payment type 3 and saved through
     * OrderRepository. A status of 100 or more also tracks a FINISH_ORDER event. Errors from the
     * request are only logged, so the pay result already dispatched by the caller is not changed.
     */
    protected void checkPurchase(String orderId, final PaymentManager.PaymentRequest request) {
        CheckOrderRequest checkOrderRequest = new CheckOrderRequest(orderId, null) {
            @Override
            protected void onError(int ret, String msg) {
                Debug.w("PayActivity", "checkPurchase : failed to checkPurchase " + ret + ", " + msg);
            }

            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    Debug.d("PayActivity", "onCheckOrderSuccess");
                    Order order = new Order();
                    order.setOrderId(orderId);
                    order.setPayWay(response.optString("payment_type"));
                    order.setPaymentType(3);
                    order.setPaySum(response.optDouble("pay_sum"));
                    order.setServerId(request.getServerId());
                    order.setServerName(request.getServerName());
                    order.setGameUserId(request.getGameUserId());
                    order.setGameUsername(request.getGameUsername());
                    // optString yields "" for a missing key, so Integer.parseInt throws
                    // NumberFormatException; the catch below then skips saving the order and
                    // tracking.
                    order.setCreatedAt(Integer.parseInt(response.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(response.optString("update_at")));
                    order.setAmount(Float.parseFloat(response.optString("amount")));
                    order.setProductId(response.optString("product_id"));
                    order.setProductName(response.optString("product_name"));
                    order.setProductDescription(response.optString("product_description"));
                    order.setCurrency(response.optString("currency"));
                    order.setCount(Integer.parseInt(response.optString("count")));
                    order.setCreatedAt(Integer.parseInt(response.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(response.optString("update_at")));

                    OrderRepository.getInstance().saveOrder(order);

                    if (Integer.valueOf(response.optString("status")) >= 100) {
                        Debug.d("PayActivity", "track finish event");
                        TrackManager.TrackEvent event = new TrackManager.TrackEvent("FINISH_ORDER")
                                .addParam("orderId", orderId);
                        EngineController.getInstance().getTrackManager().trackEvent(event);
                    }
                } catch (Exception e) {
                    Debug.w("PayActivity", "checkPurchase throw exception");
                    Debug.w(e);
                }
            }
        };

        checkOrderRequest.execute();
    }

    /**
     * Not cancelable, so the user must pick a button. Cancel closes and reports ret 1 with no
     * order id, and confirm starts a DownloadManager download while the screen stays open.
     */
    protected AlertDialog.Builder buildErrorDialog(String message) {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        errorBuilder.setMessage(message);
        errorBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                notifyPayResult(1, null, null);
            }
        });
        errorBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        errorBuilder.setCancelable(false);
        return errorBuilder;
    }

    /**
     * finish and the ret 2 report are posted to the main thread through the engine, since this is
     * called from WebView callbacks. If posting throws, the result is still reported, but the
     * activity is not finished.
     */
    protected void safeFinish() {
        try {
            EngineController.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Debug.w("PayActivity", "safe finish");
                    finish();
                    notifyPayResult(2, null, null);
                }
            });
        } catch (Exception e) {
            Debug.w("PayActivity", "safe finish exception :");
            Debug.w("PayActivity", e.toString());
            notifyPayResult(2, null, null);
        }
    }

    public void installApk() {
        File file = new File(getDownloadFilePath());
        Intent install = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileProvider", file);
            install.setDataAndType(fileUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(install);

        // Shown right after the installer starts, so when the user returns, confirming replays the
        // link and can find the freshly installed app.
        buildRetryDialog().create().show();
    }

    /**
     * Called from page JavaScript on the WebView's bridge thread, so the report and finish are
     * posted to the UI thread.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void closeDialog() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Debug.d("PayActivity", "closeDialog");
                notifyPayResult(1, orderId, null);
                finish();
            }
        };
        runOnUiThread(run);
    }

    /**
     * Cancel reports ret 1 with orderId and closes the screen; confirm re-runs handleIntentUrl
     * with the stored intent and URL, and may show this dialog again after another install.
     */
    protected AlertDialog.Builder buildRetryDialog() {
        AlertDialog.Builder retryBuilder = new AlertDialog.Builder(this);
        retryBuilder.setMessage(TR.string.gg_token_retry_tips);

        retryBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                notifyPayResult(1, orderId, null);
                finish();
            }
        });
        retryBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PayActivity.this.handleIntentUrl(pendingIntent, launchUrl);
            }
        });
        retryBuilder.setCancelable(false);
        return retryBuilder;
    }

    /**
     * Needs packageDownloadUrl set by an earlier launchSignedPackage call. The later
     * setDestinationUri replaces the per-app destination chosen above N, so the file lands at
     * getDownloadFilePath, where the verify and install steps look for it.
     */
    protected void startDownload() {
        downloadManager = (DownloadManager)
                getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(packageDownloadUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            request.setDestinationInExternalFilesDir(EngineController.getInstance().getContext(), "apk",
                    packageDownloadUrl.substring(packageDownloadUrl.lastIndexOf("/") + 1));
        }
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File(getDownloadFilePath())));

        downloadId = downloadManager.enqueue(request);

        SharedPreferences sp = getSharedPreferences("download_id", MODE_PRIVATE);
        // commit writes synchronously, so the stored download id is on disk before this method
        // returns.
        sp.edit().putLong("download_id", downloadId).commit();
    }


    /**
     * Registered in onCreate and unregistered in onDestroy; that pairing matters because
     * unregistering a receiver that was never registered throws IllegalArgumentException. It
     * reacts only to ACTION_MAIN broadcasts whose "data" extra equals "DOWNLOAD_COMPLETE", and
     * installs only if the MD5 check passes.
     */
    public void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("data");
                Debug.w("TivicloudDownloadReceiver", "data" + data);
                if ("DOWNLOAD_COMPLETE".equals(data)) {
                    Debug.w("TivicloudDownloadReceiver", "data2222s" + data);
                    if (isDownloadVerified()) {
                        installApk();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Only request code 16800 from launchSignedPackage is handled. A result of -1 (RESULT_OK) with
     * code 0 reports success and fetches the order. Any other pair, including a missing "code"
     * extra (which defaults to -1), is reported as-is, and the screen closes in every branch.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.d("PayActivity", "onActivityResult  requestCode = " + requestCode + " resultCode " + resultCode);

        if (requestCode == 16800) {
            if (data == null) {
                data = new Intent(); // no result data: a result without a code, reported as a failure
            }
            try {
                Debug.d("PayActivity", "onActivityResult token app return");
                int code = data.getIntExtra("code", -1);
                String message = data.getStringExtra("message");
                String orderId = data.getStringExtra("orderID");
                String productID = data.getStringExtra("productID");

                Debug.d("PayActivity", "onActivityResult  code = " + code + " , message = " + message + " , orderID = " + orderId + " , productID = " + productID);

                if (resultCode == -1 && code == 0) {
                    notifyPayResult(code, orderId, productID);
                    checkPurchase(orderId, paymentRequest);
                    finish();
                } else {
                    Debug.d("PayActivity", "notifyActivityPayResult");
                    notifyPayResult(code, orderId, productID);
                    finish();
                }
            } catch (Exception e) {
                // On an unexpected exception the request code 16800 itself is sent as the ret
                // value.
                notifyPayResult(requestCode, null, null);
                Debug.w("PayActivity", "onActivityResult throw exception :");
                Debug.w("PayActivity", e.toString());
                finish();
            }
        }
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // requestWindowFeature below must run before setContentView, or the platform throws; the
        // orientation falls back to portrait for any engine value other than landscape.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        screenOrientation = EngineController.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(TR.layout.gg_payment_activity);
        final Intent intent = getIntent();

        // userId, request and orderId come from the launching intent; a missing "request" leaves
        // paymentRequest null, which checkPurchase only hits inside its exception-catching success
        // handler.
        String userId = intent.getStringExtra("userId");
        paymentRequest = (PaymentManager.PaymentRequest) intent.getSerializableExtra("request");
        orderId = intent.getStringExtra("orderId");

        final WebView webView = (WebView) findViewById(TR.id.gg_webview_payment);

        final Button closeButton = (Button) findViewById(TR.id.gg_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildCancelDialog().create().show();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBlockNetworkImage(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the platform's own pages load here, where they can call js2java
                if (url.startsWith(NetworkUtil.getServerUrl() + "/")) {
                    webView.loadUrl(url);
                    return true;
                } else {
                    try {
                        if (url.startsWith("intent://")) {
                            Debug.d("PayActivity", "PayActivity UrlLoading start with intent");
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // A parsed intent with no scheme gives null here, and the resulting
                            // NullPointerException falls into the general catch and triggers
                            // safeFinish.
                            String scheme = intent.getScheme();
                            if (scheme.startsWith("gavegame")) {
                                Debug.d("PayActivity", "PayActivity UrlLoading intent start with Tivicloud");
                                intent.putExtra("screen_orientation", screenOrientation);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                handleIntentUrl(intent, url);
                                return true;
                            } else {
                                Intent useInChrome = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(useInChrome);
                            }
                        } else if (url.startsWith("http")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        return true;
                    } catch (URISyntaxException e) {
                        Debug.w("PayActivity", "PayActivity UrlLoading throw URISyntaxException exception :");
                        Debug.w("PayActivity", e.toString());
                        safeFinish();
                    } catch (Exception e) {
                        Debug.w("PayActivity", "PayActivity UrlLoading throw exception :");
                        Debug.w("PayActivity", e.toString());
                        safeFinish();
                    }
                }
                return true;
            }
        });

        // Exposes every @JavascriptInterface method of this activity, such as payResult and
        // closeDialog, to page scripts under the name js2java.
        webView.addJavascriptInterface(this, "js2java");

        SelectPayRequest selectPayRequest = new SelectPayRequest(this, userId, orderId) {
            @Override
            protected void onSelectFailure(int ret, String msg) {

            }

            @Override
            protected void onSelectSuccess(final String html) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(selectUrl, html, "text/html", "UTF-8", null);
                    }
                };
                // Posted to the main thread because WebView calls must run on the UI thread while
                // this callback may arrive elsewhere.
                EngineController.getInstance().runOnMainThread(run);
            }
        };
        selectPayRequest.execute();
        registerDownloadReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The payment helper is told on every destroy, whether or not a result was reported.
        EngineController.getInstance().getPaymentHelper().onPayActivityDestroyed();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the screen directly; it goes through the same cancel confirmation as
        // the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            buildCancelDialog().create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Debug.i("PayActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Debug.i("PayActivity", "onStop");
    }

    /**
     * Expects JSON with "ret", "msg", "orderId" and "type"; getInt and getString throw
     * JSONException for a missing key, which is only logged, so nothing is reported or shown.
     * "type" is passed in the product-id slot of the result event.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void payResult(final String result) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int retValue = resultObj.getInt("ret");

                    Debug.d("PayActivity", "ret = " + retValue);

                    String msg = resultObj.getString("msg");
                    String payOrderId = resultObj.getString("orderId");
                    String type = resultObj.getString("type");

                    notifyPayResult(retValue, payOrderId, type);

                    // ret 0 reports first and then fetches the order; the message dialog is shown
                    // for every ret, and its confirm closes the screen.
                    if (retValue == 0) {
                        // fetch and store the order details
                        checkPurchase(payOrderId, paymentRequest);
                    }

                    AlertDialog.Builder nb = buildMessageDialog(msg);
                    AlertDialog ad = nb.create();
                    ad.show();
                } catch (JSONException e) {
                    Debug.w("PayActivity", "payResult throw exception: ");
                    Debug.w(e);
                }
            }
        };
        runOnUiThread(run);
    }
}
