package com.jaltalor.event;

/**
 * Result of a share: 0 success (data is the share id), 1 failed, 2 platform disabled,
 * 3 platform not supported, 4 cancelled.
 */
public class ShareEvent extends Event {

    private final int result;
    private final String data;

    public ShareEvent(int result, String data) {
        this.result = result;
        this.data = data;
    }

    public int getResult() {
        return result;
    }

    public String getData() {
        return data;
    }
}
