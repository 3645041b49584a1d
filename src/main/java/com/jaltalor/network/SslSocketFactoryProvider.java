/*
 * Lazily builds one CustomSslSocketFactory, caches it in a public static field and returns it. If
 * construction throws any of the four caught exceptions, the failure is logged and null is
 * returned. The field then stays null, so the next call tries again.
 * NetworkClientURLConnectionImpl installs whatever this returns as the process-wide default.
 */
package com.jaltalor.network;

import com.jaltalor.utils.Debug;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactoryProvider {
    public static CustomSslSocketFactory factory = null;

    public static SSLSocketFactory getSocketFactory() {
        if (factory == null) {
            try {
            	factory = new CustomSslSocketFactory(); 
            } catch (KeyManagementException e) {
                Debug.w("SSL","getSocketFactoryAx KeyManagementException");
				Debug.w(e);
            } catch (UnrecoverableKeyException e) {
                Debug.w("SSL","getSocketFactoryAx UnrecoverableKeyException");
                Debug.w(e);
            } catch (NoSuchAlgorithmException e) {
                Debug.w("SSL","getSocketFactoryAx NoSuchAlgorithmException");
                Debug.w(e);
            } catch (KeyStoreException e) {
                Debug.w("SSL","getSocketFactoryAx KeyStoreException");
                Debug.w(e);
            }
        }
        return factory;
    }
}
