package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "p4 protects -u user -h host path": the protection lines that apply to a user on a host for a
 * path, such as "write user bob * //depot/..." or an exclusion "list user bob * -//depot/secret/...".
 * Later lines override earlier ones, and an exclusion takes away the levels that grant its mode.
 */
class PerforceCommandProtects extends PerforceCommandBase implements IProtects {

	public PerforceCommandProtects(final CommandLineClientOptions options, final String user, final InetAddress host,
			final String depotPath) {
		super(options);
		this.user = user;
		this.host = host;
		this.depotPath = depotPath;
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList("-u", user, "-h", host.getHostAddress(), depotPath);
	}

	@Override
	public String getCommand() {
		return "protects";
	}

	@Override
	public void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException {
		assertNoErrors(chunks, "Error reading Perforce protections");
		for (final CommandChunk chunk : chunks) {
			final String[] fields = chunk.getData().trim().split("\\s+");
			if (fields.length < 5) {
				continue;
			}
			final AccessLevel level = parseLevel(fields[0]);
			if (level == null) {
				continue;
			}
			if (fields[fields.length - 1].startsWith("-")) {
				// The exclusion removes every granted level that would give its mode.
				for (final Iterator<AccessLevel> it = granted.iterator(); it.hasNext();) {
					final AccessLevel grant = it.next();
					for (final AccessPermission permission : AccessPermission.values()) {
						if (level.implies(permission) && grant.implies(permission)) {
							it.remove();
							break;
						}
					}
				}
			} else {
				granted.add(level);
			}
		}
	}

	private static AccessLevel parseLevel(final String mode) {
		final AccessPermission permission = AccessPermission.parse(mode);
		return permission != null ? permission : AccessRight.parse(mode);
	}

	public boolean hasAccessPermission(final AccessPermission permission) {
		for (final AccessLevel level : granted) {
			if (level.implies(permission)) {
				return true;
			}
		}
		return false;
	}

	private final String user;
	private final InetAddress host;
	private final String depotPath;
	private final List<AccessLevel> granted = new ArrayList<AccessLevel>();
}
