/*
 * AccuRev version of the shim-based diff upload. It wraps the accurev diff command around the shim
 * and takes each file's path from the last "diffing element" line printed before that file's
 * marker.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.accurev.AccuRevCommandDiff;
import com.welvitro.scm.impl.accurev.AccuRevSystem;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandAddAccuRevDiffs extends AbstractCommandAddScmDiffsByShim {
	private static final String HUMAN_READABLE_COMMAND_NAME = "accurev diff";
	/**
	 * Registers the command as addardiffs and lists -c and -G as arguments to avoid in its help
	 * text.
	 */
	public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(CommandAddAccuRevDiffs.class, "addardiffs",
			"Uploads diffs generated from accurev diff command.",
			Arrays.asList("-c", "-G"),
			"\nExamples:\n\tccollab addardiffs 698 -a -b -v \"My Stream\"\n",
			HUMAN_READABLE_COMMAND_NAME, AccuRevSystem.INSTANCE);
	/**
	 * Makes addaccurevdiffs an undocumented alias for the same descriptor.
	 */
	public static final ICommandDescriptor DESCRIPTOR_ALIAS = SimpleCommandDescriptor.getUndocumentedAlias(DESCRIPTOR, "addaccurevdiffs");

	@Override
	public IScmSystem getScmSystem() { return AccuRevSystem.INSTANCE; }

	@Override
	public String getHumanReadableCommandName() {
		return HUMAN_READABLE_COMMAND_NAME;
	}

	@Override 
	protected ICommandLine getDiffCommand(IScmOptions options, List<String> userArgs, String shimPath, List<String> shimArgs) {
		// getDiffCommand declares no checked exceptions, so a ScmCommunicationException is
		// rethrown unchecked.
		try {
			return new AccuRevCommandDiff(options.getAccurevExe(), userArgs, shimPath, shimArgs);
		} catch (ScmCommunicationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override 
	protected void loadFileInfo(List<String> stdout, DiffFile info) {
		// Scans from the end so the last matching line wins. With no match, scmServerPath stays
		// null and visitHeader has to rely on the shim's paths.
		int index = stdout.size();
		while(index-- > 0) {
			final Matcher matcher = patternDiffingElement.matcher(stdout.get(index));
			if (matcher.find()) {
				info.scmServerPath = matcher.group(1).trim();
				return;
			}
		}
	}

	private static final Pattern patternDiffingElement;
	static {
		// Matching ignores case, and the group takes the rest of the line. For example, "Diffing
		// element /./src/a.c " yields "/./src/a.c" after trim.
		patternDiffingElement = Pattern.compile("diffing element\\s+(.*)$", Pattern.CASE_INSENSITIVE);
	}
}
