// Stand-in for Google Play services' GooglePlayServicesRepairableException
// (com.google.android.gms.common): Google Play services need a user action; never the case here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
