package com.welvitro.jsonrpc.review;

/**
 * Where a text search for reviews looks; the key is what the findReviews request carries.
 */
public enum FindPlace {
    EVERYWHERE,
    CUSTOM_FIELDS,
    REVIEW_TITLES,
    USER_COMMENTS;

    public int getKey() {
        return ordinal();
    }
}
