/*
 * Carries the three onActivityResult arguments unchanged, so each listener can test the request
 * code it started and then read the result; data is null when the finished activity returned no
 * intent.
 */
package com.jaltalor.event.exevent;

import android.content.Intent;

import com.jaltalor.event.Event;

/**
 * Sent from onActivityResult with its three arguments; listeners pick their own request codes.
 */
public class ActivityResultEvent extends Event {

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
