package com.welvitro.ccollab.client.commands;

import com.welvitro.scm.IScmSystem;

import java.util.Collection;

/**
 * Describes one node of the command tree: a simple command or a group of sub-commands.
 */
public interface ICommandDescriptor
{
	String getName();

	/**
	 * The names from the root down to this node, joined with spaces.
	 */
	String getFullName();

	String getOneLineDescription();

	String getLongDescription(IScmSystem scmSystem);

	Collection<IScmSystem> getRecommendedScms();

	boolean isUndocumented();

	ISubCommanderDescriptor getParent();

	void setParent(ISubCommanderDescriptor parent);
}
