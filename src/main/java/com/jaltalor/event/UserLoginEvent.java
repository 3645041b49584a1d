package com.jaltalor.event;

import com.jaltalor.entity.User;

/**
 * Result of a login: 0 success with the logged-in user, 1 cancelled, 2 failed (no user).
 */
public class UserLoginEvent extends Event {

    private final int result;
    private final User user;

    public UserLoginEvent(int result, User user) {
        this.result = result;
        this.user = user;
    }

    public int getResult() {
        return result;
    }

    public User getUser() {
        return user;
    }
}
