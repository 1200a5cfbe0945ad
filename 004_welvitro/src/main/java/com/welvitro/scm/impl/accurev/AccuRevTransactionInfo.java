/*
 * Mutable record of one transaction and the elements it touched. Package-private setters take raw
 * strings and convert them: the id to an int, seconds to a Date, and the type name to a type code.
 * The public getters, including the IScmCommitInfo ones, read these stored values. Elements are
 * kept in the order they were added.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.NumberUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

final class AccuRevTransactionInfo implements IScmCommitInfo {

	@Override
	public String toString() {
		return "ID " + getTransactionId() + " by " + getUser() + " on " + getTimestamp() + " with " + elements.size() + " elements";
	}

	public int getTransactionId() {
		return id;
	}

	void setTransactionId(String id) {
		// The id is parsed with -1 as the fallback passed to the parser.
		this.id = NumberUtils.parseInteger(id, -1);
	}

	public Date getTimestamp() {
		return timestamp;
	}

	void setTimestamp(String seconds) {
		timestamp = AccuRevUtils.getDateFromSeconds(seconds);
	}

	public String getUser() {
		return user;
	}

	void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getComment() {
		// Never returns null: an unset comment comes back as an empty string.
		return StringUtils.defaultString(comment);
	}

	void setComment(String comment) {
		this.comment = comment;
	}

	void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamName() {
		return streamName;
	}

	public int getTransactionType() {
		return transactionType;
	}

	void setTransactionType(String type) {
		transactionType = AccuRevTransactionType.getTransactionTypeFromString(type);
	}

	public AccuRevElementInfo[] getElements() {
			// Returns a new array on each call, so callers cannot alter the internal list through
			// it.
			return elements.toArray(new AccuRevElementInfo[elements.size()]);
		}

	void addElement(AccuRevElementInfo ver) {
		elements.add(ver);
	}

	public AccuRevElementInfo getElementById(int elementId) {
		// Linear scan that returns the first element with a matching id, or null if there is none.
		for (AccuRevElementInfo e : elements) {
			if (e.getElementId() == elementId)
				return e;
		}
		return null;
	}

	@Override
	public String getAtomicTransactionId() {
		return String.valueOf(getTransactionId());
	}

	@Override
	public String getAuthor() {
		return getUser();
	}

	@Override
	public Date getDate() {
		return getTimestamp();
	}

	@Override
	public IScmCommitInfo.State getState() {
		// The state is derived only from the type code. For example, "add" gives ADDING and an
		// unrecognised type gives UNKNOWN.
		return AccuRevTransactionType.getFileRevisionStateFromTransactionType(getTransactionType());
	}

	private final ArrayList<AccuRevElementInfo> elements = new ArrayList<AccuRevElementInfo>();

	private String streamName;
	private String comment;
	private String user;
	private Date timestamp;
	private int id;
	private int transactionType;
}
