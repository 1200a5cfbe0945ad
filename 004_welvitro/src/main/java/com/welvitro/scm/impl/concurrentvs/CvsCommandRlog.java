/*
 * Runs cvs rlog on the file's raw depot path. processStdout parses the text into CvsVersion
 * objects with a small state machine: a separator line closes the current revision, a "revision"
 * line opens one, the first "date:" line after it sets the date and author, and the lines after
 * that form the comment. It then keeps the wanted revision and its predecessors on the same
 * branch, at most numRevisionsWanted of them, newest first in rlog's order. getRevisions stays
 * empty until processStdout has run.
 */
package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cvs rlog" of one file: the given revision and its predecessors on the same branch, newest
 * first, with author, date and comment.
 */
public class CvsCommandRlog implements ICommandLineText {
	/**
	 * The ^ anchors the match at the line start, so "revision" inside a line does not match; group
	 * 1 is the number, for example "1.12".
	 */
	private static final Pattern REVISION = Pattern.compile("^revision (\\S+)");
	/**
	 * Matches a line such as "date: 2024/01/31 15:30:00;  author: user;  state: Exp;". Group 1 is
	 * the date text and group 2 is the author.
	 */
	private static final Pattern DATE = Pattern.compile("^date: ([^;]+);\\s+author: ([^;]+);.*");
	/**
	 * Matched with equals, so a separator line with trailing spaces is read as ordinary text.
	 */
	private static final String REVISION_SEPARATOR = "----------------------------";
	private static final String FILE_SEPARATOR = "=============================================================================";

	private final CvsVersion version;
	private final int numRevisionsWanted;
	/**
	 * Filled only by processStdout, and getRevisions returns this same list.
	 */
	private final List<IScmVersion> revisions = new ArrayList<IScmVersion>();

	public CvsCommandRlog(CvsVersion version, int numRevisionsWanted) {
		this.version = version;
		this.numRevisionsWanted = numRevisionsWanted;
	}

	private CvsClientConfiguration config() {
		return (CvsClientConfiguration) version.getClientConfiguration();
	}

	public String getExe() {
		return config().getCvsExe();
	}

	public List<String> getArgs() {
		return Arrays.asList("-d", config().getCvsRoot(), "-q", "rlog", version.getRawDepotPath());
	}

	public String getStdin() {
		return null;
	}

	public Charset getIOCharset() {
		return null;
	}

	public Map<String, String> getAdditionalEnvironmentVariables() {
		return null;
	}

	public File getWorkingDirectory() {
		return config().getWorkingDirectory();
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) {
		List<CvsVersion> all = new ArrayList<CvsVersion>();
		CvsVersion current = null;
		boolean inComment = false;
		for (String line : stdout) {
			// Both separators close the current revision, so the header lines of the next file are
			// ignored.
			if (line.equals(REVISION_SEPARATOR) || line.equals(FILE_SEPARATOR)) {
				current = null;
				inComment = false;
				continue;
			}
			Matcher m = REVISION.matcher(line);
			// A "revision" line is taken only while no revision is open. Comment text that starts
			// with "revision " therefore stays in the comment.
			if (current == null && m.find()) {
				current = new CvsVersion(config(), version.getRawDepotPath(), m.group(1));
				all.add(current);
				continue;
			}
			// Header lines before the first revision, and lines between the file separator and a
			// new revision, are dropped here.
			if (current == null) {
				continue;
			}
			Matcher d = DATE.matcher(line);
			// Only the first date line sets the date and author. Lines between the revision line
			// and the date line are ignored.
			if (!inComment && d.matches()) {
				current.setDate(parseDate(d.group(1).trim()));
				current.setAuthor(d.group(2).trim());
				inComment = true;
			} else if (inComment && !line.startsWith("branches:")) {
				current.addDescriptionLine(line);
			}
		}
		// From the wanted revision back along its branch: same number of dots, lower last number.
		String branch = StringUtils.substringBeforeLast(version.getVersion(), ".");
		int last = lastNumber(version.getVersion());
		for (CvsVersion v : all) {
			// A numRevisionsWanted of zero or less leaves the list empty.
			if (revisions.size() >= numRevisionsWanted) {
				break;
			}
			if (StringUtils.substringBeforeLast(v.getVersion(), ".").equals(branch) && lastNumber(v.getVersion()) <= last) {
				revisions.add(v);
			}
		}
	}

	/**
	 * "1.12" gives 12. A revision with no dot, or with a non-numeric last part, gives -1.
	 */
	private static int lastNumber(String revision) {
		try {
			return Integer.parseInt(StringUtils.substringAfterLast(revision, "."));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Date parseDate(String text) {
		// "2024/01/31 15:30:00" in older CVS, "2024-01-31 15:30:00 +0000" in newer ones.
		for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss Z", "yyyy/MM/dd HH:mm:ss"}) {
			try {
				// The new form is tried first, and its Z offset overrides the UTC zone. The old
				// form has no zone and is read as UTC.
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		// Text that matches neither form leaves the date null; it does not raise an error.
		return null;
	}

	public void processStderr(String[] stderr) throws ScmCommunicationException {
		// Any stderr output aborts the parse with all of its lines as the message.
		throw new ScmCommunicationException(StringUtils.join(stderr, "\n"));
	}

	public List<IScmVersion> getRevisions() {
		return revisions;
	}
}
