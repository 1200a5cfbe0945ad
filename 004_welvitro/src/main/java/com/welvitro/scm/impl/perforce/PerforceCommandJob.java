/*
 * Runs p4 job in one of two modes chosen by the factories. Create sends a new-job form on stdin
 * with "-i" and reads the server-assigned name from the final output line. Dump runs "-o <job>"
 * and scans the printed form for its Job and Date fields. Results land in the job, date and
 * dateString fields, which stay empty until processChunks has run.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command for manipulating perforce jobs.
 */
class PerforceCommandJob extends PerforceCommandBase {

    private static final String JOB_KEY = "Job:";
    private static final String DATE_KEY = "Date:";
    private enum Action {CREATE, DUMP}

    /**
     * Must match the whole final output line: "Job job000123 saved." gives the name "job000123",
     * and the name has to end in a digit.
     */
    private static final Pattern CREATE_PATTERN = Pattern.compile("Job (.*\\d+) saved.");

	private final Action action;
	private final String jobName;
	private final String status;
	private final String description;

	/**
	 * Set by both actions: the server-assigned name for CREATE, and the form's Job field for DUMP.
	 */
	private String job;
	private Date date;
	private String dateString;

	public static PerforceCommandJob getCreateCommand(CommandLineClientOptions clientConfig, String status, String description) {
		return new PerforceCommandJob(clientConfig, Action.CREATE, null, status, description);
	}

	public static PerforceCommandJob getDumpCommand(CommandLineClientOptions clientConfig, String jobName) {
		return new PerforceCommandJob(clientConfig, Action.DUMP, jobName, null, null);
	}

	private PerforceCommandJob(CommandLineClientOptions options, Action action, String jobName, String status, String description) {
		super(options);
		this.action = action;
		this.jobName = jobName;
		this.status = status;
		this.description = description;

	}

	@Override
	public String getStdin() {
		switch (action) {
		case CREATE:
			// "Job: new" lets the server choose the name, which processChunks reads back from the
			// output. Status goes in verbatim; each further line of the description is tab-indented.
			return "Job: new\nStatus: " + status + "\nUser: " +
					getCommandLineOptions().p4user + "\nDescription: " + StringUtils.replace(description, "\n", "\n\t") + "\n";
		case DUMP:
			return null;
		default:
			throw new IllegalStateException("unrecognized action");
		}
	}

	@Override
	protected boolean useSwitchS() {
		return false;
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks, IProgressMonitor monitor) throws ScmCommunicationException {
		switch (action) {
		case CREATE:
			assertNoErrors(chunks, "Could not create job");
			// An empty chunk list is rejected before the last chunk is indexed.
			if (chunks.size() < 1) {
				throw new ScmCommunicationException("Could not create job");
			}

			Matcher matcher = CREATE_PATTERN.matcher(chunks.get(chunks.size() - 1).getData());
			if (!matcher.matches()) {
				throw new ScmCommunicationException("Could not create job");
			}
			job = matcher.group(1);
			break;
		case DUMP:
			// Each chunk is checked for a "Date:" or "Job:" prefix; if a key appears more than
			// once, the last one wins.
			for (CommandChunk chunk : chunks) {
				String data = chunk.getData();
				if (data.startsWith(DATE_KEY)) {
					dateString = StringUtils.trim(data.substring(DATE_KEY.length()));
					continue;
				} else if (data.startsWith(JOB_KEY)) {
					job = StringUtils.trim(data.substring(JOB_KEY.length()));
				}
			}
			// Without a Date value the dump fails instead of leaving date null.
			if (StringUtils.isBlank(dateString)) {
				throw new ScmCommunicationException("Perforce job '" + jobName + "' data not found.");
			}
			try {
				// Parsed with the shared job date format from PerforceSystem; a mismatch is
				// wrapped in ScmCommunicationException.
				date = PerforceSystem.getJobDateFormat().parse(dateString);
			} catch (ParseException e) {
				throw new ScmCommunicationException("Perforce gave an unexpected date: " + dateString, e);
			}
			break;
		default:
			throw new IllegalStateException("Unrecognized action");
		}
	}

	@Override
	public List<String> getCommandArguments() {
		ArrayList<String> args = new ArrayList<String>();

		switch (action) {
		case CREATE:
			args.add("-i");
			break;
		case DUMP:
			args.add("-o");
			args.add(jobName);
			break;
		default:
			throw new IllegalStateException("Unrecognized action");
		}

		return args;
	}

	@Override
	public String getCommand() {
		return "job";
	}

	/**
	 * Retrieves the Perforce job name. Useful when creating jobs to know the server-given name.
	 *
	 * @return the Perforce job name
	 */
	public String getJob() {
		return job;
	}

	/**
	 * Set only by a DUMP run, and null after CREATE.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * The trimmed text after "Date:", kept as printed so callers can use it without the formatter.
	 */
	public String getDateString() {
		return dateString;
	}
}
