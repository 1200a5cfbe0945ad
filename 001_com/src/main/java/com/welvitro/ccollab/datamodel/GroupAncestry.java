/*
 * Engine object over a GroupAncestryData record that adds no behavior.
 */
package com.welvitro.ccollab.datamodel;

public class GroupAncestry extends EngineObjectBase<GroupAncestry, GroupAncestryData>
{
	public GroupAncestry(Engine inEngine, GroupAncestryData inData)
	{
		super(inEngine, inData);
	}
}
