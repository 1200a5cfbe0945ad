/*
 * Base descriptor for trigger commands that produces per-SCM install instructions.
 * getInstallInstructions assembles an example Perforce trigger line, Subversion hook scripts and a
 * Git update hook. Each example is built around the command's subcommand words from
 * getSubCommands. Sections are selected by the requested scm and getRecommendedScms(), in the same
 * way as the description text in AbstractCommandEnsureDescriptor. Subclasses supply
 * getLongDescription and may enable supportsIgnoreIntegrate.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ITriggerCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

abstract class AbstractTriggerDescriptor extends SimpleCommandDescriptor implements ITriggerCommandDescriptor {
	AbstractTriggerDescriptor(Class<? extends Command> command, String name, String oneLineDescription,
			Collection<IScmSystem> scmSystems) {
		super((Class) command, name, oneLineDescription, null, scmSystems);
	}

	@Override
	public abstract String getLongDescription(IScmSystem scm);

	/**
	 * Each parameter fills one slot: p4TriggerType goes into the Perforce trigger line and svnHook
	 * names the Subversion hook. winSvnOptions and linuxSvnOptions follow --scm subversion in the
	 * two example scripts, and includeReviewIdRegex adds the --review-id-regex example. With scm
	 * null, every recommended system gets a section, introduced with "For Perforce,", "For
	 * Subversion," or "For Git,". Naming one system limits the output to that system's section.
	 */
	protected final String getInstallInstructions(IScmSystem scm, String p4TriggerType,
	                                              String svnHook, String winSvnOptions, String linuxSvnOptions, boolean includeReviewIdRegex) {
		StringBuilder desc = new StringBuilder();

		if (!SubversionSystem.INSTANCE.equals(scm) && !GitSystem.INSTANCE.equals(scm) && getRecommendedScms().contains(PerforceSystem.INSTANCE)) {
			if (PerforceSystem.INSTANCE.equals(scm)) {
				desc.append("To");
			} else {
				desc.append("For Perforce, to");
			}
			desc.append(" install this trigger edit your Perforce Triggers list (see Perforce manual for details) and add a line like the following (except supply your installation directory for the ccollab application, replace <values> as appropriate, and put everything on one line even though the following text is word-wrapping):\n");
			desc.append("\n");
			// Produces a line of the form: ccollab <p4TriggerType> //depot/... "/usr/bin/ccollab
			// <global options> <subcommands> %changelist%". %client% and %changelist% are left for
			// Perforce to substitute when the trigger fires.
			desc.append("ccollab " + p4TriggerType + " //depot/... \"/usr/bin/ccollab ");
			desc.append("--url <collabUrl> --user <collabUser> --password <collabPasswd> ");
			desc.append("--scm perforce --p4-port <p4port> --p4-client %client% --p4-user <p4user> --p4-passwd <p4passwd> ");
			desc.append(getSubCommands() + " ");
			desc.append("%changelist%\"");
			desc.append("\n");
			desc.append("\n");
			desc.append("On Unix systems the Perforce trigger system incorrectly splits up arguments by whitespace " +
					"ignoring single quotes and other standard ways of indicating that data with spaces is actually a single argument.  The " +
					"solution is to use a separate bash script to call our trigger application.\n");
			desc.append("\n");
		}

		if (!PerforceSystem.INSTANCE.equals(scm) && !GitSystem.INSTANCE.equals(scm) && getRecommendedScms().contains(SubversionSystem.INSTANCE)) {
			if (SubversionSystem.INSTANCE.equals(scm)) {
				desc.append("To");
			} else {
				desc.append("For Subversion, to");
			}
			desc.append(" install this trigger you will need to create a " + svnHook + " hook. If you already have " +
					"a " + svnHook + " hook, you can add our tool wherever it is appropriate; " +
					"otherwise you will need to create an executable hook as described " +
					"in the Subversion documentation (typically a batch file under Windows " +
					"or a shell script under Linux/Mac).\n");
			desc.append("\n");
			desc.append("Example Windows batch file:\n");
			desc.append("\"C:\\Program Files\\Collaborator Client\\ccollab.exe\" ");
			desc.append("--url <collabUrl> --user <collabUser> --password <collabPasswd> ");
			desc.append("--scm subversion " + winSvnOptions + " ");
			desc.append(getSubCommands() + " ");
			// %2 and $2 pass the hook's second argument as the command's final argument, after the
			// regex; the hook's first argument appears as %1 or $1 inside the caller's option
			// strings.
			if (includeReviewIdRegex) {
				desc.append("--review-id-regex \"review:\\s+(\\d+)\" %2 ");
			}
			desc.append("|| exit 1");
			desc.append("\n");
			desc.append("\n");
			desc.append("Example Linux/OSX shell script:\n");
			desc.append("/collab/install/ccollab ");
			desc.append("--url <collabUrl> --user <collabUser> --password <collabPasswd> ");
			desc.append("--scm subversion " + linuxSvnOptions + " ");
			desc.append(getSubCommands() + " ");
			if (includeReviewIdRegex) {
				desc.append("--review-id-regex \"review:\\s+(\\d+)\" $2 ");
			}
			desc.append("|| exit 1");
			desc.append("\n");
			desc.append("\n");
			desc.append("Note our use of \"exit 1\" to ensure that the script terminates with a non-zero exit code if our trigger application fails.\n");
			desc.append("\n");
		}

		if (!PerforceSystem.INSTANCE.equals(scm) && !SubversionSystem.INSTANCE.equals(scm) && getRecommendedScms().contains(GitSystem.INSTANCE)) {
			if (GitSystem.INSTANCE.equals(scm)) {
				desc.append("To");
			} else {
				desc.append("For Git, to");
			}
			desc.append(" install this trigger you will typically create an update hook. If you already have an update hook, you can add our tool wherever it is appropriate; otherwise you will need to create an executable hook as described in the Git documentation.  The update hook should iterate over the commits being pushed and call this trigger for each one of them, and then exit with a non-zero exit code if any of the trigger invocations failed.\n");
			desc.append("\n");
			desc.append("Example shell script:\n");
			desc.append("#!/bin/sh\n");
			desc.append("refname=\"$1\"\n");
			desc.append("oldrev=\"$2\"\n");
			desc.append("newrev=\"$3\"\n");
			// The generated loop runs the trigger once for each commit that git rev-list reports
			// between the old and new revisions. It adds each exit status into exitcode, so the
			// hook's final exit is non-zero when any run failed.
			desc.append("for commit in `git rev-list $oldrev..$newrev -- ''`\n");
			desc.append("do\n");
			desc.append("    /collab/install/ccollab ");
			desc.append("--url <collabUrl> --user <collabUser> --password <collabPasswd> ");
			desc.append("--scm git ");
			desc.append(getSubCommands()).append(' ');
			desc.append("$commit\n");
			desc.append("    exitcode=$(($exitcode + $?))\n");
			desc.append("done\n");
			desc.append("exit $exitcode\n");
			desc.append("\n");
			desc.append("Note our use of \"exit\" to ensure that the hook script terminates with a non-zero exit code if our trigger rejects one of the commits.\n");
			desc.append("\n");
		}

		return desc.toString();
	}

	/**
	 * Drops the first word of the full command name and keeps the rest, so the examples call the
	 * executable followed only by subcommand words. Example: the full name "ccollab admin trigger
	 * x" splits into four tokens and returns "admin trigger x"; a one-word name returns an empty
	 * string.
	 */
	private String getSubCommands() {
		String[] args = StringUtils.split(getFullName());
		return StringUtils.join(args, " ", 1, args.length);
	}

	/**
	 * Default implementation returns false.  Subclasses that support ignoring integrations must override this method.
	 *
	 * @return true if ignoring integration changes is supported.
	 */
	public boolean supportsIgnoreIntegrate() {
		return false;
	}
}
