package com.welvitro.ccollab.service.api.v7001.data.spec;

/**
 * Deprecated parameter of updateReview; it is still accepted so that the message shape stays the
 * same, and no value of it is read.
 */
@Deprecated
public enum DisplayChangeListAsSpec {
}
