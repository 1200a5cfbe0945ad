/*
 * Mixin exposing a template id; BaseReview and RecentParticipantRequest extend it.
 */
package com.welvitro.jsonrpc.review;

public interface HasTemplateId {
    public Integer getTemplateId();
    public void setTemplateId(Integer templateId);
}
