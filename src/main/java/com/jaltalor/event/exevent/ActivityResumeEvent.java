package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent from the game's activity onResume.
 */
public class ActivityResumeEvent extends Event {
}
