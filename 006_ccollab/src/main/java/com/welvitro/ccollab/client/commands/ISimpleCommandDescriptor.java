package com.welvitro.ccollab.client.commands;

/**
 * A command descriptor that maps to exactly one command class.
 */
public interface ISimpleCommandDescriptor extends ICommandDescriptor
{
	Class<? extends Command> getCommand();
}
