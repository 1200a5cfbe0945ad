/*
 * Wraps one Version together with the LogicalFileHistory it belongs to. Most queries go straight
 * to the version, while the history supplies the previous version and says whether a version
 * counts as reviewed. Versions can be ordered by upload date, and stepping back through the
 * history can skip over a version the history does not treat as reviewed.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;

import java.util.Comparator;
import java.util.Objects;

public class LogicalVersion {
    private Version version;

    private LogicalFileHistory history;

    /**
     * Holds neither a history nor a version, so the delegating getters and history lookups cannot
     * be used on it.
     */
    static final LogicalVersion NULL_BASE_VERSION = new LogicalVersion(null, null);

    public static final Comparator<LogicalVersion> BY_UPLOADEDDATE_COMPARATOR = new Comparator<LogicalVersion>() {
        @Override
        public int compare(LogicalVersion x, LogicalVersion y) {
            // Ties on upload date fall back to the changelist id and then the version id, so two
            // versions compare equal only when all three match.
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

    public LogicalVersion getPrevious() {
        return history.getPrevious(this);
    }

    /**
     * Steps back at most twice. If the immediate predecessor is not reviewed, that predecessor's
     * own predecessor is returned without being checked again, and null comes back when there is
     * no predecessor.
     */
    public LogicalVersion getPreviousReviewedVersion() {
        LogicalVersion previousVersion = getPrevious();

        // previous version is not a reviewed version: step back once more
        if (!Objects.isNull(previousVersion) && !history.isReviewedVersion(previousVersion)) {
            return previousVersion.getPrevious();
        }

        return previousVersion;

    }

    public boolean isDifferentFromPreviousReviewed() {
        LogicalVersion previous = getPreviousReviewedVersion();

        // False when there is no earlier reviewed version; otherwise the content MD5 strings are
        // compared, so this version's MD5 must be non-null.
        return Objects.nonNull(previous) && !this.getContentMD5().equals(previous.getContentMD5());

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

    public static LogicalVersion fromVersion(LogicalFileHistory history, Version version) {
        return new LogicalVersion(history, version);

    }

    public boolean isRemoteUrl() {
        return version.isRemoteUrl();
    }

    /**
     * Any version the history does not count as reviewed is treated as a base version.
     */
    public boolean isBaseVersion() {
        return !getHistory().isReviewedVersion(this);
    }

}
