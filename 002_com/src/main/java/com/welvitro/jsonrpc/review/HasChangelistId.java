/*
 * Mixin exposing a boxed Integer changelist id; BaseChangelist extends it.
 */
package com.welvitro.jsonrpc.review;

public interface HasChangelistId {
    public Integer getChangelistId();
    public void setChangelistId(Integer changelistId);
}
