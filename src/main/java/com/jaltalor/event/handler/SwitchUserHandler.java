package com.jaltalor.event.handler;

/**
 * Handler given to UserManager.requestSwitchUser. The switch itself is reported as a
 * UserLogoutEvent; no event is routed to this type, so it declares no callbacks.
 */
public abstract class SwitchUserHandler extends EventHandler {
}
