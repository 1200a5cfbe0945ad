package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.FileMetrics;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collections.IterableIterator;
import com.welvitro.diffs.Diff;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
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
 * The history of a single file within a <code>LogicalChangelist</code>, as an
 * ordered list of <code>LogicalVersion</code>s.
 * 
 */
@NotThreadSafe
public class LogicalFileHistory
{
    /**The metrics to return if someone tries to get metrics when content isn't available */
    private static final int[] UNKNOWN_METRICS = new int[]{-1, -1, -1};

    /** The maximum file path length to include in the title */
    private static final int MAX_PATH_LENGTH_FOR_TITLE = 50;
    /**
     * Indicates the uploader index of the current upload being made (i.e. the
     * tail end of the history)
     */
    private static final int CURRENT_UPLOAD = -1;
    /**
     * Matches an MD5 signature 32 character string,
     * as used by older generated version identifiers
     */
    private static final Pattern PATTERN_OLD_GENERATED_GUID =
        Pattern.compile("[0-9a-f]{32}");

    /** The parent <code>LogicalChangelist</code> */
    private final LogicalChangelist changelist;

    /**
     * The different <code>LogicalVersion</code>s in this history
     * They are in order such that:
     * <ul>
     * <li>The logical version at index 0 in this list is the same as getCurrent().</li>
     * <li>For any two versions, a and b at indexes i and i + 1 in this list, a.getPrevious() == b
     * (or null if b is the NULL_BASE_VERSION)</li>
     * </ul>
     * Keeping the versions in an ordered list means that a version's previous/next
     * can be found with a single indexOf call.
     */
    private final ArrayList<LogicalVersion> logicalVersions = new ArrayList<>();
    
    /**
     * A set of LogicalVersions in this logical file history which
     * were actually included in the original review.
     */
    private final HashSet<LogicalVersion> reviewedVersions = new HashSet<>();

    /**
     * True if the most current revision of the file is a revert action.
     */
    private final boolean reverted;

    /**
     * Only fromVersionList builds instances, and it fills logicalVersions before returning; until
     * then every accessor that reads the list fails.
     */
    private LogicalFileHistory(LogicalChangelist changelist, boolean reverted)
    {
        this.changelist = changelist;
        this.reverted = reverted;
    }

    /**
     * Returns the most recent <code>LogicalVersion</code> in this history. This will be the
     * same as the base version if there is only one logical version in the
     * history.
     * 
     * @return The most recent <code>LogicalVersion</code> in this history.
     */
    public LogicalVersion getCurrent()
    {
        // Throws IndexOutOfBoundsException while the list is empty, which only happens before
        // fromVersionList has filled it.
        return logicalVersions.get(0);
    }

    /**
     * Returns the oldest <code>LogicalVersion</code> in this history. This will be the same
     * as the current version if there is only one logical version in the
     * history.
     * 
     * @return The oldest <code>LogicalVersion</code> in this history
     */
    public LogicalVersion getBase()
    {
        // May return NULL_BASE_VERSION, whose delegating getters throw NullPointerException, so
        // check for it before calling any of them.
        return logicalVersions.get(logicalVersions.size() - 1);
    }

    /**
     * Gets the version that is previous to <code>version</code>, or null if there
     * is no previous (i.e. <code>version</code> is the base version) or the previous
     * is the <code>NULL_BASE_VERSION</code>.
     * 
     * @param version
     *            The version we want the previous for.
     * @return The logical version before <code>version</code>
     * @throws IllegalArgumentException
     *             if version is null
     * @throws NoSuchElementException
     *             if version is not in this history
     */
    public LogicalVersion getPrevious(LogicalVersion version)
    {
        if (version == null)
        {
            throw new IllegalArgumentException("version may not be null.");
        }
        final LogicalVersion result;
        // LogicalVersion does not override equals, so this lookup is by identity. A LogicalVersion
        // from another history is not found, even when it wraps the same Version.
        final int index = logicalVersions.indexOf(version);
        if (index == -1)
        {
            throw new NoSuchElementException("The provided version is not in this history.");
        }
        // The list runs newest to oldest, so the older neighbour sits at index + 1. For [v3, v2,
        // v1, NULL_BASE_VERSION], getPrevious(v1) looks at index 3, finds the null base and
        // returns null.
        final int next = index + 1;
        if (next == logicalVersions.size())
        {
            result = null;
        }
        else
        {
            final LogicalVersion previous = logicalVersions.get(next);
            // NULL_BASE_VERSION never leaves this method; callers get null, just as for the oldest
            // entry.
            if (previous == LogicalVersion.NULL_BASE_VERSION)
            {
                result = null;
            }
            else
            {
                result = previous;
            }
        }
        return result;
    }

    /**
     * Gets the version that is most recent to <code>version</code>
     * 
     * @param version
     *            The version we want the most recent revision of.
     * @return <code>null</code> iff <code>version</code> is the most recent
     *         logical version in this history, or the next most recent version
     *         of <code>version</code>
     * @throws IllegalArgumentException
     *             iff <code>version</code> is null
     * @throws NoSuchElementException
     *             iff <code>version</code> is not in this logical history
     */
    public LogicalVersion getNext(LogicalVersion version)
    {
        if (version == null)
        {
            throw new IllegalArgumentException("version may not be null.");
        }

        int index = logicalVersions.indexOf(version);
        if (index == -1)
        {
            throw new NoSuchElementException("The provided version is not in this history.");
        }
        
        // Index 0 is getCurrent(), which has nothing newer.
        if (index == 0)
        {
            return null;
        }
        else
        {
            // Newer versions sit at lower indexes. NULL_BASE_VERSION is only ever the last entry,
            // so this never returns it, and getNext(NULL_BASE_VERSION) returns the oldest real
            // version.
            return logicalVersions.get(index - 1);
        }
    }

    /**
     * @param version a <code>LogicalVersion</code> in this <code>LogicalFileHistory</code>
     * @return true iff <code>version</code> was actually in the review, as opposed to being
     *         injected automatically to get file diffs.
     */
    public boolean isReviewedVersion(LogicalVersion version)
    {
        return reviewedVersions.contains(version);
    }

    /**
     * @return The <code>LogicalChangelist</code> that contains this history
     */
    public LogicalChangelist getChangelist()
    {
        return changelist;
    }
    
    /**
     * @return Get the file path that this is the history of.
     */
    public String getFilePath()
    {
        return getCurrent().getFilePath();
    }

    /**
     * Gets the SCM version of the most recent version of a file. This may not
     * be unique across a full review, if the file is copied/renamed/branched etc.
     *
     * @return The SCM version of the current revision of the file this is the
     * logical history for.
     */
    public String getScmVersion()
    {
        return getCurrent().getScmVersion();
    }
    
    /**
     * Gets the formatted (human-readable) SCM version of the current version
     * of a file.
     *
     * @return the version
     */
    public String getFormattedScmVersion()
    {
        return getCurrent().getFormattedScmVersion();
    }

    /**
     * Gets the change type of the <code>LogicalVersion</code> provided. This
     * will focus only on the part of the history which led to the
     * <code>UPLOAD</code>, and will infer whether the change was an
     * <code>ADD</code>, <code>DELETE</code>, <code>BRANCH</code>,
     * <code>INTEGRATE</code>, <code>MODIFY</code> or <code>REVERT</code>, and will
     * account for multiple changes to the naive user. A revert,
     * for example, is reported when the content returns to the base version's MD5
     * after an intermediate change.
     * <p>
     * Basic example:
     * <p>
     * 
     * <pre>
     * BASE:    UNKNOWN
     * r1:      MODIFY
     * r2:      DELETE
     * r3:      ADD
     * r4:      RENAME
     * UPLOAD:  MODIFY
     * </pre>
     * 
     * <p>
     * Revert example:
     * <p>
     * 
     * <pre>
     * BASE :   UNKNOWN
     * r1:      MODIFY
     * UPLOAD:  REVERT
     * </pre>
     * @param version the logical version to get the change type of.
     * @return the change type that most closely describe how this logical version has changed.
     * @throws NoSuchElementException if the provided version is not part of this history.
     */
    public ChangeType getChangeType(LogicalVersion version)
    {
        // Membership is by identity, as in getPrevious.
        if (!logicalVersions.contains(version))
        {
            throw new NoSuchElementException("The logical version provided is not a part of this history.");
        }
        final ChangeType result;
        final ChangeType realChangeType = version.getRealChangeType();
        // UPLOADED is returned as is, even when the reverted flag is set.
        if (realChangeType.equals(ChangeType.UPLOADED))
        {
            // If it's not delete, then we don't want to display a change type
            // for unchanged docs.
            result = ChangeType.UPLOADED;
        }
        else
        {
            // The reverted flag overrides every check below, including a real DELETED change type.
            if (reverted)
            {
                // If the file has a final revert action, then we need to display
                // that version differently.
                result = ChangeType.REVERTED;
            }
            else
            {
                final LogicalVersion base = getBase();
                // A null base means the file did not exist before the first reviewed version, so
                // deleting it again returns it to that state and reads as a revert.
                if (base == LogicalVersion.NULL_BASE_VERSION)
                {
                    // If the base version is the null base version, then this
                    // revision must have been an add.
                    if (realChangeType.equals(ChangeType.DELETED) ||
                        realChangeType.equals(ChangeType.REVERTED))
                    {
                        // The user deleted a base dot revision. This should be a revert.
                        result = ChangeType.REVERTED;
                    }
                    else
                    {
                        result = ChangeType.ADDED;
                    }
                }
                else
                {
                    if (realChangeType.equals(ChangeType.DELETED))
                    {
                        result = ChangeType.DELETED;
                    }
                    else
                    {
                        // First check to see if the file was branched or
                        // integrated rather than simply added.
                        branched_or_integrated:
                        {
                            // Walks from version back to the oldest real version, version itself
                            // included. The newest BRANCHED or INTEGRATED entry found wins over
                            // MODIFIED, ADDED and REVERTED.
                            for (LogicalVersion lv : reverseOrder(version))
                            {
                                final ChangeType lvct = lv.getRealChangeType();
                                if (lvct.equals(ChangeType.BRANCHED) ||
                                    lvct.equals(ChangeType.INTEGRATED))
                                {
                                    result = lvct;
                                    break branched_or_integrated;
                                }
                            }
                            // File is modified, or an add.
                            assert !getCurrent().equals(base);
                            if (getCurrent().equals(base))
                            {
                                result = ChangeType.UNKNOWN;
                            } // the local upload pattern didn't have file
                              // content (only add,del,ren scenario)
                            else
                            {
                                // Current differs from base here, so the history has at least two
                                // real versions and next is the second oldest.
                                LogicalVersion next = getNext(base);
                                if (next != null
                                    && ChangeType.ADDED.equals(next.getRealChangeType()))
                                {
                                    // If the file was added, even if we
                                    // renamed it in the mean time,
                                    // we won't show "RENAME".
                                    result = ChangeType.ADDED;
                                }
                                else
                                {
                                    // This compares the current version with the base, whichever
                                    // version was asked about.
                                    if (!getCurrent().getContentMD5()
                                            .equals(base.getContentMD5()))
                                    {
                                        // If the md5 since the base revision
                                        // have changed, then it can't have
                                        // been a "revert"
                                        result = ChangeType.MODIFIED;
                                    }
                                    else
                                    {
                                        // Since the most recent revision has the
                                        // same md5 as the base revision, we
                                        // want to check to see if
                                        // there is an intermediate revision that
                                        // has modified
                                        revert_check:
                                        {
                                            // Content that is equal at both ends but different
                                            // somewhere between counts as a revert. Example: base
                                            // and current share one MD5 and an intermediate upload
                                            // has another, giving REVERTED. The base itself
                                            // matches trivially.
                                            for (LogicalVersion lv : reverseOrder(version))
                                            {
                                                if (!lv.getContentMD5().equals(base.getContentMD5()))
                                                {
                                                    result = ChangeType.REVERTED;
                                                    break revert_check;
                                                }
                                            }
                                            // No version in between differed from the base (a
                                            // rename alone, for example), so the result is
                                            // MODIFIED although the content is unchanged.
                                            result = ChangeType.MODIFIED;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns an int[] with 3 slots. Slot 0 is number of added lines, slot 1 is
     * number of deleted lines, and slot 2 is number of modified lines.
     * 
     * @return int[] with metrics for added, deleted and modified lines, or
     *         int[-1,-1,-1] if metrics cannot be computed
     */
    public int[] getMetrics()
    {
        int[] result;
        LogicalVersion current = getCurrent();
        LogicalVersion base = getBase();
        // Each failure path returns a fresh clone of UNKNOWN_METRICS, so a caller that writes into
        // the array cannot change the shared constant.
        try
        {
            // With a null base every line of the current version counts as added, so no diff is
            // needed.
            if (base != LogicalVersion.NULL_BASE_VERSION)
            {
            	// If we can't compute the metrics on at least one revision, the metrics are unknown.
            	if(!current.isContentAvailable() || !base.isContentAvailable())
            	{
            		//If we couldn't get the diff, return unable to compute.
            		result = UNKNOWN_METRICS.clone();
            	}
            	else
            	{
	                // Diffs base straight against current, so intermediate versions do not
	                // contribute. An IOException here yields the unknown metrics.
	                Diff[] vdiff =
	                    VersionDiffUtils.versionDiffs(base.getRealVersion(), current.getRealVersion());
	                result = FileMetrics.getVersionChangeMetrics(vdiff);
            	}
            }
            else
            {
                IFileMetrics iFileMetrics = current.getRealVersion().getMetrics();
                // Missing metrics count as an empty file, giving {0, 0, 0} rather than the unknown
                // result.
                int lines = (iFileMetrics == null ? 0 : iFileMetrics.getLines());
                result = new int[]{lines, 0, 0};
            }
        }
        catch (IOException ioe)
        {
            //If we couldn't get the diff, return unable to compute.
            result = UNKNOWN_METRICS.clone();
        }
        return result;
    }

    private void addVersionsAsLogicalVersions(Collection<Version> versions, 
    										Set<Version> reviewedVersions)
    {
        //Sort versions, from most recent to least recent
        ArrayList<Version> orderedVersions = new ArrayList<>(versions);
        // Sorting in reverse of BY_PREVIOUS_COMPARATOR puts the newest version at index 0.
        // getCurrent, getPrevious and getNext rely on this order: the entry at i + 1 must be the
        // previous of the entry at i. Versions linked by getPreviousVersion are ordered by that
        // link, and unrelated ones fall back to date order.
        Collections.sort(orderedVersions, Collections.reverseOrder(getComparatorByPrevious()));
        for (final Version version : orderedVersions)
        {
            // union is a set, so each Version gets exactly one LogicalVersion. A Version that is
            // both under review and the previous of another is not duplicated.
            final  LogicalVersion lv = LogicalVersion.fromVersion(this, version);
            logicalVersions.add(lv); 
            // Only Versions passed in by the caller are marked reviewed. Previous versions pulled
            // in for diffing stay unmarked, so isBaseVersion() is true for them.
            if(reviewedVersions.contains(version))
            {
            	this.reviewedVersions.add(lv);
            }
        }
    }

    private static Comparator<Version> getComparatorByPrevious()
    {
        return BY_PREVIOUS_COMPARATOR;
    }

    private static final Comparator<Version> BY_PREVIOUS_COMPARATOR = new Comparator<Version>()
    {
        public int compare(Version x, Version y)
        {
            // x's previous is y, so x is newer and sorts higher. The comparator is only consistent
            // for versions linked through getPreviousVersion; unrelated or branched versions fall
            // back to date order.
            if (ObjectUtils.equals(x.getPreviousVersion(), y))
            {
                // x > y. Less than on lists will pick the highest numbered version first.
                // getComparatorByPrevious() is only a strict ordering if the input versions
                // are related through getPreviousVersion() (assuming no 0 length cycles).
                // For LogicalFileHistory things can get complicated because a file can have
                // multiple branches, which makes getPreviousVersion() a tree relationship instead
                // of a simple linked list, or it may not be possible to
                // order the versions based on the previous linked list because you can have
                // version 0->1, 2->3, and 1->2 by virtue of upload.
                return 1;
            }
            else if(ObjectUtils.equals(y.getPreviousVersion(), x))
            {
                // Mirror of the case above: y is newer.
                return -1;
            }
            else
            {
                // Fall back to something that we know will provide consistent ordering,
                // just sort by date.
                return Version.getComparatorByDate().compare(x ,y);
            }
        }
    };

    private void addNullBase()
    {
        // Must run after addVersionsAsLogicalVersions so that the null base stays the last entry,
        // which the list ordering depends on.
        logicalVersions.add(LogicalVersion.NULL_BASE_VERSION);
    }

    /**
     * Creates a new <code>LogicalFileHistory</code> from the provided
     * parameters.
     * 
     * @param changelist
     *            The <code>LogicalChangelist</code> that the new
     *            <code>LogicalFileHistory</code> will belong to
     * @param versions
     *            The <code>Version</code> that the new
     *            <code>LogicalFileHistory</code> will be created from
     * @param reverted True iff the most current revision for the file is a revert
     * @return a new LogicalFileHistory for the given parameters.
     */
    static LogicalFileHistory fromVersionList(LogicalChangelist changelist, List<Version> versions, boolean reverted)
    {
        LogicalFileHistory result = new LogicalFileHistory(changelist, reverted);
        //reviewedVersions is just the actual versions in the review, in case there are
        //previous versions which were added, or logical versions which have the same id
        //as an actual version.
        Set<Version> reviewedVersions = new HashSet<>(versions);
        //Try to find the previous versions for the existing versions, the ones for which
        //were actually added will be used directly, the other ones we create a logical
        //version that doesn't exist yet, but "knows" that it is the previous version of
        //the versions in the review.
        
        Set<Version> previousVersions = new HashSet<>();
        for(Version version : versions)
        {
        	// Previous versions that are not themselves under review are added so each reviewed
        	// version has something to diff against.
        	Version previous = version.getPreviousVersion();
        	if(previous != null)
        	{
        		previousVersions.add(previous);
        	}
        }
        
        Set<Version> union = new HashSet<>(reviewedVersions);
        union.addAll(previousVersions);
                
        // Must run before addNullBase so the null base ends up last.
        result.addVersionsAsLogicalVersions(union, reviewedVersions);

	    // If the oldest version has no previous version then the addition of the "null
	    // base" version is necessary.
	    //
	    // Otherwise, a logical history starts with the oldest actual version under review.
	    //
	    // In the case of adds, there is no "previous" version, just an implied NullVersion
	    // For editable files, we can be even more optimistic than that.  Anything
	    // that appears as the "oldest" version in our collection could actually
	    // be modifications to an even older version that's not present in our set.
	    // This happens if the oldest version under review is selected from a different CL
	    // than the other in the review.
	    // Locally, all our versions are editable, so this happens all the time.
        if(versions.get(0).getPreviousVersion() == null)
        {
            // Reached when the first entry of the caller's list has no previous version. An empty
            // list would already have thrown IndexOutOfBoundsException on that check.
            result.addNullBase();
        }
        return result;
    }

    /**
     * Decide if this version represents a changed file as compared to the previous/base version.
     *
     * @param current - the LogicalVersion to check. Must be either the "current" version for this
     * LogicalFileHistory, or one retrieved from this LogicalFileHistory.
     *
     * @return true if the current version has no previous version, or if its content
     * differs from its previous version; false if the content is the same.
     */
    public boolean isChangedFromPrevious(LogicalVersion current)
    {
        // Throws NoSuchElementException when current is not in this history, even if it wraps a
        // Version that is.
        LogicalVersion previous = getPrevious(current);
        if (previous == null)
        {
            // the first version in this logical file history, representing the base version of this file.
            return true;
        }

		// We can't just use the LogicalVersions, since the next LogicalFileHistory version
		// doesn't necessarily have its first LogicalVersion actually present in this logical history
		// We also can't rely on the Versions themselves to be accurate, for the same exact
		// reason... the first version of our local or checked-in file might not be the 2nd version
		// of the shelved file.
		// The only non-scm-specific way to identify this situation from a user's perspective
		// is whether the files are identical.
        String prevMd5 = previous.getContentMD5();
        String currMd5 = current.getContentMD5();
        // Only the MD5 strings are compared, so a rename or other change with identical content
        // reads as unchanged.
        return !ObjectUtils.equals(prevMd5, currMd5);
    }

    /**
     * Query wrapper for the current LogicalVersion.
     *
     * @return true if this is a counterpoint "remote" version, and not an uploaded file.
     */
    public boolean isRemoteUrl()
    {
        return getCurrent().isRemoteUrl();
    }

    /**
     * Query wrapper for the current LogicalVersion.
     *
     * @return true iff the content of the file is an image.
     */
    public boolean isImage()
    {
        return getCurrent().isImage();
    }

    /**
     * Query wrapper for the current LogicalVersion.
     *
     * @return true iff the contents of the file are binary
     */
    public boolean isBinary()
    {
        return getCurrent().isBinary();
    }
    
    /**
     * Gets a logical version in this logical file history that is equivalent
     * to <code>logicalVersion</code>.
     * @param logicalVersion a logical version from another changelist.
     * @return a logical version in this changelist that is equivalent (if any),
     * or null if no such logical version can be found.
     * @throws IllegalArgumentException if the provided version is from
     * a different file.
     */
    public LogicalVersion getEquivalentLogicalVersion(LogicalVersion logicalVersion)
    {
        // logicalVersion must be a real version: null or NULL_BASE_VERSION makes this line throw
        // NullPointerException.
        if(!StringUtils.equals(logicalVersion.getFilePath(), getFilePath()))
        {
            throw new IllegalArgumentException("The provided LogicalVersion is for a different file.");
        }
        
        Integer otherId = logicalVersion.getId();
        // Matches on the backing Version id, so a LogicalVersion from another changelist finds its
        // counterpart here. The newest match is returned.
        for(LogicalVersion possibleResult : logicalVersions)
        {
            // The NULL_BASE_VERSION has no backing version and therefore no id.
            if(possibleResult != LogicalVersion.NULL_BASE_VERSION
                && ObjectUtils.equals(otherId, possibleResult.getId()))
            {
                return possibleResult;
            }
        }
        
        return null;
    }

    /**
     * Gets the logical version of <code>version</code>
     * in this logical file history (if any).
     * @param version a version we want the logical version for (typically the tip)
     * @return A logical version in this LogicalFileHistory, representing that version
     * or null iff no such logical version exists
     */
    public LogicalVersion getLogicalVersion(Version version)
    {
        // The walk starts at the current version and never yields NULL_BASE_VERSION, so
        // getRealVersion() is never null here. A null or unknown version gives null.
        for (LogicalVersion v : reverseOrder(getCurrent()))
        {
            if (v.getRealVersion().equals(version))
            {
            	return v;
            }
        }
        return null;
    }

    /**
     * @return a list of the backing Version objects which were used to create
     * this logical file history, ordered from oldest to most current. Note that
     * the size of the returned list is not guaranteed to be the same as the
     * number of logical versions in this logical file history, since there can
     * be synthetically added versions.
     */
    public List<Version> getRealVersions()
    {
        // The capacity also counts NULL_BASE_VERSION, so it may be one larger than the result.
        ArrayList<Version> result = new ArrayList<>(logicalVersions.size());
        // Walking forward from a null base skips it, so only real versions are returned, oldest
        // first.
        for (LogicalVersion lv : forwardOrder(getBase()))
        {
            result.add(lv.getRealVersion());
        }
        return result;
    }

    /**
     * Creates an iterable which can be used in a foreach
     * loop to iterate forward (from older to most recent) through this LogicalFileHistory,
     * using a for-each loop. This Iterable's iterator guarantees that calling
     * next will return Lvnext such that Lv1.getNext() = Lvnext.
     * @param start a logical version to start with. The start can be any LogicalVersion
     * in this LogicalFileHistory, even if it is not an "actual" version from our review, or
     * it can also be the NULL_BASE_VERSION.
     * @return a forward-facing iterable starting at <code>start</code>
     */
    public Iterable<LogicalVersion> forwardOrder(LogicalVersion start)
    {
        return new IterableIterator<>(new HistoryIterator(start, true));
    }


    /**
     * Creates an iterable which can be used in a foreach
     * loop to iterate backwards (from newest to oldest) through this LogicalFileHistory,
     * starting at <code>start</code>.
     * It can also be the NULL_BASE_VERSION, in which case the returned iterator
     * will not return any LogicalVersions.
     * @param start The version to start at. See description of parameter for details.
     * @return a reverse-facing iterable starting at <code>start</code>.
     */
    public Iterable<LogicalVersion> reverseOrder(LogicalVersion start)
    {
        return new IterableIterator<>(new HistoryIterator(start, false));
    }

    /**
     * Computes a title for each LogicalVersion, from the oldest up to but
     * excluding the logical version of <code>latestVersion</code>.
     * 
     * @param user
     *            The user displaying the titles. Necessary for time zone
     *            information.
     * @param latestVersion The most recent version in the collection.
     * @return The LinkedHashMap from LogicalVersion#getId() to title.
     */
    public LinkedHashMap<Integer, String> getVersionDescriptions(User user, Version latestVersion)
    {
        LinkedHashMap<Integer, String> result =
            new LinkedHashMap<>();
        // In non-diff histories this numbers local uploads 1, 2, 3 and so on. It only advances
        // after a local version, so a checked-in version reuses the number the next upload will
        // get.
        int localUploadCounter = 1;
        int counter = 1;
        // For diff histories, this counts how often each SCM version name has appeared. Example:
        // names "5", "5", "6" get counters 1, 2, 1.
        LinkedHashMap<String, Integer> diffVersions = new LinkedHashMap<>();
        final boolean isDiff = isDiff(latestVersion);
        // Null when latestVersion is not in this history; then no entry matches and every version
        // gets a title.
        final LogicalVersion stopVersion = getLogicalVersion(latestVersion);

        for (LogicalVersion lv : forwardOrder(getBase()))
        {
            // An identity check; the latest version and everything newer are left out.
            if (lv == stopVersion)
            {
                break;
            }
            if (isDiff)
            {
                String scmVersionName = lv.getRealVersion().getScmVersion();
                if (diffVersions.containsKey(scmVersionName))
                {
                    counter = diffVersions.get(scmVersionName);
                    counter++;
                    diffVersions.put(scmVersionName, counter);
                }
                else
                {
                    counter = 1;
                    diffVersions.put(scmVersionName, counter);
                }
            }
            else
            {
                counter = localUploadCounter;
            }
            // Get the older version
            String older = getVersionTitle(user, lv.getRealVersion(), counter);
            // Incremented after the title is built, so the first local upload is titled with 1.
            if (lv.getRealVersion().getChangelist().isLocal() && !isDiff)
            {
                localUploadCounter++;
            }
            // Insertion order is oldest first. A repeated id keeps its first position but takes
            // the later title.
            result.put(lv.getId(), older);
        }
        return result;
    }

    /**
     * Finds the set of version numbers that were accepted in <code>review</code>
     * by <code>user</code>.
     * @param review a review
     * @param user a user participating in <code>review</code>
     * @return a set of <code>Version</code>s that were accepted by <code>user</code>
     * in <code>review</code>
     */
    public Set<Version> acceptedVersions(Review review, User user)
    {
        List<Version> versions = getRealVersions();

        Set<Version> accepted = new HashSet<>(versions.size());
        Set<Version> resolved = new HashSet<>(versions.size());

        if (versions.size() > 0)
        {
            // All of this user's accept and cancel comments are read from the single overall
            // conversation on the current version; c.getVersion() tells which version each one is
            // about.
            ChatThread convo = review.getConversation(getCurrent().getRealVersion(), OverallLocator.INSTANCE);
            if (convo != null)
            {
	            final List<Comment> comments = convo.getComments();
	
	            // Iterate through the comments in reverse, that way each
	            // time we see
	            // the version for the first time, we can be sure that
	            // we are seeing
	            // the latest status of this file's review.
                ListIterator<Comment> iter = comments.listIterator(comments.size());
	            
	            // Newest first: the first ACCEPT or cancelling comment met for a version is its
	            // final status, and older ones are ignored. Example: an ACCEPT on v2 followed
	            // later by a cancelling comment on v2 leaves v2 out.
	            while (iter.hasPrevious())
	            {
                    Comment c = iter.previous();
	
	                if (user.equals(c.getCreator()))
	                {
	                    Version curVer = c.getVersion();
	
	                    // If we haven't seen this version and we accepted
	                    // it, add it to the
	                    // set.
	                    if (!resolved.contains(curVer))
	                    {
	                        // Comment types that neither accept nor cancel leave the version
	                        // unresolved, so an older comment can still decide it.
	                        CommentType ctype = c.getType();
	
	                        if (ctype == CommentType.ACCEPT)
	                        {
	                            accepted.add(curVer);
	                            resolved.add(curVer);
	                        }
	                        else if (ctype.cancelsAcceptedStatus())
	                        {
	                            resolved.add(curVer);
	                        }
	                    }
	                }
	            }
            }
        }

        return accepted;
    }

    /**
     * Gets a status message that indicates information about this revision and
     * its relationship to other revisions.
     * @param canonicalVersion the version to finish computing.
     * @return the message indicating the status for the version.
     * For example:
     * <ul>
     * <li>Initial</li>
     * <li>Rebase (Reworked 3 times)</li>
     * <li>Unchanged</li>
     * <li>Reverted</li>
     * <li>Reworked 3 times</li>
     * <li>Reworked twice</li>
     * <li>Reworked once</li>
     * </ul>
     */
    public String getStatusMessage(LogicalVersion canonicalVersion)
    {
        final String result;

        {
            final LogicalVersion canonicalPrevious = canonicalVersion.getPrevious();
            // This follows canonicalVersion's own history. It is null for the oldest real version,
            // or when the version before it is NULL_BASE_VERSION.
            if (canonicalPrevious == null)
            {
                result = "Initial";
            }
            else if (canonicalPrevious.isBaseVersion())
            {
                // A previous version exists but was not reviewed; it was only pulled in for
                // diffing.
                int reworks = getNumReworks(canonicalVersion);
                if (reworks == 0)
                {
                    result = "Initial";
                }
                else
                {
                    result =
                        MessageFormat
                            .format(
                                    "Rebase (Reworked {0,choice,1#once|2#twice|2<{0,number,integer} times})",
                                    reworks);
                }
            }
            else 
            {
                //Note that a review can have the same version twice, we don't care about the difference between the same rev
                //and a diff.
            	//Truly changed means that the file contents is different. Note that there are valid cases where we're not sure
               	//two versions are the same, ie URLs for instance.
            	if(isChangedFromPrevious(canonicalVersion))
            	{
	                // isChangedFromPrevious and getChangeType both look canonicalVersion up in
	                // this history, so it must belong here or NoSuchElementException is thrown.
	                if (ChangeType.REVERTED.equals(getChangeType(canonicalVersion)))
	                {
	                    result = "Reverted";
	                }
	                else
	                {
	                    int reworks = getNumReworks(canonicalVersion);
	                    if (reworks == 0)
	                    {
	                        result = "Initial";
	                    }
	                    else
	                    {
	                        result = 
	                            MessageFormat.format(
	                                "Reworked {0,choice,1#once|2#twice|2<{0,number,integer} times}", 
	                                reworks);
	                    }
	                }
            	}
            	else
            	{
            		result = "Unchanged";
            	}
            }
        }
        return result;
    }

    /**
     * Counts the versions that changed from their previous version, walking back
     * from <code>canonicalVersion</code> until a base version is reached.
     */
    int getNumReworks(LogicalVersion canonicalVersion)
    {
        int result = 0;
        LogicalVersion current = canonicalVersion;
        LogicalVersion previous;
        // Stops once the previous is missing or a base version, so the oldest reviewed version is
        // never counted. Example: base B, then reviewed v1, v2, v3, where v2 differs from v1 and
        // v3 matches v2; from v3 the result is 1.
        while ((previous = current.getPrevious()) != null && !previous.isBaseVersion())
        {
        	if(isChangedFromPrevious(current))
        	{
        		result++;
        	}
            current = previous;
        }
        return result;
    }

    /**
     * Helper method that handles checking if a Version is
     * "generated": ie v2 diff v1
     * 
     * @param version a Version
     * @return <code>true</code> iff <code>version</code> is generated
     */
    private static boolean isDiff(Version version)
    {
        // Case-insensitive substring match, so any changelist comment containing "diff" anywhere
        // counts. StringUtils.containsIgnoreCase already returns false for null, so the explicit
        // null check only guards startsWith.
        final String comment = version.getChangelist().getComment();
        return StringUtils.containsIgnoreCase(comment, "diff") 
        						|| (comment != null && comment.startsWith("previous version placeholder"));
        								//Previous version placeholders are generated
        								//and mix up the file history if renamed.
    }

    /**
     * Gets the title to display for a <code>version</code>
     * 
     * @param user
     *            The user displaying the titles. Necessary for time zone
     *            information.
     * @param version
     *            The version to be displayed
     * @return The human-readable title associated with <code>version</code>
     */
    public static String getVersionTitle(User user, Version version)
    {
        // CURRENT_UPLOAD (-1) selects the wording for the latest upload instead of an ordinal.
        return getVersionTitle(user, version, CURRENT_UPLOAD);
    }

    /**
     * Gets the title to display for a <code>version</code>
     * 
     * @param user
     *            The user displaying the titles. Necessary for time zone
     *            information.
     * @param version
     *            The version to be displayed
     * @param localUploadCounter
     *            The upload counter. As long as this version is uploaded, the
     *            count can be increased.
     * @return The human-readable title associated with <code>version</code>
     */
    static String getVersionTitle(User user, Version version, int localUploadCounter)
    {
        final String result;
        if (version.isRemoteUrl())
        {
            // Should we tell if this is an HTML or MARKDOWN file here?
            // We need it for rendering, so it might be best to let the UI do it.
            result = "Live remote URL";
        }
        else
        {
            // Dates are rendered for the viewing user, which is why user is needed.
            final String userDateString = user.getFormattedDateTime(version.getDate());

            // View Versions
            if (ChangeType.DELETED.equals(version.getChangeType()))
            {
                // A deletion's own SCM version says little; its previous version is the content
                // being deleted.
                final Version deletedVersion = version.getPreviousVersion();
                if (deletedVersion != null
                        && isScmVersionDisplayable(deletedVersion.getScmVersion()))
                {
                    // Local deletes name the version being deleted, while checked-in deletes name
                    // the deleting version and its date.
                    if (version.isLocalVersion())
                    {
                        // A delete append doesn't show the deletion necessarily,
                        // users would rather see the version being deleted.
                        result =
                                "Deleting version " + PathUtils.limitPathToLength(
                                		deletedVersion.getFormattedScmVersion(), 
                                		MAX_PATH_LENGTH_FOR_TITLE);
                    }
                    else
                    {
                        result =
                                "Deleted version "
                                        + PathUtils.limitPathToLength(
                                        		version.getFormattedScmVersion(), 
                                        		MAX_PATH_LENGTH_FOR_TITLE)
                                + " checked in on " + userDateString;
                    }
                }
                else
                {
                    // Without a displayable SCM version, the title falls back to the upload
                    // ordinal, or to plain text for the latest upload.
                    if (localUploadCounter == CURRENT_UPLOAD)
                    {
                        result = "Deleted file";
                    }
                    else
                    {
                        //If the SCM version is not there, or it starts looking like a generated GUID,
                        //don't display it, it's confusing to the user.
                        result =
                                "Deleted file "
                                        + Strings.getOrdinalText(localUploadCounter)
                                        + " upload from " + userDateString;
                    }
                }
            }
            else
            {

                //Limit the length of the formatted SCM version shown in the title.
                final String formattedScmVersion = 
                		PathUtils.limitPathToLength(
                			version.getFormattedScmVersion(), MAX_PATH_LENGTH_FOR_TITLE);

                if (version.getChangeType() == ChangeType.ADDED)
                {
                    // Local adds are titled by upload, like adds whose SCM id is blank or
                    // generated.
                    if (version.isLocalVersion() || !isScmVersionDisplayable(version.getScmVersion()))
                    {
                        if (localUploadCounter == CURRENT_UPLOAD)
                        {
                            result = "Added file";
                        }
                        else
                        {
                            //Same as before, if the SCM version is not there, or
                            //it's a GUID, say what upload this is.  Tweak: check-out,
                            //then add.  Then there is no ID on your local upload.
                            result =
                                    "Added file "
                                            + Strings.getOrdinalText(localUploadCounter)
                                            + " upload from " + userDateString;
                        }
                    }
                    else
                    {
                        result = "Added file as version " + formattedScmVersion;
                    }
                }
                else
                {
                    // Diff changelists show the generating command from the changelist comment in
                    // brackets.
                    if (isDiff(version))
                    {
                        // Every diff could have different meaning
                        // A diff may refer to file before changes.
                        // subsequent uploads can be in same changelist after
                        // the comment text.
                        // In this case, the user has not control over how the
                        // file was diffed. It was auto-generated.
                        result =
                                "Version " + formattedScmVersion + " ("
                                        + diffGeneratingCmd(version, localUploadCounter) + ")";

                    }
                    else
                    {
                        if (version.isLocalVersion())
                        {
                        	//If it's a local VERSION, and the scm id is
                        	//a displayable version, then just say
                        	//pending changes to <v2>;
                            if (isScmVersionDisplayable(version.getScmVersion()))
                            {
                            	String uploadIndicator;
                            	// -1 means the latest upload; otherwise Strings.getOrdinalText
                            	// supplies the ordinal.
                            	if(localUploadCounter == CURRENT_UPLOAD)
                            	{
                            		uploadIndicator = "(latest upload)";
                            	}
                            	else
                            	{
                            		uploadIndicator = "(" + Strings.getOrdinalText(localUploadCounter) + " upload)";
                            	}
                                result =
                                    "Pending changes to version " + formattedScmVersion + " "
                                        + uploadIndicator;                            	
                            }
                            else
                            {
	                            if (localUploadCounter == CURRENT_UPLOAD)
	                            {
	                                result = "Uploaded changes from " + userDateString;
	                            }
	                            else
	                            {
	                            	//If the SCM version is not there, name the upload instead.
	                                result =
	                                        Strings.getOrdinalText(localUploadCounter)
	                                                + " upload from " + userDateString;
	                            }
                            }
                        }
                        else
                        {
                            result =
                                    "Version " + formattedScmVersion + " checked in on "
                                            + userDateString;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static String diffGeneratingCmd(Version version, int localUploadCounter)
    {
        String cmd;
        // The default text uses the same upload wording as the titles, and is kept when no command
        // line is found.
        if (localUploadCounter == CURRENT_UPLOAD)
        {
            cmd = "latest upload";
        }
        else
        {
            cmd = Strings.getOrdinalText(localUploadCounter) + " upload";
        }

        if (version == null)
        {
            return cmd;
        }

        Changelist changelist = version.getChangelist();
        if (changelist == null)
        {
            return cmd;
        }

        String comment = changelist.getComment();
        if (comment == null)
        {
            return cmd;
        }

        // The line following "Generated by" holds the generating command.
        boolean nextLine = false;
        // Takes the line right after the first line starting with "Generated by"; if that is the
        // last line, the default stays. Example: comment lines "Generated by tool" and "tool diff
        // a b" give "tool diff a b".
        for (String line : Strings.breakIntoLines(comment))
        {
            if (nextLine)
            {
                cmd = line;
                break;
            }
            else
            {
                nextLine = line.startsWith("Generated by");
            }
        }
        return cmd;
    }

    static boolean isScmVersionDisplayable(String ver)
    {
        // Blank ids and 32-character lowercase hex strings are hidden. matches() needs the whole
        // string, so longer or upper-case ids are still shown.
        if (StringUtils.isBlank(ver))
        {
            return false;
        }
        else if (PATTERN_OLD_GENERATED_GUID.matcher(ver).matches())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public String toString()
    {
        // The count includes NULL_BASE_VERSION when present.
        return getFilePath() + ": " + logicalVersions.size() + " versions";
    }

	/**
	 * @param versionComparator the comparator applied to the current versions of the histories
	 * @return a Comparator<LogicalFileHistory> which is based on the indicated
	 * comparator.
	 */
	public static Comparator<? super LogicalFileHistory> comparator(final Comparator<Version> versionComparator)
	{
		return new VersionComparatorDecorator(versionComparator);
	}

    private static class VersionComparatorDecorator implements Comparator<LogicalFileHistory>
    {
		private final Comparator<Version> comparator;

		private VersionComparatorDecorator(Comparator<Version> comparator)
		{
			this.comparator = comparator;
		}

		@Override
		public int compare(LogicalFileHistory lfh1, LogicalFileHistory lfh2)
		{
			// Only the current versions are compared, so histories with equal current versions
			// compare equal.
			return comparator.compare(lfh1.getCurrent().getRealVersion(), lfh2.getCurrent().getRealVersion());
		}
	}

	/**
	 * An Iterator implementation for iterating through a linked list
	 * of LogicalVersion, either forwards or backwards.
	 */
    private class HistoryIterator implements Iterator<LogicalVersion>
    {

        private final boolean forward;
        private LogicalVersion nextlv;

        /**
         * Creates a HistoryIterator.
         * @param start The starting point. The iterator's first call to next will return the
         *              same value. It can be any LogicalVersion that is in this LogicalFileHistory,
         *              or the NULL_BASE_VERSION. The iterator will advance either forwards or
         *              backwards from this starting point, according to order.
         * @param forward Whether or not the iterator will go forward or backward.
         */
        private HistoryIterator(LogicalVersion start, boolean forward)
        {
            this.forward = forward;
            // Going forward from the null base starts at the oldest real version; going backward
            // there is nothing, so the iterator is empty.
            if (start == LogicalVersion.NULL_BASE_VERSION)
            {
                //Going forward, start from the version after the null base version.
                //Going backward, there is nothing before the null base version.
                if (forward)
                {
                    nextlv = getNext(start);
                }
                else
                {
                    nextlv = null;
                }
            }
            else
            {
                // start must be in this history. Otherwise the first next() throws
                // NoSuchElementException from getNext or getPrevious while preparing the following
                // element.
                nextlv = start;
            }
        }

        public boolean hasNext()
        {
            return nextlv != null;
        }

        public LogicalVersion next()
        {
            if (nextlv == null)
            {
                throw new NoSuchElementException();
            }
            else
            {
                final LogicalVersion result = nextlv;
                prepareNext();
                return result;
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException("LogicalVersions may not be removed from a LogicalFileHistory");
        }

        private void prepareNext()
        {
            if (nextlv == null)
            {
                return;
            }
            if (forward)
            {
                // getNext never yields the null base and getPrevious maps it to null, so iteration
                // ends at the oldest real version either way.
                nextlv = getNext(nextlv);
            }
            else
            {
                nextlv = getPrevious(nextlv);
            }
            //If either previous or next returned the NULL_BASE_VERSION,
            //then we just return null.
            if (nextlv == LogicalVersion.NULL_BASE_VERSION)
            {
                nextlv = null;
            }
        }
    }
}
