/*
 * Runs hg status -C and turns each matching output line into a StatusEntry holding a file name, a
 * state and, for added files, any copy source. getArgs appends the subcommand to the base
 * command's arguments, and processStdout parses the captured lines into both the entry set and the
 * per-state multimap. getStatusEntries and getResult only read what processStdout stored, so
 * before it runs they return an empty set and null.
 */
package com.welvitro.scm.impl.mercurial;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo.State;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command which gets the current Mercurial status of files within a local working copy by
 * executing <code>hg status -C</code>.
 */
class MercurialCommandStatus extends MercurialCommand implements ICommandLineText {
	private static final Log LOG = LogFactory.getLog(MercurialCommandStatus.class);
	/**
	 * Needs one status letter at the very start of the line, then one whitespace character and a
	 * name, so an indented copy-source line never matches.
	 */
	private static final Pattern PATTERN = Pattern.compile("([AMRD?])\\s(.+)");
	private final Multimap<State, StatusEntry> fileStatusMap = HashMultimap.create();
	/**
	 * StatusEntry keeps Object identity equality, so two lines naming the same file produce two
	 * separate entries here.
	 */
	private final Set<StatusEntry> entries = new HashSet<StatusEntry>();
	private String[] stdout;

	/**
	 * Constructs a MercurialCommandStatus instance.
	 * 
	 * @param hgExe
	 *            the local path to the 'hg' command line executable.
	 * @param hgWorkingDir
	 *            the local working copy directory which we're dealing with
	 */
	public MercurialCommandStatus(File hgExe, File hgWorkingDir) {
		super(hgExe, hgWorkingDir);
	}

	@Override
	public List<String> getArgs() {
		List<String> args = super.getArgs();
		args.addAll(Arrays.asList("status", "-C"));

		return args;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		this.stdout = stdout;
		// The same matcher is reset for every line and is also reused to test the following line
		// for a copy source.
		Matcher m = PATTERN.matcher("");
		for (int i = 0; i < stdout.length; i++) {
			m.reset(stdout[i]);
			if (m.matches()) {
				char changeType = m.group(1).charAt(0);
				String filename = m.group(2);

				if (StringUtils.isNotBlank(filename)) {
					StatusEntry entry = new StatusEntry().withFilename(filename);
					switch (changeType) {
					case 'A':
						// With -C, a copy source follows the added file on its own line
						if (i + 1 < stdout.length) {
							// For the lines "A new.txt" then "  old.txt", the second line fails
							// the pattern, so "old.txt" becomes the previous name; the loop later
							// visits that line again and logs it as unmatched.
							m.reset(stdout[i + 1]);
							if (!m.matches()) {
								entry.withPreviousFilename(StringUtils.trim(stdout[i + 1]));
							}
						}
						entry.withState(State.ADDING);
						fileStatusMap.put(State.ADDING, entry);
						entries.add(entry);
						break;
					case 'M':
						entry.withState(State.CONTROLLED);
						fileStatusMap.put(State.CONTROLLED, entry);
						entries.add(entry);
						break;
					case 'R':
						entry.withState(State.DELETING);
						fileStatusMap.put(State.DELETING, entry);
						entries.add(entry);
						break;
					// 'D' and '?' match the pattern but end up here, so missing and untracked
					// files get no entry.
					default:
						LOG.debug("Unhandled 'hg status' status line:\n" + stdout[i]);
						continue;
					}
				}
			} else {
				LOG.debug("Unmatched 'hg status' line:\n" + stdout[i]);
			}
		}
	}

	public Collection<StatusEntry> getStatusEntries() {
		return entries;
	}

	String getResult() {
		return StringUtils.join(stdout, "\n");
	}

	static class StatusEntry {
		String filename;
		/**
		 * Stays empty rather than null when the file has no copy source.
		 */
		String previous = "";
		State state;

		private StatusEntry() {
		}

		private StatusEntry withFilename(String fileName) {
			this.filename = fileName;
			return this;
		}

		private StatusEntry withState(State state) {
			this.state = state;
			return this;
		}

		private StatusEntry withPreviousFilename(String previous) {
			this.previous = previous;
			return this;
		}
	}
}
