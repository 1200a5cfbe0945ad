/*
 * Collects the authors, change IDs, descriptions, latest date and per-file histories of a group of
 * changelists into one object for display. The factory in the same package fills it through the
 * package-private add and set methods, and callers then read joined strings and histories through
 * the public getters. Authors, change IDs and descriptions are held in insertion-ordered sets, so
 * repeated values are stored once and keep the order in which they were first added.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A {@link LogicalChangelist} is one or more {@link Changelist} objects joined together for display
 * or comparison purposes. A {@link LogicalChangelist} combines the date, the author, the
 * description, and all the {@link LogicalFileHistory} objects from other {@link Changelist}
 * objects.
 */
public class LogicalChangelist {
  private static final int DESCRIPTIONS_TO_DISPLAY = 5;
  private static final int CHANGEIDS_TO_DISPLAY = 5;

  public static final LogicalChangelist[] EMPTY_ARRAY = new LogicalChangelist[0];

  private final ArrayList<LogicalFileHistory> logicalFileHistories =
    new ArrayList<LogicalFileHistory>(10);
  private final LinkedHashSet<String> authors = new LinkedHashSet<String>();
  private final LinkedHashSet<String> changeIds = new LinkedHashSet<String>();
  private final LinkedHashSet<String> descriptions = new LinkedHashSet<String>();
  private Date currentDate;
  private final Scm scm;
  private final List<Changelist> changelists;
  /**
   * Built on the first path lookup and not rebuilt afterwards, so every history must be added
   * through addLogicalFileHistory before getFileHistory is first called.
   */
  private HashMap<String, LogicalFileHistory> fileHistoriesByFilePath;

  LogicalChangelist(Scm scm, List<Changelist> allChangelists) {
    this.scm = scm;
    changelists = allChangelists;
  }

  public Scm getScm() {
    return scm;
  }

  public List<Changelist> getChangelists() {
    return changelists;
  }

  void addLogicalFileHistory(LogicalFileHistory history) {
    logicalFileHistories.add(history);
  }

  public String[] getFilePaths() {
    ArrayList<String> result = new ArrayList<String>(logicalFileHistories.size());
    for (LogicalFileHistory fh : logicalFileHistories) {
      result.add(fh.getFilePath());
    }
    return result.toArray(ArrayUtils.EMPTY_STRING_ARRAY);

  }

  public boolean isLocal() {
    return false;
  }

  public Date getDate() {
    // Hands out a clone so a caller changing the returned Date cannot alter the stored latest
    // date.
    return currentDate == null ? null : (Date) currentDate.clone();
  }

  public String getAuthor(int maxAuthorsToDisplay) {
    return Strings.limitedJoin(maxAuthorsToDisplay, authors.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
  }

  public List<String> getAuthors() {
    return SmartBearUtils.toArrayList(authors);
  }

  public User getUser() {
    return null;
  }

  public String getDescription() {
    // Each distinct description appears once, with a dashed line between neighbours; for
    // descriptions "a" and "b" the result is "a", the separator line, then "b".
    return StringUtils.join(descriptions.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "\n----------\n");
  }

  public String getChangeId() {
    return Strings.limitedJoin(CHANGEIDS_TO_DISPLAY, changeIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
  }

  public String getLongChangeId() {
    return Strings.joinHumanReadable(changeIds, null, false, "");
  }

  public List<LogicalFileHistory> getFileHistories() {
    return Collections.unmodifiableList(logicalFileHistories);
  }

  /**
   * If the given history already belongs to this changelist it is returned as is; otherwise the
   * history in this changelist with the same file path is returned, or null if none matches.
   */
  public LogicalFileHistory getFileHistory(LogicalFileHistory lfh) {
    // same changelist?
    if (equals(lfh.getChangelist()))
      return lfh;
    // otherwise look by path
    String filePath = lfh.getFilePath();
    return getFileHistory(filePath);
  }

  public LogicalFileHistory getFileHistory(Version version) {
    if (version == null)
      return null;
    return getFileHistory(version.getFilePath());
  }

  private LogicalFileHistory getFileHistory(String filePath) {
    if (fileHistoriesByFilePath == null) {
      // build the map on demand
      fileHistoriesByFilePath = new HashMap<String, LogicalFileHistory>();
      for (LogicalFileHistory history : logicalFileHistories) {
        // When two histories share a file path, the one added later replaces the earlier one in
        // the map.
        fileHistoriesByFilePath.put(history.getFilePath(), history);
      }
    }
    return fileHistoriesByFilePath.get(filePath);
  }

  void setDateIfLater(Date date) {
    if (date == null)
      return;

    // Keeps only the latest date seen, so a date equal to or earlier than the current one leaves
    // it unchanged.
    if (CompareUtils.compareDates(date, currentDate) > 0) {
      currentDate = date;
    }
  }

  void addAuthor(String author) {
    if (author != null) {
      authors.add(author);
    }
  }

  void addDescription(String description) {
    descriptions.add(description);
  }

  void addChangeId(String changeId) {
    // Null, empty or whitespace-only IDs are skipped, so they never appear in either joined change
    // ID string.
    if (StringUtils.isNotBlank(changeId))
      changeIds.add(changeId);
  }

  @Override
  public String toString() {
    return "description: " + getDescription() + "  author: " + getAuthor(3);
  }
}
