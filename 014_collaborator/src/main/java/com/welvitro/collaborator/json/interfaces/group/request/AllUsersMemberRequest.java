/*
 * Request carrying only the inherited guid, with no member fields of its own.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface AllUsersMemberRequest extends HasGuid
{
}
