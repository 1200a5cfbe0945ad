package com.welvitro.scm.impl.mks;

import com.welvitro.scm.impl.common.GenericVersionNumber;
import com.welvitro.util.CompareUtils;
import org.apache.commons.lang3.ArrayUtils;

import org.apache.commons.lang.Validate;

/**
 * Abstraction of the MKS VCS revision numbers.
 */
public class MksRevisionNumber extends GenericVersionNumber {
    /**
     * Revisions come in pairs of branch number and ordinal, so the part count must be even.
     */
    private static final String INVALID_MKS_REVISION_NUMBER = "Invalid MKS revision number";

    public MksRevisionNumber(String revision) {
        super(revision);
        Validate.isTrue(parts.length % 2 == 0, INVALID_MKS_REVISION_NUMBER);
    }

    public MksRevisionNumber(int[] parts) {
        super(parts);
        // This checks the parameter array, not the field copied by super.
        Validate.isTrue(parts.length % 2 == 0, INVALID_MKS_REVISION_NUMBER);
    }

    /**
     * Compare to other MKS version number.
     */
    @Override
    public int compareTo(GenericVersionNumber other) {
        // Throws ClassCastException for any other GenericVersionNumber subclass.
        MksRevisionNumber otherNumber = (MksRevisionNumber) other;

        // Compares part by part. On an equal prefix the longer number is greater, so 1.2 <
        // 1.2.1.1.
        for (int i = 0; i < parts.length; i++) {
            if (i >= otherNumber.parts.length) {
                return 1;
            } else if (parts[i] != otherNumber.parts[i]) {
                return CompareUtils.compare(parts[i], otherNumber.parts[i]);
            }
        }

        if (parts.length < otherNumber.parts.length) {
            return -1;
        }

        return 0;
    }

    /**
     * Get the predecessor of this revision number as a string.
     */
    public String getPredecessor() {
        int[] predecessor = getPredecessorParts();
        if (ArrayUtils.isEmpty(predecessor)) {
            return "";
        }
        return GenericVersionNumber.fromParts(getPredecessorParts());
    }

    /**
     * Get the predecessor parts for this revision number.
     */
    private int[] getPredecessorParts() {
        int[] predecessor;
        if (getOrdinal() > 1) {
            // just decrement the last part to precede the current revision number
            predecessor = parts.clone();
            predecessor[predecessor.length - 1]--;
        } else if (isTrunk()) {
            predecessor = ArrayUtils.EMPTY_INT_ARRAY;
        } else {
            // trim 2 parts from the current branch number to precede the current revision number
            predecessor = ArrayUtils.subarray(parts, 0, parts.length - 2);
        }
        return predecessor;
    }

    /**
     * @return True if the current version exists on the trunk.
     */
    public boolean isTrunk() {
        return parts.length == 2;
    }

    /**
     * @return True if the current version exists on a branch.
     */
    public boolean isBranch() {
        return parts.length > 2;
    }

    /**
     * @return True if the current version is the initial version.
     */
    public boolean isInitialRevision() {
        // Only 1.1 counts as the initial revision.
        return isTrunk() && parts[0] == 1 && parts[1] == 1;
    }

    /**
     * @return True if the current version is the initial version on a branch.
     */
    public boolean isInitialBranchRevision() {
        return isBranch() && getOrdinal() == 1;
    }

    /**
     * Get a revision filter range string limiting the number of revisions returned by the MKS client for a specific
     * revision number.
     *
     * @param revision       The revision number to build the range from.
     * @param numRevisions      The number of revisions to include, at least 1.
     */
    public static String getRfilterRange(String revision, int numRevisions) {
        // Values below 1 are raised to 1.
        if (numRevisions < 1) {
            numRevisions = 1;
        }
        StringBuilder range = new StringBuilder();
        int[] parts = new MksRevisionNumber(revision).parts;
        // Index of the ordinal on the innermost branch. It steps back two parts per branch level.
        int currentBranch = parts.length - 1;
        while (numRevisions > 0) {
            if (range.length() > 0) {
                range.append(',');
            }
            range.append("range:");
            int ordinal = parts[currentBranch];
            // When the branch holds fewer revisions than are still needed, the lower bound is left
            // out and the range is open below.
            if (ordinal > numRevisions) {
                String subBranch = GenericVersionNumber.fromParts(ArrayUtils.subarray(parts, 0, currentBranch));
                range.append(subBranch).append('.').append(ordinal - numRevisions + 1);
            }
            String upper = GenericVersionNumber.fromParts(ArrayUtils.subarray(parts, 0, currentBranch + 1));
            range.append('-').append(upper);
            if (currentBranch < 2 || ordinal >= numRevisions) {
                break;
            }
            numRevisions -= ordinal;
            currentBranch -= 2;
        }
        return range.toString();
    }
}
