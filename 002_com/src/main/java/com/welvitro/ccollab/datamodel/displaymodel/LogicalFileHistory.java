package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.collections.IterableIterator;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the history of changes to one file in one Changelist: the
 * reviewed Versions of the file together with the Versions they were based on.
 * 
 */
@NotThreadSafe
public class LogicalFileHistory {
    /**
     * Returned as {-1, -1, -1} when counts cannot be computed; callers get a clone so the shared
     * array is never handed out.
     */
    private static final int[] UNKNOWN_METRICS = { -1, -1, -1 };
    private static final int MAX_PATH_LENGTH_FOR_TITLE = 50; // for truncating long file paths
    /**
     * Any other value passed as the upload counter is an ordinal; this one selects the "latest
     * upload" wording.
     */
    private static final int CURRENT_UPLOAD = -1; // special index value for getVersionTitle() to indicate that this is the current upload
    private static final Pattern PATTERN_OLD_GENERATED_GUID = Pattern.compile("[0-9a-f]{32}");

    private final LogicalChangelist changelist; // Changelist in which this FileVersions is found.
    /**
     * Ordered newest first: index 0 is the current version and the last index is the base.
     * NULL_BASE_VERSION, when present, is always the last entry.
     */
    private final ArrayList<LogicalVersion> logicalVersions = new ArrayList<LogicalVersion>();
    /**
     * Holds the logical versions built from the Versions passed to fromVersionList; predecessors
     * added only to show the base are left out.
     */
    private final HashSet<LogicalVersion> reviewedVersions = new HashSet<LogicalVersion>();
    /**
     * When set, getChangeType reports REVERTED for every version except UPLOADED ones.
     */
    private boolean reverted;

    private LogicalFileHistory(LogicalChangelist changelist, boolean reverted) {
        this.changelist = changelist;
        this.reverted = reverted;
    }

    /** Gets the version that will show up in the left-most position on the timeline. */
    public LogicalVersion getCurrent() {
        // Throws IndexOutOfBoundsException on an empty history. fromVersionList always adds at
        // least one real version before the sentinel, so this is never NULL_BASE_VERSION.
        return logicalVersions.get(0);
    }

    /** Gets the rightmost (base) version on the timeline */
    public LogicalVersion getBase() {
        // May be NULL_BASE_VERSION, which has no real Version, so callers compare it by identity
        // before using it.
        return logicalVersions.get(logicalVersions.size() - 1);
    }
    
    /**
     * Returns the initial version of file in this History.
     *
     * @return the initial version of the file.
     */
    public LogicalVersion getInitial() {
    	// Picks the entry with the smallest real Version id and skips the sentinel. Returns null
    	// when no entry has a real Version.
    	LogicalVersion initialLogicalVersion = null;
    	for (LogicalVersion logicalVersion : logicalVersions) {
    	    if (logicalVersion == null || logicalVersion.getRealVersion() == null) {
    	        continue;
    	    }
    	    
    		if (initialLogicalVersion == null || (initialLogicalVersion.getRealVersion().getId() > logicalVersion.getRealVersion().getId())) {
    			initialLogicalVersion = logicalVersion;
    		}
		}
    	
    	return initialLogicalVersion;
    }

    /**
     * Returns the version that came before {@code version} in the History.
     * 
     * @param version
     *            the LogicalVersion to start from. This must already be part of
     *            this History.
     * @return a LogicalVersion that came before the specified LogicalVersion in
     *         this History.
     * @throws IllegalArgumentException
     *             if {@code version} is null.
     * @throws NoSuchElementException
     *             if {@code version} is not in this History.
     */
    public LogicalVersion getPrevious(LogicalVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version may not be null.");
        }
        int index = logicalVersions.indexOf(version);
        if (index == -1) {
            throw new NoSuchElementException("The provided version is not in this history.");
        }

        // "Previous" means one step older, which is a higher index in the newest-first list.
        int next = index + 1;
        if (next == logicalVersions.size()) {
            return null;
        }
        LogicalVersion result = logicalVersions.get(next);
        // The sentinel is never handed out; a file with no earlier real version has no previous.
        if (result == LogicalVersion.NULL_BASE_VERSION) {
            return null;
        }
        return result;
    }

    /**
     * @return the version that came after {@code version} in this History.
     */
    public LogicalVersion getNext(LogicalVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version may not be null.");
        }
        int index = logicalVersions.indexOf(version);
        if (index == -1) {
            throw new NoSuchElementException("The provided version is not in this history.");
        }

        // "Next" means one step newer, which is a lower index; the current version has none.
        if (index == 0) {
            return null;
        }
        return logicalVersions.get(index - 1);
    }
    
    public boolean isReviewedVersion(LogicalVersion version) {
        return reviewedVersions.contains(version);
    }

    /**
     * Gets the Changelist in which this FileVersions is found.
     */
    public LogicalChangelist getChangelist() {
        return changelist;
    }

    /**
     * Gets the path of the file for which this History is a timeline of
     * versions.
     * 
     * @return a path of a file to which this History pertains. The path is
     *         typically relative to a workspace, so it will likely not be a
     *         valid file system path but may be a valid URL path, for instance.
     *         Its exact structure will depend on the engine used and the
     *         attributes of the review.
     */
    public String getFilePath() {
        // Relies on getCurrent being a real version, because the sentinel has no path.
        return getCurrent().getFilePath();
    }

    /**
     * @return the {@link ChangeType} action that was applied to the file in a
     *         specified {@link LogicalVersion LogicalVersion} that is a part of
     *         this History.
     * @throws NoSuchElementException
     *             if {@code version} is not a part of this History.
     */
    public ChangeType getChangeType(LogicalVersion version) {
        if (!logicalVersions.contains(version)) {
            throw new NoSuchElementException("The logical version provided is not a part of this history.");
        }

        ChangeType realChangeType = version.getRealChangeType();
        // The checks run in a fixed priority order: upload, then the reverted flag, then no-base,
        // then explicit actions, then branch/integrate, then content comparison.
        if (realChangeType.equals(ChangeType.UPLOADED)) {
            return ChangeType.UPLOADED;
        }
        if (reverted) {
            return ChangeType.REVERTED;
        }
        
        LogicalVersion base = getBase();
        // No base means the file did not exist before this changelist. A deletion or exclusion
        // then cancels the addition and is shown as REVERTED.
        if (base == LogicalVersion.NULL_BASE_VERSION) {
            if (realChangeType.equals(ChangeType.DELETED) || 
                realChangeType.equals(ChangeType.REVERTED) || 
                realChangeType.equals(ChangeType.EXCLUDED) || 
                realChangeType.equals(ChangeType.EXCLUDED_DIR)) {
                return ChangeType.REVERTED;
            } else if (realChangeType.equals(ChangeType.ADDEDDIRECTORY)) {
            	return ChangeType.ADDEDDIRECTORY;
            } else {
                return ChangeType.ADDED;
            }
        }
        
        // These actions are reported as recorded, whatever the content history.
        if (realChangeType.equals(ChangeType.DELETED) ||
            realChangeType.equals(ChangeType.EXCLUDED) ||
            realChangeType.equals(ChangeType.EXCLUDED_DIR) ||
            realChangeType.equals(ChangeType.INCLUDED) ||
            realChangeType.equals(ChangeType.INCLUDED_DIR) ||
            realChangeType.equals(ChangeType.INCLUDED_DIR_ONLY)) {
            return realChangeType;
        }
        
        // Walks from this version back toward the base. The first branch or integrate found wins
        // over content-based classification.
        for (LogicalVersion lv : reverseOrder(version)) {
            ChangeType lvct = lv.getRealChangeType();
            if (lvct.equals(ChangeType.BRANCHED) || lvct.equals(ChangeType.INTEGRATED)) {
                return lvct;
            }
        }
        
        assert(!getCurrent().equals(base));
        if (getCurrent().equals(base)) {
            return ChangeType.UNKNOWN;
        }

        // The version just after the base was itself an add, so the whole history counts as an
        // addition.
        LogicalVersion next = getNext(base);
        if (next != null && ChangeType.ADDED.equals(next.getRealChangeType())) {
            return ChangeType.ADDED;
        }
        
        // Only the current version's content is compared with the base here, not the requested
        // version's.
        if (!(getCurrent().getContentMD5().equals(base.getContentMD5()))) {
            return ChangeType.MODIFIED;
        }
        
        // Current content equals the base. If any version in between differed, the file was
        // changed and then restored, which is a revert.
        for (LogicalVersion lv : reverseOrder(version)) {
            if (!lv.getContentMD5().equals(base.getContentMD5())) {
                // It's been modified since the base state
                return ChangeType.REVERTED;
            }
        }
        
        // Content never differed from the base but the file still appears here, so it is reported
        // as modified.
        return ChangeType.MODIFIED;
    }

    /**
     * @return an array of three counts: lines added, lines modified, lines
     *         deleted measured against the base version.
     */
    public int[] getMetrics() {
        int[] result = null;
        
        LogicalVersion current = getCurrent();
        LogicalVersion base = getBase();

        Version currentVersion = current.getRealVersion();
        // Non-text content and remote URLs have no line counts and report zero changes rather than
        // unknown.
        if (currentVersion.isUpload() || 
                currentVersion.isBinary() || 
                currentVersion.isImage() ||
                currentVersion.isDocument() ||
                currentVersion.isSpreadsheet() ||
                current.isRemoteUrl()) {
            return new int[] { 0, 0, 0 };
        }
        
        // See if we can count lines against the base version
        try {
            // With no base, every line counts as added. For example, a 120-line file gives {120,
            // 0, 0}; missing metrics give {0, 0, 0}.
            if (base == LogicalVersion.NULL_BASE_VERSION) {
                IFileMetrics metrics = current.getRealVersion().getMetrics();
                int lines = metrics == null ? 0 : metrics.getLines();
                result = new int[] { lines, 0, 0 };
            } else {
                // Both sides need content to diff. Otherwise the result is {-1, -1, -1}, and the
                // same holds when the data model throws.
                if (current.isContentAvailable() && base.isContentAvailable()) {
                    ITextLinesCounter textLinesCounter = base.getRealVersion().getEngine().getTextLinesCounter();
                    com.welvitro.linecount.ITextLinesCounter.Counts counts = textLinesCounter.count(base.getRealVersion().asContentSource(),
                            current.getRealVersion().asContentSource());
                    result = new int[] { counts.linesAdded, counts.linesModified, counts.linesRemoved };
                } else {
                    result = UNKNOWN_METRICS.clone();
                }
            }
        } catch (DataModelException ioe) {
            result = UNKNOWN_METRICS.clone();
        }

        return result;
    }

    private void addVersionsAsLogicalVersions(Collection<Version> versions, Set<Version> reviewedVersions) {
        ArrayList<Version> orderedVersions = new ArrayList<Version>(versions);
        // The reversed predecessor order puts the newest version first, which gives the
        // newest-first layout of logicalVersions.
        Collections.sort(orderedVersions, Collections.reverseOrder(BY_PREVIOUS_COMPARATOR));
        for (Version version : orderedVersions) {
            LogicalVersion lv = LogicalVersion.fromVersion(this, version);
            logicalVersions.add(lv);
            if (reviewedVersions.contains(version)) {
                this.reviewedVersions.add(lv);
            }
        }
    }
    
    
    /**
     * A version sorts after its direct predecessor. Pairs without a direct link fall back to date
     * order.
     */
    private static final Comparator<Version> BY_PREVIOUS_COMPARATOR = new Comparator<Version>() {
        @Override
        public int compare(Version x, Version y) {
            if (ObjectUtils.equals(x.getPreviousVersion(), y)) {
                return +1;
            } else if (ObjectUtils.equals(y.getPreviousVersion(), x)) {
                return -1;
            } else {
                // Fall back to default Version order
                return Version.getComparatorByDate().compare(x, y);
            }
        }
    };

    static LogicalFileHistory fromVersionList(LogicalChangelist changelist, List<Version> versions, boolean reverted) {
        LogicalFileHistory result = new LogicalFileHistory(changelist, reverted);
        
        // The input list must not be empty, because versions.get(0) is read below. Every input
        // Version counts as reviewed.
        HashSet<Version> reviewedVersions = new HashSet<Version>(versions);
        
        // Predecessors are included so the timeline shows what each reviewed version was based on.
        // They are not marked reviewed.
        HashSet<Version> previousVersions = new HashSet<Version>();
        for (Version version : versions) {
            Version previous = version.getPreviousVersion();
            if (previous != null) {
                previousVersions.add(previous);
            }
        }

        // The set removes a Version that is both reviewed and a predecessor of another, so each
        // appears once.
        HashSet<Version> union = new HashSet<Version>(reviewedVersions);
        union.addAll(previousVersions);
        result.addVersionsAsLogicalVersions(union, reviewedVersions);
        
        // Only the first listed Version decides whether the no-base sentinel is appended.
        if (versions.get(0).getPreviousVersion() == null) {
            result.logicalVersions.add(LogicalVersion.NULL_BASE_VERSION);
        }

        return result;
    }

    public LogicalVersion getLogicalVersion(Version version) {
        // Searches from current toward the base; returns null when the Version is not in this
        // history.
        for (LogicalVersion v : reverseOrder(getCurrent())) {
            if (v.getRealVersion().equals(version)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Gets all the real Versions in history.
     * @return a list of the real versions for each LogicalVersion in the history, from the base onward.
     */
    public List<Version> getRealVersions() {
        ArrayList<Version> result = new ArrayList<Version>(logicalVersions.size());
        // Starting at the base skips the sentinel, so the list holds only real Versions, oldest
        // first.
        for (LogicalVersion lv : forwardOrder(getBase())) {
            result.add(lv.getRealVersion());
        }
        return result;
    }

    /**
     * Yields versions from start toward the current one, start included. Never yields
     * NULL_BASE_VERSION.
     */
    public Iterable<LogicalVersion> forwardOrder(LogicalVersion start) {
        return new IterableIterator<LogicalVersion>(new HistoryIterator(start, true));
    }

    /**
     * Yields versions from start toward the base, start included. Starting at the sentinel yields
     * nothing.
     */
    public Iterable<LogicalVersion> reverseOrder(LogicalVersion start) {
        return new IterableIterator<LogicalVersion>(new HistoryIterator(start, false));
    }

    /**
     * @param user
     *            the user on whose behalf the call is being made; used to
     *            format dates.
     * @param version
     *            the {@link Version} up to which descriptions are listed.
     * @return a LinkedHashMap listing the descriptions of each version of the
     *         history up to, but not beyond, {@code version} (or of all
     *         versions, ordered by upload date, if {@code version} is a diff),
     *         by the {@link Version} IDs.
     */
    public LinkedHashMap<Integer, String> getVersionDescriptions(User user, Version version) {
        LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
        // Numbers local uploads 1, 2, 3, and so on. A checked-in version between uploads does not
        // use up a number.
        int localUploadCounter = 1;
        int counter = 1;
        LinkedHashMap<String, Integer> diffVersions = new LinkedHashMap<String, Integer>();

        boolean isDiff = isDiff(version);
        LogicalVersion stopVersion = getLogicalVersion(version);

        if(!isDiff) {
            for (LogicalVersion lv : forwardOrder(getBase())) {
                // The stop version and everything newer are left out of the map.
                if (lv == stopVersion) {
                    return result;
                }

                String scmVersionName;
                if (isDiff) {
                    scmVersionName = lv.getRealVersion().getScmVersion();

                    if (diffVersions.containsKey(scmVersionName)) {
                        counter = diffVersions.get(scmVersionName);
                        counter++;
                        diffVersions.put(scmVersionName, counter);
                    } else {
                        counter = 1;
                        diffVersions.put(scmVersionName, counter);
                    }
                } else {
                    counter = localUploadCounter;
                }
                String older = getVersionTitle(user, lv.getRealVersion(), counter);
                if (lv.getRealVersion().getChangelist().isLocal() && !isDiff) {
                    localUploadCounter++;
                }
                result.put(lv.getId(), older);
            }

            return result;
        }

        // If it is a diff, also compile in the versions after that one.
        List<LogicalVersion> versionList = Lists.newArrayList(forwardOrder(getBase()));

        Collections.sort(versionList, LogicalVersion.BY_UPLOADEDDATE_COMPARATOR);

        for(int index = 0; index < versionList.size(); index++) {
            final LogicalVersion lVersion = versionList.get(index);
            String older = getVersionTitle(user, lVersion.getRealVersion(), counter);
            // Only titles that end in an upload ordinal advance the counter. For example, "Version
            // 5 (1st upload)" moves the counter from 1 to 2.
            if(older.startsWith("Version") && older.contains("upload)")) {
                counter++;
            }
            result.put(lVersion.getId(), older);
        }

        return result;
    }

    /**
     * @return is the set of versions included in this FileHistory that have the status "Accepted" according to the specified {@link User}
     */
    public Set<Version> acceptedVersions(Review review, User user) {
        ChatThread convo = review.getConversation(getCurrent().getRealVersion(), OverallLocator.INSTANCE);
        return acceptedVersions(convo, user);
    }

    /**
     * @param convo
     *            the {@link ChatThread} to search for accept or reject status.
     * @return a set of the {@link Version version}s in this {@link FileHistory}
     *         that have the status "Accepted" according to the specified
     *         {@link User} .
     */
    public Set<Version> acceptedVersions(ChatThread convo, User user) {
        List<Version> versions = getRealVersions();
        Set<Version> accepted = new HashSet<Version>(versions.size());
        Set<Version> resolved = new HashSet<Version>(versions.size());
        if (versions.size() > 0) {
            if (convo != null) {
                List<Comment> comments = convo.getComments();
                // Walks the comments from the end of the list backwards, so for each Version the
                // user's last deciding comment takes effect.
                ListIterator<Comment> iter = comments.listIterator(comments.size());
                while (iter.hasPrevious()) {
                    Comment c = iter.previous();
                    if (user.equals(c.getCreator())) {
                        Version curVer = c.getVersion();
                        // An earlier comment cannot override a decision already taken for this
                        // Version.
                        if (resolved.contains(curVer)) {
                            continue;
                        }
                        CommentType ctype = c.getType();
                        if (ctype == CommentType.ACCEPT) {
                            accepted.add(curVer);
                            resolved.add(curVer);
                        } else if (ctype.cancelsAcceptedStatus()) {
                            resolved.add(curVer);
                        }
                    }
                }
            }
        }

        return accepted;
    }

	/**
	 * Calculates a brief status message for this history timeline: "Initial"
	 * if the history has at most two entries, "Reverted" if the latest change
	 * was a revert, "Unchanged" if there were no reworks, and otherwise
	 * "Reworked <em>N</em> times", prefixed with "Rebase" if the latest change
	 * was a rebase.
	 *
	 * @param canonicalVersion a version whose history is used to build the timeline.
	 * @return a brief description of the change to the file that might be useful in a brief summary.
	 */
	public String getStatusMessage(LogicalVersion canonicalVersion) {
        // Two entries are one reviewed version plus its base or the no-base sentinel.
        if (logicalVersions.size() <= 2) {
            return "Initial";
        }
        
        TimelineBuilder fluxCapacitor = buildTimeline(canonicalVersion);

        if (fluxCapacitor.latestWasRevert()) {
            return "Reverted";
        }

        int reworks = fluxCapacitor.getTotalReworks();

        if (reworks == 0 && logicalVersions.size() > 2) {
            return "Unchanged";
        }
        
        if (fluxCapacitor.latestWasRebase()) {
            // Choice format gives 1 "once", 2 "twice", and 3 or more "N times", for example
            // "Reworked 4 times".
            return MessageFormat.format("Rebase (Reworked " +
                "{0,choice,1#once|2#twice|2<{0,number,integer} times})", reworks);
        }

        return MessageFormat.format("Reworked " +
                "{0,choice,1#once|2#twice|2<{0,number,integer} times}", reworks);
	}

    TimelineBuilder buildTimeline(LogicalVersion canonicalVersion) {
        TimelineBuilder fluxCapacitor = new TimelineBuilder();

        // note using the history of the canonicalVersion rather than this one
        ArrayList<LogicalVersion> logicalVersions = canonicalVersion.getHistory().logicalVersions;
        int index;
        // The sentinel has no real Version, so it is skipped and never fed to the builder.
        if (logicalVersions.get(logicalVersions.size() - 1).equals(LogicalVersion.NULL_BASE_VERSION)) {
            index = logicalVersions.size() - 2;
        } else {
            index = logicalVersions.size() - 1;
        }
        // Feeds versions oldest first, flagging those not reviewed in that history as base
        // versions.
        for (; index >= 0; index--) {
        	Version version = logicalVersions.get(index).getRealVersion();
        	boolean isBase = logicalVersions.get(index).isBaseVersion();
        	fluxCapacitor.add(version, isBase);
		}

        return fluxCapacitor;
    }
	
	/**
	 * Gets the number of reworks in the timeline of the canonical version.
	 * @param canonicalVersion the version whose history is measured.
	 * @return the number of reworks that took place in that history.
	 */
	public int getNumReworks(LogicalVersion canonicalVersion) {
        TimelineBuilder fluxCapacitor = buildTimeline(canonicalVersion);
        return fluxCapacitor.getTotalReworks();
	}
	
	private static boolean isDiff(Version version) {
		String comment = version.getChangelist().getComment();
		// Matches "diff" in any case anywhere in the changelist comment; a null comment is never a
		// diff.
		return (StringUtils.containsIgnoreCase(comment, "diff") || (comment != null && comment.startsWith("previous version placeholder")));
	}
	
	public static String getVersionTitle(User user, Version version) {
        return getVersionTitle(user, version, CURRENT_UPLOAD);
    }   

    /**
     * The order of checks sets precedence: remote URL, delete, add/include/exclude, diff, local
     * upload, then check-in.
     */
    static String getVersionTitle(User user, Version version, int localUploadCounter) {
        if (version.isRemoteUrl()) {
            return "Live remote URL";
        }
        
        String userDateString = user.getFormattedDateTime(version.getDate());
        
        if (ChangeType.DELETED.equals(version.getChangeType())) {
            // For a local delete, the title names the version being deleted. For a checked-in
            // delete, it names the delete's own SCM version.
            Version deletedVersion = version.getPreviousVersion();
            if (deletedVersion != null && isScmVersionDisplayable(deletedVersion.getScmVersion())) {
                if (version.isLocalVersion()) {
                    return "Deleting version " + PathUtils.limitPathToLength(deletedVersion.getFormattedScmVersion(), MAX_PATH_LENGTH_FOR_TITLE);
                } else {
                    return "Deleted version " + PathUtils.limitPathToLength(version.getFormattedScmVersion(), MAX_PATH_LENGTH_FOR_TITLE) + " checked in on " + userDateString;
                }
            } else {
                if (localUploadCounter == CURRENT_UPLOAD) {
                    return "Deleted file (latest upload)";
                } else {
                    return "Deleted file " + Strings.getOrdinalText(localUploadCounter) + " upload from " + userDateString;
                }
            }
        }
        
        // SCM version text is shortened to at most MAX_PATH_LENGTH_FOR_TITLE characters for
        // titles.
        String formattedScmVersion = PathUtils.limitPathToLength(version.getFormattedScmVersion(), MAX_PATH_LENGTH_FOR_TITLE);
        if (version.getChangeType() == ChangeType.ADDED) {
            if(version.isLocalVersion() || !isScmVersionDisplayable(version.getScmVersion())) {
                if (localUploadCounter == CURRENT_UPLOAD) {
                    return "Added file (latest upload)";
                } else {
                    return "Added file " + Strings.getOrdinalText(localUploadCounter) + " upload from " + userDateString;
                }
            } else {
                return "Added file as version " + formattedScmVersion;
            }
        } else if (version.getChangeType() == ChangeType.INCLUDED) {
            return "Included file as version " + formattedScmVersion;
        } else if (version.getChangeType() == ChangeType.EXCLUDED) {
            return "Excluded version " + formattedScmVersion;
        }
        
        // Diff titles end with the command that generated them; getVersionDescriptions looks for
        // "upload)" in these titles.
        if (isDiff(version)) {
            return "Version " + formattedScmVersion + " (" + diffGeneratingCmd(version, localUploadCounter) + ")";
        }
        
        if (version.isLocalVersion()) {
            if (isScmVersionDisplayable(version.getScmVersion())) {
                String uploadIndicator = (localUploadCounter == CURRENT_UPLOAD) ? "(latest upload)" : "(" + Strings.getOrdinalText(localUploadCounter) + " upload)";
                return "Pending changes to version " + formattedScmVersion + " " + uploadIndicator;
            } else {
                return (localUploadCounter == CURRENT_UPLOAD) ? "Uploaded changes from " + userDateString : (Strings.getOrdinalText(localUploadCounter) + " upload from " + userDateString);
            }
        }

        return "Version " + formattedScmVersion + " checked in on " + userDateString;
    }


    private static String diffGeneratingCmd(Version version, int localUploadCounter) {
        String cmd;

        // The default is the upload ordinal, used when no command line is found in the changelist
        // comment.
        if (localUploadCounter == CURRENT_UPLOAD) {
            cmd = "latest upload";
        } else {
            cmd = Strings.getOrdinalText(localUploadCounter) + " upload";
        }
        if (version == null) {
            return cmd;
        }

        Changelist changelist = version.getChangelist();
        if (changelist == null) {
            return cmd;
        }
        
        String comment = changelist.getComment();
        if (comment == null)
            return cmd;
        
        boolean nextLine = false;
        
        // The command is the line right after the first line starting with "Generated by". If that
        // line is last, the default stays.
        for (String line : Strings.breakIntoLines(comment)) {
            if (nextLine) {
                cmd = line;
                break;
            }
            nextLine = line.startsWith("Generated by");
        }
        
        // For example, a command line "git diff HEAD" for the current upload becomes "git diff
        // HEAD latest upload".
        if (localUploadCounter == CURRENT_UPLOAD && !cmd.contains("latest upload")) {
            // Mark the diff command as belonging to the latest upload
            cmd += " latest upload";
        }
        return cmd;
    }

    static boolean isScmVersionDisplayable(String ver) {
        if (StringUtils.isBlank(ver)) {
            return false;
        }
        
        // A value matching PATTERN_OLD_GENERATED_GUID, exactly 32 lowercase hex characters, is not
        // shown as an SCM version.
        if (PATTERN_OLD_GENERATED_GUID.matcher(ver).matches()) {
            return false;
        }
        
        return true;
    }

    @Override
    public String toString() {
        return getFilePath() + ": " + logicalVersions.size() + " versions";
    }

    private class HistoryIterator implements Iterator<LogicalVersion> {
        private final boolean forward;
        private LogicalVersion nextlv;
        private HistoryIterator(LogicalVersion start, boolean forward) {
            this.forward = forward;
            // Starting at the sentinel: going forward begins at the oldest real version, and going
            // in reverse yields nothing.
            if (start == LogicalVersion.NULL_BASE_VERSION) {
                if (forward) {
                    nextlv = getNext(start);
                } else {
                    nextlv = null;
                }
            } else {
                nextlv = start;
            }
        }

        @Override
        public boolean hasNext() {
            return nextlv != null;
        }

        @Override
        public LogicalVersion next() {
            if (nextlv == null) {
                throw new NoSuchElementException();
            }
            LogicalVersion result = nextlv;
            prepareNext();

            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("LogicalVersions may not be removed from a LogicalFileHistory");
        }

        private void prepareNext() {
            if (nextlv == null) {
                return;
            }
            if (forward) {
                nextlv = getNext(nextlv);
            } else {
                nextlv = getPrevious(nextlv);
            }
    
            // The sentinel ends iteration in either direction, so callers never receive it.
            if (nextlv == LogicalVersion.NULL_BASE_VERSION) {
                nextlv = null;
            }
        }
    }

}
