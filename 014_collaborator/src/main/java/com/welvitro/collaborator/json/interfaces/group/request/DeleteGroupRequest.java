/*
 * Request carrying just the inherited guid, with no further fields.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface DeleteGroupRequest extends HasGuid
{
}
