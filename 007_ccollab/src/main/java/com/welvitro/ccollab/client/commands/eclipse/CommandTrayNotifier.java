/*
 * Registers the "tray-notifier" command, which launches the TrayNotifier UI application and adds
 * no arguments of its own.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

public class CommandTrayNotifier extends AbstractGuiCommand {

	public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandTrayNotifier.class, "tray-notifier", "Tray Notifier");

	public CommandTrayNotifier() {
		super("com.welvitro.collaborator.ui.standalone.TrayNotifier");
	}
}
