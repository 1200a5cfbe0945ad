/*
 * Describes a system that is reached only through its command-line diffs. The singleton supplies
 * the display names and the token, and getClientConfiguration builds a configuration whose diffs
 * command runs stcmd with "diff" followed by the user's arguments. Each configuration reports this
 * singleton as its system.
 */
package com.welvitro.scm.impl.starteam;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;
import com.welvitro.scm.impl.diffsonly.DiffsOnlySystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * StarTeam, known only through the diffs that "stcmd diff" prints.
 */
public class StarTeamDiffsOnlySystem extends DiffsOnlySystem {
	public static final StarTeamDiffsOnlySystem INSTANCE = new StarTeamDiffsOnlySystem();
	/**
	 * The token identifies this system among the others, and getTokenAliases gives it no
	 * alternative tokens.
	 */
	public static final String TOKEN = "starteam";

	private StarTeamDiffsOnlySystem() {
	}

	public String getName() {
		return "StarTeam";
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		return Collections.emptySet();
	}

	public String getVendorName() {
		return "Borland";
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) {
		// Falls back to a bare "stcmd" name when there are no options or no executable is set.
		final File stcmdExe = options == null || options.getStcmdExe() == null ? new File("stcmd") : options.getStcmdExe();
		return new DiffsOnlyConfiguration() {
			public IScmSystem getScmSystem() {
				return INSTANCE;
			}

			public ICommandLine getDiffsCommandLine(final List<String> userArgs) {
				return new CommandLineBase(this) {
					public String getExe() {
						return stcmdExe.getPath();
					}

					// A fresh list is built on each call; for example, user arguments ["-p", "x"]
					// give ["diff", "-p", "x"].
					public List<String> getArgs() {
						List<String> args = new ArrayList<String>();
						args.add("diff");
						args.addAll(userArgs);
						return args;
					}
				};
			}
		};
	}
}
