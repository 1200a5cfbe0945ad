/*
 * Author-subscription request adding nothing, so only guid and author fields are sent.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

public interface AuthorSubscriptionDeleteRequest extends AuthorSubscriptionRequest
{
}
