/*
 * Stores a user's id, name and token after login; managed through Lifecycle.
 */
package com.jaltalor.engine.manager;

public interface UserInfoCache extends Lifecycle {
    public void saveLoginInfo(String userId, String userName, String token);
}
