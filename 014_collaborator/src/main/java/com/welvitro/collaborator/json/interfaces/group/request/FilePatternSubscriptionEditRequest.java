/*
 * Combines the group file-pattern subscription guid and pattern fields with the file-pattern edit
 * fields and a newCount for the updated entry.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.group.HasNewCount;
import com.welvitro.collaborator.json.interfaces.subscription.request.FilePatternEditRequest;

public interface FilePatternSubscriptionEditRequest extends FilePatternSubscriptionRequest, FilePatternEditRequest, HasNewCount
{
}
