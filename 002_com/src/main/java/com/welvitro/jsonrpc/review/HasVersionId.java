/*
 * Mixin exposing a boxed Integer version id through a getter and setter pair.
 */
package com.welvitro.jsonrpc.review;

public interface HasVersionId {
    public Integer getVersionId();
    public void setVersionId(Integer versionId);
}
