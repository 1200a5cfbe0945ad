/*
 * Same shape as CreateTemplateSubscriptionRequest, so the distinct type alone marks a delete.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface DeleteTemplateSubscriptionRequest extends TemplateSubscriptionRequest {

}
