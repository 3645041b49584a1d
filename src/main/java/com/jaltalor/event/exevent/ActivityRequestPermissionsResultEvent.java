package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onRequestPermissionsResult. No listener reads its arguments, so
 * they are not kept.
 */
public class ActivityRequestPermissionsResultEvent extends Event {

    public ActivityRequestPermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults) {
    }
}
