/*
 * Template subscription request adding nothing beyond its guid and template fields.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

public interface TemplateSubscriptionDeleteRequest extends TemplateSubscriptionRequest
{
}
