/*
 * Read-only review: its template, creator, title and display text, its comments, defects and
 * conversations, the changelists under review and access details, plus lookups that map a
 * changelist or version to its logical grouping and choose a default earlier version to diff
 * against.
 */
package com.welvitro.ccollab.datamodel.api;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;

import java.util.List;
import java.util.Set;

public interface IReview extends IModelObject
{
	public static final IReview[] EMPTY_ARRAY = new IReview[0];

	IReviewTemplate getTemplate();

	IUser getCreator();

	String getTitle();

	String getDisplayText(boolean extended);

	IComment[] getComments();

	/**
	 * Unlike getComments, this takes a set of version ids, the Integer values of each version's
	 * getId, and returns a List rather than an array.
	 */
	List<? extends IComment> getCommentsForVersions(Set<Integer> versionIds);

	IDefect[] getDefects();

	List<? extends IDefect> getDefectsForVersions(Set<Integer> versionIds);

	ChatThreadSet getConversations();

	String getUserAbbreviation(IUser user);

	IChangelist[] getChangelists();

	boolean isConsolidated();

	ReviewAccess getReviewAccess();

	/**
	 * Takes both the current user and a version, so the chosen earlier version can differ from
	 * user to user.
	 */
	IVersion getDefaultPrevVersionToDiff(IUser currentUser, IVersion currentVersion);

	/**
	 * The Iterable form gives all logical changelists; the two methods below look up the single
	 * grouping for a given changelist or version.
	 */
	Iterable<LogicalChangelist> getCanonicalLogicalChangelists();

	LogicalChangelist getCanonicalLogicalChangelist(IChangelist changelist);

	LogicalFileHistory getCanonicalLogicalFileHistory(IVersion version);
}
