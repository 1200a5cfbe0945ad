/*
 * Read-only SCM configuration, identified by id and title.
 */
package com.welvitro.ccollab.datamodel.api;

public interface IScmConfig extends IModelObject
{
	public static final IScmConfig[] EMPTY_ARRAY = new IScmConfig[0];

	String getTitle();
}
