/*
 * Keeps a client-side copy of one review's conversation-wide settings as seen by one user: the
 * refresh interval, the review's contributors, and the reasons that user may not comment, raise
 * defects, mark read or upload content. It is built from the server's Review, and later snapshots
 * of the same review are merged in through updateFrom. That method changes fields at once but
 * defers listener notification into the returned IUpdate objects, so the caller decides when
 * listeners hear about the changes.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IConversationProviderListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@Convertible
public abstract class AbstractDMConversationProvider implements IConversationProvider {

	@NoToString
	private final ListenerList<IConversationProviderListener> listeners = new ListenerList<IConversationProviderListener>();
	
	@Convert
	private final int reviewId;
	
	@Convert(since = 6004)
	private Integer refreshInterval;
	
	@Convert
	private List<DMContributor> allContributors;
	
	@Convert
	private String whyNotAllowedToCreateComment;
	
	@Convert
	private String whyNotAllowedToCreateDefect;
	
	@Convert
	private String whyNotAllowedToMarkRead;
	
	@Convert
	private String whyNotAllowedToUploadContent;
	
	protected AbstractDMConversationProvider(User currentUser, Review review) {
		reviewId = review.getId();
		refreshInterval = review.getEngine().getSystemGlobals().getMinimumRefreshInterval();
		List<User> users = review.getAllContributors();
		// Each user is wrapped together with the review and the current user; getUser later finds
		// entries in this list by id.
		allContributors = Lists.newArrayListWithCapacity(users.size());
		for (User user : users) {
			allContributors.add(new DMContributor(user, review, currentUser));
		}
		whyNotAllowedToCreateComment = review.whyIsNotAllowedToCreateComment(currentUser);
		whyNotAllowedToCreateDefect = review.whyIsNotAllowedToCreateDefect(currentUser);
		whyNotAllowedToMarkRead = review.whyIsNotAllowedToMarkRead(currentUser);
		whyNotAllowedToUploadContent = review.whyIsNotAllowedToUploadContent(currentUser);
	}
	
	protected AbstractDMConversationProvider() {
		reviewId = 0;
	}
	
	protected List<IUpdate> updateFrom(AbstractDMConversationProvider other) throws IllegalArgumentException {
		// A null argument and a snapshot of another review are both rejected before any field
		// changes, so a failed call leaves this object untouched.
		if (other == null) {
			throw new IllegalArgumentException("updateFrom(null) not valid.");
		}
		if (other.reviewId != reviewId) {
			throw new IllegalArgumentException("updateFrom(...) called with different review");
		}
		List<IUpdate> updates = Lists.newArrayList();
		// A null incoming interval never overwrites the current one; only a differing non-null
		// value is taken and announced.
		if (other.refreshInterval != null && !other.refreshInterval.equals(refreshInterval)) {
			refreshInterval = other.refreshInterval;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationProviderListener listener : listeners.getListeners()) {
						// The listener reads the field when the update runs, not when it was
						// queued, so if another updateFrom happens before the update runs, the
						// listener gets the newer value.
						listener.refreshIntervalChanged(AbstractDMConversationProvider.this, refreshInterval);
					}
				}
			});
		}
		// Contributor changes are merged by DmUtils.updateIndelible, and its updates are appended
		// between the interval update and the reason updates, keeping the returned list in field
		// order.
		if (other.allContributors != null) {
			updates.addAll(DmUtils.updateIndelible(allContributors, other.allContributors, null, null));
		}
		// Unlike the interval, a null reason does replace a set one: if the current value is
		// "Review closed" and the incoming one is null, StringUtils.equals is false, so the field
		// becomes null and listeners are told null.
		if (!StringUtils.equals(other.whyNotAllowedToCreateComment, whyNotAllowedToCreateComment)) {
			whyNotAllowedToCreateComment = other.whyNotAllowedToCreateComment;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationProviderListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToCreateCommentChanged(AbstractDMConversationProvider.this, whyNotAllowedToCreateComment);
					}
				}
			});
		}
		if (!StringUtils.equals(other.whyNotAllowedToCreateDefect, whyNotAllowedToCreateDefect)) {
			whyNotAllowedToCreateDefect = other.whyNotAllowedToCreateDefect;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationProviderListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToCreateDefectChanged(AbstractDMConversationProvider.this, whyNotAllowedToCreateDefect);
					}
				}
			});
		}
		if (!StringUtils.equals(other.whyNotAllowedToMarkRead, whyNotAllowedToMarkRead)) {
			whyNotAllowedToMarkRead = other.whyNotAllowedToMarkRead;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationProviderListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToMarkReadChanged(AbstractDMConversationProvider.this, whyNotAllowedToMarkRead);
					}
				}
			});
		}
		if (!StringUtils.equals(other.whyNotAllowedToUploadContent, whyNotAllowedToUploadContent)) {
			whyNotAllowedToUploadContent = other.whyNotAllowedToUploadContent;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationProviderListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToUploadContentChanged(AbstractDMConversationProvider.this, whyNotAllowedToUploadContent);
					}
				}
			});
		}
		return updates;
	}
	
	protected List<IConversationProviderListener> getConversationProviderListeners() {
		return listeners.getListeners();
	}
	
	public int getReviewId() {
		return reviewId;
	}
	
	@Override
	public int getRefreshInterval() {
		// Null after the no-argument constructor or for data converted from before 6004; the
		// server's default of 15 seconds is given then.
		return refreshInterval != null ? refreshInterval : 15;
	}
	
	DMContributor getUser(int userId) {
		// Linear search; an id absent from the contributor list is treated as an error rather than
		// returning null.
		for (DMContributor user : allContributors) {
			if (user.getId() == userId) {
				return user;
			}
		}
		throw new RuntimeException("No contributor with user id "+userId);
	}
	
	@Override
	public String getWhyNotAllowedToCreateComment() {
		return whyNotAllowedToCreateComment;
	}
	
	@Override
	public String getWhyNotAllowedToCreateDefect() {
		return whyNotAllowedToCreateDefect;
	}
	
	@Override
	public String getWhyNotAllowedToMarkRead() {
		return whyNotAllowedToMarkRead;
	}
	
	@Override
	public String getWhyNotAllowedToUploadContent() {
		return whyNotAllowedToUploadContent;
	}
	
	@Override
	public void addConversationProviderListener(IConversationProviderListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void removeConversationProviderListener(IConversationProviderListener listener) {
		listeners.remove(listener);
	}
}
