/*
 * Represents a discussion thread on the client: comments and defects held in maps, per-version
 * locators, and the user's thread state. updateFrom merges a fresher copy into this one, hands map
 * merging to DmUtils, and returns deferred IUpdate callbacks that notify IConversationListener
 * objects only when run. initBackReferences must follow construction or deserialization so this
 * conversation and each child comment and defect share one conversation provider; copy and the add
 * handlers in updateFrom repeat that step for what they create. The static update and updateMoved
 * helpers merge whole lists of conversations, the latter swapping out ones that changed under the
 * same first comment or defect.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

@Convertible
public class DMConversation extends AbstractDMConversation implements IConversation, IUpdateable<DMConversation>, IsSerializable
{
	/**
	 * Excluded from GWT serialization, so copies and deserialized instances start without
	 * listeners.
	 */
	@GwtTransient
	private final ListenerList<IConversationListener> listeners = new ListenerList<IConversationListener>();

	// Set through initBackReferences, not serialized
	@GwtTransient
	private AbstractDMConversationProvider conversationProvider;

	@Convert
	protected HashMap<Integer, DMComment> comments;
	@Convert
	protected HashMap<Integer, DMDefect> defects;
	@Convert
	private HashMap<Integer, ILocator> locators;

	@Convert
	private String originVersionContentMd5 = null;

	@Convert
	private UserThreadState userThreadState;
	@Convert
	private String whyNotAllowedToAccept = null;

	@Convert(since = 8502)
	private Integer conversationId = null;

	@SuppressWarnings("unused")
	// For serialization
	protected DMConversation()
	{
	}

	public DMConversation(InitData superInitData, HashMap<Integer, DMComment> comments, HashMap<Integer, DMDefect> defects, HashMap<Integer, ILocator> locators, String originVersionContentMd5,
			UserThreadState userThreadState, String whyNotAllowedToAccept, Integer conversationId)
	{
		super(superInitData);

		this.comments = comments;
		this.defects = defects;
		this.locators = locators;
		this.originVersionContentMd5 = originVersionContentMd5;
		this.userThreadState = userThreadState;
		this.whyNotAllowedToAccept = whyNotAllowedToAccept;
		this.conversationId = conversationId;
	}

	/**
	 * Sets the provider here and on every comment and defect present now; null maps are skipped
	 * rather than raising an exception. Children added later get the provider through the add
	 * handlers in updateFrom.
	 */
	void initBackReferences(AbstractDMConversationProvider conversationProvider)
	{
		this.conversationProvider = conversationProvider;

		if(comments != null)
		{
			for( DMComment comment : comments.values() )
			{
				comment.initBackReferences(this.conversationProvider);
			}
		}
		if(defects != null)
		{
			for( DMDefect defect : defects.values() )
			{
				defect.initBackReferences(this.conversationProvider);
			}
		}
	}

	/**
	 * The returned list keeps a fixed order: thread state, accept reason, comment additions, read
	 * change, then defect additions and deletions. A null comments, defects or locators map in
	 * other leaves that part untouched.
	 */
	@Override
	public ArrayList<IUpdate> updateFrom(final DMConversation other)
	{
		final ArrayList<IUpdate> updates = Lists.newArrayList();

		if(!Objects.equal(other.userThreadState, userThreadState))
		{
			userThreadState = other.userThreadState;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( IConversationListener listener : listeners.getListeners() )
						listener.userThreadStateChanged(DMConversation.this, userThreadState);
				}
			});
		}

		if(!Objects.equal(other.whyNotAllowedToAccept, whyNotAllowedToAccept))
		{
			whyNotAllowedToAccept = other.whyNotAllowedToAccept;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( IConversationListener listener : listeners.getListeners() )
						listener.whyNotAllowedToAcceptChanged(DMConversation.this, whyNotAllowedToAccept);
				}
			});
		}

		if(other.comments != null)
		{
			// Read state is sampled before and after the merge because it depends on the newest
			// comment. For example, an unread comment arriving after a read one flips it from true
			// to false and adds an isReadChanged update.
			final boolean wasRead = isRead();

			// No remove handler is passed for comments, unlike defects below.
			updates.addAll(DmUtils.update(comments, other.comments, new Function<ArrayList<DMComment>, IUpdate>()
			{
				@Override
				public IUpdate apply(final ArrayList<DMComment> newComments)
				{
					// initialize the new ones with our ConversationProvider
					for( DMComment comment : newComments )
					{
						comment.initBackReferences(conversationProvider);
					}

					return new IUpdate()
					{
						@Override
						public void run()
						{
							for( IConversationListener listener : listeners.getListeners() )
								listener.commentsAdded(DMConversation.this, newComments);
						}
					};
				}
			}, null));
			final boolean isRead = isRead();
			if(wasRead != isRead)
			{
				updates.add(new IUpdate()
				{
					@Override
					public void run()
					{
						for( IConversationListener listener : listeners.getListeners() )
							listener.isReadChanged(DMConversation.this, isRead);
					}
				});
			}
		}

		if(other.defects != null)
		{
			// Defects get both an add handler and a delete handler, so removals are reported too.
			updates.addAll(DmUtils.update(defects, other.defects, new Function<ArrayList<DMDefect>, IUpdate>()
			{
				@Override
				public IUpdate apply(final ArrayList<DMDefect> newDefects)
				{
					// initialize the new ones with our ConversationProvider
					for( DMDefect defect : newDefects )
					{
						defect.initBackReferences(conversationProvider);
					}

					return new IUpdate()
					{
						@Override
						public void run()
						{
							for( IConversationListener listener : listeners.getListeners() )
								listener.defectsAdded(DMConversation.this, newDefects);
						}
					};
				}
			}, new Function<ArrayList<DMDefect>, IUpdate>()
			{
				@Override
				public IUpdate apply(final ArrayList<DMDefect> deletedDefects)
				{
					return new IUpdate()
					{
						@Override
						public void run()
						{
							for( IConversationListener listener : listeners.getListeners() )
								listener.defectsDeleted(DMConversation.this, deletedDefects);
						}
					};
				}
			}));
		}

		if(other.locators != null)
		{
			// Locators are merged without handlers, so locator changes produce no update and no
			// listener call.
			DmUtils.updateImmutable(locators, other.locators, null, null);
		}

		return updates;
	}

	@Override
	public DMConversation copy()
	{
		// Comment and defect maps go through DmUtils.copy, while the locator map is a new HashMap
		// holding the same ILocator references.
		HashMap<Integer, DMComment> comments = DmUtils.copy(this.comments);
		HashMap<Integer, DMDefect> defects = DmUtils.copy(this.defects);
		HashMap<Integer, ILocator> locators = Maps.newHashMap(this.locators);

		final DMConversation newConversation = new DMConversation(getInitData(), comments, defects, locators, originVersionContentMd5, userThreadState, whyNotAllowedToAccept, conversationId);
		newConversation.initBackReferences(this.conversationProvider);
		return newConversation;
	}

	@Override
	public IConversationProvider getConversationProvider()
	{
		return conversationProvider;
	}

	@Override
	public Integer getId()
	{
		// The id is derived, not stored: the id of the earliest-created comment, else of the
		// earliest-created defect, else null.
		Integer result = null;

		ArrayList<DMComment> comments = getComments();
		ArrayList<DMDefect> defects = getDefects();

		if(comments != null && !comments.isEmpty() && comments.get(0) != null)
		{
			result = comments.get(0).getId();
		}
		else if(defects != null && !defects.isEmpty() && defects.get(0) != null)
		{
			result = defects.get(0).getId();
		}

		return result;
	}

	@Override
	public Integer getConversationId()
	{
		return conversationId;
	}

	@Override
	public ArrayList<DMComment> getComments()
	{
		// Builds a new list on each call, sorted by creation date ascending. Every comment needs a
		// non-null creation date or the comparator throws NullPointerException. Changing the list
		// does not change the map.
		final ArrayList<DMComment> sortedComments = new ArrayList<DMComment>(comments.values());

		Collections.sort(sortedComments, new Comparator<DMComment>()
		{
			@Override
			public int compare(DMComment o1, DMComment o2)
			{
				Date date1 = o1.getCreationDate();
				Date date2 = o2.getCreationDate();
				return date1.compareTo(date2);
			}
		});

		return sortedComments;
	}

	@Override
	public ArrayList<DMDefect> getDefects()
	{
		// Same ordering and null-date rule as getComments.
		final ArrayList<DMDefect> sortedDefects = new ArrayList<DMDefect>(defects.values());

		Collections.sort(sortedDefects, new Comparator<DMDefect>()
		{
			@Override
			public int compare(DMDefect o1, DMDefect o2)
			{
				Date date1 = o1.getCreationDate();
				Date date2 = o2.getCreationDate();
				return date1.compareTo(date2);
			}
		});

		return sortedDefects;
	}

	@Override
	public ILocator getLocator(IVersion version)
	{
		return getLocator(version.getId());
	}

	@Override
	public ILocator getLocator(int versionId)
	{
		// A conversation with the overall origin locator reports OverallLocator for every version
		// id. Otherwise the per-version map is consulted, and a version with no entry gives null.
		if(OverallLocator.INSTANCE.equals(getOriginLocator()))
		{
			return OverallLocator.INSTANCE;
		}

		return locators.get(versionId);
	}

	public HashMap<Integer, ILocator> getLocators()
	{
		// Returns the live map, not a copy, so callers that change it change this conversation.
		return locators;
	}

	@Override
	public String getOriginVersionContentMD5()
	{
		return originVersionContentMd5;
	}

	@Override
	public UserThreadState getUserThreadState()
	{
		return userThreadState;
	}

	@Override
	public String getWhyNotAllowedToAccept()
	{
		return whyNotAllowedToAccept;
	}

	@Override
	public boolean isRead()
	{
		// With no comments the conversation counts as read. Otherwise only the latest-created
		// comment decides, e.g. comments at 10:00 read and 10:05 unread give false.
		if(comments.isEmpty())
		{
			return true;
		}
		else
		{
			ArrayList<DMComment> commentsList = getComments();
			return commentsList.get(commentsList.size() - 1).isRead();
		}
	}

	@Override
	public void addConversationListener(IConversationListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeConversationListener(IConversationListener listener)
	{
		listeners.remove(listener);
	}

	static ArrayList<IUpdate> update(ArrayList<DMConversation> convos, ArrayList<DMConversation> otherConvos, Function<ArrayList<DMConversation>, IUpdate> addHandler)
	{
		// Delegates to DmUtils.updateIndelible with COMPARATOR and passes no remove handler.
		return DmUtils.updateIndelible(convos, otherConvos, addHandler, COMPARATOR);
	}

	/**
	 * Updates when conversations can 'move'. 'Move' means comment or defect moved to different version.
	 */
	static ArrayList<IUpdate> updateMoved(ArrayList<DMConversation> convos, ArrayList<DMConversation> otherConvos, Function<ArrayList<DMConversation>, IUpdate> addHandler,
			Function<ArrayList<DMConversation>, IUpdate> removeHandler)
	{
		// Only conversations with a COORDINATE origin locator take part. Each is keyed by the id
		// of its earliest comment, or of its earliest defect when it has no comments. Separate
		// maps stop a comment id from matching a defect with the same number, and a conversation
		// with neither is not indexed.
		ArrayList<IUpdate> updates = new ArrayList<IUpdate>();

		// convos by id
		HashMap<Integer, DMConversation> convosByComment = new HashMap<Integer, DMConversation>();
		HashMap<Integer, DMConversation> convosByDefect = new HashMap<Integer, DMConversation>();

		for( DMConversation convo : convos )
		{
			if(!LocatorType.COORDINATE.equals(convo.getOriginLocator().getType()))
				continue;

			if(!convo.getComments().isEmpty())
			{
				convosByComment.put(convo.getComments().get(0).getId(), convo);
			}
			else if(!convo.getDefects().isEmpty())
			{
				convosByDefect.put(convo.getDefects().get(0).getId(), convo);
			}
		}

		// convos that need to be replaced
		ArrayList<DMConversation> oldConvos = new ArrayList<DMConversation>();
		ArrayList<DMConversation> newConvos = new ArrayList<DMConversation>();

		// An incoming conversation that matches no key is ignored here, not added. For example,
		// existing A and incoming B both keyed by comment 7, with B not equal to A, put A in
		// oldConvos and B in newConvos.
		for( DMConversation newConvo : otherConvos )
		{
			if(!LocatorType.COORDINATE.equals(newConvo.getOriginLocator().getType()))
				continue;

			DMConversation oldConvo = null;
			if(!newConvo.getComments().isEmpty())
			{
				final DMComment comment = newConvo.getComments().get(0);
				oldConvo = convosByComment.get(comment.getId());
			}
			else if(!newConvo.getDefects().isEmpty())
			{
				final DMDefect defect = newConvo.getDefects().get(0);
				oldConvo = convosByDefect.get(defect.getId());
			}

			// Matches that are equal stay in place, so unchanged conversations produce no update.
			if(oldConvo != null && !newConvo.equals(oldConvo))
			{
				oldConvos.add(oldConvo);
				newConvos.add(newConvo);
			}
		}

		// removal
		if(!oldConvos.isEmpty())
		{
			// Removal runs before addition, and each handler is called once with the whole batch,
			// giving at most one removal update followed by one addition update. removeAll matches
			// by equals.
			convos.removeAll(oldConvos);

			updates.add(removeHandler.apply(oldConvos));
		}
		// addition
		if(!newConvos.isEmpty())
		{
			convos.addAll(newConvos);
			updates.add(addHandler.apply(newConvos));
		}

		return updates;
	}

	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("comments", comments);
		builder.append("defects", defects);
		builder.append("locators", locators);
		builder.append("originVersionContentMd5", originVersionContentMd5);
		builder.append("userThreadState", userThreadState);
		builder.append("whyNotAllowedToAccept", whyNotAllowedToAccept);
		builder.append("conversationId", conversationId);
		return builder.toString();
	}

	@Override
	public int compareTo(IConversation other)
	{
		// Orders by origin version id with null ids first, then by the origin locator's own
		// ordering; comments and defects play no part.
		return ComparisonChain.start()
				.compare(getOriginVersionId(), other.getOriginVersionId(), Ordering.<Integer> natural().nullsFirst())
				.compare(getOriginLocator(), other.getOriginLocator())
				.result();
	}

}
