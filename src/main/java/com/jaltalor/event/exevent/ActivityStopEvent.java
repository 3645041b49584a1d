package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onStop.
 */
public class ActivityStopEvent extends Event {
}
