/*
 * Immutable value holding one "svn status" result: a status code, the addition-with-history and
 * switched column characters, the file and an optional revision. Equality, hashing and toString
 * are reflective over its fields. getPathState turns an entry into an IPathState whose URL is
 * relative to a working copy, and wraps unversioned entries in AddingPathState when autoAdd is
 * set. getPathStates does the same for an array. StatusCode pairs each code with its status column
 * character and its XML attribute string; fromAttribute parses the string, and isModified decides
 * which codes count as changes.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.DeepObject;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An entry from the output of "svn status"
 */
public class StatusEntry
{
    public static final StatusEntry[] EMPTY_ARRAY = new StatusEntry[0];
    @Nonnull
    public final StatusCode statusCode;
    public final char additionWithHistory;
    public final char switchedCode;
    @Nonnull
    public final File file;
    @Nullable
    public final String revision;
  
    public StatusEntry( @Nonnull StatusCode statusCode, char additionWithHistory, char switchedCode, @Nonnull File file, @Nullable String revision ) throws IllegalArgumentException
    {
        Validate.notNull(statusCode, "Parameter 'statusCode' must not be null");
        // The two flag characters must be above zero, so '\0' is rejected while a space passes,
        // which is what createUnversioned relies on.
        Validate.isTrue(additionWithHistory > 0, "Parameter 'additionWithHistory' must be > 0.  It was: ", additionWithHistory);
        Validate.isTrue(switchedCode > 0, "Parameter 'switched' must be > 0. It was: ", switchedCode);
        Validate.notNull(file, "Parameter 'file' must not be null");
        
        this.revision = revision;
        this.statusCode = statusCode;
        this.additionWithHistory = additionWithHistory;
        this.switchedCode = switchedCode;
        this.file = file;
    }

    /**
     * Compares all non-static, non-transient fields by reflection, so two entries are equal only
     * when status, both flags, file and revision all match; hashCode uses the same fields to stay
     * consistent.
     */
    public boolean equals( final Object other )
    {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString()
    {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    public boolean isDirectory()
    {
        // Asks the file system at call time, so a path that no longer exists reports false.
        return file.isDirectory();
    }

    public boolean isAdditionWithHistory()
    {
        return additionWithHistory == '+';
    }

    public boolean isSwitched()
    {
        return switchedCode == 'S';
    }

    /**
     * @return high level IAtomicChange state equivalent of this StatusEntry's Subversion state.
     */
    public IScmCommitInfo.State getState() {
        // The mapping goes through the status character, which is shared by INCOMPLETE and MISSING
        // ('!') and by NONE and NORMAL (' '), so each pair yields the same state.
        return SubversionSystem.getStateFromSubversion(getStatusCodeChar());
    }

    public IPathState getPathState(File parentWorkingCopy, String workingCopyRelativeUrl, boolean autoAdd) {
        // Precondition: parentWorkingCopy must be a parent of this entry's file, otherwise
        // IllegalArgumentException. The file's path relative to that parent is converted by
        // toRelativeUrl and joined with '/' onto workingCopyRelativeUrl.
        Validate.isTrue(PathUtils.isParentPath(parentWorkingCopy, file, true, false),
                "Parameter 'parentWorkingCopy' is not a parent of this StatusEntry (" + file + "). It was: ", parentWorkingCopy);
        String parentRelativePath = PathUtils.getRelativePath(parentWorkingCopy, file, false);
        String parentRelativeUrl = SubversionSystem.toRelativeUrl(parentRelativePath);
        String wcRelativeUrl = PathUtils.joinPaths(workingCopyRelativeUrl, parentRelativeUrl, '/');
        IPathState pathState = new StatusPathState(this, wcRelativeUrl);
        // Only unversioned entries are wrapped, and only when autoAdd is set; all other entries
        // stay plain StatusPathState objects.
        if(autoAdd && statusCode == StatusCode.UNVERSIONED) {
            pathState = new AddingPathState(pathState);
        }
        return pathState;
    }


    public boolean isDotSvnDirectory() {
        // True only for an existing directory whose name is exactly ".svn".
        return isDirectory() && file.getName().equals(".svn");
    }

    /**
     * Wraps a StatusEntry as an IPathState.
     */
    public static class StatusPathState extends DeepObject implements IPathState {
        @Nonnull public final StatusEntry statusEntry;
        @Nonnull public final String relativeUrl;
        public StatusPathState(@Nonnull StatusEntry statusEntry, @Nonnull String relativeUrl) {
            this.statusEntry = statusEntry;
            this.relativeUrl = relativeUrl;
        }

        @Nonnull 
        public String getRelativeUrl() {
            return relativeUrl;
        }

        @Nonnull 
        public IScmCommitInfo.State getState() {
            return SubversionSystem.getStateFromSubversion(statusEntry.getStatusCodeChar());
        }

        public boolean isAdditionWithHistory() {
            return statusEntry.additionWithHistory == '+';
        }

        @Nullable 
        public NodeKind getKind() {
            // The node kind is not available from status output
            return null;
        }

        @Nonnull
        public Info getInfo(SubversionClientConfiguration clientConfig, IProgressMonitor monitor) throws SubversionNotWorkingCopyException, ScmCommunicationException {
            // Requests infos for a one-element list and takes the first result, so it depends on
            // getInfos returning one Info per entry.
            return clientConfig.getInfos(Collections.singletonList(statusEntry), monitor).get(0);
        }
    }

    private char getStatusCodeChar() {
        return statusCode.charValue;
    }

    public static Iterable<IPathState> getPathStates(File parentWorkingCopy, String workingCopyRelativeUrl, boolean autoAdd, StatusEntry[] statusEntries) {
        // Keeps the input order; if any entry fails the parent check, the IllegalArgumentException
        // aborts the whole conversion.
        final List<IPathState> pathStates = Lists.newArrayListWithExpectedSize(statusEntries.length);
        for (StatusEntry statusEntry : statusEntries) {
            pathStates.add(statusEntry.getPathState(parentWorkingCopy, workingCopyRelativeUrl, autoAdd));
        }
        return pathStates;
    }

    /**
     * Guava predicate that selects unversioned entries by comparing their status code.
     */
    public static final Predicate<StatusEntry> UNVERSIONED_PREDICATE = new Predicate<StatusEntry>() {
        public boolean apply(@Nonnull StatusEntry statusEntry) {
            return statusEntry.statusCode == StatusCode.UNVERSIONED;
        }
    };
    /**
     * Guava function that maps an entry to its file.
     */
    public static final Function<StatusEntry, File> TO_FILE_FUNCTION = new Function<StatusEntry, File>() {
        public File apply(@Nonnull StatusEntry statusEntry) {
            return statusEntry.file;
        }
    };

    /**
     * Uses a space for both flags, meaning neither added with history nor switched, and leaves the
     * revision null.
     */
    static StatusEntry createUnversioned(File file) {
        return new StatusEntry(StatusCode.UNVERSIONED, ' ', ' ', file, null);
    }

    /**
     * These status codes are represented in two distinct fashions -
     * char for parsing from the command line response
     * string for parsing from the XML output
     */
    public enum StatusCode {
        /**
         * Characters are not unique ('!' and ' ' each appear twice), so a character alone cannot
         * tell these codes apart; the strings are unique, and fromAttribute relies on that.
         */
        ADDED('A', "added"),
        CONFLICTED('C', "conflicted"),
        DELETED('D', "deleted"),
        EXTERNAL('X', "external"),
        IGNORED('I', "ignored"),
        INCOMPLETE('!', "incomplete"),
        MERGED('G', "merged"),
        MISSING('!', "missing"),
        MODIFIED('M', "modified"),
        NONE(' ', "none"),
        NORMAL(' ', "normal"),
        OBSTRUCTED('~', "obstructed"),
        REPLACED('R', "replaced"),
        UNVERSIONED('?', "unversioned"),
        ;
        /** ASCII character representing character mode returned by "svn status" */
        private final char charValue;
        /** String representing XML mode returned by "svn status --xml" */
        private final String stringValue;

        StatusCode(char charValue, String stringValue) {
            this.charValue = charValue;
            this.stringValue = stringValue;
        }

        private static final Set<StatusCode> UNMODIFIED_STATUSES = Collections.unmodifiableSet(EnumSet.of(NONE, NORMAL, IGNORED, UNVERSIONED, MISSING, INCOMPLETE));

        /**
         * Determines whether this StatusCode corresponds to a modified status.
         *
         * @param autoAdd whether unversioned files count as modified
         * @return whether this StatusCode corresponds to a modified state, given the autoAdd setting.
         */
        public boolean isModified(boolean autoAdd) {
            // && binds tighter than ||. MODIFIED is outside the set, so it gives true. IGNORED
            // gives false regardless of autoAdd. UNVERSIONED gives false when autoAdd is false and
            // true when autoAdd is true.
            return !UNMODIFIED_STATUSES.contains(this) || autoAdd && this == UNVERSIONED;
        }

        public static StatusCode fromAttribute(String value) {
            for (StatusCode code : StatusCode.values()) {
                // The match is exact and case-sensitive; a null value matches nothing and ends in
                // IllegalArgumentException.
                if (code.stringValue.equals(value)) {
                    return code;
                }
            }
            throw new IllegalArgumentException("Unrecognized status string: " + value);
        }

    }
}
