package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parsed version string, no version context.
 * Supports both UNIX (e.g. "/main/bugfix_branch/42") and Windows style (e.g.
 * "\main\bugfix_branch\42").
 */
public class ClearCaseVersion implements Comparable
{
    /**
     * Rejects blank input, strings with no separator or a trailing one, and characters outside
     * PATTERN_VERSION. A non-numeric last part such as "LATEST" gives ordinal -1.
     */
    public ClearCaseVersion(String version) throws ScmCommunicationException
    {
        if (StringUtils.isBlank(version))
        {
            throw new ScmCommunicationException("No ClearCase version given");
        }

        final int lastSlash = FilenameUtils.indexOfLastSeparator(version);
        if (lastSlash < 0 || lastSlash == version.length() - 1)
        {
            throw new ScmCommunicationException("Invalid ClearCase version: " + version);
        }
        if (!PATTERN_VERSION.matcher(version).matches())
        {
            throw new ScmCommunicationException("Unknown characters in ClearCase version: " + version);
        }
        // The branch is taken before any CHECKEDOUT truncation. Truncation keeps everything
        // through lastSlash, so lastSlash stays valid.
        final String branch = version.substring(0, lastSlash);
        final String lastPart = version.substring(lastSlash + 1);
        int ordinal = NumberUtils.parseInteger(lastPart, -1);
        if (ordinal == -1 && lastPart.startsWith(CHECKEDOUT_VERSION_NAME))
        {
            ordinal = Integer.MAX_VALUE;
            // "\main\CHECKEDOUT.008c6440" -> "\main\CHECKEDOUT"
            version = version.substring(0, lastSlash + CHECKED_OUT_VERSION_NAME_END);
        }
        this.ordinal = ordinal;
        this.version = StringUtils.defaultString(version);
        this.branch = StringUtils.defaultString(branch);
        // The separator comes from the input, so getZeroVersion keeps the same slash style.
        this.separator = version.charAt(lastSlash);
    }

    /**
     * @return Full version string, e.g.: "\main\bugfix_branch\42"
     */
    public String getVersionString()
    {
        return version;
    }

    /**
     * @return Branch part, excluding version ordinal, e.g. "\main\bugfix_branch"
     * May be empty but not null.
     */
    public String getBranch()
    {
        return branch;
    }

    /**
     * @return Last part of a version, or Integer.MAX_VALUE if the version is CHECKEDOUT.
     * If the last part is not a version number, return -1.
     */
    public int getOrdinal()
    {
        return ordinal;
    }

    /**
     * @return A version number matching the passed version's branch, e.g.:
     * "\main\bugfix_branch\42" -> "\main\bugfix_branch\0"
     */
    public String getZeroVersion()
    {
        return PathUtils.joinPaths(branch, "0", separator);
    }

    /**
     * @return true if this version is a real revision of the file, i.e. has a version ordinal.
     *  CHECKEDOUT items are also considered a version.
     */
    public boolean hasContent()
    {
        return ordinal >= 0;
    }

    public final boolean isCheckedOut()
    {
        return ordinal == Integer.MAX_VALUE;
    }

    public final boolean isMain()
    {
        // True only for a branch of exactly separator plus "main". For example "\main\3" counts,
        // but "\main\dev\3" does not.
        return StringUtils.substring(getBranch(), 1).equals("main");
    }

    public final boolean isMainZero()
    {
        return (ordinal == 0 && isMain());
    }

    /**
     * Chooses backslash style only when the given version starts with '\'. Otherwise it uses
     * forward slashes.
     */
    public static String getMainZero(String version)
    {
        if (StringUtils.isNotEmpty(version) && version.charAt(0) == '\\')
        {
            return "\\main\\0";
        }
        return "/main/0";
    }

    @Override
    public int compareTo(Object other)
    {
        final ClearCaseVersion v = (ClearCaseVersion)other;
        // Identical strings compare equal. On the same branch, ordinals decide, so "\main\9" sorts
        // before "\main\10" and CHECKEDOUT sorts last.
        int compare = Strings.compareTo(getVersionString(), v.getVersionString(), false);
        if (compare == 0)
        {
            return 0;
        }
        if (StringUtils.equals(getBranch(), v.getBranch()) && getOrdinal() != v.getOrdinal())
        {
            return CompareUtils.compare(getOrdinal(), v.getOrdinal());
        }
        return compare;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ClearCaseVersion))
        {
            return false;
        }
        return compareTo(obj) == 0;
    }

    @Override
    public int hashCode()
    {
        return version.hashCode();
    }

    /**
     * Allows word characters, both slashes, dot, underscore and hyphen only.
     */
    private static final Pattern PATTERN_VERSION =
            Pattern.compile("[\\w\\\\\\._/-]+");

    // CHECKEDOUT.888
    private static final String CHECKEDOUT_VERSION_NAME = "CHECKEDOUT";
    /**
     * Length of "CHECKEDOUT" plus one for the separator, which is 11.
     */
    private static final int CHECKED_OUT_VERSION_NAME_END = CHECKEDOUT_VERSION_NAME.length() + 1;

    private final String version;
    private final String branch;
    private final int ordinal;
    private char separator;
}
