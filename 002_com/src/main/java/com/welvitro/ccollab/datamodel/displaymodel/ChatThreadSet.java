package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a collection of {@link ChatThread}s, providing methods needed to find the right
 * conversation for a given version and locator.
 * <p/>
 */
public final class ChatThreadSet
{
	private static final Log LOG = LogFactory.getLog( ChatThreadSet.class );

	private final Review review;
	private final LogicalFileHistory logicalFileHistory;

	/**
	 * Keyed by version id, then by locator. Id 0 holds review-level threads that have no version.
	 * Each list holds one thread rooted at a version and any promoted copies from other versions
	 * that map to the same locator.
	 */
	private final Map<Integer, Map<ILocator, List<ChatThread>>> threads = new HashMap<Integer, Map<ILocator, List<ChatThread>>>();

	ChatThreadSet( Review review, LogicalFileHistory logicalFileHistory )
	{
		this.review = review;
		this.logicalFileHistory = logicalFileHistory;
	}

	/**
	 * Get the conversation overall thread for a review.
	 *
	 * @param review The review
	 * @return the ChatThreadSet containing the conversation thread
	 */
	public static ChatThreadSet getOverallThreadForReview( Review review )
	{
		ChatThreadSetFactory factory = new ChatThreadSetFactory( review );
		return factory.getReviewThread();
	}

	/**
	 * Get all conversation threads for a review.
	 *
	 * @param review The review
	 * @return the ChatThreadSet containing all conversation threads
	 */
	public static ChatThreadSet getAllThreadsForReview( Review review )
	{
		ChatThreadSetFactory factory = new ChatThreadSetFactory( review );
		return factory.getAllThreads();
	}

	/**
	 * Get the LogicalFileHistory for this chat thread set.
	 *
	 * @return the LogicalFileHistory
	 */
	public LogicalFileHistory getLogicalFileHistory()
	{
		return logicalFileHistory;
	}

	public List<ChatThread> getAllThreads( boolean collapse )
	{
		ArrayList<ChatThread> result = new ArrayList<ChatThread>();
		// Threads come out in hash order, not in version or locator order.
		for( Map<ILocator, List<ChatThread>> threadsForVersion : threads.values() )
		{
			for( List<ChatThread> threadsForLine : threadsForVersion.values() )
			{
				if( collapse )
				{
					// Each locator's list is reduced to one thread, so each position appears once.
					result.add( ChatThread.collapse( threadsForLine ) );
				}
				else
				{
					result.addAll( threadsForLine );
				}
			}
		}
		return result;
	}

	/**
	 * Get all threads for a version (excluding the document annotation).
	 *
	 * @param version the version
	 * @return List of threads
	 */
	public List<ChatThread> getThreadsForVersion( Version version )
	{
		return getThreadsForVersionId( version.getId() );
	}

	/**
	 * Get all threads for a version (excluding the document annotation).
	 *
	 * @param logicalVersion the version
	 * @return List of threads
	 */
	public List<ChatThread> getThreadsForVersion( LogicalVersion logicalVersion )
	{
		return getThreadsForVersionId( logicalVersion.getId() );
	}

	/**
	 * Get all threads for a version (excluding the document annotation).
	 *
	 * @param versionId the internal id of the version
	 * @return List of threads
	 */
	private List<ChatThread> getThreadsForVersionId( Integer versionId )
	{
		Map<ILocator, List<ChatThread>> threadMap = threads.get( versionId );
		if( threadMap == null )
		{
			return Collections.emptyList();
		}

		List<ILocator> locators = getNonAnnotationLocatorsForVersionId( versionId );
		ArrayList<ChatThread> result = new ArrayList<ChatThread>( locators.size() );
		for( ILocator locator : locators )
		{
			// get never returns null here, because every locator came from this map's own key set.
			result.addAll( threadMap.get( locator ) );
		}
		return result;
	}

	/**
	 * Get the document annotation thread for a version.
	 *
	 * @param version the version
	 * @return the collapsed annotation thread, or null if the version is unknown
	 */
	public ChatThread getAnnotationForVersion( Version version )
	{
		return getAnnotationForVersionId( version.getId() );
	}

	/**
	 * Get the document annotation thread for a version.
	 *
	 * @param logicalVersion the version
	 * @return the collapsed annotation thread, or null if the version is unknown
	 */
	public ChatThread getAnnotationForVersion( LogicalVersion logicalVersion )
	{
		return getAnnotationForVersionId( logicalVersion.getId() );
	}

	/**
	 * Get the document annotation thread for a version.
	 *
	 * @param versionId the internal id of the version
	 * @return the collapsed annotation thread, or null if the version is unknown
	 */
	private ChatThread getAnnotationForVersionId( Integer versionId )
	{
		Map<ILocator, List<ChatThread>> threadMap = threads.get( versionId );
		if( threadMap == null )
		{
			return null;
		}

		return ChatThread.collapse( threadMap.get( AnnotationLocator.INSTANCE ) );
	}

	/**
	 * Get all locators for a version, excluding the document annotation.
	 *
	 * @param version the version
	 * @return a list of @code{ILocator}s.
	 */
	public List<ILocator> getLocatorsForVersion( Version version )
	{
		return getNonAnnotationLocatorsForVersionId( version.getId() );
	}

	/**
	 * Get all locators for a version, excluding the document annotation.
	 *
	 * @param logicalVersion the version
	 * @return a list of @code{ILocator}s.
	 */
	public List<ILocator> getLocatorsForVersion( LogicalVersion logicalVersion )
	{
		return getNonAnnotationLocatorsForVersionId( logicalVersion.getId() );
	}

	/**
	 * Get all locators for a version, excluding the document annotation.
	 *
	 * @param versionId the internal id of the version
	 * @return a list of @code{ILocator}s.
	 */
	private List<ILocator> getNonAnnotationLocatorsForVersionId( Integer versionId )
	{
		Map<ILocator, List<ChatThread>> threadMap = threads.get( versionId );

		if( threadMap == null )
		{
			return Collections.emptyList();
		}

		// sort
		ArrayList<ILocator> locators = new ArrayList<ILocator>( threadMap.keySet() );

		if( !SmartBearUtils.isEmpty( locators ) )
		{
			Collections.sort( locators );

			// remove AnnotationLocator from beginning of list, if present
			//noinspection ObjectEquality
			while( !SmartBearUtils.isEmpty( locators ) && locators.get( 0 ) == AnnotationLocator.INSTANCE )
			{
				locators.remove( 0 );
			}
		}

		return locators;
	}

	/**
	 * Returns the threads for the given Version and Locator.
	 * Depending on the ILocator implementation the result may contain several threads, or only a single thread.
	 *
	 * @param version the version. If null, the review-level threads are used
	 * @param locator the locator; must not be null
	 * @return a list of @code{ChatThread}s, or null if the version is unknown.
	 * @throws IllegalArgumentException if locator is null
	 */
	public List<ChatThread> getThreads( Version version, ILocator locator )
	{
		if( locator == null )
		{
			throw new IllegalArgumentException( "Locator may not be null." );
		}
		// A null version selects the review-level threads stored under id 0.
		return getThreadsForVersionIdLocator( version == null ? 0 : version.getId(), locator );
	}

	/**
	 * Returns the threads for the given Version and Locator.
	 * Depending on the ILocator implementation the result may contain several threads, or only a single thread.
	 *
	 * @param logicalVersion the version. If null, the review-level threads are used
	 * @param locator the locator; must not be null
	 * @return a list of @code{ChatThread}s, or null if the version is unknown.
	 * @throws IllegalArgumentException if locator is null
	 */
	public List<ChatThread> getThreads( LogicalVersion logicalVersion, ILocator locator )
	{
		if( locator == null )
		{
			throw new IllegalArgumentException( "Locator may not be null." );
		}
		return getThreadsForVersionIdLocator( logicalVersion == null ? 0 : logicalVersion.getId(), locator );
	}

	/**
	 * Returns the threads for the given Version and Locator.
	 * Depending on the ILocator implementation the result may contain several threads, or only a single thread.
	 *
	 * @param versionId the internal id of the version
	 * @param locator   the locator. If null, the overall thread is returned!
	 * @return a list of @code{ChatThread}s, or null if the version is unknown.
	 */
	private List<ChatThread> getThreadsForVersionIdLocator( Integer versionId, ILocator locator )
	{
		Map<ILocator, List<ChatThread>> threadsForVersion = threads.get( versionId );

		if( threadsForVersion == null )
		{
			// null means the version is not in this set, while an empty list means a known version
			// with no threads at that locator.
			return null;
		}

		// Only reached from private callers. The public getThreads overloads reject a null locator
		// first.
		if( locator == null )
		{
			locator = OverallLocator.INSTANCE;
		}

		List<ChatThread> threadsForLine = threadsForVersion.get( locator );
		if( threadsForLine == null )
		{
			return Collections.emptyList();
		}
		// A read-only view. Later additions to the underlying list are still visible through it.
		return Collections.unmodifiableList( threadsForLine );
	}

	/**
	 * Find the latest ChatThread for the given version locatable engine object.
	 *
	 * @param versionLocatable the object to look for
	 * @return the latest ChatThread, or null, if no ChatThread was found
	 */
	public ChatThread getLatestConversation( VersionLocatableEngineObjectBase<?,?> versionLocatable )
	{
		ChatThread convo = getConversation( versionLocatable );
		if (convo == null)
		{
			return null;
		}

		// Get latest conversation.
		Integer maxVersionId = Collections.max( convo.relatedThreads.keySet() );
		return convo.relatedThreads.get( maxVersionId );
	}

	/**
	 * Find a ChatThread associated with the given version locatable engine object.
	 * <p/>
	 * The result can be null if either
	 * <ul>
	 * <li>the review of the given object is not the review of this set</li>
	 * <li>the version, locator or position of the given object does not point to a valid chat thread</li>
	 * <li>object is null</li>
	 * </ul>
	 *
	 * @param versionLocatable the object to look for
	 * @return the ChatThread to which a given object is associated, or null, if no ChatThread was found
	 */
	public ChatThread getConversation( VersionLocatableEngineObjectBase<?,?> versionLocatable )
	{
		// Objects from another review, and null, are never matched.
		if( versionLocatable == null || !review.equals( versionLocatable.getReview() ) )
		{
			return null;
		}

		// Find version and locator in this ChatThreadSet
		List<ChatThread> convos = getThreads( versionLocatable.getVersion(), versionLocatable.getLocator() );
		if( convos == null )
		{
			return null;
		}

		// If there's just one conversation at that position then that is the proper one
		if( convos.size() == 1 )
		{
			return convos.get( 0 );
		}

		// Otherwise, see which of the ChatThreads contain the comment or defect we're looking for
		for( ChatThread convo : convos )
		{
			if( versionLocatable instanceof Defect )
			{
				if( convo.hasDefect( (Defect) versionLocatable ) )
				{
					return convo;
				}
			}
			else if( versionLocatable instanceof Comment )
			{
				Comment comment = (Comment) versionLocatable;

				// binarySearch only gives a correct answer if getComments() is sorted by the
				// Comments' natural ordering. A result of 0 or more means the comment is in this
				// thread.
				if( Ordering.natural().binarySearch( convo.getComments(), comment ) >= 0 )
				{
					return convo;
				}
			}
			else
			{
				// Other object types only fail here when more than one thread shares the position.
				throw new RuntimeException( "Unexpected object type - not a Comment or a Defect: " + versionLocatable.getClass() );
			}
		}
		return null;
	}

	public ChatThread getReviewOverallConversation()
	{
		if( threads.containsKey( 0 ) )
		{
			Collection<List<ChatThread>> overallThreads = threads.get( 0 ).values();
			if( !SmartBearUtils.isEmpty( overallThreads ) )
			{
				// Takes the first locator list in hash order and returns its first thread.
				List<ChatThread> threads = new ArrayList<List<ChatThread>>( overallThreads ).get( 0 );
				if( !SmartBearUtils.isEmpty( threads ) )
				{
					return threads.get( 0 );
				}
			}
		}

		return null;
	}

	/**
	 * Check if this review contains conversation threads that are new (as far as the current user
	 * is concerned).
	 *
	 * @param user The current user
	 * @return <code>true</code> if one or more conversations are unread
	 */
	public boolean hasNewConversations( User user )
	{
		HashSet<ChatThread> alreadyVisitedThreads = new HashSet<ChatThread>();
		for( Map<ILocator, List<ChatThread>> chatThreadsForVersion : threads.values() )
		{
			for( List<ChatThread> chatThreadsForLine : chatThreadsForVersion.values() )
			{
				for( ChatThread thread : chatThreadsForLine )
				{
					if( alreadyVisitedThreads.contains( thread ) )
					{
						continue;
					}

					if( thread.isUnread( user ) )
					{
						return true;
					}

					// Promoted threads are all thread objects for a given (logical) context
					alreadyVisitedThreads.addAll( thread.relatedThreads.values() );
				}
			}
		}
		return false;
	}


	public static class ChatThreadSetFactory
	{
		private Review review;

		private LineLocatorPromoter lineLocatorPromoter;
		private CoordinateLocatorPromoter coordinateLocatorPromoter;
		private CellLocatorPromoter cellLocatorPromoter;

		public ChatThreadSetFactory( Review review )
		{
			this.review = review;
		}

		ChatThreadSet getAllThreads()
		{
			// A whole-review set spans many histories, so its logical file history is null.
			ChatThreadSet result = new ChatThreadSet( review, null );
			for( LogicalChangelist changelist : review.getCanonicalLogicalChangelists() )
			{
				for( LogicalFileHistory history : changelist.getFileHistories() )
				{
					addThreadsForHistory( result, history );
				}
			}

			// The review-level threads are added after all file histories, under id 0.
			addReviewThread( result );
			return result;
		}

		ChatThreadSet getReviewThread()
		{
			ChatThreadSet result = new ChatThreadSet( review, null );
			addReviewThread( result );
			return result;
		}

		public ChatThreadSet getThreadSet( LogicalFileHistory canonicalHistory )
		{
			ChatThreadSet result = new ChatThreadSet( review, canonicalHistory );
			addThreadsForHistory( result, canonicalHistory );
			return result;
		}

		/**
		 * Find or create all ChatThreads for all versions and locators in a LogicalFileHistory,
		 * and put them into a ChatThreadSet.
		 * <p/>
		 * Related versions (e.g. previous/next versions of a comment line) are also added.
		 * Ensure that all conversation Ids are properly set on all comments and all defects.
		 */
		private void addThreadsForHistory( ChatThreadSet threadSet, LogicalFileHistory canonicalHistory )
		{
			// Load all Comments and Defects for this LogicalFileHistory from the Review into the ChatThreadSet
			Collection<Version> realVersions = canonicalHistory.getRealVersions();
			Set<Integer> versionIds = getIds( realVersions );

			List<? extends Comment> comments = review.getCommentsForVersions( versionIds );
			List<? extends Defect> defects = review.getDefectsForVersions( versionIds );

			// initialize empty chat threads for all logical versions
			for( LogicalVersion lv : canonicalHistory.forwardOrder( canonicalHistory.getBase() ) )
			{
				// Every logical version gets an empty map before promotion, because
				// findOrCreateThreadList can add to a version's map but cannot create it.
				threadSet.threads.put( lv.getId(), new HashMap<ILocator, List<ChatThread>>() );
			}

			promoteComments( threadSet, canonicalHistory, comments );
			promoteDefects( threadSet, canonicalHistory, defects );
		}

		private void addReviewThread( ChatThreadSet threadSet )
		{
			List<? extends Comment> comments = review.getCommentsForVersions( SET_OF_INTEGER_ZERO );
			List<? extends Defect> defects = review.getDefectsForVersions( SET_OF_INTEGER_ZERO );

			// Id 0 needs its map before promotion for the same reason as the per-version maps.
			threadSet.threads.put( 0, new HashMap<ILocator, List<ChatThread>>() );
			promoteComments( threadSet, null, comments );
			promoteDefects( threadSet, null, defects );
		}

		private void promoteComments( ChatThreadSet threadSet, LogicalFileHistory canonicalHistory, List<? extends Comment> comments )
		{
			for( Comment comment : comments )
			{
				ChatThread thread = getThreadForVersionLocatableObject( threadSet, canonicalHistory, comment );
				if( thread != null )
				{
					thread.addComment( comment );
					setConversationIfNotSet( thread, comment );
				}
			}
		}

		private void promoteDefects( ChatThreadSet threadSet, LogicalFileHistory canonicalHistory, List<? extends Defect> defects )
		{
			for( Defect defect : defects )
			{
				ChatThread thread = getThreadForVersionLocatableObject( threadSet, canonicalHistory, defect );
				if( thread != null )
				{
					thread.addDefect( defect );
					setConversationIfNotSet( thread, defect );
				}
			}
		}

		private void setConversationIfNotSet( ChatThread thread, VersionLocatableEngineObjectBase<?, ?> obj )
		{
			// Lookup, creation and saving of conversations are serialized on the shared Review
			// object. Two callers then cannot each create a conversation for the same thread.
			synchronized( review )
			{
				// An id above 0 means the object already has a conversation. It is loaded only if
				// the thread has none yet, so the first object seen decides the thread's
				// conversation.
				if( obj.getConversationId() > 0 )
				{
					if( thread.getConversation() == null )
					{
						Conversation c = obj.getEngine().loadEngineObjectById( Conversation.class, obj.getConversationId() );
						thread.setConversation( c );
					}
				}
				else
				{
					// The object has no conversation yet. It takes the thread's conversation,
					// found or created at the thread's origin, and the new id is saved.
					Conversation c = thread.getConversation();
					if( c == null )
					{
						c = obj.getEngine().conversationFindOrCreate( review, thread.getOriginVersion(), thread.getOriginLocation() );
						thread.setConversation( c );
					}
					obj.setConversationId( c.getId() );
					obj.save();
				}
			}
		}

		/**
		 * Find the thread to use for the given object
		 */
		private ChatThread getThreadForVersionLocatableObject( ChatThreadSet threadSet, LogicalFileHistory canonicalHistory, VersionLocatableEngineObjectBase<?, ?> obj )
		{
			ILocator locator = obj.getLocator();
			// Objects without a version belong to the review-level threads under id 0.
			Integer versionId = obj.getVersion() == null ? 0 : obj.getVersion().getId();

			List<ChatThread> threadListForLine = findOrCreateThreadList( threadSet.threads, versionId, locator );
			ChatThread thread;

			// No thread exists at this version and locator yet. A new thread is rooted here and
			// copied to every other version of the history.
			if( threadListForLine.isEmpty() )
			{
				LogicalVersion logicalVersion;
				if( canonicalHistory == null )
				{
					logicalVersion = null;
				}
				else
				{
					logicalVersion = canonicalHistory.getLogicalVersion( obj.getVersion() );
				}

				thread = ChatThread.create( review, logicalVersion, locator );

				// The rooted thread is added before promotion, which only fills the lists of other
				// versions.
				threadListForLine.add( thread );

				try
				{
					promoteToOtherVersions( thread, logicalVersion, locator, threadSet );
				}
				catch( IOException ioe )
				{
					LOG.error( "Could not access content for comment promotion: ", ioe );
					// On a read failure the caller gets null and skips the comment or defect.
					return null;
				}
			}
			else if( threadListForLine.size() == 1 )
			{
				// A single thread, rooted or promoted from another version, receives the object.
				thread = threadListForLine.get( 0 );
			}
			else
			{
				// find the right version
				ChatThread rootedChatThread = null;

				// With several threads at one locator, the object joins the one rooted at its own
				// logical version. If none is, a new rooted thread is created and promoted.
				LogicalVersion logicalVersion = canonicalHistory.getLogicalVersion( obj.getVersion() );
				for( ChatThread chatThread : threadListForLine )
				{
					if( chatThread.logicalVersion.equals( logicalVersion ) )
					{
						rootedChatThread = chatThread;
						break;
					}
				}

				if( rootedChatThread == null )
				{
					rootedChatThread = ChatThread.create( review, logicalVersion, locator );
					threadListForLine.add( rootedChatThread );

					try
					{
						promoteToOtherVersions( rootedChatThread, logicalVersion, locator, threadSet );
					}
					catch( IOException ioe )
					{
						LOG.error( "Could not access content for comment promotion: ", ioe );
						return null;
					}
				}

				thread = rootedChatThread;
			}

			return thread;
		}

		private void promoteToOtherVersions( ChatThread thread, LogicalVersion logicalVersion, ILocator locator, ChatThreadSet threadSet ) throws IOException
		{
			// Review-level threads have no logical version and are never promoted.
			if( logicalVersion == null )
			{
				return;
			}

			LogicalFileHistory canonicalHistory = logicalVersion.getHistory();

			if( locator.getType() == LocatorType.LINE )
			{
				if( lineLocatorPromoter == null )
				{
					lineLocatorPromoter = new LineLocatorPromoter();
				}

				// Line diffs are preloaded once, before the locator is mapped into each other
				// version.
				lineLocatorPromoter.preloadDiffs( logicalVersion );
			}

			// Walks older versions, starting from the nearest one, and adds a promoted copy at the
			// locator mapped into each.
			for( LogicalVersion older : canonicalHistory.reverseOrder( canonicalHistory.getPrevious( logicalVersion ) ) )
			{
				ILocator mappedLocator = mapLocator( locator, logicalVersion, older );
				List<ChatThread> threadListForLine = findOrCreateThreadList( threadSet.threads, older.getId(), mappedLocator );

				threadListForLine.add( ChatThread.createPromoted( thread, older, mappedLocator ) );
			}

			// Walks newer versions, starting from the next one, in the same way.
			for( LogicalVersion newer : canonicalHistory.forwardOrder( canonicalHistory.getNext( logicalVersion ) ) )
			{
				ILocator mappedLocator = mapLocator( locator, logicalVersion, newer );
				List<ChatThread> threadListForLine = findOrCreateThreadList( threadSet.threads, newer.getId(), mappedLocator );

				threadListForLine.add( ChatThread.createPromoted( thread, newer, mappedLocator ) );
			}

		}

		public ILocator mapLocator( final ILocator locator, final LogicalVersion fromVersion, final LogicalVersion toVersion ) throws IOException
		{
			// Visitor methods cannot throw the checked IOException. The exception is stored here
			// and rethrown once accept returns.
			final ClosureReturn<IOException> ioeReturn = ClosureReturn.create( null );
			ILocator promotedLocator = locator.accept( new ILocator.ILocatorVisitor<ILocator>()
			{
				public ILocator visit( CellLocator locator )
				{
					if( cellLocatorPromoter == null )
					{
						cellLocatorPromoter = new CellLocatorPromoter();
					}
					try
					{
						// Cell locators are promoted between real versions. Coordinate and line
						// locators use logical versions.
						return cellLocatorPromoter.promote( fromVersion.getRealVersion(), toVersion.getRealVersion(), locator );
					}
					catch( IOException e )
					{
						ioeReturn.set( e );
						return null;
					}
				}

				public ILocator visit( CoordinateLocator locator )
				{
					if( coordinateLocatorPromoter == null )
					{
						coordinateLocatorPromoter = new CoordinateLocatorPromoter();
					}
					try
					{
						return coordinateLocatorPromoter.promote( fromVersion, toVersion, locator );
					}
					catch( IOException e )
					{
						ioeReturn.set( e );
						return null;
					}
				}

				public ILocator visit( LineLocator locator )
				{
					if( lineLocatorPromoter == null )
					{
						lineLocatorPromoter = new LineLocatorPromoter();
					}
					try
					{
						return lineLocatorPromoter.promote( fromVersion, toVersion, locator );
					}
					catch( IOException e )
					{
						ioeReturn.set( e );
						return null;
					}
				}

				// These locator kinds do not depend on file content and map to themselves in every
				// version.
				public ILocator visit( DeletedLocator locator )
				{
					return locator;
				}

				public ILocator visit( OverallLocator locator )
				{
					return locator;
				}

				public ILocator visit( AnnotationLocator locator )
				{
					return locator;
				}

				public ILocator visit( LabelLocator locator )
				{
					return locator;
				}
			} );

			IOException exception = ioeReturn.get();
			if( exception != null )
			{
				throw exception;
			}
			return promotedLocator;
		}

		private List<ChatThread> findOrCreateThreadList( Map<Integer, Map<ILocator, List<ChatThread>>> threads, Integer versionId, ILocator locator )
		{
			List<ChatThread> result = null;

			Map<ILocator, List<ChatThread>> chatThreadsForVersion = threads.get( versionId );
			if( chatThreadsForVersion != null )
			{
				result = chatThreadsForVersion.get( locator );
			}

			if( result == null )
			{
				result = new ArrayList<ChatThread>();
				// chatThreadsForVersion is null when no map was put for versionId, and this put
				// then throws NullPointerException. Callers must create the version map first.
				chatThreadsForVersion.put( locator, result );
			}

			return result;
		}


		private static Set<Integer> getIds( Collection<Version> objs )
		{
			if( objs == null )
			{
				return null;
			}

			if( objs.size() == 0 )
			{
				return Collections.emptySet();
			}

			if( objs.size() == 1 )
			{
				// One version gives an immutable singleton set.
				return Collections.singleton( SmartBearUtils.getFirstObject( objs ).getId() );
			}

			// Sized at twice the count so the set does not grow while being filled.
			HashSet<Integer> result = new HashSet<Integer>( objs.size() * 2 );
			for( Version obj : objs )
			{
				result.add( obj.getId() );
			}
			return result;
		}
	}

	/**
	 * Version id 0 selects review-level comments and defects.
	 */
	private static final Set<Integer> SET_OF_INTEGER_ZERO = Collections.singleton( 0 );
}
