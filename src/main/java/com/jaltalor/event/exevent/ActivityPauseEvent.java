package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onPause.
 */
public class ActivityPauseEvent extends Event {
}
