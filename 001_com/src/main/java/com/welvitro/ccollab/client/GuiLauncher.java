/*
 * Starts the standalone GUI executable as a detached process with a fixed command and arguments.
 * Three preset instances cover the external diff prompt, the diff preferences page and the main
 * GUI.
 */
package com.welvitro.ccollab.client;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;

import org.apache.commons.lang.SystemUtils;

public final class GuiLauncher {
	public static final GuiLauncher ExternalDiffConfigPrompt = new GuiLauncher( IGuiLauncherConstants.EXTERNAL_DIFF_CONFIG_PROMPT_COMMAND,
			null );

	public static final GuiLauncher ShowExternalDiffConfigPrefs = new GuiLauncher( IGuiLauncherConstants.PREFS_COMMAND,
			new String[]{ IGuiLauncherConstants.PREFS_PARAM_PAGE_ID, IGuiLauncherConstants.EXTERNAL_DIFF_CONFIG_PREF_PAGE_ID } );

	public static final GuiLauncher	MAIN_GUI_APP	= new GuiLauncher( IGuiLauncherConstants.MAIN_GUI_APP_COMMAND, null );

	private final String			command;
	private final String[]			args;

	private GuiLauncher( String command, String[] args ) {
		this.command = command;
		this.args = args;
	}

	public void launch() throws IOException {
		// Puts the command first, so ShowExternalDiffConfigPrefs passes prefs, --page-id, then the
		// preference page id.
		String[] allArgs = (String[]) ArrayUtils.addAll( new String[]{ this.command }, this.args );
		final String exe;
		if( SystemUtils.IS_OS_MAC ) {
			exe = "ccollabgui.app/Contents/MacOS/JavaApplicationStub";
		} else {
			// Remember to add .exe for Windows, when we need that.
			exe = "ccollabgui";
		}
		// The executable path is relative to the install directory, and on macOS it points inside
		// the application bundle rather than at a plain binary.
		CommandLine.fireAndForgetCommandLine( SmartBearUtils.getCollabInstallDir(), exe, allArgs );
	}
}
