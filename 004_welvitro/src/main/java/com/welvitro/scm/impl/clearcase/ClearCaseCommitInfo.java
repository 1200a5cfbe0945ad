package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Commit info of one ClearCase version, with the version name and that of its predecessor, as
 * "cleartool describe -fmt" gives them.
 */
public class ClearCaseCommitInfo extends ScmCommitInfoSimple {
	private final String version;
	private final String predecessorVersion;

	public ClearCaseCommitInfo(String author, Date date, String version, String predecessorVersion, String comment) {
		this.version = version;
		this.predecessorVersion = predecessorVersion;
		setAuthor(author);
		setDate(date);
		setComment(comment);
		setState(IScmCommitInfo.State.CONTROLLED);
	}

	public String getVersion() {
		return version;
	}

	public String getPredecessorVersion() {
		return predecessorVersion;
	}

	/**
	 * Parses the output of ClearCaseCommandDescribe: user, date (%Nd, e.g. "20240131.153000"),
	 * version and predecessor version separated by tabs on the first line, then the comment. Empty
	 * output gives empty info.
	 */
	static ClearCaseCommitInfo parse(String[] stdout) {
		if (stdout.length == 0) {
			return new ClearCaseCommitInfo(null, null, null, null, null);
		}
		String[] fields = stdout[0].split("\t", -1);
		String author = fields.length > 0 ? StringUtils.trimToNull(fields[0]) : null;
		Date date = fields.length > 1 ? parseDate(fields[1].trim()) : null;
		String version = fields.length > 2 ? StringUtils.trimToNull(fields[2]) : null;
		String predecessor = fields.length > 3 ? StringUtils.trimToNull(fields[3]) : null;
		StringBuilder comment = new StringBuilder();
		for (int i = 1; i < stdout.length; i++) {
			if (comment.length() > 0) {
				comment.append('\n');
			}
			comment.append(stdout[i]);
		}
		return new ClearCaseCommitInfo(author, date, version, predecessor, comment.toString());
	}

	private static Date parseDate(String text) {
		try {
			return new SimpleDateFormat("yyyyMMdd.HHmmss").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
