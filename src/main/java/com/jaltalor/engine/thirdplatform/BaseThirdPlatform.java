/*
 * Holds the parameter map passed to the constructor and answers getParam lookups from it, leaving
 * the other ThirdPlatform methods to subclasses.
 */
package com.jaltalor.engine.thirdplatform;

import java.util.Map;

public abstract class BaseThirdPlatform implements ThirdPlatform {
    public BaseThirdPlatform(final Map<String,String> parms) {
        paramMap = parms;
    }

    @Override
    public String getParam(String key) {
        return paramMap.get(key);
    }

    protected Map<String,String> paramMap;
}
