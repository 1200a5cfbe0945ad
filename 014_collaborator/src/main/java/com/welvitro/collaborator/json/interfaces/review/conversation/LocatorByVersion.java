/*
 * Pairs a version id with the Locator that applies in that version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public interface LocatorByVersion {
    Integer getVersionId();

    void setVersionId(Integer versionId);

    Locator getLocator();

    void setLocator(Locator locator);
}
