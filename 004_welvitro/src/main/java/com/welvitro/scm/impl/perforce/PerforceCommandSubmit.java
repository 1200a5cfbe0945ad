/*
 * Runs "p4 submit", either for a numbered changelist or for the default changelist with a
 * description. Its output is scanned for the final change number. Any error line makes the submit
 * fail, even if a number was found. getChangelist returns the number p4 reported, which can differ
 * from the one passed in when the change was renamed.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandSubmit extends PerforceCommandBase {
	private final String comment;
	private final Integer changelist;
	/**
	 * Stays null unless some output line matched SUBMIT_PATTERN.
	 */
	private Integer outputChangelist;

	@Override
	protected void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		final StringBuilder error = new StringBuilder();

		for (final CommandChunk chunk: chunks) {
			// 2 is error output, 1 is regular output
			if (chunk.getType() == 2) {
				error.append(chunk.getData()).append("\n");
			} else if (chunk.getType() == 1) {
				final Matcher matcher = SUBMIT_PATTERN.matcher(chunk.getData());
				if (matcher.matches()) {
					try {
						// Only a digit run too large for an int can fail here, for example one of
						// eleven digits.
						outputChangelist = Integer.parseInt(matcher.group(1));
					} catch (final NumberFormatException e) {
						throw new ScmCommunicationException("Could not parse changelist number", e);
					}
				}
			}
		}
		// Errors take priority: a parsed number is discarded when any error line appeared.
		if (error.length() > 0) {
			throw new ScmCommunicationException("Could not submit changelist:\n" + error.toString());
		}
	}

	public PerforceCommandSubmit(CommandLineClientOptions options, Integer changelist) {
		super(options);
		this.comment = null;
		this.changelist = changelist;
	}

	public PerforceCommandSubmit(CommandLineClientOptions options, String comment) {
		super(options);
		this.comment = comment;
		this.changelist = null;
	}

	@Override
	public List<String> getCommandArguments() {
		// The changelist form wins; otherwise a null comment becomes an empty description rather
		// than a missing argument.
		if (changelist != null) {
			return Arrays.asList("-c", changelist.toString());
		} else {
			return Arrays.asList("-d", StringUtils.defaultString(comment));
		}
	}

	@Override
	public String getCommand() {
		return "submit";
	}

	public Integer getChangelist() {
		return outputChangelist;
	}

	/**
	 * "Change 42 submitted." yields 42; "Change 40 renamed change 42 and submitted." yields 42,
	 * the renamed number.
	 */
	private static final Pattern SUBMIT_PATTERN =
			Pattern.compile("Change\\s(?:\\d+\\srenamed\\schange\\s)?(\\d+)(?:\\sand)?\\ssubmitted.");
}
