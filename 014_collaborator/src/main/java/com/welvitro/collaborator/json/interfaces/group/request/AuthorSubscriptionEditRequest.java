/*
 * Combines the group author-subscription guid and author fields with the author edit fields and a
 * newCount, so one object carries both the existing entry and its updated values.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.group.HasNewCount;
import com.welvitro.collaborator.json.interfaces.subscription.request.AuthorEditRequest;

public interface AuthorSubscriptionEditRequest extends AuthorSubscriptionRequest, AuthorEditRequest, HasNewCount
{
}
