/*
 * Read-only user with a display name and a default version preference.
 */
package com.welvitro.ccollab.datamodel.api;

public interface IUser extends IModelObject
{
	public static final IUser[] EMPTY_ARRAY = new IUser[0];

	/**
	 * Named int values 0 and 1 for the default version preference.
	 */
	public static final int DEFAULT_VERSION_MOST_RECENT = 0;
	public static final int DEFAULT_VERSION_BASE = 1;

	String getDisplayName();

	int getDefaultVersionPreference();
}
