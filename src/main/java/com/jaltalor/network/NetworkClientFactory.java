/*
 * Returns a new HttpURLConnection-based client on each call; building one also resets the
 * process-wide HTTPS defaults.
 */
package com.jaltalor.network;

public class NetworkClientFactory {
	public static NetworkClient create() {
		return new NetworkClientURLConnectionImpl();
	}
}
