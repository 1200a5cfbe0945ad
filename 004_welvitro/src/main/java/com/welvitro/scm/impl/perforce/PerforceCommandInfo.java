/*
 * Runs "p4 info" and stores each "name: value" output line as a property in data, which
 * processChunks fills and getData returns.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "p4 info": the lines "Key name: value" as properties with lower-case keys, e.g. "client name".
 */
class PerforceCommandInfo extends PerforceCommandBase {

	public PerforceCommandInfo(final CommandLineClientOptions options) {
		super(options);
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
		return "info";
	}

	@Override
	public void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException {
		assertNoErrors(chunks, "Error running p4 info");
		for (final CommandChunk chunk : chunks) {
			final String line = chunk.getData();
			// Splits on the first ": ", so a value that itself holds ": " stays whole. colon > 0
			// skips lines with no separator or starting with one, e.g. "Client name: ws1" stores
			// "client name" = "ws1".
			final int colon = line.indexOf(": ");
			if (colon > 0) {
				data.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 2).trim());
			}
		}
	}

	private final Properties data = new Properties();
}
