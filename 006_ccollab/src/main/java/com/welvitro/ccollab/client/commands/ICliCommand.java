/*
 * Declares three boolean flags each CLI command implementation must report.
 */
package com.welvitro.ccollab.client.commands;

public interface ICliCommand {
	public boolean needsLogin();
	public boolean overrideQuiet();
	public boolean overrideNonInteractive();
}
