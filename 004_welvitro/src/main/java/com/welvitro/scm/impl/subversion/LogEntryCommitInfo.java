/*
 * Presents one log entry as commit info. Author, date and message come from the entry, and the
 * state comes from the caller. The revision, as a decimal string such as "42", is the transaction
 * id.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.scm.IScmCommitInfo;

import java.util.Date;

/**
 * The commit info of a revision, with the given state.
 */
public class LogEntryCommitInfo implements IScmCommitInfo {
	private final LogEntry entry;
	private final State state;

	public LogEntryCommitInfo(LogEntry entry, State state) {
		this.entry = entry;
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public String getAuthor() {
		return entry.author;
	}

	public Date getDate() {
		return entry.date;
	}

	public String getComment() {
		return entry.message;
	}

	public String getAtomicTransactionId() {
		return Long.toString(entry.revision);
	}
}
