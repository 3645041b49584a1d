package com.jaltalor.event.exevent;

import android.content.Intent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onNewIntent with the new intent.
 */
public class ActivityNewIntentEvent extends Event {

    private final Intent intent;

    public ActivityNewIntentEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
