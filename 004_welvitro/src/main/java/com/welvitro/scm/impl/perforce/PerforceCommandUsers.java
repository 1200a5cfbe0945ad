/*
 * Runs "p4 users" and parses each line into a login, full name and optional e-mail. Each call of
 * processChunks rebuilds the user list, which getResults returns. Any line that doesn't match
 * aborts the whole parse.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandUsers extends PerforceCommandBase {
	public PerforceCommandUsers(CommandLineClientOptions options) {
		super(options);
	}

	/**
	 * Null until processChunks has run.
	 */
	public List<IPerforceUser> getResults() {
		return users;
	}

	@Override
	public List<String> getCommandArguments() {
		return Collections.emptyList();
	}

	@Override
	public String getCommand() {
		return "users";
	}

	@Override
	public void processChunks(List<CommandChunk> chunks, IProgressMonitor monitor) throws ScmCommunicationException {
		users = new ArrayList<IPerforceUser>(chunks.size());

		for (CommandChunk chunk: chunks) {
			final Matcher matcher = patternUser.matcher(chunk.getData());
			if (matcher.matches()) {
				String email = matcher.group(2);
				final int atPos = StringUtils.indexOf(email, '@');
				// The address is kept only when '@' is not first and a '.' follows it: "u@host"
				// and "@a.b" both become null.
				if (atPos <= 0 || email.indexOf('.', atPos) <= 0) {
					email = null;
				}
				// The groups are passed as 1, 3, 2 because the constructor takes the full name
				// before the e-mail.
				users.add(new PerforceUser(matcher.group(1), matcher.group(3), email));
			} else {
				// Error lines are not set apart, so they also end up here.
				throw new ScmCommunicationException("Unexpected output from `p4 users`: " + chunk.getData());
			}
		}
	}

	private static Pattern patternUser = Pattern.compile("(\\S+)\\s*<([^>]*)>\\s*\\((.*?)\\)\\s*accessed.*");
	private static class PerforceUser implements IPerforceUser {
		private final String login;
		private final String fullName;
		private final String email;

		public PerforceUser(String login, String fullName, String email) {
			this.login = login;
			this.fullName = fullName;
			this.email = email;
		}

		@Override
		public final String getEmail() {
			return email;
		}

		@Override
		public final String getFullName() {
			return fullName;
		}

		@Override
		public final String getLogin() {
			return login;
		}
	}

	private List<IPerforceUser> users;
}
