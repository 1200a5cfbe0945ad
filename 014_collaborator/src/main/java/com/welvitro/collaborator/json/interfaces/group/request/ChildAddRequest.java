/*
 * Request pairing the inherited guid with a second, separate childGuid to attach.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface ChildAddRequest extends HasGuid
{

	String getChildGuid();

	void setChildGuid( String guid );

}
