// Stand-in for Google Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier):
// the advertising id is kept by Google Play services, which this host lacks.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class AdvertisingIdClient {

    /** With Google Play services missing, this throws GooglePlayServicesNotAvailableException. */
    public static AdInfo getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
    }

    /** The advertising id of the device. */
    public static class AdInfo {

        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
