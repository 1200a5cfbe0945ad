package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "p4 -V": the version of the p4 executable, read from its "Rev. P4/..." line.
 */
class PerforceCommandClientVersion extends PerforceCommandBase {

	public PerforceCommandClientVersion(final String p4Command) {
		super(p4Command);
	}

	/** Null when the output names no version. */
	public PerforceServerVersion getClientVersion() {
		return clientVersion;
	}

	@Override
	public List<String> getCommandArguments() {
		return Collections.emptyList();
	}

	@Override
	public String getCommand() {
		return "-V";
	}

	@Override
	protected boolean useSwitchS() {
		return false;
	}

	@Override
	public void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException {
		for (final CommandChunk chunk : chunks) {
			if (chunk.getData().startsWith("Rev.")) {
				clientVersion = PerforceServerVersion.parse(chunk.getData());
			}
		}
	}

	private PerforceServerVersion clientVersion;
}
