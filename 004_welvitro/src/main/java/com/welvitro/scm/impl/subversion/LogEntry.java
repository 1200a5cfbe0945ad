package com.welvitro.scm.impl.subversion;

import java.util.Date;

/**
 * One revision of "svn log", with the paths it changed when asked for.
 */
public class LogEntry {
	public static final LogEntry[] EMPTY_ARRAY = new LogEntry[0];

	public final long revision;
	public final String author;
	public final Date date;
	public final String message;
	public final LogPath[] paths;

	public LogEntry(long revision, String author, Date date, String message, LogPath[] paths) {
		this.revision = revision;
		this.author = author;
		this.date = date;
		this.message = message;
		this.paths = paths == null ? LogPath.EMPTY_ARRAY : paths;
	}

	@Override
	public String toString() {
		return "r" + revision;
	}
}
