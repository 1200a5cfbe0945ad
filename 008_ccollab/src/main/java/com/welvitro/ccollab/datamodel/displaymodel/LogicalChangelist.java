/*
 * Merges one or more changelists from one SCM into a single display unit. Package-private adders
 * collect file histories, authors, change ids, descriptions and the latest date. The getters then
 * join these into display strings. Authors, change ids and descriptions keep the order they were
 * first seen in and store duplicates once. File histories are found by path with a linear scan.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.api.IChangelist;
import com.welvitro.ccollab.datamodel.api.IScm;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LogicalChangelist
{
	private static final int DESCRIPTIONS_TO_DISPLAY=5;
	private static final int CHANGEIDS_TO_DISPLAY=5;
	public final static LogicalChangelist[] EMPTY_ARRAY = new LogicalChangelist[0];
	/**
	 * Kept in the order added. Duplicates are not filtered.
	 */
	private final ArrayList<LogicalFileHistory> logicalFileHistories = new ArrayList<LogicalFileHistory>(10);
	private final LinkedHashSet<String> authors = new LinkedHashSet<String>();
	private final LinkedHashSet<String> changeIds = new LinkedHashSet<String>();
	private final LinkedHashSet<String> descriptions = new LinkedHashSet<String>();
	/**
	 * Stays null until setDateIfLater receives a date.
	 */
	private Date currentDate;
	private final IScm scm;
	private final List<? extends IChangelist> changelists;
	
	LogicalChangelist(IScm scm, List<? extends IChangelist> changelists) {
		this.scm = scm;
		this.changelists = changelists;
	}

	public IScm getScm() {
		return scm;
	}

	public List<? extends IChangelist> getChangelists() {
		return changelists;
	}

	void addLogicalFileHistory(LogicalFileHistory history) {
		logicalFileHistories.add(history);
	}
	
	public String[] getFilePaths() {
		ArrayList<String> result = new ArrayList<String>(logicalFileHistories.size());
		for(LogicalFileHistory history : this.logicalFileHistories) {
			result.add(history.getFilePath());
		}
		return result.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public boolean isLocal() {
		return false;
	}

	public Date getDate() {
		return currentDate;
	}

	public String getAuthor(int maxAuthorsToDisplay) {
		return Strings.limitedJoin(maxAuthorsToDisplay, authors.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}

	public User getUser() {
		return null;
	}

	public String getDescription() {
		// Joins every description, with no limit, separated by a dashed line.
		return StringUtils.join(descriptions.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "\n----------\n");
	}

	public String getChangeId() {
		return Strings.limitedJoin(CHANGEIDS_TO_DISPLAY, changeIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}

	public String getLongChangeId() {
		return Strings.joinHumanReadable(changeIds, null, false, "");
	}

	public List<LogicalFileHistory> getFileHistories() {
		return Collections.unmodifiableList(this.logicalFileHistories);
	}
	
	/**
	 * Returns the given history itself when it already belongs to this changelist. Otherwise it
	 * returns this changelist's history with the same file path, or null.
	 */
	public LogicalFileHistory getFileHistory(LogicalFileHistory lfh) {
		if(this.equals(lfh.getChangelist())) return lfh;
		String filePath = lfh.getFilePath();
		return getFileHistory(filePath);
	}

	public LogicalFileHistory getFileHistory(IVersion version) {
		if(version==null) return null;
		return getFileHistory(version.getFilePath());
	}


	private LogicalFileHistory getFileHistory(String filePath) {
		for(LogicalFileHistory history : this.logicalFileHistories) {
			// The first history with an exactly equal path wins.
			if(history.getFilePath().equals(filePath)) return history;
		}
		return null;
	}
	
	void setDateIfLater(Date date) {
		if(date == null) return;
		// Replaces the date only when CompareUtils ranks the new one as later. Null dates are
		// ignored before that comparison.
		if(CompareUtils.compareDates(date, currentDate)>0) {
			currentDate = date;
		}
	}

	void addAuthor(String author) {
		if(author!=null) {
			authors.add(author);
		}
	}

	void addDescription(String description) {
		descriptions.add(description);	
	}

	void addChangeId(String changeId) {
		// Null or blank change ids are skipped.
		if(StringUtils.isNotBlank(changeId)) {
			changeIds.add(changeId);
		}
	}
	
	@Override
	public String toString() {
		// Passes 3 as the author limit.
		return "description: " + getDescription() + "  author: " + getAuthor(3); 
	}
}
