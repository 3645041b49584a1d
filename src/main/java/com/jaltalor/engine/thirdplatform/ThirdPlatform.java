package com.jaltalor.engine.thirdplatform;

import com.jaltalor.manager.ShareManager;
import com.jaltalor.utils.NotProguard;

public interface ThirdPlatform extends NotProguard {
    /**
     * 根据key获取参数值
     */
    String getParam(final String key);

    /**
     * request third platform login
     */
    void requestLogin();
    /**
     * return the icon resource id
     */
    int getIconResource();

    /**
     * return the name of this platform
     */
    String getName();


    /**
     * The outcome arrives later through events. FacebookPlatform dispatches a ShareEvent for
     * success, cancel or failure.
     */
    void requestShare(final ShareManager.ShareRequest request);

}
