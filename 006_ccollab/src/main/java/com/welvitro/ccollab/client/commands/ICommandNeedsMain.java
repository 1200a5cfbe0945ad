package com.welvitro.ccollab.client.commands;

/**
 * A command that is handed the root of the command tree before it runs.
 */
public interface ICommandNeedsMain
{
	void provideMain(ISubCommanderDescriptor main);
}
