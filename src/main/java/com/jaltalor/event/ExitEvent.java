package com.jaltalor.event;

/**
 * Answer to the exit dialog: 0 exit confirmed, 1 cancelled.
 */
public class ExitEvent extends Event {

    private final int result;

    public ExitEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
