/*
 * Runs "p4 resolved" on one local path and turns each tagged record into an IResolved pair of
 * source file and ending source revision. The ztag base class splits info lines into key/value
 * records, and each "path" line starts a new record. addZtagRecord converts each record and
 * appends it to results. Error output is only logged here, so a failing command leaves the list
 * empty instead of throwing.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PerforceCommandResolved extends PerforceCommandZtagBase {
	private static final Log LOG = LogFactory.getLog(PerforceCommandResolved.class);
	private static final String PATH_KEY = "path";
	private static final String FROM_FILE_KEY = "fromFile";
	private static final String END_FROM_REV_KEY = "endFromRev";
	/**
	 * Keys are matched as line prefixes in this order, and none is a prefix of another, so each
	 * line maps to at most one key.
	 */
	private static final List<String> KEYS = Arrays.asList(PATH_KEY, FROM_FILE_KEY, END_FROM_REV_KEY);

	private String localPath;

	public PerforceCommandResolved(CommandLineClientOptions config, String localPath) {
		super(config);
		this.localPath = localPath;
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList(localPath);
	}

	@Override
	public String getCommand() {
		return "resolved";
	}

	private static class Resolved implements IResolved {
		private final String fromFile;
		private final int endFromRev;

		private Resolved(String fromFile, int endFromRev) {
			this.fromFile = fromFile;
			this.endFromRev = endFromRev;
		}

		@Override
		public String getFromFile() {
			return fromFile;
		}

		@Override
		public int getEndFromRev() {
			return endFromRev;
		}

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}
	}

	/**
	 * Results pile up across calls and are never cleared; read them after processing.
	 */
	private List<IResolved> results = new ArrayList<IResolved>();

	public List<IResolved> getResults() {
		return results;
	}

	@Override
	protected void handleNonInfoChunk(final CommandChunk chunk) throws ScmCommunicationException {
		// error output is only logged
		if (chunk.getType() == 2) {
			// Overrides the base rule that error output throws; chunks of any other type are
			// dropped silently.
			LOG.debug(chunk.getData());
		}
	}

	@Override
	protected void addZtagRecord(final Map<String, String> record) throws ScmCommunicationException {
		// The revision arrives with a leading '#': a line "endFromRev #3" is stored as "#3", and
		// substring(1) yields 3. A record missing that key, or holding non-digits, throws an
		// unchecked exception.
		results.add(new Resolved(record.get(FROM_FILE_KEY), Integer.parseInt(record.get(END_FROM_REV_KEY).substring(1))));
	}

	@Override
	protected Collection<String> getKeys() {
		return KEYS;
	}

	@Override
	protected String getNewRecordKey() {
		return PATH_KEY;
	}
}
