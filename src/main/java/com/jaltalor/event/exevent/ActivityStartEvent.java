package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onStart.
 */
public class ActivityStartEvent extends Event {
}
