/*
 * Create variant of TemplateSubscriptionRequest with no members of its own.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface CreateTemplateSubscriptionRequest extends TemplateSubscriptionRequest {

}
