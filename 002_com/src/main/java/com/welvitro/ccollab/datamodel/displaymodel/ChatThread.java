package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which represents a Chat Thread.
 * 
 * The <i>origin</i> of a thread is the version, line locator and id of the first comment in the
 * thread. The <i>version</i> the thread is associated with is the <i>current</i> version. These
 * are not necessarily the same.
 */
public class ChatThread
{
	/**
	 * Shared zero-length array; it holds no elements, so one instance serves every caller.
	 */
	public static final ChatThread[] EMPTY_ARRAY = new ChatThread[0];

	/**
	 * Collapses a collection of threads at compatible Version/locator pointings into a single chat
	 * thread. All the threads passed in will be part of the result.
	 * 
	 * @param threads
	 *            the threads to collapse.
	 * @return the collapsed thread, the only thread if there is just one, or null if there are none.
	 */
	public static ChatThread collapse(List<ChatThread> threads)
	{
		if (threads == null || threads.isEmpty())
			return null;

		final ChatThread firstThread = threads.get(0);
		if (threads.size() == 1)
			return firstThread;

		// Only review, logical version, locator, comments and defects are carried over. The result
		// keeps its own empty relatedThreads map and has no conversation, so getAllLocators on it
		// returns an empty map.
		final ChatThread result = new ChatThread(firstThread.review);
		result.logicalVersion = firstThread.logicalVersion;
		result.locator = firstThread.locator;
		// The first thread's comments are copied into a new list, so none of the input threads is
		// modified.
		result.comments.addAll(firstThread.comments);
		result.defects.addAll(firstThread.defects);

		for (ChatThread thread : threads.subList(1, threads.size()))
		{
			// Logical versions are compared by reference, not by equals.
			if (thread.logicalVersion != result.logicalVersion)
			{
				throw new IllegalArgumentException("Cannot collapse threads from different logical versions.");
			}
			if (!thread.locator.equals(result.locator))
			{
				throw new IllegalArgumentException("Cannot collapse threads from different lines.");
			}
			if (thread.comments != null && !thread.comments.isEmpty())
			{
				// Both comment lists are assumed sorted by id. If the merged list's last id is not
				// below the incoming first id, the lists overlap and need a merge. Otherwise a
				// plain append keeps the order. Equal ids take the merge path, and both comments
				// are kept.
				if (IEngineObject.BY_ID.compare(result.comments.get(result.comments.size() - 1), thread.comments.get(0)) >= 0)
				{
					// threads intersperse; gotta do an insertion sort
					List<Comment> insertInto = result.comments;
					List<Comment> insertFrom = thread.comments;
					while (insertFrom != null && !insertFrom.isEmpty())
					{
						final Comment toInsert = insertFrom.get(0);
						int insertionIndex = Collections.binarySearch(insertInto, toInsert, IEngineObject.BY_ID);
						if (insertionIndex < 0)
							insertionIndex = ~insertionIndex;

						// Everything left in insertFrom is sorted and at least this large, so it
						// all goes on the end.
						if (insertionIndex >= insertInto.size())
						{
							// it's appended to the end
							insertInto.addAll(insertFrom);
							break;
						}

						// if not at the end, it's inside
						insertInto.add(insertionIndex, toInsert);
						// Later entries from the sorted insertFrom can only land at or after this
						// point, so the search window shrinks. The subList writes through to
						// result.comments.
						insertInto = insertInto.subList(insertionIndex, insertInto.size());
						insertFrom = insertFrom.subList(1, insertFrom.size());
					}
				}
				else
				{
					result.comments.addAll(thread.comments);
				}
			}
			// Defects are concatenated as they come, with no sorting or duplicate removal.
			result.defects.addAll(thread.defects);
		}

		return result;
	}

	private final Review review;
	LogicalVersion logicalVersion;
	private ILocator locator;
	private List<Comment> comments = new ArrayList<Comment>();
	private List<Defect> defects = new ArrayList<Defect>();

	// Threads of the same conversation keyed by logical version id (0 for none);
	// promoted threads share this map with the thread they were promoted from.
	HashMap<Integer, ChatThread> relatedThreads = new HashMap<Integer, ChatThread>();
	private Conversation conversation;

	ChatThread(Review review)
	{
		this.review = review;
	}

	/* package */ static ChatThread create(Review review, LogicalVersion logicalVersion, ILocator locator)
	{
		final ChatThread result = new ChatThread(review);
		result.logicalVersion = logicalVersion;
		result.locator = locator;
		result.relatedThreads = new HashMap<Integer, ChatThread>();
		// A null logical version is keyed as 0.
		result.relatedThreads.put((logicalVersion == null ? 0 : logicalVersion.getId()), result);
		return result;
	}

	/* package */ static ChatThread createPromoted(ChatThread cloned, LogicalVersion logicalVersion, ILocator locator)
	{
		final ChatThread result = new ChatThread(cloned.review);
		result.logicalVersion = logicalVersion;
		result.locator = locator;
		// The promoted thread shares the comments, defects and relatedThreads objects with the
		// thread it was cloned from, so adding to one adds to both. logicalVersion must be
		// non-null here. An existing entry for the same id is replaced.
		result.comments = cloned.comments;
		result.defects = cloned.defects;
		result.relatedThreads = cloned.relatedThreads;
		result.relatedThreads.put(logicalVersion.getId(), result);

		return result;

	}
	
	/**
	 * The first comment wins. The first defect is used only when there are no comments. A thread
	 * with neither throws.
	 */
	public int getFirstEntryId()
	{
		if(comments != null && !comments.isEmpty())
			return comments.get(0).getId();
		
		if(defects != null && !defects.isEmpty())
			return defects.get(0).getId();
		
		throw new IllegalStateException("No comments in this thread.");
	}

	/**
	 * @return the version of the initial commented on version.
	 */
	public Version getOriginVersion()
	{
		if (comments != null && !comments.isEmpty())
			return comments.get(0).getVersion();

		if (defects != null && !defects.isEmpty())
			return defects.get(0).getVersion();

		throw new IllegalStateException("No comments in this thread.");
	}

	/**
	 * @return the line locator of the initial commented on version.
	 */
	public ILocator getOriginLocation()
	{
		if (comments != null && !comments.isEmpty())
			return comments.get(0).getLocator();

		if (defects != null && !defects.isEmpty())
			return defects.get(0).getLocator();

		throw new IllegalStateException("No comments in this thread.");
	}

	public LogicalVersion getLogicalVersion()
	{
		return logicalVersion;
	}

	public Version getVersion()
	{
		if (logicalVersion == null)
			return null;

		return logicalVersion.getRealVersion();
	}

	public ILocator getLocator()
	{
		return locator;
	}

	public Map<Integer, ILocator> getAllLocators()
	{
		Map<Integer, ILocator> allLocators = new HashMap<Integer, ILocator>();
		for (Map.Entry<Integer, ChatThread> relatedThreadsEntry : relatedThreads.entrySet())
		{
			allLocators.put(relatedThreadsEntry.getKey(), relatedThreadsEntry.getValue().getLocator());
		}
		return allLocators;
	}

	/**
	 * @return whether any comment of this thread is of a visible type
	 */
	public boolean hasVisibleComments()
	{
		for (Comment comment : comments)
		{
			if (comment.getType().isVisible())
				return true;
		}
		return false;
	}

	public List<Comment> getComments()
	{
		// The view is read-only but still reflects comments added later through addComment.
		return Collections.unmodifiableList(comments);
	}

	public List<Defect> getDefects()
	{
		return Collections.unmodifiableList(defects);
	}

	public void setConversation(Conversation conversation)
	{
		this.conversation = conversation;
	}

	public Conversation getConversation()
	{
		return conversation;
	}

	public boolean hasDefect(Defect defect)
	{
		return defects.contains(defect);
	}

	public String getWhyNotAllowedToAccept(User user)
	{
		UserThreadState state = getNonDefectCommentState(user);
		if (state == UserThreadState.ACCEPTED)
		{
			return "Already accepted this conversation";
		}
		else
		{
			return null;
		}
	}

	/**
	 * Analyzes the thread's non-defect comments to determine what state this thread represents from
	 * the point-of-view of the user. Visible comments are scanned from most recent to least; the
	 * user's most recent visible comment (other than a file upload) decides the state.
	 * 
	 * @param user
	 *            the user to calculate state for
	 * @return the state of the non-defect comments
	 */
	public UserThreadState getNonDefectCommentState(User user)
	{

		// this is just to simplify calculation for FILE_UPLOAD
		boolean foundNewVersion = false;

		// The scan runs newest to oldest, so the first comment by the user found is their latest.
		int c = comments.size();
		while (c-- > 0)
		{
			Comment comment = comments.get(c);

			CommentType commentType = comment.getType();

			// we only consider visible comments when determining state. skip it.
			if (!commentType.isVisible())
			{
				continue;
			}

			boolean isUserCreator = ObjectUtils.equals(user, comment.getCreator());

			if (commentType == CommentType.FILE_UPLOAD)
			{
				if (isUserCreator)
				{
					// the user created the upload. continue analyzing the conversation.
					// note that we don't set foundNewVersion - the user's commit of a
					// new file doesn't indicate that the user should see the new
					// comments.
				}
				else
				{
					// the user is responding to a file upload by another user. they should
					// see the thread.
					foundNewVersion = true;
				}
				continue;
			}

			if (isUserCreator)
			{
				// we found the user's most recent comment. if it is an accept
				// and no other user has uploaded a file since, the user has
				// already accepted. Otherwise, continue chatting.
				if (commentType == CommentType.ACCEPT && !foundNewVersion)
				{
					return UserThreadState.ACCEPTED;
				}
				return UserThreadState.CHATTING;
			}
		}
		return UserThreadState.NO_COMMENT;

	}

	public boolean isUnread(User user)
	{
		return getFirstUnreadComment(user) != -1;
	}

	public boolean isOverall()
	{
		// Locators are compared by identity with the singleton instances. A null logical version
		// marks the review-wide thread, and a non-null one marks a file-level thread.
		return logicalVersion == null && locator == OverallLocator.INSTANCE;
	}

	public boolean isFileOverall()
	{
		return logicalVersion != null && locator == OverallLocator.INSTANCE;
	}

	public boolean isAnnotation()
	{
		return logicalVersion != null && locator == AnnotationLocator.INSTANCE;
	}

	/**
	 * @return the index of the first unread comment in this thread, or -1 if there aren't any
	 */
	public int getFirstUnreadComment(User user)
	{
		return getFirstUnreadComment(comments, user);
	}

	public static int getFirstUnreadComment(List<Comment> comments, User user)
	{
		if (user == null)
			return -1;

		// The result resets to -1 each time the user posts a type that counts as read. Only the
		// first qualifying comment after that is kept. For example, [other, self USER_COMMENT,
		// other, other] gives 2.
		int result = -1;

		int numComments = comments.size();
		for (int c = 0; c < numComments; c++)
		{
			final Comment comment = comments.get(c);
			final CommentType commentType = comment.getType();
			// Ignored types and annotation comments neither reset nor set the result.
			if (isCommentTypeIgnoredForUnreadStatus(commentType) || comment.getLocatorType() == LocatorType.ANNOTATION)
			{
				continue;
			}

			// A file upload or removal by the user does not count as reading the thread.
			if (user.equals(comment.getCreator()) && isReadIfCurrentUserComments(commentType))
			{
				result = -1;
				continue;
			}
			// Redacted comments never make a thread unread.
			if (comment.getPublishState().accept(PUBLISH_STATE_NEEDS_READ))
			{
				if (isUnreadIfOtherUserComments(commentType))
				{
					// Comments with empty text never make a thread unread.
					if (!comment.getText().isEmpty())
					{
						if (result < 0)
						{
							result = c;
						}
					}
				}
			}
		}

		return result;
	}

	public Comment getMostRecentComment()
	{
		if (comments.isEmpty())
			return null;

		return comments.get(comments.size() - 1);
	}

	public UserThreadState getUserState(User user, boolean filterDefects)
	{
		// start with defects
		final List<Defect> filteredDefects;
		if (!filterDefects)
			filteredDefects = defects;
		else
			filteredDefects = Defect.getDefectsByUser(defects, user);

		// When any defects remain after filtering, comments play no part in the state.
		if (!filteredDefects.isEmpty())
		{
			// initial state is "fixed"; externalized or open defects restrict the state
			UserThreadState result = UserThreadState.DEFECT_FIXED;
			for (Defect defect : filteredDefects)
			{
				if (!defect.isMarkedFixed())
				{
					if (!defect.isMarkedExternal())
					{
						// One open defect that is not externalized decides the state at once.
						// Externalized ones only lower it from fixed.
						return UserThreadState.DEFECT_OPEN;
					}
					else
					{
						result = UserThreadState.DEFECT_EXTERNALIZED;
					}
				}
			}
			return result;
		}

		return getNonDefectCommentState(user);
	}

	public String toString()
	{
		return "Thread Version: " + (logicalVersion == null ? null : logicalVersion.getId()) + "; Line: " + getLocator() + "; # Comments: " + comments.size() + "; # Defects: " + defects.size();
	}

	/* package */ void addComment(Comment comment)
	{
		comments.add(comment);
	}

	/* package */ void addDefect(Defect defect)
	{
		defects.add(defect);
	}

	private static final PublishState.IPublishStateVisitor<Boolean> PUBLISH_STATE_NEEDS_READ = new PublishState.IPublishStateVisitor<Boolean>()
	{
		public Boolean visitRedacted()
		{
			return false;
		}

		public Boolean visitSent()
		{
			return true;
		}
	};

	/**
	 * Annotations, checklist toggles and signing events never affect unread status. Any type not
	 * listed is taken into account.
	 */
	private static boolean isCommentTypeIgnoredForUnreadStatus(CommentType type)
	{
		switch (type)
		{
		case USER_COMMENT:
			return false;
		case ACCEPT:
			return false;
		case MARK_READ:
			return false;
		case FILE_UPLOAD:
			return false;
		case FILES_REMOVED:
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
		case CHECKLIST_ITEM_CHECKED:
			return true;
		case CHECKLIST_ITEM_UNCHECKED:
			return true;
		case SIGNED:
			return true;
		case DECLINED_TO_SIGN:
			return true;
		case COMMENT_MOVED:
			return false;
		default:
			return false;
		}
	}

	/**
	 * Determines whether a comment based on its type alone is 'read' if the reader is the same as
	 * the current user.
	 * 
	 * @param type
	 *            the type of the comment.
	 * @return true if the comment can be considered read.
	 */
	private static boolean isReadIfCurrentUserComments(CommentType type)
	{
		// Upload and removal types do not mark the thread read. Unlisted types count as read when
		// visible.
		switch (type)
		{
		case USER_COMMENT:
			return true;
		case ACCEPT:
			return true;
		case MARK_READ:
			return true;
		case FILE_UPLOAD:
			return false;
		case FILES_REMOVED:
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
		case COMMENT_MOVED:
			return true;
		default:
			return type.isVisible();
		}
	}

	/**
	 * Determines whether a comment based on its type alone should mark the thread as unread, if the
	 * current user is not the author.
	 * 
	 * @param type
	 *            the type to check.
	 * @return true if for the sake of determining whether the thread is unread, the comment should
	 *         render it unread.
	 */
	private static boolean isUnreadIfOtherUserComments(CommentType type)
	{
		switch (type)
		{
		case USER_COMMENT:
			return true;
		case ACCEPT:
			return false;
		case MARK_READ:
			return false;
		case FILE_UPLOAD:
			return false;
		case FILES_REMOVED:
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
		case COMMENT_MOVED:
			return true;
		default:
			return type.isVisible();
		}
	}

	public static final Comparator<ChatThread> BY_VERSION_COMPARATOR = new Comparator<ChatThread>()
	{
		public int compare(ChatThread x, ChatThread y)
		{
			// Overall threads sort before every other thread.
			if (x.isOverall())
				return -1;
			else if (y.isOverall())
				return 1;

			// getOriginVersion throws for a thread with no comments and no defects.
			int cmp = x.getOriginVersion().getFilePath().compareTo(y.getOriginVersion().getFilePath());
			if (cmp == 0)
			{
				// For the same file path, an origin whose SCM version is "unversioned" sorts
				// first.
				if ("unversioned".equals(x.getOriginVersion().getScmVersion()) && !"unversioned".equals(y.getOriginVersion().getScmVersion()))
					cmp = -1;
				else if (!"unversioned".equals(x.getOriginVersion().getScmVersion()) && "unversioned".equals(y.getOriginVersion().getScmVersion()))
					cmp = 1;
			}
			if (cmp == 0)
			{// sort overall lines to top
				if (x.getLocator().getType() == LocatorType.OVERALL)
					cmp = -1;
				else if (y.getLocator().getType() == LocatorType.OVERALL)
					cmp = 1;
			}
			if (cmp == 0)
			{
				// The final tie-break uses the locators' string forms, so the order follows their
				// text, not their position.
				cmp = x.getLocator().toString().compareTo(y.getLocator().toString());
			}
			return cmp;
		}
	};
}
