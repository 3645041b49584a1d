package com.jaltalor.event;

/**
 * Sent when the platform is released, so listeners can free what they hold.
 */
public class PlatformReleaseEvent extends Event {
}
