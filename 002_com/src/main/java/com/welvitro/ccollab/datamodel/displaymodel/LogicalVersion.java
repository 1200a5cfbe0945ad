/*
 * Wraps one Version as an entry in a LogicalFileHistory timeline, passing most queries to the
 * wrapped Version and navigation to the owning history. The history creates entries through
 * fromVersion while building its list. A shared sentinel with no history and no Version stands for
 * a missing base. Whether an entry counts as a base depends on the history's reviewed set.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;

import java.util.Comparator;

public class LogicalVersion  {

    private Version version;
    private LogicalFileHistory history;

    /**
     * Has null history and Version, so its delegating methods would throw NullPointerException;
     * histories find it by identity.
     */
    static final LogicalVersion NULL_BASE_VERSION = new LogicalVersion(null, null);
  	public static final Comparator<LogicalVersion> BY_UPLOADEDDATE_COMPARATOR = new Comparator<LogicalVersion>() {
        @Override
		public int compare(LogicalVersion x, LogicalVersion y) {
            // Orders by upload date, then changelist ID, then Version ID, so equal dates still
            // sort the same way each time; for example, two uploads with the same date in
            // changelists 5 and 7 put the one from 5 first.
            int cmp = x.getRealVersion().getUploadedDate().compareTo(y.getRealVersion().getUploadedDate());
            if (cmp == 0) {
                cmp = x.getRealVersion().getChangelist().getId().compareTo(y.getRealVersion().getChangelist().getId());
            }
            if (cmp == 0) {
                cmp = x.getRealVersion().getId().compareTo(y.getRealVersion().getId());
            }
            return cmp;
        }
    };

  		public static Comparator<LogicalVersion> getComparatorByUploadedDate() {
        return BY_UPLOADEDDATE_COMPARATOR;
    }


    private LogicalVersion(LogicalFileHistory history, Version version) {
        this.version = version;
        this.history = history;
    }

    public Integer getId() {
        return version.getId();
    }

	public LogicalFileHistory getHistory() {  
        return history;
    }

    /**
     * Gives null at the oldest entry or when the next older entry is the null-base sentinel.
     */
    public LogicalVersion getPrevious() {
        return history.getPrevious(this);
    }

    public String getContentMD5() {
        return version.getContentMD5();
    }

    public boolean isBinary() {
        return version.isBinary();
    }


    public boolean isContentAvailable() {
        return version.isContentAvailable();
    }

    protected String getFilePath() {
        return version.getFilePath();
    }

    protected String getFormattedScmVersion() {
        return version.getFormattedScmVersion();
    }

    protected String getScmVersion() {
        return version.getScmVersion();
    }

    public Version getRealVersion() {
        return version;
    }

    ChangeType getRealChangeType() {
        return version.getChangeType();
    }

    @Override
    public String toString() {
        return "Logical: " + version;
    }

    static LogicalVersion fromVersion(LogicalFileHistory history, Version version) {
        return new LogicalVersion(history, version);
    }

    public boolean isRemoteUrl() {
        return version.isRemoteUrl();
    }
    
    /**
     * True for entries the history added only because a reviewed Version pointed to them as its
     * previous version.
     */
    public boolean isBaseVersion() {
        return !getHistory().isReviewedVersion(this);
    }

}
