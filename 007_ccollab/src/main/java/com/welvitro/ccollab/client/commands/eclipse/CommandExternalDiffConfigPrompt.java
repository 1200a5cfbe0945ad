/*
 * Command external-diff-config-prompt, which launches the ExternalDiffConfigPrompt standalone
 * application through AbstractGuiCommand; it passes only the inherited serialized global and SCM
 * options.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

public class CommandExternalDiffConfigPrompt
		extends AbstractGuiCommand  {

	public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandExternalDiffConfigPrompt.class, "external-diff-config-prompt", 
			"Prompt user to change external diff viewer configuration");
	
	public CommandExternalDiffConfigPrompt() {
		super("com.welvitro.collaborator.ui.standalone.ExternalDiffConfigPrompt");
	}
}
