/*
 * Declares nothing itself; it joins a template id with a guid.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.subscription.HasTemplateId;

public interface RecentParticipantRequest extends HasTemplateId, HasGuid
{

}
