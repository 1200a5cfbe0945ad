package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Abstract server-side data model implementation for Review classes.
 */
public abstract class ReviewServerDMFactory
{
	/**
	 * This is a fudge factor (in milliseconds) applied when the minUpdateTimestamp parameter is
	 * used to look for new {@link ReviewEvent}s. We need to allow a fudge factor, since ReviewEvent
	 * timestamps are rounded to the nearest second, and the inclusion of the minUpdateTimestamp in
	 * query results means we must exclude the ReviewEvents that occurred exactly at the
	 * minUpdateTimestamp (in order to avoid counting previously sent events as new).
	 */
	public static final long REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS = 3000;

	protected final Review review;
	protected final User currentUser;
	protected final String clientGuid;

	/**
	 * Current client build.
	 */
	protected final int clientBuild;

	/**
	 * The minimum client build to get dropdown pools.
	 */
	protected final int minimumClientBuildForPools = 8000;

	/**
	 * Holds the review and viewing user that every why-not-allowed check and read state below is
	 * computed for.
	 */
	public ReviewServerDMFactory(Review review, User currentUser, String clientGuid, int clientBuild)
	{
		this.review = review;
		this.currentUser = currentUser;
		this.clientGuid = clientGuid;
		this.clientBuild = clientBuild;
	}

	/**
	 * When false, queries run with no lower timestamp and every comment and event type is reported
	 * as new.
	 */
	protected abstract boolean isUpdate();

	/**
	 * Utility method that populates the common AbstractDMConversationProvider properties from the
	 * review.
	 */
	protected AbstractDMConversationProvider.InitData getAbstractConversationProviderInitData()
	{
		int reviewId = review.getId();
		int refreshInterval = review.getEngine().getSystemGlobals().getMinimumRefreshInterval();

		List<User> users = review.getAllContributors();
		// One DMContributor per review contributor, in the order the review returns them.
		ArrayList<DMContributor> allContributors = Lists.newArrayListWithCapacity(users.size());
		for (User user : users)
			allContributors.add(newContributor(user));

		String whyNotAllowedToCreateComment = review.whyIsNotAllowedToCreateComment(currentUser);
		String whyNotAllowedToCreateDefect = review.whyIsNotAllowedToCreateDefect(currentUser);
		String whyNotAllowedToMarkRead = review.whyIsNotAllowedToMarkRead(currentUser);
		String whyNotAllowedToUploadContent = review.whyIsNotAllowedToUploadContent(currentUser);

		return new AbstractDMConversationProvider.InitData(reviewId, refreshInterval,
				allContributors, whyNotAllowedToCreateComment, whyNotAllowedToCreateDefect,
				whyNotAllowedToMarkRead, whyNotAllowedToUploadContent);
	}

	/**
	 * Utility method to return the AbstractDMConversation.InitData of the given server thread. If the
	 * given server thread is null, return the "overall" conversation's InitData.
	 */
	protected AbstractDMConversation.InitData getAbstractConversationInitData(
			ChatThread thread)
	{
		Integer originVersionId;
		ILocator originLocator;

		if (thread == null)
		{
			// The overall conversation uses version id 0. A thread without an origin version gets
			// null instead, so the two cases stay distinguishable.
			originVersionId = 0;
			originLocator = OverallLocator.INSTANCE;
		}
		else
		{
			Version originVersion = thread.getOriginVersion();

			originVersionId = (originVersion == null ? null : originVersion.getId());
			originLocator = thread.getOriginLocation();
		}

		return new AbstractDMConversation.InitData(originVersionId, originLocator);
	}

	/**
	 * Create and populate a DMConversation based on a server conversation thread object.
	 */
	protected DMConversation newConversation(ChatThread thread)
	{
		// A null thread is the overall conversation, which has no comments, so index 0 is never
		// used.
		int firstUnreadCommentIndex = (thread == null ? 0 : thread.getFirstUnreadComment(currentUser));

		// comments map
		List<Comment> serverComments = (thread == null ? Collections.<Comment> emptyList()
				: thread.getComments());
		HashMap<Integer, DMComment> comments = new HashMap<Integer, DMComment>(
				serverComments.size());
		for (int i = 0; i < serverComments.size(); i++)
		{
			// are new comments marked read? (if user is opening thread for first time)
			boolean markedRead = (firstUnreadCommentIndex < 0 || i < firstUnreadCommentIndex);
			Comment serverComment = serverComments.get(i);
			// Invisible comment types are left out of the map, but i still counts them, so the
			// unread index applies to positions in the full server list.
			if (serverComment.getType().isVisible())
				comments.put(serverComment.getId(), newComment(serverComment, markedRead));
		}

		// defects map
		List<Defect> serverDefects = (thread == null ? Collections.<Defect> emptyList() : thread
				.getDefects());
		HashMap<Integer, DMDefect> defects = new HashMap<Integer, DMDefect>(serverDefects.size());
		for (Defect serverDefect : serverDefects)
			defects.put(serverDefect.getId(), newDefect(serverDefect));

		// other locators map
		HashMap<Integer, ILocator> locators =
				thread == null ? new HashMap<Integer, ILocator>() : new HashMap<Integer, ILocator>(
						thread.getAllLocators());

		// origin version content MD5 ( to detect changes )
		String originVersionContentMd5 =
				(thread == null || thread.getOriginVersion() == null) ? null : thread
						.getOriginVersion().getContentMD5();

		// Without a thread, the user state is NO_COMMENT.
		UserThreadState userThreadState =
				thread == null ? UserThreadState.NO_COMMENT : thread.getUserState(currentUser, false);

		// Review-level restrictions on accepting take precedence over the thread's own
		String whyNotAllowedToAccept = review.whyIsNotAllowedToAccept(currentUser);
		// A null reason means the review raises no objection, and only then is the thread's own
		// reason consulted.
		if ( whyNotAllowedToAccept == null )
			whyNotAllowedToAccept = thread == null ? null : thread.getWhyNotAllowedToAccept(currentUser);

		Integer conversationId =
				(thread == null || thread.getConversation() == null) ? null
						: thread.getConversation().getId();

		return new DMConversation(getAbstractConversationInitData(thread), comments, defects,
				locators, originVersionContentMd5, userThreadState,
				whyNotAllowedToAccept, conversationId);
	}

	/**
	 * Utility function to populate the common properties from a server
	 * {@link VersionLocatableEngineObjectBase} object.
	 */
	private AbstractDMVersionLocatable.InitData getAbstractVersionLocatableInitData(
			VersionLocatableEngineObjectBase<?, ?> object)
	{
		User creator = object.getCreator();
		// A missing creator is sent as id 0 rather than null.
		Integer creatorId = ((creator != null) ? creator.getId() : 0);

		Date creationDate = object.getCreationDate();

		return new AbstractDMVersionLocatable.InitData(creatorId, creationDate);
	}

	/**
	 * Create and populate a DMComment based on a server comment object.
	 */
	private DMComment newComment(Comment comment, boolean markedRead)
	{
		AbstractDMVersionLocatable.InitData superInitData = getAbstractVersionLocatableInitData(comment);

		int id = comment.getId();
		String text = comment.getText();
		CommentType type = comment.getType();

		PublishState publishState = comment.getPublishState();

		String whyNotAllowedToRedact = comment.whyIsNotAllowedToRedact(currentUser);

		return new DMComment(superInitData, id, text, type, publishState, markedRead,
				whyNotAllowedToRedact);
	}

	/**
	 * Create and populate a DMDefect based on a server defect object.
	 */
	protected DMDefect newDefect(Defect defect)
	{
		AbstractDMVersionLocatable.InitData superInitData = getAbstractVersionLocatableInitData(defect);

		Review review = defect.getReview();
		int id = defect.getId();
		String text = defect.getText();
		DefectState state = defect.getState();
		String externalName = defect.getExternalName();
		String whyNotAllowedToModify = review.whyIsNotAllowedToModifyDefect(currentUser, defect);
		String whyNotAllowedToDelete = review.whyIsNotAllowedToDeleteDefect(currentUser, defect);

		// Values cover the template's defect field descriptions filled from this defect's
		// user-defined fields.
		HashMap<String, HashSet<String>> customFieldValues = new CustomFieldServerDMFactory(
				clientBuild).getValues(
				review.getTemplate().getDefectFieldDescriptions(true), defect.getUserDefinedFields(), null );

		return new DMDefect(superInitData, id, text, state, externalName, whyNotAllowedToModify,
				whyNotAllowedToDelete, customFieldValues);
	}

	/**
	 * Utility method to populate the DMContributor.InitData properties from a server User object.
	 */
	protected DMContributor.InitData getContributorInitData(User user)
	{
		return new DMContributor.InitData(ServerDMFactory.getUserInitData(user),
				review.getUserAbbreviation(user));
	}

	/**
	 * Utility method that populates the properties of a DMContributor based on a server User object.
	 */
	protected DMContributor newContributor(User user)
	{
		return new DMContributor(getContributorInitData(user));
	}

	/**
	 * Utility method to populate the DMScm.InitData properties from a server Scm object.
	 */
	protected DMScm.InitData getScmInitData(Scm scm)
	{
		// An Scm with no system falls back to NoneSystem, so a token is always obtained.
		String token = ObjectUtils.defaultIfNull(scm.getScmSystem(), NoneSystem.INSTANCE).getToken();
		String displayName = scm.getDescription();
		ScmConnectionParameters serverConfig = ScmConnectionParameters.copy(scm.getConnectionParams());
		ScmConfig scmConfig = scm.getScmConfig();
		ScmMatchingPatterns serverMatchingPatterns = ( scmConfig != null ?
				ScmMatchingPatterns.copy( scmConfig.getScmMatchingPatterns() ) : null );

		return new DMScm.InitData( token, displayName, serverConfig, serverMatchingPatterns );
	}

	/**
	 * Lazily filled caches. Null means not computed yet, and each is filled at most once per
	 * factory instance, so repeated getters return the same snapshot.
	 */
	private List<Comment> newComments;
	private EnumSet<CommentType> newCommentTypes;
	private List<ReviewEvent> newReviewEvents;
	private Long reviewEventQueryTime;
	private EnumSet<EventType> newEventTypes;
	private List<Comment> newlyRedactedComments;

	protected List<Comment> getNewComments()
	{
		// On an initial load no lower bound is passed, so every comment of the review is fetched.
		// On an update only those from the client's last creation date onward are fetched.
		if (newComments == null)
		{
			newComments = review.getEngine().commentsFind(Integer.MAX_VALUE,
					review,
					null,
					isUpdate() ? getLastCommentCreationDate() : null);
		}
		return newComments;
	}

	protected void analyzeNewComments()
	{
		List<Comment> newComments = getNewComments();

		// On updates only the types present in the new comments are reported, and an empty result
		// gives an empty set.
		if (isUpdate())
		{
			// We don't care about the actual new comments, just their types
			newCommentTypes = EnumSet.noneOf(CommentType.class);

			for (Comment comment : newComments)
			{
				newCommentTypes.add(comment.getType());
			}
		}
		else
		{
			// On initial load, say that all comment types are new
			// so client can update dropdowns etc.
			newCommentTypes = EnumSet.allOf(CommentType.class);
		}
	}

	/**
	 * Get the {@link Comment#getCreationDate()} date of the most recent new comment for a changeset
	 * update. An update query looks for new comments and ReviewEvents from the given timestamps as
	 * minUpdateTimestamp, and then return the most recent objects' timestamp as the more recent
	 * timestamps they should use for their next update query.
	 * <p>
	 * Since (most) comments don't have ReviewEvents, we'll use their input creation date as the most
	 * recent timestamp (as done in the code below)
	 */
	protected abstract Date getLastCommentCreationDate();

	/**
	 * Final, so subclasses return the same date that the cached comment query used.
	 */
	protected final Date getNewLastCommentCreationDate()
	{
		List<Comment> newComments = getNewComments();

		Date newLastCommentCreationDate;
		// The last list entry is taken as the newest comment, so this depends on commentsFind
		// returning comments in creation order. On an update with nothing new, the client's
		// previous date is kept. On an initial load with no comments, null is returned.
		if (!newComments.isEmpty())
			newLastCommentCreationDate = newComments.get(newComments.size() - 1).getCreationDate();
		else if (isUpdate())
			newLastCommentCreationDate = getLastCommentCreationDate();
		else
			newLastCommentCreationDate = null;

		return newLastCommentCreationDate;
	}

	protected EnumSet<CommentType> getNewCommentTypes()
	{
		// Computed on first use from the cached comment list.
		if (newCommentTypes == null)
			analyzeNewComments();

		return newCommentTypes;
	}

	protected List<ReviewEvent> getNewReviewEvents()
	{
		if (newReviewEvents == null)
		{
			// Taken before the query runs, so the fudge clamp is measured from the moment the
			// query started rather than from when results were read.
			reviewEventQueryTime = System.currentTimeMillis();

			// Returns an Iterable
			newReviewEvents = Lists.newArrayList(review.getEngine().reviewEventFind(review, null,
					null, null,
					isUpdate() ? getLastReviewEventTimestamp() : null));
		}

		return newReviewEvents;
	}

	protected abstract Date getLastReviewEventTimestamp();

	/**
	 * May also move the timestamp back by the fudge factor, so the result can be earlier than the
	 * newest event.
	 */
	protected Date getNewLastReviewEventTimestamp()
	{
		List<ReviewEvent> newReviewEvents = getNewReviewEvents();

		Date newLastReviewEventTimestamp;
		// The last list entry is treated as the newest event, so this depends on the query
		// returning events in timestamp order.
		if (!newReviewEvents.isEmpty())
			newLastReviewEventTimestamp = newReviewEvents.get(newReviewEvents.size() - 1).getTimestamp();
		else if (isUpdate())
			newLastReviewEventTimestamp = getLastReviewEventTimestamp();
		else
			newLastReviewEventTimestamp = null;

		// Clamp only when the newest event is within the fudge window of the query start. For
		// example, with a query time of 100000 ms and a last event at 99000 ms, the gap is 1000 <
		// 3000, so 97000 is returned. The next query from 97000 then still covers the events
		// around 99000 without reusing the exact timestamp. reviewEventQueryTime is never null
		// here, because getNewReviewEvents at the top of this method sets it together with the
		// list.
		if (newLastReviewEventTimestamp != null &&
				(reviewEventQueryTime - newLastReviewEventTimestamp.getTime() < REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS))
		{
			/*
			 * We need to apply a fudge factor to the ReviewEvent timestamp returned from the server
			 * (though we should try to always use the timestamp as the minUpdateTimestamp when
			 * querying for ReviewEvents).
			 *
			 * The problem here stems from the fact that the server's ReviewEvent query filtering is
			 * ">= timestamp" and not "> timestamp". Because ReviewEvent timestamps have a
			 * coarse-grained granularity (to the second), repeated queries using a
			 * minUpdateTimestamp of the most recent ReviewEvent timestamp retrieved will always
			 * return that most recent ReviewEvent.
			 *
			 * To avoid this problem, ensure that the returned ReviewEvent timestamps are far enough
			 * in the past (we use REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS, 3 seconds) so that we can add
			 * that factor when the next query happens.
			 */
			newLastReviewEventTimestamp = new Date(reviewEventQueryTime - REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS);
		}

		return newLastReviewEventTimestamp;
	}

	protected EnumSet<EventType> getNewEventTypes()
	{
		// Computed on first use, which may trigger the review event query.
		if (newEventTypes == null)
			analyzeReviewEvents();

		return newEventTypes;
	}

	protected void analyzeReviewEvents()
	{
		if (isUpdate())
		{
			// We don't care about the actual review events, just their event types
			newEventTypes = EnumSet.noneOf(EventType.class);

			for (ReviewEvent event : getNewReviewEvents())
			{
				EventType eventType = event.getEventType();

				/*
				 * Because of our filtering of ReviewEvent query results above (ones greater than last
				 * update), the event should always be "new" to the client.
				 */
				newEventTypes.add(eventType);
			}
		}
		else
		{
			// On initial load, say that all event types are new
			// so client can update dropdowns etc.
			newEventTypes = EnumSet.allOf(EventType.class);
		}
	}

	protected List<Comment> getNewlyRedactedComments()
	{
		if (newlyRedactedComments == null)
		{
			// Sized to the event count, an upper bound, since only REDACT events add an entry.
			newlyRedactedComments = Lists.newArrayListWithExpectedSize(
					getNewReviewEvents().size());
			
			for (ReviewEvent event : getNewReviewEvents())
			{
				if (event.getEventType() == EventType.REDACT)
				{
					// ref1Id of a REDACT event is loaded as a Comment id.
					newlyRedactedComments.add(review.getEngine().loadEngineObjectById(
							Comment.class,
							event.getRef1Id()));
				}
			}
		}

		return newlyRedactedComments;
	}
}
