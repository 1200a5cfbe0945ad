/*
 * Supplies shared help text for trigger descriptors whose commands require a review for each
 * change, tailored to the SCM a user asks about. getGeneralDescription and getInstallInstructions
 * choose paragraphs by the requested scm and by getRecommendedScms(), so subclasses can build
 * getLongDescription from them. The action-word helpers give each SCM's verb for the intercepted
 * step. When scm names one system, only that system's text appears and it addresses the reader as
 * "you"; otherwise each recommended system gets its own paragraphs, prefixed with the system's
 * name.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.util.Collection;

public abstract class AbstractCommandEnsureDescriptor extends AbstractTriggerDescriptor {
	AbstractCommandEnsureDescriptor(Class<? extends Command> command, String name, String oneLineDescription,
			Collection<IScmSystem> scmSystems) {
		super(command, name, oneLineDescription, scmSystems);
	}

	@Override
	public abstract String getLongDescription(IScmSystem scm);

	/**
	 * A section is written only when the requested scm is not one of the other systems and its own
	 * system is recommended. Example: scm = PerforceSystem.INSTANCE, with Perforce and Subversion
	 * recommended, yields just the three Perforce paragraphs opening "You", "Changelists" and
	 * "Integrating". With scm = null both sections appear, each sentence prefixed "For Perforce,"
	 * or "For Subversion,". Asking for Git suppresses both sections.
	 */
	protected final String getGeneralDescription(IScmSystem scm) {
		StringBuilder desc = new StringBuilder();

		if (!SubversionSystem.INSTANCE.equals(scm) && !GitSystem.INSTANCE.equals(scm) && getRecommendedScms().contains(PerforceSystem.INSTANCE)) {
			if (PerforceSystem.INSTANCE.equals(scm)) {
				desc.append("You");
			} else {
				desc.append("For Perforce, you");
			}
			desc.append(" must supply credentials for a Perforce user that has at least read-only access.\n");
			desc.append("\n");

			if (PerforceSystem.INSTANCE.equals(scm)) {
				desc.append("Changelists");
			} else {
				desc.append("For Perforce, changelists");
			}
			desc.append(" that result from creating a new branch are ignored.  Creating a new branch does not involve a code change, so it does not require review.\n");
			desc.append("\n");

			if (PerforceSystem.INSTANCE.equals(scm)) {
				desc.append("Integrating");
			} else {
				desc.append("For Perforce, integrating");
			}
			desc.append(" changes from one branch into another branch does make code changes and can introduce bugs, so by default this type of change is handled by the trigger. However, because integration changes frequently involve a very large number of files and because often it is necessary to integrate changes to many branches, this would require cumbersome reviews to be performed many times.\n");
			desc.append("For this reason, the '--ignore-integrate' option can be used to ignore changelists consisting of only integration changes. In this case, enforcement of review happens externally to the system: for example, a review could be performed on one branch, but other branches could be just directly integrated.\n");
			desc.append("\n");
		}

		if (!PerforceSystem.INSTANCE.equals(scm) && !GitSystem.INSTANCE.equals(scm) && getRecommendedScms().contains(SubversionSystem.INSTANCE)) {
			if (SubversionSystem.INSTANCE.equals(scm)) {
				desc.append("You");
			} else {
				desc.append("For Subversion, you");
			}
			desc.append(" must specify the --svn-repo-path and --svn-look-exe global options.\n");
			desc.append("\n");

			if (SubversionSystem.INSTANCE.equals(scm)) {
				desc.append("You");
			} else {
				desc.append("For Subversion, you");
			}
			desc.append(" must require developers to put the review ID somewhere in the Subversion commit message.  The format of this text is completely up to you; you must supply a Java-style regular expression that identifies this text and specifically calls out the review ID inside that text using the --review-id-regex command option.\n");
			desc.append("\n");
		}

		if (!PerforceSystem.INSTANCE.equals(scm) && !SubversionSystem.INSTANCE.equals(scm) && getRecommendedScms().contains(GitSystem.INSTANCE)) {
		}

		return desc.toString();
	}


	/**
	 * Fills in the Subversion details for the shared builder: a pre-commit hook, the repository
	 * path as %1 or $1, and the --review-id-regex example, since these commands read the review ID
	 * from the commit message.
	 */
	protected final String getInstallInstructions(IScmSystem scm, String p4TriggerType) {
		return getInstallInstructions(scm, p4TriggerType,
				"pre-commit",
				"--svn-repo-path %1 --svn-look-exe \"C:\\Program Files\\Subversion\\bin\\svnlook.exe\"",
				"--svn-repo-path $1 --svn-look-exe /usr/bin/svnlook",
				true);
	}

	/**
	 * Any scm other than Perforce, Subversion or Git, including null, falls back to "commit".
	 */
	protected String getTriggerActionWordSingular(IScmSystem scmSystem) {
		if (PerforceSystem.INSTANCE.equals(scmSystem)) {
			return "submit";
		} else if (SubversionSystem.INSTANCE.equals(scmSystem)) {
			return "commit";
		} else if (GitSystem.INSTANCE.equals(scmSystem)) {
			return "push";
		} else {
			return "commit";
		}
	}

	/**
	 * Past-tense partner of getTriggerActionWordSingular, with the same "commit" fallback, so the
	 * two can be paired in one message.
	 */
	protected String getTriggerActionWordPastTense(IScmSystem scmSystem) {
		if (PerforceSystem.INSTANCE.equals(scmSystem)) {
			return "submitted";
		} else if (SubversionSystem.INSTANCE.equals(scmSystem)) {
			return "committed";
		} else if (GitSystem.INSTANCE.equals(scmSystem)) {
			return "pushed";
		} else {
			return "committed";
		}
	}

	/**
	 * Overrides the base default of false; the Perforce text above documents the matching
	 * --ignore-integrate option.
	 */
	@Override
	public boolean supportsIgnoreIntegrate() {
		return true;
	}
}
