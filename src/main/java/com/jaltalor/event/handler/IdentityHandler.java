package com.jaltalor.event.handler;

/**
 * Handler given to TivicloudPlatform.Identity. No event is routed to it, so it declares no
 * callbacks.
 */
public abstract class IdentityHandler extends EventHandler {
}
