package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationListener;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class represent conversation thread
 */
@Convertible
class DMConversation extends AbstractDMConversation implements IConversation, IUpdateable<DMConversation> {
	@SuppressWarnings("unused")
    private static final Log LOG = LogFactory.getLog(DMConversation.class);

	@NoToString
	private final ListenerList<IConversationListener> listeners = new ListenerList<IConversationListener>();
	
	/**
	 * A null thread gives empty comment, defect and locator maps, a null MD5 and accept reason,
	 * and the NO_COMMENT state.
	 */
	public DMConversation(ChatThread thread, List<DMCustomField> defectCustomFields, User currentUser) {
		super(thread);
		int firstUnreadCommentIndex = thread == null ? 0 : thread.getFirstUnreadComment(currentUser);
		List<Comment> serverComments = thread == null ? Collections.<Comment>emptyList() : thread.getComments();
		comments = new HashMap<Integer, DMComment>(serverComments.size());
		for (int i = 0; i < serverComments.size(); i++) {
			// A negative index means nothing is unread; otherwise comments before it are read. For
			// example, index 2 marks comments 0 and 1 as read. The index counts all server
			// comments, including hidden ones.
			boolean markedRead = firstUnreadCommentIndex < 0 || i < firstUnreadCommentIndex;
			Comment serverComment = serverComments.get(i);
			// Only visible comment types are kept, keyed by comment id.
			if (serverComment.getType().isVisible()) {
				comments.put(serverComment.getId(), new DMComment(serverComment, markedRead, currentUser));
			}
		}
		List<Defect> serverDefects = thread == null ? Collections.<Defect>emptyList() : thread.getDefects();
		defects = new HashMap<Integer, DMDefect>(serverDefects.size());
		for (Defect serverDefect : serverDefects) {
			defects.put(serverDefect.getId(), new DMDefect(currentUser, serverDefect, defectCustomFields));
		}
		if(thread == null) {
			locators = new HashMap<Integer, ILocator>();
		} else {
			// The thread's locator map is copied, so later changes here do not reach it.
			locators = new HashMap<Integer, ILocator>(thread.getAllLocators());
		}
		originVersionContentMd5 = thread == null || thread.getOriginVersion() == null ? null : thread.getOriginVersion().getContentMD5();
		userThreadState = thread == null ? ChatThread.UserThreadState.NO_COMMENT : thread.getUserState(currentUser, false);
		whyNotAllowedToAccept = thread == null ? null : thread.getWhyNotAllowedToAccept(currentUser);
	}

	/**
	 * Whether current user is allowed to accept the contribution or not
	 */
	@Convert
	private String whyNotAllowedToAccept;
	
	/**
	 * If current user participates in conversation - what is their state
	 */
	@Convert
	private ChatThread.UserThreadState userThreadState;

	@Convert
	private Map<Integer, DMComment> comments;
	@Convert
	private Map<Integer, DMDefect> defects;
	@Convert
	private Map<Integer, ILocator> locators;
	@Convert
	private final String originVersionContentMd5;
	
	@NoToString
	private AbstractDMConversationProvider conversationProvider;

	// this is not a copy constructor, it's a no-arg constructor for the Convert library
	@SuppressWarnings("unused")
	private DMConversation() {
		// All fields except the final MD5 stay null until the Convert library fills them.
		super();
		originVersionContentMd5 = null;
	}

	/**
	 * Should be called after creating this object by convert library. It will initialize all necessary back references
	 * @param conversationProvider conversation provider
	 */
	void initBackReferences(AbstractDMConversationProvider conversationProvider) {
		// The conversationProvider field is not converted, so the comments and defects need it set
		// again after conversion or cloning.
		this.conversationProvider = conversationProvider;
		
		for (DMComment comment : comments.values()) {
			comment.conversationProvider = this.conversationProvider;
		}
		for (DMDefect defect : defects.values()) {
			defect.conversationProvider = this.conversationProvider;
		}
	}

	/**
	 * Updates this conversation with data from new conversation.
	 * @param other current information from server
	 */
	@Override
	public List<IUpdate> updateFrom(DMConversation other) {
		// Fields change at once, but listeners are only notified when the caller runs the returned
		// IUpdate objects.
		List<IUpdate> updates = Lists.newArrayList();
		
		// explicit copy is not necessary - this call will modify this conversation thread
		userThreadState = other.userThreadState;

		if(!StringUtils.equals(other.whyNotAllowedToAccept, this.whyNotAllowedToAccept)) {
			this.whyNotAllowedToAccept = other.whyNotAllowedToAccept;
			// The listener reads the field when run() executes, so it sees the value current at
			// that moment.
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToAcceptChanged(DMConversation.this, whyNotAllowedToAccept);
					}
				}
			});
		}

		// A null comment map from the server leaves the comments untouched.
		if(other.comments != null) {
			updates.addAll(DmUtils.update(this.comments, other.comments, new Function<List<DMComment>, IUpdate>() {
				@Override
				public IUpdate apply(final List<DMComment> newComments) {
					for (DMComment comment : newComments) {
						// New comments get the provider before listeners are told about them.
						comment.conversationProvider = conversationProvider;
					}
					return new IUpdate() {
						@Override
						public void run() {
							for (IConversationListener listener : listeners.getListeners()) {
								listener.commentsAdded(DMConversation.this, newComments);
							}
						}
					};
				}
			}, null));
		}
		// Defects pass a delete handler; comments pass null for it.
		updates.addAll(DmUtils.update(this.defects, other.defects, new Function<List<DMDefect>, IUpdate>() {
			@Override
			public IUpdate apply(final List<DMDefect> newDefects) {
				for (DMDefect defect : newDefects) {
					defect.conversationProvider = conversationProvider;
				}
				return new IUpdate() {
					@Override
					public void run() {
						for (IConversationListener listener : listeners.getListeners()) {
							listener.defectsAdded(DMConversation.this, newDefects);
						}
					}
				};
			}
		}, new Function<List<DMDefect>, IUpdate>() {
			@Override
			public IUpdate apply(final List<DMDefect> deletedDefects) {
				return new IUpdate() {
					@Override
					public void run() {
						for (IConversationListener listener : listeners.getListeners()) {
							listener.defectsDeleted(DMConversation.this, deletedDefects);
						}
					}
				};
			}
		}));

		return updates;
	}

	@Override
	public DMConversation clone() {
		DMConversation newConversation;
		try {
			// super.clone() is shallow, so the clone shares this object's listener list.
			newConversation = (DMConversation) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone " + getClass().getSimpleName());
		}

		// the clone gets its own copies of the DM's
		newConversation.comments = DmUtils.clone(comments);
		newConversation.defects = DmUtils.clone(defects);
		// same story with locators  
		newConversation.locators = new HashMap<Integer, ILocator>(locators);
		// Points the cloned comments and defects at the same provider.
		newConversation.initBackReferences(conversationProvider);

		return newConversation;
	}

	public IConversationProvider getConversationProvider() {
		return conversationProvider;
	}

	/**
	 * Return id of first comment in conversation
	 * @return
	 */
	public Integer getId() {
		// first is the comment that starts the conversation 
		return getComments().get(0).getId();
	}

	/**
	 * Returns list of comments in this conversation, sorted by its creation date
	 * @return sorted comments
	 */
	public List<DMComment> getComments() {
		// Each call sorts a new list, so changing the result does not touch the map. Every comment
		// needs a non-null creation date or compare throws.
		List<DMComment> sortedComments = new ArrayList<DMComment>(this.comments.values());
		
        Collections.sort(sortedComments, new Comparator<DMComment>() {
			@Override
			public int compare(DMComment o1, DMComment o2) {
				Date date1 = o1.getCreationDate();
				Date date2 = o2.getCreationDate();
				// Comments with equal dates keep the HashMap's iteration order, which is
				// unspecified.
				return date1.compareTo(date2);
			}
        });
        
		return sortedComments;
	}

	/**
	 * Returns list of defects in this conversation, sorted by its creation date
	 * @return sorted defects
	 */
	public List<DMDefect> getDefects() {
		List<DMDefect> sortedDefects = new ArrayList<DMDefect>(this.defects.values());
        // Defects are sorted by creation date the same way, and each defect needs a non-null date.
        Collections.sort(sortedDefects, new Comparator<DMDefect>() {
			@Override
			public int compare(DMDefect o1, DMDefect o2) {
				Date date1 = o1.getCreationDate();
				Date date2 = o2.getCreationDate();
				return date1.compareTo(date2);
			}
        });
        
		return sortedDefects;
	}

	@Override
	public ILocator getLocator(IVersion version) {
		// Keyed by version id; returns null when the thread has no locator for that version.
		return locators.get(version.getId());
	}

	public String getOriginVersionContentMD5() {
		return originVersionContentMd5;
	}

	public ChatThread.UserThreadState getUserThreadState() {
		return userThreadState;
	}
	
	@Override
	public String getWhyNotAllowedToAccept() {
		return whyNotAllowedToAccept;
	}
	
	@Override
	public void addConversationListener(IConversationListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConversationListener(IConversationListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		ReflectionToStringBuilder2 builder = new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE);
		return builder.toString();
	}

	/**
	 * This update method updates the current content provider collection with content of updates parameter. The 
	 * assumptions are that those collections can only grow and never shrink.
	 * 
	 * @param convos current collection to update
	 * @param otherConvos update collection
	 * @param addHandler will be called if new elements are added to the collection
	 * @return
	 */
	static List<IUpdate> update(List<DMConversation> convos, List<DMConversation> otherConvos, Function<List<DMConversation>, IUpdate> addHandler) {
		// Convos in otherConvos that are missing from convos are added and reported through
		// addHandler, and none are removed.
		return DmUtils.updateIndelible(convos, otherConvos, addHandler, COMPARATOR);
	}

}
