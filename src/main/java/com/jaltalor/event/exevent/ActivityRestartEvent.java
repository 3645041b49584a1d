package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onRestart.
 */
public class ActivityRestartEvent extends Event {
}
