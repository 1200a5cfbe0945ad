package com.welvitro.jsonrpc.review;

/**
 * Pairs a version id with a Locator; Conversation keeps a list of these.
 */
public interface LocatorByVersion {
    public Integer getVersionId();
    public void setVersionId(Integer versionId);

    public Locator getLocator();
    public void setLocator(Locator locator);
}
