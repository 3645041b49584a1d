/*
 * Event callback every tracker implements; TrackManagerImpl calls it once per tracked event.
 */
package com.jaltalor.engine.track;

import com.jaltalor.manager.TrackManager;
import com.jaltalor.utils.NotProguard;

public abstract interface Tracker extends NotProguard {
  public abstract void trackEvent(final TrackManager.TrackEvent event);
}
