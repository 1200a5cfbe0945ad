/*
 * Pairs a work item type with a state as a value, so sets of pairs, such as a follow-up
 * configuration's statuses, match by content and not by instance. Either part may be null.
 */
package com.welvitro.scm.impl.rtc;

/** A work item type together with a state that work items of that type change to. */
public final class Status {
    private final String type;
    private final String state;

    public Status(String type, String state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Status)) {
            return false;
        }
        Status other = (Status) o;
        return equal(type, other.type) && equal(state, other.state);
    }

    /**
     * Equality that tolerates null: two nulls are equal, and null never equals a string.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (type == null ? 0 : type.hashCode()) * 31 + (state == null ? 0 : state.hashCode());
    }

    @Override
    public String toString() {
        return type + ":" + state;
    }
}
