/*
 * Logs every hostname check and then leaves the decision to the platform's default verifier.
 */
package com.jaltalor.network;

import com.jaltalor.utils.Debug;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class LoggingHostnameVerifier implements HostnameVerifier {

    // 平台自带的主机名校验，在本类被设为全局默认之前取得
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
        Debug.d("RestUtilImpl", "Approving certificate for " + hostname);
        // A null hostname is rejected at once, without calling the default verifier.
        return hostname != null && DEFAULT_VERIFIER.verify(hostname, session);
	}

}
