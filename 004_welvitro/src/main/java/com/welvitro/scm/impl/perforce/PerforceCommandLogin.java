/*
 * Gets a login ticket. The password is written to p4's standard input, "login -p" makes p4 print
 * the ticket instead of storing it, and processChunks picks the ticket out of the output lines. A
 * run that yields no line shaped like a ticket fails, so after a successful run getTicket returns
 * a ticket.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "p4 login -p": logs in with the password given on standard input and reads the ticket it prints.
 */
class PerforceCommandLogin extends PerforceCommandBase {

	private final String password;
	private String ticket;

	private PerforceCommandLogin(final CommandLineClientOptions options, final String password) {
		super(options);
		this.password = password;
	}

	/** Gets a ticket with the password of the options. */
	public static PerforceCommandLogin createGetTicketCommand(final CommandLineClientOptions options) {
		// The password is copied out of the options now; a later change to options.password does
		// not reach this command.
		return new PerforceCommandLogin(options, options.password);
	}

	@Override
	public String getStdin() {
		// The trailing newline ends the password line p4 reads.
		return password + "\n";
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList("-p");
	}

	@Override
	public String getCommand() {
		return "login";
	}

	@Override
	public void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor) throws ScmCommunicationException {
		assertNoErrors(chunks, "Perforce login failed");
		for (final CommandChunk chunk : chunks) {
			final String data = chunk.getData().trim();
			// Only a trimmed line of 16 to 40 digits and capital letters counts as the ticket,
			// which skips prompts and messages; if several lines match, the last one wins.
			if (data.matches("[0-9A-Z]{16,40}")) {
				ticket = data;
			}
		}
		if (ticket == null) {
			throw new ScmCommunicationException("Perforce login returned no ticket");
		}
	}

	public String getTicket() {
		return ticket;
	}
}
