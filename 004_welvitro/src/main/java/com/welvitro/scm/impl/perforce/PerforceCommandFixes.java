/*
 * Runs p4 fixes in tagged form and groups the returned records into a map from job name to the set
 * of changelist numbers that fix it. Filters are optional: a changelist id adds "-c", a non-blank
 * job name adds "-j", and with neither every fix record is listed.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Command to list fix records for Linking Perforce jobs and changelists. If both the changelistId and jobName
 * parameters are null, fixes records for all changelists will be returned.
 */
class PerforceCommandFixes extends PerforceCommandZtagBase {

	private static final String JOB_KEY = "Job";
	private static final String CHANGE_KEY = "Change";

	private final Integer changelistId;
	private final String jobName;
	private final Map<String, Set<Integer>> jobsToChangelists;

	@Override
	protected void addZtagRecord(Map<String, String> record) throws ScmCommunicationException {
		String job = record.get(JOB_KEY);
		Integer change;
		try {
			change = Integer.valueOf(record.get(CHANGE_KEY));
		} catch (NumberFormatException e) {
			throw new ScmCommunicationException("Error parsing Perforce output: changelist Id: " + record.get(CHANGE_KEY),
					e);
		}

		if (!jobsToChangelists.containsKey(job)) {
			jobsToChangelists.put(job, new HashSet<Integer>());
		}
		jobsToChangelists.get(job).add(change);
	}

	public PerforceCommandFixes(CommandLineClientOptions config, Integer changelistId, String jobName) {
		super(config);
		this.changelistId = changelistId;
		this.jobName = jobName;
		this.jobsToChangelists = new HashMap<String, Set<Integer>>();
	}

	/**
	 * Returns the live map, which fills as records are added.
	 */
	public Map<String, Set<Integer>> getJobToChangelistsMapping() {
		return jobsToChangelists;
	}

	@Override
	protected boolean useSwitchS() {
		return true;
	}

	@Override
	public List<String> getCommandArguments() {
		// Example: changelist 42 and job "job000001" give ["-c", "42", "-j", "job000001"]; a blank
		// job name adds nothing.
		ArrayList<String> args = new ArrayList<String>();

		if (changelistId != null) {
			args.add("-c");
			args.add(changelistId.toString());
		}
		if (StringUtils.isNotBlank(jobName)) {
			args.add("-j");
			args.add(jobName);
		}

		return args;
	}

	@Override
	public String getCommand() {
		return "fixes";
	}

	@Override
	protected Collection<String> getKeys() {
		return Arrays.asList(JOB_KEY, CHANGE_KEY);
	}

	@Override
	protected String getNewRecordKey() {
		return JOB_KEY;
	}
}
