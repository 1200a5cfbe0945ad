/*
 * Runs "p4 shelve -c" for one changelist and fails if p4 wrote anything to its error stream.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandShelve extends PerforceCommandBase {
	private final Integer changelist;

	@Override
	protected void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		final StringBuilder error = new StringBuilder();

		for (final CommandChunk chunk: chunks) {
			// collect error output
			if (chunk.getType() == 2) {
				// Every error line is kept, one per row, so the exception shows them all.
				error.append(chunk.getData()).append("\n");
			}
		}
		// Thrown only after the loop, so all chunks are read first; normal output is ignored.
		if (error.length() > 0) {
			throw new ScmCommunicationException("Could not shelve the changelist:\n" + error.toString());
		}
	}

	public PerforceCommandShelve(CommandLineClientOptions options, Integer changelist) {
		super(options);
		this.changelist = changelist;
	}

	@Override
	public List<String> getCommandArguments() {
		// A null changelist throws a NullPointerException here.
		return Arrays.asList("-c", changelist.toString());
	}

	@Override
	public String getCommand() {
		return "shelve";
	}
}
