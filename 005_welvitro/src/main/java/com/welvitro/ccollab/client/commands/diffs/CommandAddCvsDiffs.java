/*
 * Provides the CVS form of the command-driven diff upload. The descriptor registers "addcvsdiffs"
 * with its help text and examples. getDiffCommand builds the cvs diff call from the configured cvs
 * executable and the user's arguments. getDiffCommand and getDiffChunkReader together cover
 * running cvs diff and parsing its output lines into diff chunks.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.diffs.DiffChunk;
import com.welvitro.diffs.DiffParserCvs;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.concurrentvs.CvsDiffCommand;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.PathUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CommandAddCvsDiffs extends AbstractCommandAddScmDiffsByCommand {

	private static final String HUMAN_READABLE_COMMAND_NAME = "cvs diff";
	/**
	 * Each string in the option list groups the short and long spellings of one diff option, such
	 * as new-file, unified, context, ed, RCS or side-by-side output.
	 */
	public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(
			CommandAddCvsDiffs.class,
			"addcvsdiffs",
			"Uploads diffs generated from cvs diff command.",
			Arrays.asList(new String[]{
					"-N --new-file",
					"-u -U --unified",
					"-c -C --context",
					"--brief",
					"-e -ed",
					"-f --forward-ed",
					"-n --rcs",
					"-y --side-by-side"
			}),
			"\nFor example, to upload all changes between labels build-391 and build-401:\n\n\t" +
				"ccollab addcvsdiffs review -r build-391 -r build-401\n\n" +
				"To upload all changes between dates 2006-01-01 and 2006-02-01:\n\n\t" +
				"ccollab addcvsdiffs review -D 2006-01-01 -D 2006-02-01\n\n" +
				"To upload all changes in the last 7 days:\n\n\t" +
				"ccollab addcvsdiffs review -D \"7 days ago\"\n",
				HUMAN_READABLE_COMMAND_NAME,
			CvsSystem.INSTANCE);
	
	@Override
	public IScmSystem getScmSystem() {
		return CvsSystem.INSTANCE;
	}

	@Override
	public String getHumanReadableCommandName() {
		return HUMAN_READABLE_COMMAND_NAME;
	}


	@Override
	protected ICommandLine getDiffCommand(List<String> userArgs) {
		// The cvs executable comes from the SCM options; the user's arguments are passed on as
		// given.
		return new CvsDiffCommand(getScmOptions().getCvsExe(), userArgs);
	}


	@Override
	protected ITypedInputStream<DiffChunk> getDiffChunkReader(ITypedInputStream<String> lineReader) throws IOException {
		// The parser is given the default working directory as the base for the file paths it
		// reads from the diff lines.
		return new DiffParserCvs(lineReader, PathUtils.getDefaultWorkingDirectory());
	}

}
