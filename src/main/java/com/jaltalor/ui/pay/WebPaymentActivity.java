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
import com.jaltalor.network.WebviewRequest;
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

public class WebPaymentActivity extends Activity {
    /**
     * Same value that checkPurchase writes as the order's payment type.
     */
    private final int paymentType = 3;
    /**
     * Read from the "request" extra in onCreate; its server and user fields are copied into each
     * order that checkPurchase saves.
     */
    private PaymentManager.PaymentRequest paymentRequest = null;
    /**
     * Forwarded to the token app as the "screen_orientation" extra, so it is always either
     * landscape or portrait.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    //token 链接
    private String originalUrl;
    /**
     * Kept together with originalUrl so the retry dialog can rerun startPayment with the same
     * arguments after an install.
     */
    private Intent pendingIntent;
    protected DownloadManager downloadManager;
    /**
     * Id returned by DownloadManager.enqueue; it is also saved in the "download_id" shared
     * preferences.
     */
    protected long downloadId;
    private String downloadUrl; // url of the package to install
    private String targetPackage;
    protected BroadcastReceiver downloadReceiver;

    /**
     * Copies until read returns -1, writing only the bytes actually read. A 2,348-byte stream is
     * written as 1024, 1024 and then 300 bytes. Neither stream is closed here; the caller owns
     * them.
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Looks for an installed activity that resolves the intent and whose signing certificate's MD5
     * equals the URL's package_sign parameter. It starts the first match for result with request
     * code 16800, which onActivityResult checks for. It returns false when nothing resolves or no
     * signature matches. The download URL and package are recorded before the check either way, so
     * the APK helpers called after a false result can use downloadUrl.
     */
    private boolean launchTokenApp(Intent localIntent, Uri uri) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentActivities(localIntent, 0);
        downloadUrl = uri.getQueryParameter("packgae_download_url");
        targetPackage = uri.getQueryParameter("package");
        Debug.d("WebPaymentActivity", "UrlLoading packgae_download_url " + downloadUrl);
        Debug.d("WebPaymentActivity", "UrlLoading package = " + uri.getQueryParameter("package") + ", package_sign = " + uri.getQueryParameter("package_sign"));
        Debug.d("WebPaymentActivity", "UrlLoading resolves.size = " + resolves.size());

        // An empty list skips the loop and falls through to false.
        if (resolves.size() > 0) {
            for (ResolveInfo resolveInfo : resolves) {
                String packageSign = Md5Utils.md5(SignatureUtil.getSignatureKey(this, resolveInfo.activityInfo.packageName));
                Debug.d("WebPaymentActivity", "UrlLoading resolves packageName = " + resolveInfo.activityInfo.packageName);
                Debug.d("WebPaymentActivity", "UrlLoading resolves packageSign = " + packageSign);
                if (packageSign.equals(uri.getQueryParameter("package_sign"))) {
                    startActivityForResult(localIntent, 16800);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches only the top level of the assets folder, listed with "". Only the argument is
     * trimmed, so an asset name with surrounding spaces never matches. A failure to list the
     * assets counts as not found.
     */
    private boolean hasAsset(String AssetFile) {
        AssetManager assetMgr = this.getAssets();
        try {
            String[] assetArray = assetMgr.list("");
            for (int i = 0; i < assetArray.length; i++) {
                if (assetArray[i].equals(AssetFile.trim())) {
                    return true;
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps only the text after the last '/' in downloadUrl, so a URL ending in .../files/app.apk
     * maps to <external storage>/Download/app.apk. With no '/', lastIndexOf gives -1, +1 gives 0,
     * and the whole string is used. downloadUrl must be non-null, so launchTokenApp has to run
     * first.
     */
    private String getApkPath() {
        return Environment.getExternalStorageDirectory()
                + "/Download/" + downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
    }

    private boolean apkExists() {
        File apkfile = new File(getApkPath());
        if (apkfile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the MD5 of the APK file at getApkPath with the inclusions_signature parameter of
     * originalUrl. This requires startPayment to have stored originalUrl. A parameter that is
     * absent yields null, and the comparison is then false.
     */
    private boolean signatureMatches() {
        String apkFilePath = getApkPath();
        String md5 = Md5Utils.md5File(apkFilePath);
        Uri uri = Uri.parse(originalUrl);
        String signature = uri.getQueryParameter("inclusions_signature");
        if (md5.equals(signature)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the bundled APK asset to the same Download path that getApkPath builds, so apkExists
     * and signatureMatches see the copy. It returns false on any I/O failure, after logging it.
     * The try-with-resources blocks close both streams on every exit.
     */
    private Boolean copyApkFromAssets() {
        AssetManager assetManager = getAssets();
        try (InputStream apkIn = assetManager.open("jiangjunling.apk")) {
            String filePath = Environment.getExternalStorageDirectory()
                    + "/Download/";
            String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            File dir = new File(filePath);
            // mkdir creates only the last path segment, so the Download folder's parent must
            // already exist.
            if (!dir.exists()) {
                dir.mkdir();
            }
            File apkFile = new File(filePath, fileName);
            try (OutputStream apkOut = new FileOutputStream(apkFile)) {
                copyStream(apkIn, apkOut);
                apkOut.flush();
            }
        } catch (IOException e) {
            Debug.w(e);
            return false;
        }
        return true;
    }

    /**
     * Offers to download the token app. Cancel finishes the activity and confirm enqueues the
     * download. Because the dialog is not cancelable, back or an outside tap cannot dismiss it
     * without a choice.
     */
    protected AlertDialog.Builder buildDownloadConfirmDialog(String message) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(TR.string.gg_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }

                });

        dialogBuilder.setPositiveButton(TR.string.gg_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startDownload();
                    }
                });
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }

    /**
     * Posts finish to the main thread through EngineController, so it can be called from any
     * thread. Any exception while posting is logged and not rethrown.
     */
    protected void safeFinish() {
        try {

            EngineController.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Debug.w("WebPaymentActivity", "safe finish");
                    WebPaymentActivity.this.finish();
                }
            });

        } catch (Exception e) {
            Debug.w("WebPaymentActivity", "safe finish exception :");
            Debug.w("WebPaymentActivity", e.toString());
        }
    }

    /**
     * Dispatches an ActivityPayResultEvent through the engine's event dispatcher. The status code
     * is passed unchanged: 0 means success in onActivityResult, and -1 means no code was returned.
     */
    protected void notifyPayResult(int status, String orderId, String productId) {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityPayResultEvent(status, orderId, productId));
    }

    /**
     * Tries the steps in order: launch an installed and verified token app; otherwise, only with
     * storage permission, install a local APK whose MD5 checks out; otherwise ask to download it.
     * Without the permission only a toast is shown and the activity stays open.
     */
    protected void startPayment(Intent intent, String originalUrl) {
        this.originalUrl = originalUrl;
        this.pendingIntent = intent;
        // Clears any selector that Intent.parseUri may have set, so that both the resolve query
        // and the launch use the intent's own scheme and data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        Uri TokenUri = Uri.parse(originalUrl);
        if (!launchTokenApp(intent, TokenUri)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(WebPaymentActivity.this, TivicloudString.token_app_url_not_authorize, Toast.LENGTH_LONG).show();
            } else {
                // The bundled asset is copied only when no APK is already on disk. The copy's
                // result is not checked, because apkExists is asked again on the next line.
                if (!apkExists() && hasAsset("jiangjunling.apk")) {
                    copyApkFromAssets();
                }
                // An existing file with the wrong MD5 is not installed and leads to the download
                // dialog, which overwrites it at the same path.
                if (apkExists() && signatureMatches()) {
                    installApk();
                } else {
                    buildDownloadConfirmDialog(TivicloudString.token_app_not_installed_tips).create().show();
                }
            }
        }
    }

    /**
     * Runs an asynchronous order lookup. On success it builds an Order from the response plus the
     * player and server fields of paymentRequest, saves it, and tracks FINISH_ORDER when the
     * status is 100 or more. Errors are only logged.
     */
    protected void checkPurchase(final String orderId, final PaymentManager.PaymentRequest paymentRequest) {
        new CheckOrderRequest(orderId, null) {
            @Override
            protected void onError(int errCode, String errMessage) {
                Debug.w("WebPaymentActivity", "checkPurchase : failed to checkPurchase " + errCode + ", " + errMessage);
            }

            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    Debug.d("WebPaymentActivity", "onCheckOrderSuccess");
                    Order order = new Order();
                    order.setOrderId(orderId);
                    order.setPayWay(response.optString("payment_type"));
                    // The same value as the paymentType field.
                    order.setPaymentType(3);
                    order.setPaySum(response.optDouble("pay_sum"));
                    order.setServerId(paymentRequest.getServerId());
                    order.setServerName(paymentRequest.getServerName());
                    order.setGameUserId(paymentRequest.getGameUserId());
                    order.setGameUsername(paymentRequest.getGameUsername());
                    // optString returns "" for a missing key, and parseInt("") throws
                    // NumberFormatException. The catch below then logs it, and the order is never
                    // saved. The same applies to update_at, amount and count.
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

                    // The order is saved before the status test, so orders still pending (status
                    // below 100) are stored too.
                    OrderRepository.getInstance().saveOrder(order);
                    // Example: a status of "100" or "120" tracks FINISH_ORDER; "50" only saves.
                    if (Integer.valueOf(response.optString("status")) >= 100) {
                        Debug.d("WebPaymentActivity",  "track finish event");
                        EngineController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent("FINISH_ORDER")
                                .addParam("orderId", orderId));
                    }
                } catch (Exception e) {
                    Debug.w("WebPaymentActivity", "checkPurchase throw exception");
                    Debug.w(e);
                }
            }
        }.execute();
    }

    /**
     * Shows the message from the page. Confirm finishes the activity; the dialog is left
     * cancelable, so dismissing it keeps the page open.
     */
    public AlertDialog.Builder buildPayResultDialog(String message) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        return dialogBuilder;
    }

    /**
     * 安装APK
     */
    public void installApk() {
        // Opens the system installer for the APK at getApkPath, then immediately asks the user to
        // retry the payment.
        File apkfile = new File(getApkPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uriForFile = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileProvider", apkfile);
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        // Shown while the installer runs. Confirming reruns startPayment, which launches the app
        // if it is now installed and verified.
        buildRetryDialog().create().show();
    }


    /**
     * 提示Token应用安装
     */
    protected AlertDialog.Builder buildRetryDialog() {
        // Not cancelable: the user must either retry with the saved pendingIntent and originalUrl
        // or finish the activity.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(TR.string.gg_token_retry_tips);
        dialogBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        dialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startPayment(pendingIntent, originalUrl);
            }
        });
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }

    /**
     * Called from page JavaScript as js2java.closeDialog(). Bridge calls arrive off the UI thread,
     * so the call is moved onto it before finishing.
     */
    @JavascriptInterface
    public void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debug.d("WebPaymentActivity", "close dialog");
                WebPaymentActivity.this.safeFinish();
            }
        });
    }

    /**
     * Enqueues a DownloadManager request for downloadUrl. The final destination, set by
     * setDestinationUri, is getApkPath, the same file that apkExists, signatureMatches and
     * installApk read. Completion is handled by the receiver from registerDownloadReceiver, not
     * here.
     */
    protected void startDownload() {
        DownloadManager.Request request;

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // Either mobile or Wi-Fi is allowed, and roaming is enabled below.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            request.setDestinationInExternalFilesDir(
                    EngineController.getInstance().getContext(), "apk",
                    downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
        }
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File(getApkPath())));
        downloadId = downloadManager.enqueue(request);

        SharedPreferences pref = getSharedPreferences("download_id", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the id is stored by the time this method returns.
        pref.edit().putLong("download_id", downloadId).commit();

    }

    /**
     * Confirm leaves the payment by finishing. Cancel only dismisses the dialog, and the page
     * stays as it was.
     */
    protected AlertDialog.Builder buildCancelPayDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(TR.string.gg_pay_cancel_tips);
        dialogBuilder.setPositiveButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                WebPaymentActivity.this.finish();
            }
        });

        dialogBuilder.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        return dialogBuilder;
    }

    /**
     * Listens for broadcasts with the MAIN action. It acts only when the "data" extra equals
     * "DOWNLOAD_COMPLETE", and it installs only when the file's MD5 matches. Registered in
     * onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    public void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String data = intent.getStringExtra("data");
                Debug.w("TivicloudDownloadReceiver", "data" + data);
                if (data.equals("DOWNLOAD_COMPLETE")) {
                    Debug.w("TivicloudDownloadReceiver", "data2222s" + data);
                    if (signatureMatches()) {
                        installApk();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.d("WebPaymentActivity", "onActivityResult  requestCode = " + requestCode + " resultCode " + resultCode);
        // Only results from the token app launched by launchTokenApp are handled.
        if (requestCode == 16800) {
            if (data == null) {
                // With the empty intent, code falls back to -1 and the strings are null. A user
                // who backs out of the token app is therefore reported with status -1.
                data = new Intent(); // no result data: a result without a code, reported as a failure
            }
            try {
                Debug.d("WebPaymentActivity", "onActivityResult token app return");
                int code = data.getIntExtra("code", -1);
                String message = data.getStringExtra("message");
                String orderId = data.getStringExtra("orderID");
                String productId = data.getStringExtra("productID");
                Debug.d("WebPaymentActivity", "onActivityResult " + " code = " + code + " , message = " + message + " , orderID = " + orderId + " , productID = " + productId);
                // Success needs both RESULT_OK and code 0. Each outcome dispatches the event with
                // the app's code, but only success also verifies the order. The activity finishes
                // in every case, including after an exception.
                if (resultCode == RESULT_OK && code == 0) {
                    notifyPayResult(code, orderId, productId);
                    checkPurchase(orderId, paymentRequest);
                } else {
                    Debug.d("WebPaymentActivity", "notifyActivityPayResult");
                    notifyPayResult(code, orderId, productId);
                }
                finish();
            } catch (Exception e) {
                Debug.w("WebPaymentActivity", "onActivityResult throw exception :");
                Debug.w("WebPaymentActivity", e.toString());
                finish();
            }
        }
    }

    @JavascriptInterface
    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which would otherwise throw. That
        // ordering is why the no-title request sits here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int screenOrientation = EngineController.getInstance().getScreenOrientation();
        // Any engine orientation other than plain landscape becomes portrait, including sensor or
        // reverse landscape.
        this.screenOrientation = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(this.screenOrientation);

        setContentView(TR.layout.gg_payment_activity);

        Intent intent = getIntent();
        paymentRequest = (PaymentManager.PaymentRequest) intent.getSerializableExtra("request");

        // The page path comes from the "url" extra, relative to the server root. The same baseUrl
        // is later given to loadDataWithBaseURL, so relative links in the fetched HTML resolve
        // against the server.
        final String baseUrl = NetworkUtil.getServerUrl() + "/" + intent.getStringExtra("url");

        final WebView webView = (WebView) findViewById(TR.id.gg_webview_payment);
        Button closeBtn = (Button) findViewById(TR.id.gg_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buildCancelPayDialog().create().show();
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
                Debug.d("WebPaymentActivity", "UrlLoading url = " + url);
                // only the platform's own pages load here, where they can call js2java
                if (!url.startsWith(NetworkUtil.getServerUrl() + "/")) {
                    try {
                        if (url.startsWith("intent://")) {
                            Debug.d("WebPaymentActivity", "UrlLoading start with intent");
                            Intent localIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // A parsed intent with no scheme makes getScheme return null, and
                            // startsWith then throws. The generic catch below handles it by
                            // finishing the activity.
                            if (localIntent.getScheme().startsWith("gavegame")) {
                                Debug.d("WebPaymentActivity", "UrlLoading intent start with gavegame");

                                // Tells the token app which orientation to use, and marks the
                                // intent BROWSABLE because it came from a web link.
                                localIntent.putExtra("screen_orientation", WebPaymentActivity.this.screenOrientation);
                                localIntent.addCategory("android.intent.category.BROWSABLE");
                                startPayment(localIntent, url);
                                return true;

                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                WebPaymentActivity.this.startActivity(intent);
                            }
                        } else if (url.startsWith("http")) {
                            WebPaymentActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } catch (URISyntaxException e) {
                        Debug.w("WebPaymentActivity", "UrlLoading throw URISyntaxException exception :");
                        Debug.w("WebPaymentActivity", e.toString());
                        safeFinish();
                    } catch (Exception e) {
                        Debug.w("WebPaymentActivity", "UrlLoading throw exception :");
                        Debug.w("WebPaymentActivity", e.toString());
                        safeFinish();
                    }
                } else {
                    Debug.d("WebPaymentActivity", "UrlLoading start with http or https");
                    webView.loadUrl(url);
                }
                return true;
            }

        });
        // Exposes to page JavaScript, as js2java, the methods of this activity that carry
        // @JavascriptInterface, such as closeDialog and payResult.
        webView.addJavascriptInterface(this, "js2java");

        // Fetches the payment HTML in the background. Both callbacks post to the main thread
        // because the WebView and Toast must be used there. A fetch error shows its message and
        // ends the activity.
        WebviewRequest webviewRequest = new WebviewRequest(baseUrl, paymentRequest) {

            @Override
            protected void onError(int errCode, final String errorMessage) {

                Debug.w("WebPaymentActivity", "onSelectFailed errCode = " + errCode + " , errorMessage = " + errorMessage);
                EngineController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebPaymentActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        WebPaymentActivity.this.finish();
                    }
                });
            }

            @Override
            protected void onProducts(final String html) {

                EngineController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                    }
                });
            }

        };
        webviewRequest.execute();

        // Registered last. onDestroy unregisters it unconditionally, so this line must still be
        // reached whenever the activity is created.
        registerDownloadReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Notifies the engine's payment helper that this screen is gone before the receiver is
        // released.
        EngineController.getInstance().getPaymentHelper().onPayActivityDestroyed();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always asks for confirmation instead of leaving or going back in the WebView's
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            buildCancelPayDialog().create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @JavascriptInterface
    public void payResult(final String json) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int status = jsonObject.getInt("ret");
                    Debug.w("WebPaymentActivity", "ret = " + status);
                    String msg = jsonObject.getString("msg");
                    String orderId = jsonObject.getString("orderId");

                    checkPurchase(orderId, paymentRequest);
                    WebPaymentActivity.this.buildPayResultDialog(msg).create().show();
                } catch (JSONException e) {
                    Debug.w("WebPaymentActivity", "payResult throw exception: ");
                    Debug.w(e);
                }
            }
        });
    }
}
