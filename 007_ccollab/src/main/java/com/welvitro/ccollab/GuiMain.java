/*
 * Starts the GUI client from the command line. Extra arguments from a system property are
 * appended, an empty argument list defaults to the "gui" verb, and CLI.doMain dispatches against
 * the command tree built by getMainCommand. Shutdown hooks then run, and the process exits
 * explicitly only on a non-zero status.
 */
package com.welvitro.ccollab;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.ccollab.client.commands.eclipse.CommandExternalDiffConfigPrompt;
import com.welvitro.ccollab.client.commands.eclipse.CommandGui;
import com.welvitro.ccollab.client.commands.eclipse.CommandGuiAddChangelist;
import com.welvitro.ccollab.client.commands.eclipse.CommandGuiAddChanges;
import com.welvitro.ccollab.client.commands.eclipse.CommandGuiPrintToReview;
import com.welvitro.ccollab.client.commands.eclipse.CommandPrefs;
import com.welvitro.ccollab.client.commands.eclipse.CommandTrayNotifier;
import com.welvitro.util.ShutdownHooks;
import org.apache.commons.lang3.ArrayUtils;

public class GuiMain
{
	private static final String APPEND_ARGS_PROPERTY = "ccollabgui.append.args";

	public static void main(String[] args)
	{
		String appendArgs = System.getProperty(APPEND_ARGS_PROPERTY);
		if (!Strings.isNullOrEmpty(appendArgs))
		{
			// Split on single spaces and appended after the real arguments; for example, "--a b"
			// adds "--a" and "b", while a double space yields an empty argument.
			args = ArrayUtils.addAll(args,
					Lists.newArrayList(Splitter.on(' ').split(appendArgs))
							.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		}
		// Checked after appending, so property arguments alone prevent the "gui" default.
		if(ArrayUtils.isEmpty(args))
		{
			args = new String[]{"gui"};
		}

		final ISubCommanderDescriptor mainCommand = getMainCommand();
		int statusCode = CLI.doMain(mainCommand, args);
		// Hooks run explicitly before any exit; a zero status returns normally from main.
		ShutdownHooks.runAll();
		if (statusCode != 0)
		{
			System.exit(statusCode);
		}
	}

	protected static ISubCommanderDescriptor getMainCommand()
	{
		final SubCommanderDescriptor mainCommand = new SubCommanderDescriptor("ccollabgui", "Collaborator GUI Client");
		// CLI.doMain turns --help into this verb, so the tree needs it as Main's does
		mainCommand.addCommand(CommandHelp.DESCRIPTOR);
		mainCommand.addCommand(CommandGui.DESCRIPTOR);
		mainCommand.addCommand(CommandExternalDiffConfigPrompt.DESCRIPTOR);
		mainCommand.addCommand(CommandPrefs.DESCRIPTOR);
		mainCommand.addCommand(CommandTrayNotifier.DESCRIPTOR);
		mainCommand.addCommand(CommandGuiPrintToReview.DESCRIPTOR);
		mainCommand.addCommand(CommandGuiAddChanges.DESCRIPTOR);
		mainCommand.addCommand(CommandGuiAddChangelist.DESCRIPTOR);
		return mainCommand;
	}
}
