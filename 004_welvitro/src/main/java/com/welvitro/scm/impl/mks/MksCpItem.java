/*
 * Wraps one member revision entry: an MksMember, a parsed revision number, a date and an action
 * string, from which it derives the predecessor revision, commit state and check-out status. The
 * comparators order single items by revision and whole revision lists by their last entry.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.scm.IScmCommitInfo;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MksCpItem {
	public MksMember member;
    private final MksRevisionNumber revisionNumber;
	public final Date date;
    private final String action;
	/**
	 * Public and written by callers; when non-empty it overrides the predecessor computed from the
	 * revision number.
	 */
	public String oldRevision;
	
	public MksCpItem(MksMember member, String revision, Date date, String action) {
		super();
		this.member = member;
        this.revisionNumber = new MksRevisionNumber(revision);
		this.date = date;
		this.action = action;
	}
	
	public String getRevision() {
		return revisionNumber.toString();
	}
	
	public String getPredecessor() {
		if (StringUtils.isNotEmpty(oldRevision)) {
			return oldRevision;
		}
        // With no override, the revision number computes the predecessor and gives an empty string
        // when there is none, as for a trunk revision whose ordinal is 1.
        return revisionNumber.getPredecessor();
	}

	public boolean isAdd() {
		return StringUtils.equals(action, "Add");
	}
	
	public boolean isDrop() {
		return StringUtils.equals(action, "Drop");
	}
	
	public boolean isUpdate() {
		return StringUtils.equals(action, "Update");
	}

	public boolean isRename() {
		return StringUtils.equals(action, "Rename");
	}

    /**
     * Return true if the member is checked out.
     */
    public boolean isCheckedOut()
    {
        // A substring test, unlike the exact matches above, so any action containing "Lock" counts
        // as checked out.
        return StringUtils.contains(action, "Lock");
    }

	/**
	 * Only Add and Drop map to pending states; Update, Rename, other actions and a null or empty
	 * action all give CONTROLLED.
	 */
	public IScmCommitInfo.State getState() {
		if (StringUtils.isNotEmpty(action)) {
			if (isAdd()) {
				return IScmCommitInfo.State.ADDING;
			} else if (isDrop()) {
				return IScmCommitInfo.State.DELETING;
			}
		}
		
		return IScmCommitInfo.State.CONTROLLED;
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

    /**
     * Compare via the revision value but use check out status as a discriminator for scenarios where
     * the revision values are same.
     */
    public static final Comparator<MksCpItem> COMPARATOR_BY_REVISION_AND_CHECKOUT = new Comparator<MksCpItem>() {
        @Override
        public int compare(MksCpItem left, MksCpItem right) {
            int compare = left.revisionNumber.compareTo(right.revisionNumber);
            if (compare == 0) {
                // On equal revisions, an item that is not checked out sorts before a checked-out
                // one.
                if (!left.isCheckedOut() && right.isCheckedOut()) {
                    return -1;
                } else if (left.isCheckedOut() && !right.isCheckedOut()) {
                    return 1;
                }
                return 0;
            }
            return compare;
        }
    };

	public static final Comparator<List<MksCpItem>> COMPARATOR_REVISION_LISTS = new Comparator<List<MksCpItem>>() {
		@Override
		public int compare(List<MksCpItem> left, List<MksCpItem> right) {
			// Null and empty lists compare equal and sort before any non-empty list.
			if (left == null || left.isEmpty()) {
				if (right == null || right.isEmpty()) {
					return 0;
				}
				return -1;
			}
			if (right == null || right.isEmpty()) {
				return 1;
			}
			
			MksRevisionNumber l = left.get(left.size() - 1).revisionNumber;
			MksRevisionNumber r = right.get(right.size() - 1).revisionNumber;
			// Arguments are swapped to sort by last revision, newest first: if left ends at 1.5
			// and right at 1.3, r.compareTo(l) is negative, so left comes first.
			return r.compareTo(l);
		}
	};

}
