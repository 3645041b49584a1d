/*
 * Pairs a platform name with its parameter map, keeping both exactly as passed and exposing them
 * only through getters.
 */
package com.jaltalor.engine.thirdplatform;

import java.util.Map;

public class PlatformInfo {

    public PlatformInfo(final String name,final Map<String,String> params) {
        this.name = name;
        this.params = params;
    }
    public String getName() {
        return name;
    }

    public Map<String,String> getParams() {
        return params;
    }

    private String name;
    private Map<String,String> params;
}
