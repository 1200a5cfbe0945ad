package com.welvitro.ccollab.client.commands;

import java.util.Collection;

/**
 * A command descriptor that groups sub-commands under one name.
 */
public interface ISubCommanderDescriptor extends ICommandDescriptor
{
	Collection<ICommandDescriptor> getCommands();

	/**
	 * Returns null for an unknown name.
	 */
	ICommandDescriptor getCommand(String name);
}
