/*
 * Group file-pattern subscription request plus a count, the variant used for creation.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.group.HasCount;

public interface FilePatternSubscriptionCreateRequest extends FilePatternSubscriptionRequest, HasCount
{
}
