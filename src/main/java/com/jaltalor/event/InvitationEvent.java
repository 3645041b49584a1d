package com.jaltalor.event;

import java.util.List;

/**
 * Result of an invitation: 0 success with the recipient ids, 1 failed, 2 cancelled.
 */
public class InvitationEvent extends Event {

    private final int result;
    private final List<String> ids;

    public InvitationEvent(int result, List<String> ids) {
        this.result = result;
        this.ids = ids;
    }

    public int getResult() {
        return result;
    }

    public List<String> getIds() {
        return ids;
    }
}
