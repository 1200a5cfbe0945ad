/*
 * Launches the ExternalDiffErrorUI application to show a given throwable, which is passed in the
 * argument map under the Class key Throwable.class rather than a string key.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import java.util.Collections;
import java.util.Map;

public class CommandExternalDiffError
		extends AbstractGuiCommand {
	
	/**
	 * @param error throwable to display to the user
	 */
	public CommandExternalDiffError(Throwable error) {
		super("com.welvitro.collaborator.ui.standalone.ExternalDiffErrorUI");
		this.error = error;
	}

	private final Throwable error;

	@Override
	protected Map<?, ?> getApplicationArguments() {
		return Collections.singletonMap(Throwable.class, error);
	}
	
}
