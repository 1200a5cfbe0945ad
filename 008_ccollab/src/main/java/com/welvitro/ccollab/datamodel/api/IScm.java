/*
 * Read-only SCM entry: title, provider, the SCM system object, its configuration and connection
 * parameters.
 */
package com.welvitro.ccollab.datamodel.api;

import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;

public interface IScm extends IModelObject
{
	public static final IScm[] EMPTY_ARRAY = new IScm[0];

	String getTitle();

	String getProvider();

	IScmSystem getScmSystem();

	IScmConfig getScmConfig();

	IScmConnectionParameters getConnectionParams();
}
