package com.welvitro.collaborator.ui;

import com.welvitro.beans.IScmOptions;

/** The SCM settings that a selection page uploads its changes with. */
public class ScmConfig
{
	private final IScmOptions options;

	public ScmConfig(IScmOptions options)
	{
		this.options = options;
	}

	public IScmOptions getScmOptions()
	{
		return options;
	}
}
