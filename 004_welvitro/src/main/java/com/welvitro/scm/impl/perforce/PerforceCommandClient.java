/*
 * Builds a p4 "client" command in one of two modes chosen by the factory methods. Create sends a
 * generated client spec on stdin with "-i", while dump runs "-o <client>" and parses the printed
 * spec. The base class drives execution: it takes the command name, arguments and stdin from this
 * object and hands the output chunks back to processChunks, where the action picks between an
 * error check and parsing. After a dump has been processed, getClientSpec returns the parsed
 * ClientSpec. That object turns Update, Access, Options, SubmitOptions and LineEnd into typed
 * values and reads the other fields from the raw spec on each call.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandClient extends PerforceCommandBase {
	/**
	 * Maps each SubmitOptions text value from a client spec to its enum constant; ClientSpec.parse
	 * rejects any value that is not a key here, and the map is read-only once the static block
	 * finishes.
	 */
	static final Map<String, IClient.SubmitOption> SUBMIT_OPTIONS;

	private static enum Action {
		CREATE, DUMP
	}

	static {
		Map<String, IClient.SubmitOption> tempSubmitOptions = new HashMap<String, IClient.SubmitOption>();
		tempSubmitOptions.put("submitunchanged", IClient.SubmitOption.SUBMIT_UNCHANGED);
		tempSubmitOptions.put("submitunchanged+reopen", IClient.SubmitOption.SUBMIT_UNCHANGED_PLUS_REOPEN);
		tempSubmitOptions.put("revertunchanged", IClient.SubmitOption.REVERT_UNCHANGED);
		tempSubmitOptions.put("revertunchanged+reopen", IClient.SubmitOption.REVERT_UNCHANGED_PLUS_REOPEN);
		tempSubmitOptions.put("leaveunchanged", IClient.SubmitOption.LEAVE_UNCHANGED);
		tempSubmitOptions.put("leaveunchanged+reopen", IClient.SubmitOption.LEAVE_UNCHANGED_PLUS_REOPEN);

		SUBMIT_OPTIONS = Collections.unmodifiableMap(tempSubmitOptions);
	}

	/**
	 * Fixed at construction; every override switches on it, so CREATE and DUMP objects take
	 * different paths through the same base-class run.
	 */
	private final Action action;
	private final String client;
	private final File root;
	private final String view;
	private final String owner;
	private final boolean locked;

	/**
	 * Null until processChunks handles a DUMP run, and it stays null for CREATE.
	 */
	private ClientSpec clientSpec;

	/**
	 * Root must be non-null, because getStdin calls root.getAbsolutePath() when building the spec.
	 */
	public static PerforceCommandClient getCreateCommand(CommandLineClientOptions options, String client, File root, 
			String view, String owner, boolean locked) {
		return new PerforceCommandClient(Action.CREATE, options, client, root, view, owner, locked);
	}

	/**
	 * Only the client name is needed; root, view, owner and locked stay unset, since the dump
	 * reads these from the server instead.
	 */
	public static PerforceCommandClient getDumpCommand(CommandLineClientOptions options, String client) {
		return new PerforceCommandClient(Action.DUMP, options, client, null, null);
	}

	private PerforceCommandClient(Action action, CommandLineClientOptions options, String client, File root, String view) {
		this(action, options, client, root, view, null, false);
	}

	private PerforceCommandClient(Action action, CommandLineClientOptions options, String client, File root, String view,
			String owner, boolean locked) {
		super(options);
		this.action = action;
		this.client = client;
		this.root = root;
		this.view = view;
		this.owner = owner;
		this.locked = locked;
	}

	@Override
	public List<String> getCommandArguments() {
		switch (action) {
		case CREATE:
			return Collections.singletonList("-i");
		case DUMP:
			return Arrays.asList("-o", client);
		}
		throw new RuntimeException("Unrecognized action");
	}

	@Override
	public String getCommand() {
		return "client";
	}

	@Override
	public String getStdin() {
		switch (action) {
		case CREATE:
			// Example: client "ws", no owner, root "/r", view "//d/... //ws/..." and locked true
			// give "Client: ws\nRoot: /r\nView: //d/... //ws/...\nOptions: locked\n". An owner
			// adds an "Owner:" line after Client, and an unlocked client gets no Options line.
			return "Client: " + client +
					((owner != null) ? ("\nOwner: " + owner + "\n") : "\n") + "Root: " + root.getAbsolutePath() + "\nView: " + view + (locked ? "\nOptions: locked\n" : "\n");
		case DUMP:
			return null;
		}
		throw new RuntimeException("Unrecognized action");
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks, IProgressMonitor monitor)
			throws ScmCommunicationException, IOException {
		switch (action) {
		case CREATE:
			assertNoErrors(chunks, "Could not create client");
			break;
		case DUMP:
			// Parsing throws ScmCommunicationException for unknown Options, SubmitOptions or
			// LineEnd values or unparseable dates, and clientSpec then stays null.
			clientSpec = ClientSpec.parse(new PerforceSpec(chunks, true));
			break;
		default:
			throw new RuntimeException("Unrecognized action");
		}
	}

	/**
	 * Null unless a DUMP command has been run and processed.
	 */
	public IClient getClientSpec() {
		return clientSpec;
	}

	/**
	 * Keeps the raw spec for string and list fields read on demand, and holds the fields that need
	 * parsing already converted.
	 */
	private static class ClientSpec implements IClient {
		private final PerforceSpec spec;
		private final Date update;
		private final Date access;
		private final EnumSet<Option> options;
		private final SubmitOption submitOption;
		private final LineEnd lineEnd;

		/**
		 * Builds a new formatter on each call because SimpleDateFormat keeps mutable state and is
		 * not thread-safe; "kk" reads hours as 1 to 24.
		 */
		private static DateFormat newClientSpecDateFormat() {
			return new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
		}

		public static ClientSpec parse(PerforceSpec spec) throws ScmCommunicationException {
			String updateString = spec.getProperty("Update");
			Date update;
			// A missing or blank Update leaves the date null rather than failing; Access below is
			// handled the same way.
			if (StringUtils.isNotBlank(updateString)) {
				try {
					update = newClientSpecDateFormat().parse(updateString);
				} catch (ParseException e) {
					throw new ScmCommunicationException("Could not parse 'Update' from client spec: " + e.getMessage(), e);
				}
			} else {
				update = null;
			}

			String accessString = spec.getProperty("Access");
			Date access;
			if (StringUtils.isNotBlank(accessString)) {
				try {
					access = newClientSpecDateFormat().parse(accessString);
				} catch (ParseException e) {
					throw new ScmCommunicationException("Could not parse 'Access' from client spec: " + e.getMessage(), e);
				}
			} else {
				access = null;
			}

			// Starts empty and applies each token in order, so a "no" form only clears what an
			// earlier token set: for "allwrite noallwrite", ALLWRITE ends up unset. Any token
			// outside the twelve listed throws.
			EnumSet<Option> options = EnumSet.noneOf(Option.class);
			for (String option : spec.getPropertyMultiSingleLine("Options")) {
				if ("noallwrite".equals(option)) {
					options.remove(Option.ALLWRITE);
				} else if ("allwrite".equals(option)) {
					options.add(Option.ALLWRITE);
				} else if ("noclobber".equals(option)) {
					options.remove(Option.CLOBBER);
				} else if ("clobber".equals(option)) {
					options.add(Option.CLOBBER);
				} else if ("nocompress".equals(option)) {
					options.remove(Option.COMPRESS);
				} else if ("compress".equals(option)) {
					options.add(Option.COMPRESS);
				} else if ("unlocked".equals(option)) {
					options.remove(Option.LOCKED);
				} else if ("locked".equals(option)) {
					options.add(Option.LOCKED);
				} else if ("nomodtime".equals(option)) {
					options.remove(Option.MODTIME);
				} else if ("modtime".equals(option)) {
					options.add(Option.MODTIME);
				} else if ("normdir".equals(option)) {
					options.remove(Option.RMDIR);
				} else if ("rmdir".equals(option)) {
					options.add(Option.RMDIR);
				} else {
					throw new ScmCommunicationException("Unrecognized value for 'Options': " + option);
				}
			}

			String submitOptionString = spec.getProperty("SubmitOptions");
			// A missing SubmitOptions defaults to submitunchanged, while a present but unknown
			// value gets null from the map and throws below.
			SubmitOption submitOption = submitOptionString == null ? SubmitOption.SUBMIT_UNCHANGED : SUBMIT_OPTIONS.get(submitOptionString);
			if (submitOption == null) {
				throw new ScmCommunicationException("Unrecognized value for 'SubmitOptions': " + submitOptionString);
			}

			LineEnd lineEnd;
			// There is no default here: a missing LineEnd reaches the else branch and throws, just
			// like an unknown value.
			String lineEndString = spec.getProperty("LineEnd");
			if ("local".equals(lineEndString)) {
				lineEnd = LineEnd.LOCAL;
			} else if ("unix".equals(lineEndString)) {
				lineEnd = LineEnd.UNIX;
			} else if ("mac".equals(lineEndString)) {
				lineEnd = LineEnd.MAC;
			} else if ("win".equals(lineEndString)) {
				lineEnd = LineEnd.WIN;
			} else if ("share".equals(lineEndString)) {
				lineEnd = LineEnd.SHARE;
			} else {
				throw new ScmCommunicationException("Unrecognized value for 'LineEnd': " + lineEndString);
			}

			return new ClientSpec(spec, update, access, options, submitOption, lineEnd);
		}

		private ClientSpec(PerforceSpec spec, Date update, Date access, EnumSet<Option> options, SubmitOption submitOption, LineEnd lineEnd) {
			this.spec = spec;
			this.update = update;
			this.access = access;
			this.options = options;
			this.submitOption = submitOption;
			this.lineEnd = lineEnd;
		}

		@Override
		public String getClient() {
			return spec.getProperty("Client");
		}

		@Override
		public String getOwner() {
			return spec.getProperty("Owner");
		}

		@Override
		public Date getUpdate() {
			return update;
		}

		@Override
		public Date getAccess() {
			return access;
		}

		@Override
		public String getHost() {
			return spec.getProperty("Host");
		}

		@Override
		public String getDescription() {
			return spec.getProperty("Description");
		}

		@Override
		public String getRoot() {
			return spec.getProperty("Root");
		}

		@Override
		public List<String> getAltRoots() {
			return spec.getPropertyMulti("AltRoots");
		}

		@Override
		public EnumSet<Option> getOptions() {
			return options;
		}

		@Override
		public SubmitOption getSubmitOption() {
			return submitOption;
		}

		@Override
		public LineEnd getLineEnd() {
			return lineEnd;
		}

		@Override
		public List<String> getView() {
			return spec.getPropertyMulti("View");
		}
	}
}
