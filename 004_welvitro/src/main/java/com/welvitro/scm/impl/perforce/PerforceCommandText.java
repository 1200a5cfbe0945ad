/*
 * Runs any p4 command with fixed arguments and keeps each output line as raw text. No line is
 * parsed or checked, and error lines are kept too.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandText extends PerforceCommandBase {
	private final String command;
	private final String[] p4args;
	private ArrayList<String> output;

	public PerforceCommandText(CommandLineClientOptions options, final String command) {
		this(options, command, ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public PerforceCommandText(CommandLineClientOptions options, final String command, final String... p4args) {
		super(options);
		this.command = command;
		this.p4args = p4args;
	}

	public String[] getOutput() {
		// Before processChunks has run, output is null and this call throws a
		// NullPointerException.
		return output.toArray(new String[output.size()]);
	}

	@Override
	public List<String> getCommandArguments() {
		// The list is a fixed-size view over the argument array.
		return Arrays.asList(p4args);
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException {
		// A new list on each call, so the output reflects only the latest run, in chunk order.
		output = new ArrayList<String>();
		for (CommandChunk chunk: chunks) {
			output.add(chunk.getData());
		}
	}
}
