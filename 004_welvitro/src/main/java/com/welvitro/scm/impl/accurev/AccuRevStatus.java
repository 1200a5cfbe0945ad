/*
 * Defines integer status codes for AccuRev elements, parses them from status text, and maps them
 * onto the generic IScmCommitInfo.State values. AccuRevElementInfo.setStatus uses the parser when
 * reading stat output, and AccuRevLocalCheckout uses the mapping to report its state.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.scm.IScmCommitInfo;

import org.apache.commons.lang.StringUtils;

class AccuRevStatus
{
    public static final int UNKNOWN = 0;
    public static final int MEMBER = 1;
    public static final int DEFUNCT = 2;
    public static final int EXTERNAL = 3;
    public static final int EXCLUDED = 4;
    public static final int MISSING = 5;
    public static final int STRANDED = 6;
    public static final int MODIFIED = 7;
    public static final int KEPT = 8;
    public static final int ADD = 9;
    public static final int NOT_EXIST = 10;
    public static final int INCLUDED = 11;

    /**
     * Parses the human-readable description of virtual version status into an
     * AccuRevStatus value
     *
     * @param desc A single-line description of an element version in AccuRev
     */
    public static int getStatusFromString(String desc) {
        // The tests run in a fixed order and the first token found wins. For example,
        // "(kept)(member)" yields KEPT and "(defunct)(member)" yields DEFUNCT.
        // StringUtils.contains is false for null text, so null falls through to UNKNOWN.
        if (StringUtils.contains(desc, "(defunct)")) {
            return AccuRevStatus.DEFUNCT;
        } else if (StringUtils.contains(desc, "(external)")) {
            return AccuRevStatus.EXTERNAL;
        } else if (StringUtils.contains(desc, "(excluded)")) {
            return AccuRevStatus.EXCLUDED;
        } else if (StringUtils.contains(desc, "(missing)")) {
            return AccuRevStatus.MISSING;
        } else if (StringUtils.contains(desc, "(stranded)")) {
            return AccuRevStatus.STRANDED;
        } else if (StringUtils.contains(desc, "(kept)")) {
            return AccuRevStatus.KEPT;
        } else if (StringUtils.contains(desc, "(modified)")) {
            return AccuRevStatus.MODIFIED;
        } else if (StringUtils.contains(desc, "(member)")) {
            return AccuRevStatus.MEMBER;
        } else if (StringUtils.contains(desc, "(add)")) {
            return AccuRevStatus.ADD;
        } else if (StringUtils.contains(desc, "(included)")) {
            return AccuRevStatus.INCLUDED;
        } else if (StringUtils.contains(desc, "(no such elem)")) {
            return AccuRevStatus.NOT_EXIST;
        }
        // Also reached for any text that contains none of the known tokens.
        return AccuRevStatus.UNKNOWN;
    }

    /**
     * MEMBER, MISSING, MODIFIED and KEPT all count as controlled, while EXTERNAL, EXCLUDED and
     * STRANDED count as uncontrolled. NOT_EXIST and INCLUDED have no case of their own and fall to
     * the default of UNKNOWN, as does any number outside the defined codes.
     */
    public static IScmCommitInfo.State getFileRevisionStateFromStatus(int accuRevStatus) {
        switch (accuRevStatus) {
            case AccuRevStatus.UNKNOWN:
                return IScmCommitInfo.State.UNKNOWN;
            case AccuRevStatus.MEMBER:
                return IScmCommitInfo.State.CONTROLLED;
            case AccuRevStatus.DEFUNCT:
                return IScmCommitInfo.State.DELETING;
            case AccuRevStatus.EXTERNAL:
            case AccuRevStatus.EXCLUDED:
                return IScmCommitInfo.State.UNCONTROLLED;
            case AccuRevStatus.MISSING:
            case AccuRevStatus.MODIFIED:
            case AccuRevStatus.KEPT:
                return IScmCommitInfo.State.CONTROLLED;
            case AccuRevStatus.STRANDED:
                return IScmCommitInfo.State.UNCONTROLLED;
            case AccuRevStatus.ADD:
                return IScmCommitInfo.State.ADDING;
            default:
                return IScmCommitInfo.State.UNKNOWN;
        }
    }
}
