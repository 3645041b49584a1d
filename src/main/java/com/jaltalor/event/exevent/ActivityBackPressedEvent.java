package com.jaltalor.event.exevent;

import com.jaltalor.event.Event;

/**
 * Sent when the back key was pressed in the game's activity.
 */
public class ActivityBackPressedEvent extends Event {
}
