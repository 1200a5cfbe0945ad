/*
 * Runs "p4 set" and collects each "NAME=value" line into a Properties map with lower-cased names.
 * Every output chunk must match the pattern, or processing stops with an exception.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandSet extends PerforceCommandBase {

	public PerforceCommandSet(final String p4Command) {
		super(p4Command);
	}

	public Properties getData() {
		return data;
	}

	@Override
	public List<String> getCommandArguments() {
		return Collections.emptyList();
	}

	@Override
	public String getCommand() {
		return "set";
	}

	@Override
	protected boolean useSwitchS() {
		return false;
	}

	@Override
	public void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException {
		for (final CommandChunk chunk: chunks) {
			final Matcher matcher = patternSet.matcher(chunk.getData());
			if (matcher.matches()) {
				// Example: "P4PORT=host:1666 (set)" becomes key "p4port" with value "host:1666". A
				// repeated name overwrites the earlier value.
				data.put(matcher.group(1).trim().toLowerCase(), matcher.group(2)); 
			} else {
				// No chunk is skipped by type, so an error line without '=' also ends up here.
				throw new ScmCommunicationException("Unexpected output from `p4 set`: " + chunk.getData());
			}
		}
	}

	/**
	 * Filled in place and not cleared between calls.
	 */
	private final Properties data = new Properties();
	private static final Pattern patternSet = Pattern.compile("([^=]+)=(.*?)\\s*(?:\\(.*\\))?");
}
