package com.jaltalor.event.exevent;

import android.content.res.Configuration;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onConfigurationChanged with the new configuration.
 */
public class ActivityConfigurationChangedEvent extends Event {

    private final Configuration configuration;

    public ActivityConfigurationChangedEvent(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
