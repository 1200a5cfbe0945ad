/*
 * Defines the AccuRev form of the shim-based diff upload command. Its descriptor registers the
 * "addardiffs" name, its help text and examples, and "addaccurevdiffs" is added as an alias. It
 * builds the AccuRev diff command line from the configured accurev executable and the given
 * arguments. It then takes each file's server path from that command's output.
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

public class CommandAddAccuRevDiffsByShim extends AbstractCommandAddScmDiffsByShim {

	private static final String HUMAN_READABLE_COMMAND_NAME = "accurev diff";
	public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(
			CommandAddAccuRevDiffsByShim.class,
			"addardiffs",
			"Uploads diffs generated from accurev diff command.",
			Arrays.asList(new String[]{"-c", "-G"}),
			"\nExamples:\n\t" +
				"ccollab addardiffs 698 -a -b -v \"My Stream\"\n",
				HUMAN_READABLE_COMMAND_NAME,
			AccuRevSystem.INSTANCE);
	
	/**
	 * Adds "addaccurevdiffs" as an undocumented alias that maps to the same descriptor.
	 */
	public static final ICommandDescriptor DESCRIPTOR_ALIAS = SimpleCommandDescriptor.getUndocumentedAlias(DESCRIPTOR, "addaccurevdiffs");

	@Override
	public IScmSystem getScmSystem() {
		return AccuRevSystem.INSTANCE;
	}

	@Override
	public String getHumanReadableCommandName() {
		return HUMAN_READABLE_COMMAND_NAME;
	}

	@Override
	protected ICommandLine getDiffCommand(IScmOptions options,
			List<String> userArgs, String binPath, List<String> binArgs) {
		try {
			return new AccuRevCommandDiff(options.getAccurevExe(), userArgs, binPath, binArgs);
		} catch (ScmCommunicationException e) {
			// The override declares no checked exception, so a failure to set up the AccuRev
			// command is rethrown unchecked with the original cause kept.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	protected void loadFileInfo(List<String> stdout, DiffFile info) {
		// look for a line that looks like "diffing element foo/bar"
		for (int i=stdout.size(); i-->0 ;) {
			// Lines are walked from last to first, so when several lines match, the latest one
			// wins. If none match, scmServerPath keeps its previous value.
			Matcher matcher = patternDiffingElement.matcher(stdout.get(i));
			if (matcher.find()) {
                // Group 1 is the rest of the line after the whitespace. For example, "Diffing
                // element  /./src/a.c " gives "/./src/a.c".
                info.scmServerPath = matcher.group(1).trim();
				break;
			}
		}
	}

	/**
	 * The match is case-insensitive and uses find, so the phrase may start anywhere in a line.
	 */
	private static final Pattern patternDiffingElement = Pattern.compile("diffing element\\s+(.*)$", Pattern.CASE_INSENSITIVE);
}
