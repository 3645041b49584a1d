package com.jaltalor.event;

import com.jaltalor.entity.User;

/**
 * Result of a logout: 0 success with the user that was logged out, 1 no user logged in or the
 * logout failed (no user).
 */
public class UserLogoutEvent extends Event {

    private final int result;
    private final User user;

    public UserLogoutEvent(int result, User user) {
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
