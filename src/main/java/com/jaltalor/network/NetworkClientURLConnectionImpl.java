/*
 * Sends a request over HttpURLConnection and reduces every outcome to a Response.Result, a code
 * plus optional JSON data, which is passed to the request's callback. execute checks connectivity,
 * form-encodes the parameters, sends them as a POST body or a GET query, reads the whole reply and
 * maps it. A JSON body's "ret" field becomes the code, a non-JSON body becomes code 6 with its
 * text under "data", and network or HTTP failures become fixed client codes. The before and after
 * hooks are empty, so all the work happens in execute.
 */
package com.jaltalor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkClientURLConnectionImpl extends NetworkClient {

    protected NetworkClientURLConnectionImpl() {
        super();
        // These are static setters, so they change the hostname verifier and socket factory for
        // every HttpsURLConnection in the process, not only this client's.
        HttpsURLConnection.setDefaultHostnameVerifier(new LoggingHostnameVerifier());
        HttpsURLConnection.setDefaultSSLSocketFactory(SslSocketFactoryProvider.getSocketFactory());
    }

    /**
     * 检查网络当前是否可用
     */
    public boolean isNetworkAvailable() {
        // Needs the engine's context. With no connectivity service, or no available active
        // network, it returns false, which execute turns into code -1.
        Context context = EngineController.getInstance().getContext();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
        return nwInfo != null && nwInfo.isAvailable();
    }

    @Override
    protected void beforeExecute(NetworkRequest request) {

    }

    @Override
    protected void afterExecute(NetworkRequest request) {

    }

    @Override
    protected void execute(NetworkRequest request) {

        final String TAG = "NetworkClientURLConnectionImpl";

        Response.Result result;
        if (isNetworkAvailable()) {
            Debug.d(TAG, "Send Http Request URL : " + request.getUrl());
            try {
                HttpURLConnection conn;

                StringBuilder builder = new StringBuilder();
                Set<Entry<String, String>> set = request.getParams().entrySet();
                Iterator<Entry<String, String>> it = set.iterator();
                while (it.hasNext()) {
                    Entry<String, String> entry = it.next();
                    // A null value is replaced with "" in the request's own map through the entry,
                    // so sending a request changes its parameters.
                    if (entry.getValue() == null) {
                        entry.setValue("");
                    }
                    builder.append(entry.getKey());
                    builder.append("=");
                    // Only values are URL-encoded, and keys are appended as given. For example,
                    // a=1 and b="x y" give a=1&b=x+y, in the map's iteration order.
                    builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    builder.append("&");
                }
                // Removes the trailing "&"; an empty map leaves an empty string.
                if (builder.length() > 0) builder.deleteCharAt(builder.length()-1);
                Debug.d(TAG, "builder :" + builder.toString());
                // The POST branch writes the form as the request body. The other branch appends it
                // to the URL after "?", even when the form is empty.
                if (request.getMethod() == "POST"){
                    URL myURL = new URL(request.getUrl());
                    conn = (HttpURLConnection) myURL.openConnection();
                    // Both branches use a 10000 ms connect timeout and read timeout; when one
                    // expires it surfaces as SocketTimeoutException, which maps to code 2.
                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(10000 /* milliseconds */);
                    conn.setRequestMethod(request.getMethod());
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(builder.toString().getBytes());

                }else{
                    URL myURL = new URL(request.getUrl() + "?" + builder.toString());
                    conn = (HttpURLConnection) myURL.openConnection();
                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(10000 /* milliseconds */);
                    conn.setRequestMethod(request.getMethod());

                }

                // A cancel seen here, or after the reply stream opens, returns without calling the
                // callback, so the caller gets neither success nor failure.
                if (request.isCancelled()){
                    return;
                }

                InputStream inputStream = conn.getInputStream();

                if (request.isCancelled()) {
                    return;
                }

                // getInputStream throws an IOException for HTTP statuses of 400 and above, so
                // those replies end as code 5 and never reach the status check below.
                int ret = conn.getResponseCode();
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                int r = -1;
                // Reads in 1 MiB chunks until end of stream, keeping the whole body in memory.
                byte[] b = new byte[1024 * 1024];
                while ((r = inputStream.read(b)) != -1) {
                    json.write(b, 0, r);
                }

                Debug.d(TAG, "Response URL :" + request.getUrl());
                Debug.d(TAG, "Code : " + ret);
                Debug.d(TAG, "Json : " + json.toString());

                // Only 200 and 302 are parsed; any other status gives code 4 with null data.
                if (ret == HttpURLConnection.HTTP_OK || ret == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    JSONObject data = null;
                    try {
                        JSONObject jo = new JSONObject(json.toString());
                        // The JSON "ret" field replaces the HTTP status. With ret 0 only the
                        // nested "data" object is passed on, and that is null if it is absent or
                        // not an object; with any other ret the whole reply object is passed on,
                        // so callers can read fields such as "msg". A JSON body without an integer
                        // "ret" throws here and is treated as non-JSON.
                        ret = jo.getInt("ret");
                        if (ret == 0) {
                            data = jo.optJSONObject("data");
                        } else {
                            data = new JSONObject(json.toString());
                        }
                    } catch (JSONException e) {
                        // 6: 返回内容不是json，原文放在data字段中
                        ret = 6;
                        // For example, a plain-text body ok becomes code 6 with data
                        // {"data":"ok"}.
                        data = new JSONObject();
                        try {
                            data.put("data", json.toString());
                        } catch (JSONException e1) {
                            Debug.w(TAG, "_connect throw JsonException");
                            Debug.w(e1);
                            data = null;
                        }
                    }
                    result = new Response.Result(ret, data);
                } else {
                    // 4: 非200/302的http状态码
                    result = new Response.Result(4, null);
                }
            } catch (ProtocolException e) {
                // ProtocolException and SocketTimeoutException extend IOException, so these
                // catches must stay before the IOException one. Timeouts map to 2, other I/O
                // failures to 5, and any other exception to -10.
                Debug.w(TAG, "_connect throw ProtocolException");
                Debug.w(e);
                result = new Response.Result(5, null);
            } catch (SocketTimeoutException e) {
                Debug.w(TAG, "_connect throw SocketTimeoutException");
                result = new Response.Result(2, null);
            } catch (IOException e) {
                Debug.w(TAG, "_connect throw IOException");
                Debug.w(e);
                result = new Response.Result(5, null);
            } catch (Exception e) {
                Debug.w(TAG, "_connect throw Exception");
                Debug.w(e);
                result = new Response.Result(-10, null);
            }
        } else {
            // -1: 网络不可用
            result = new Response.Result(-1, null);
        }

        // The callback runs on the thread running execute, which is the worker thread in async
        // mode. It is skipped for a cancelled request, and any exception it throws is logged and
        // swallowed.
        if (request.getCallback() != null && !request.cancelled) {
            try {
                request.getCallback().onResponse(result);
            } catch (Exception e) {
                Debug.e(TAG, request.getUrl() + " onResponse throw Exception");
                Debug.e(e);
            }
        }
    }
}
