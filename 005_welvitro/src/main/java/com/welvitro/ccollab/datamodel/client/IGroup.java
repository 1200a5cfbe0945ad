/*
 * Group identified by a GUID, with title, description and a review-association flag.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IGroup {
    String getGuid();

    String getTitle();

    String getDescription();

    boolean isAssociableWithReviews();
}
