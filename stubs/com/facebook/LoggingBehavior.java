// Stand-in for the Facebook SDK's LoggingBehavior (com.facebook): what the SDK writes to the log
// in debug mode.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
