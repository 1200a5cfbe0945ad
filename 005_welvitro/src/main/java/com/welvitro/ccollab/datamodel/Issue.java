/*
 * Wraps IssueData to expose an issue's name, and orders issues by name, then by id.
 */
package com.welvitro.ccollab.datamodel;

/**
 * An Issue with a user-friendly name
 */
public class Issue extends EngineObjectBase<Issue,IssueData>
{
	public static final Issue[] EMPTY_ARRAY = new Issue[0];

	@Override
	public int compareTo(Issue i)
	{
		// Names compare case-sensitively, and the id breaks ties so that distinct issues with the
		// same name do not compare equal.
		int cmp = getName().compareTo(i.getName());
		if (cmp == 0) cmp = getId().compareTo(i.getId());
		return cmp;
	}

	public Issue(Engine engine, IssueData data)
	{
		super(engine, data);
	}

	public String getName()
	{
		return data.name;
	}
}
