package com.jaltalor.manager;

import android.app.Activity;

import com.jaltalor.event.handler.AccountEventHandler;

/**
 * The floating tool bar, and the account notices (AccountEvent) it sends to the game.
 */
public interface ToolBarManager {

    public void show();

    public void hide();

    public void registerAccountEvent(Activity activity, AccountEventHandler handler);

    public void release();
}
