package com.jaltalor.event;

/**
 * Account state notice: 0 login, 1 logout, 2 account changed.
 */
public class AccountEvent extends Event {

    private final int type;

    public AccountEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
