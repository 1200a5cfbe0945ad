package com.welvitro.ccollab.datamodel;

import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmSystem;

/**
 * Pairs an SCM system with its configuration options and whether access permissions are enforced
 * for it.
 */
public interface IScmConfigInfo
{
	public IScmSystem getScmSystem();

	/** Sets whether ChangeCollab should enforce access permissions. */
	public void setEnforceAccessPermission( boolean value );

	/** Returns whether ChangeCollab enforces access permissions. */
	public boolean isEnforceAccessPermission();

	/** Gets the ChangeCollab configuration options for this SCM system. */
	public ScmOptions getConfiguration();

	/** Sets the ChangeCollab configuration options for this SCM system. */
	public void setConfiguration( ScmOptions configuration );

	public boolean isTemplate();
}
