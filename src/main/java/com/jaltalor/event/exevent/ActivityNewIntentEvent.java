package com.jaltalor.event.exevent;

import android.content.Intent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onNewIntent. No listener reads the intent, so it is not kept.
 */
public class ActivityNewIntentEvent extends Event {

    public ActivityNewIntentEvent(Intent intent) {
    }
}
