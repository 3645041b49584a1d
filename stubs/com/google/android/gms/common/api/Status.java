// Stand-in for Google Play services' Status (com.google.android.gms.common.api): the status code of
// a finished call (0 is success).
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
