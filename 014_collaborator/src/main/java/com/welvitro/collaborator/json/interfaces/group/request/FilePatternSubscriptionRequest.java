/*
 * Package-private base joining file-pattern request fields with a guid, which the create, edit and
 * delete variants extend.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.subscription.request.FilePatternRequest;

interface FilePatternSubscriptionRequest extends FilePatternRequest, HasGuid
{
}
