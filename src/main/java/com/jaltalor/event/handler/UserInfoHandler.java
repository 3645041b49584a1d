package com.jaltalor.event.handler;

/**
 * Handler given to UserManager.requestUserCenter. No event is routed to it, so it declares no
 * callbacks.
 */
public abstract class UserInfoHandler extends EventHandler {
}
