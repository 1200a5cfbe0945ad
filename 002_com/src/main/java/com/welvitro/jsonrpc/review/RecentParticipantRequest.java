package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.group.HasGuid;

/**
 * Request combining a template id with the GUID from HasGuid and declaring nothing else.
 */
public interface RecentParticipantRequest extends HasTemplateId, HasGuid  {
}
