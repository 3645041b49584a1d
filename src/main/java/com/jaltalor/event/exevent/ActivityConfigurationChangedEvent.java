package com.jaltalor.event.exevent;

import android.content.res.Configuration;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onConfigurationChanged. No listener reads the configuration, so
 * it is not kept.
 */
public class ActivityConfigurationChangedEvent extends Event {

    public ActivityConfigurationChangedEvent(Configuration configuration) {
    }
}
