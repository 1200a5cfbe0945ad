package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.AnnotationLocator;
import com.welvitro.ccollab.datamodel.CommentType;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.OverallLocator;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.api.IComment;
import com.welvitro.ccollab.datamodel.api.IDefect;
import com.welvitro.ccollab.datamodel.api.IModelObject;
import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.api.IUser;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.util.commons.CollectionUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A dialog-oriented collaboration comment thread. This is the highest-level and most generally used
 * view of comments. A ChatThread is a sequence of comments that are associated with some first
 * comment. They can be associated either with a particular file, or with the review as a whole. For
 * file-associated comments, they can be associated with a particular logical section of code or
 * with the whole file.
 */
public class ChatThread
{
	public enum UserThreadState
	{
		/**
		 * User has not made any comments in thread, and has no defects.
		 */
		NO_COMMENT,

		/**
		 * User has accepted thread, and no new version was added since.
		 */
		ACCEPTED,

		/**
		 * User has comments, but none are defects, and hasn't accepted thread.
		 */
		CHATTING,

		/**
		 * User has had all defects fixed.
		 */
		DEFECT_FIXED,

		/**
		 * User has had all defects externalized.
		 */
		DEFECT_EXTERNALIZED,

		/**
		 * User has had some defects left open.
		 */
		DEFECT_OPEN,
	};

	/**
	 * An empty immutable ChatThread array.
	 */
	public static final ChatThread[] EMPTY_ARRAY = new ChatThread[] {};

	private final IReview review;
	LogicalVersion logicalVersion;
	private ILocator locator;
	private List<IComment> comments = new ArrayList<IComment>();
	private List<IDefect> defects = new ArrayList<IDefect>();
	/**
	 * The other ChatThreads this one shares comments with.
	 */
	HashMap<Integer, ChatThread> relatedThreads = new HashMap<Integer, ChatThread>();

	ChatThread(IReview review)
	{
		this.review = review;
	}

	/**
	 * Collapses a list of ChatThreads into one ChatThread. This is comparable to combining a list of
	 * files into one: it just puts all the comments and defects together. The ChatThreads must be
	 * part of the same logical version and file location.
	 *
	 * @param threads a list of ChatThread to collapse together
	 * @return the new ChatThread
	 */
	public static ChatThread collapse( List<ChatThread> threads )
	{
		if (CollectionUtils.isEmpty( threads ))
			return null;

		// A single thread is returned as is, not copied, so callers share its lists. A null or
		// empty list gives null.
		ChatThread firstThread = threads.get( 0 );
		if (threads.size() == 1)
			return firstThread;

		// The result gets a fresh relatedThreads map of its own and is not added to any existing
		// one.
		ChatThread result = new ChatThread( firstThread.getReview() );
		result.logicalVersion = firstThread.logicalVersion;
		result.locator = firstThread.locator;

		// start off with the first chatthread
		result.comments.addAll( firstThread.comments );
		result.defects.addAll( firstThread.defects );

		// process all of the rest of the threads
		for (ChatThread chatThread : threads.subList( 1, threads.size() ))
		{
			// Logical versions are compared by identity. Two overall threads both hold null and
			// count as the same.
			if (chatThread.logicalVersion != result.logicalVersion)
				throw new IllegalArgumentException( "Cannot collapse threads from different logical versions." );
			// This assumes every thread being collapsed has a non-null locator.
			if (!chatThread.locator.equals( result.locator ))
				throw new IllegalArgumentException( "Cannot collapse threads from different lines." );

			if (CollectionUtils.isNotEmpty( chatThread.comments ))
			{
				// The comment lists must already be sorted by ID. If this thread's first comment
				// is not after the result's last one, the lists overlap and must be merged;
				// otherwise a plain append keeps the order.
				if (IModelObject.BY_ID.compare( result.comments.get( result.comments.size() - 1 ), chatThread.comments
						.get( 0 ) ) >= 0)
				{
					// Must slow-copy
					List<IComment> insertInto = result.comments;
					List<IComment> insertFrom = chatThread.comments;
					while (CollectionUtils.isNotEmpty( insertFrom ))
					{
						IComment toInsert = insertFrom.get( 0 );
						// Each search covers only the tail view that starts at the previous
						// insertion point. That is valid because insertFrom is sorted, so its
						// later comments can never go before the last one inserted.
						int insertionIndex = Collections.binarySearch( insertInto, toInsert, IModelObject.BY_ID );
						if (insertionIndex < 0)
						{
							// A negative result encodes the insertion point as -(point) - 1. For
							// example, -3 becomes 2. An equal ID returns that index, so the
							// duplicate goes in before the existing entry and both are kept.
							insertionIndex = ~insertionIndex;
						}
						if (insertionIndex >= insertInto.size())
						{
							// yes, this both appends the rest of the list AND ends the
							// loop
							insertInto.addAll( insertFrom );
							break;
						}

						insertInto.add( insertionIndex, toInsert );
						// These subList views write through to result.comments, so inserting into
						// the view changes the merged list itself.
						insertInto = insertInto.subList( insertionIndex, insertInto.size() );
						insertFrom = insertFrom.subList( 1, insertFrom.size() );
					}
				}

				else
				{
					result.comments.addAll( chatThread.comments );
				}
			}

			result.defects.addAll( chatThread.defects );
		}

		return result;
	}

	static ChatThread create( IReview review, LogicalVersion logicalVersion, ILocator locator )
	{
		ChatThread result = new ChatThread( review );
		result.logicalVersion = logicalVersion;
		result.locator = locator;
		result.relatedThreads = new HashMap<Integer, ChatThread>();
		// An overall thread has no logical version, so it is keyed under 0.
		result.relatedThreads.put( logicalVersion == null ? 0 : logicalVersion.getId(), result );
		return result;
	}

	/**
	 * Create a ChatThread using references to the same comments and related chat threads from a
	 * ChatThread that had a comment in another version. The new chat thread is registered in the
	 * shared related threads.
	 */
	static ChatThread createPromoted( ChatThread cloned, LogicalVersion logicalVersion, ILocator locator )
	{
		ChatThread result = new ChatThread( cloned.getReview() );

		result.logicalVersion = logicalVersion;
		result.locator = locator;

		// The comment and defect lists and the relatedThreads map are shared, not copied. A
		// comment added through any of the related threads shows up in all of them.
		result.comments = cloned.comments;
		result.defects = cloned.defects;
		result.relatedThreads = cloned.relatedThreads;
		// logicalVersion must not be null here. Only threads created by create() can be registered
		// under key 0.
		result.relatedThreads.put( logicalVersion.getId(), result );

		return result;
	}

	/**
	 * @return the IVersion in which this thread happened
	 */
	public IVersion getOriginVersion()
	{
		// A thread with no comments has no origin, so this throws instead of returning null.
		if (CollectionUtils.isEmpty( comments ))
		{
			throw new IllegalStateException( "No comments in this thread." );
		}
		return comments.get( 0 ).getVersion();
	}

	/**
	 * @return the file/line where this thread started
	 */
	public ILocator getOriginLocation()
	{
		if (CollectionUtils.isEmpty( comments ))
		{
			throw new IllegalStateException( "No comments in this thread." );
		}
		return comments.get( 0 ).getLocator();
	}

	/**
	 * @return the parent IReview
	 */
	public IReview getReview()
	{
		return review;
	}

	/**
	 * @return the LogicalVersion in which this ChatThread was initiated
	 */
	public LogicalVersion getLogicalVersion()
	{
		return logicalVersion;
	}

	/**
	 * @return the IVersion in which this ChatThread was initiated
	 */
	public IVersion getVersion()
	{
		if (logicalVersion == null)
		{
			// overall thread...
			return null;
		}

		return logicalVersion.getRealVersion();
	}

	/**
	 * @return the specific location in the file at which this thread was defined
	 */
	public ILocator getLocator()
	{
		return locator;
	}

	/**
	 * @return an unmodifiable view of the list of comments
	 */
	public List<IComment> getComments()
	{
		// The view follows later additions to the thread. It is not a snapshot.
		return Collections.unmodifiableList( comments );
	}

	/**
	 * @return an unmodifiable view of the list of defects
	 */
	public List<IDefect> getDefects()
	{
		return Collections.unmodifiableList( defects );
	}

	public boolean hasDefects()
	{
		return !defects.isEmpty();
	}

	public boolean hasDefect( IDefect defect )
	{
		return defects.contains( defect );
	}

	public boolean hasVisibleComments()
	{
		for (IComment comment : comments)
		{
			if (comment.getType().isVisible())
				return true;
		}
		return false;
	}

	/**
	 * This method indicates if a given user is allowed to accept the thread. Checks if the user has
	 * attached a defect to this line or overall that isn't resolved (fixed or externalized).
	 *
	 * @param user the user who wants to accept the thread
	 * @return false if the user has already accepted or has unresolved defects in this thread, else true
	 */
	public boolean isAllowedToAccept( IUser user )
	{
		// Defects are not filtered by user here, so ACCEPTED can only come back when the thread
		// has no defects at all.
		UserThreadState userState = getUserState( user, false );
		if (userState == UserThreadState.ACCEPTED)
			return false;

		// The only way the logged in user should be allowed to accept a thread is if the user
		// has no unresolved defects of their own.
		for (IDefect defect : defects)
		{
			if (!defect.isMarkedFixed() && !defect.isMarkedExternal() && defect.getCreator().equals( user ))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @return false if this is just an ordinary file locator; otherwise, true
	 */
	public boolean isSpecial()
	{
		// Locators are compared by identity with the shared singleton.
		return locator == AnnotationLocator.INSTANCE;
	}

	/**
	 * @return true if the thread has a comment that is unread for the given user
	 */
	public boolean isUnread( User user )
	{
		return getFirstUnreadComment( user ) != -1;
	}

	/**
	 * @return true if associated with the review as a whole rather than with any file
	 */
	public boolean isOverall()
	{
		return logicalVersion == null && locator == OverallLocator.INSTANCE;
	}

	/**
	 * @return true if associated with a file as a whole but not with any particular location in the
	 *         file
	 */
	public boolean isFileOverall()
	{
		return logicalVersion != null && locator == OverallLocator.INSTANCE;
	}

	/**
	 * @return true if associated with a location in an image
	 */
	public boolean isAnnotation()
	{
		return logicalVersion != null && locator == AnnotationLocator.INSTANCE;
	}

	/**
	 * @return the index of the first unread comment for the given user, or -1 if there are no unread
	 *         comments.
	 */
	public int getFirstUnreadComment( IUser user )
	{
		if (user == null)
			return -1;

		// A counted comment by the user resets the index, so only comments after the user's last
		// counted action can be unread. For example, with [other, self, other] the result is 2,
		// and with [other, other, self] it is -1.
		int firstUnreadIndex = -1;
		for (int iComment = 0, size = comments.size(); iComment < size; iComment++)
		{
			final IComment comment = comments.get( iComment );
			final CommentType commentType = comment.getType();
			if (isCommentTypeIgnoredForUnreadStatus( commentType ))
				continue;

			if (user.equals( comment.getCreator() ) && isReadIfCurrentUserComments( commentType ))
			{
				firstUnreadIndex = -1;
			}
			else if (isUnreadIfOtherUserComments( commentType ) && comment.getText().length() > 0)
			{
				if (firstUnreadIndex < 0)
				{
					firstUnreadIndex = iComment;
				}
			}
		}
		return firstUnreadIndex;
	}
	/**
	 * Of the listed types, only FILE_ANNOTATION is skipped. Types that are not listed are not
	 * skipped.
	 */
	private static boolean isCommentTypeIgnoredForUnreadStatus( CommentType commentType )
	{
		switch (commentType)
		{
		case USER_COMMENT:
			return false;
		case ACCEPT:
			return false;
		case MARK_READ:
			return false;
		case FILE_UPLOAD:
			return false;
		case FILE_ANNOTATION:
			return true;
		case DEFECT_NEW:
			return false;
		case DEFECT_CHANGE:
			return false;
		case DEFECT_DELETE:
			return false;
		case DEFECT_MARK_FIXED:
			return false;
		case DEFECT_MARK_OPEN:
			return false;
		case DEFECT_MARK_EXTERNAL:
			return false;
		case DEFECT_MARK_NOT_EXTERNAL:
			return false;
		}
		return false;
	}
	/**
	 * A FILE_UPLOAD by the user does not mark the thread read. Unlisted types fall back to their
	 * visibility.
	 */
	private static boolean isReadIfCurrentUserComments( CommentType commentType )
	{
		switch (commentType)
		{
		case USER_COMMENT:
			return true;
		case ACCEPT:
			return true;
		case MARK_READ:
			return true;
		case FILE_UPLOAD:
			return false;
		case FILE_ANNOTATION:
			return true;
		case DEFECT_NEW:
			return true;
		case DEFECT_CHANGE:
			return true;
		case DEFECT_DELETE:
			return true;
		case DEFECT_MARK_FIXED:
			return true;
		case DEFECT_MARK_OPEN:
			return true;
		case DEFECT_MARK_EXTERNAL:
			return true;
		case DEFECT_MARK_NOT_EXTERNAL:
			return true;
		}
		return commentType.isVisible();
	}
	/**
	 * Types that are not listed fall back to their visibility.
	 */
	private static boolean isUnreadIfOtherUserComments( CommentType commentType )
	{
		switch (commentType)
		{
		case USER_COMMENT:
			return true;
		case ACCEPT:
			return false;
		case MARK_READ:
			return false;
		case FILE_UPLOAD:
			return false;
		case FILE_ANNOTATION:
			return false;
		case DEFECT_NEW:
			return true;
		case DEFECT_CHANGE:
			return true;
		case DEFECT_DELETE:
			return true;
		case DEFECT_MARK_FIXED:
			return true;
		case DEFECT_MARK_OPEN:
			return true;
		case DEFECT_MARK_EXTERNAL:
			return true;
		case DEFECT_MARK_NOT_EXTERNAL:
			return true;
		}
		return commentType.isVisible();
	}

	public IComment getMostRecentComment()
	{
		if (comments.isEmpty())
			return null;
		return comments.get( comments.size() - 1 );
	}

	/**
	 * This method returns user 'review' state for thread. If there are unresolved defects no
	 * comment-based states are possible.
	 *
	 * @param user the IUser whose state is to be determined
	 * @param filterDefects whether to consider only the defects of the given user
	 * @return a UserThreadState enum value representing that user's state in this chat thread
	 */
	public UserThreadState getUserState( IUser user, boolean filterDefects )
	{
		List<IDefect> userDefects;
		if (!filterDefects)
			userDefects = defects;
		else
			userDefects = Defect.getDefectsByUser( defects, user );

		// Defect states take priority over every comment state. One open defect gives DEFECT_OPEN
		// at once. Otherwise any externalized defect gives DEFECT_EXTERNALIZED, and only an
		// all-fixed set gives DEFECT_FIXED.
		if (!userDefects.isEmpty())
		{
			UserThreadState result = UserThreadState.DEFECT_FIXED;
			for (IDefect defect : userDefects)
			{
				if (defect.isMarkedFixed())
					continue;

				if (defect.isMarkedExternal())
					result = UserThreadState.DEFECT_EXTERNALIZED;
				else
					return UserThreadState.DEFECT_OPEN;
			}

			return result;
		}

		boolean hadVersion = false;
		// The loop scans from newest to oldest, so the user's latest visible action decides the
		// state.
		for (int i = comments.size(); i-- > 0;)
		{
			IComment comment = comments.get( i );
			CommentType type = comment.getType();
			if (!type.isVisible())
				continue;

			boolean byUser = ObjectUtils.equals( user, comment.getCreator() );

			if (type == CommentType.FILE_UPLOAD)
			{
				// An upload by someone else after the user's last ACCEPT voids that accept, so the
				// result is CHATTING. The user's own uploads are ignored.
				if (!byUser)
					hadVersion = true;
				continue;
			}

			if (byUser)
			{
				if (type == CommentType.ACCEPT && !hadVersion)
				{
					// without defects, this is an accepted thread
					return UserThreadState.ACCEPTED;
				}

				// a non-defect action comment is always a chat
				return UserThreadState.CHATTING;
			}
		}
		return UserThreadState.NO_COMMENT;
	}

	/**
	 * @return The number of comments in this thread that would be counted for a chat thread in the metrics summary table
	 */
	public int getNumCommentsForMetrics()
	{
		int numComments = 0;
		for (IComment comment : comments)
			if (comment.getType().isCountedInMetricsSummary())
				++numComments;
		return numComments;
	}

	@Override
	public String toString()
	{
		return "Thread Version: " + (logicalVersion == null ? null : logicalVersion.getId()) + "; Line: " + getLocator()
				+ "; # Comments: " + comments.size() + "; # Defects: " + defects.size();
	}

	void addComment( IComment comment )
	{
		comments.add( comment );
	}

	void addDefect( IDefect defect )
	{
		defects.add( defect );
	}
}
