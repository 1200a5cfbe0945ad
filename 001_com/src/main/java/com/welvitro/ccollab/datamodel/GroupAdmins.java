/*
 * Engine object over a GroupAdminsData record that adds no behavior.
 */
package com.welvitro.ccollab.datamodel;

public class GroupAdmins extends EngineObjectBase<GroupAdmins, GroupAdminsData>
{
	public GroupAdmins(Engine inEngine, GroupAdminsData inData)
	{
		super(inEngine, inData);
	}
}
