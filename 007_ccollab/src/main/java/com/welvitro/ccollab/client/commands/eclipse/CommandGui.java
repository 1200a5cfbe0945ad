/*
 * Command gui, which launches the CollabGUIApp standalone application through AbstractGuiCommand,
 * passing only the inherited serialized global and SCM options.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

public class CommandGui
		extends AbstractGuiCommand {

	public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGui.class, "gui",
			"Main Standalone GUI");

	public CommandGui() {
		super("com.welvitro.collaborator.ui.standalone.CollabGUIApp");
	}
}
