/*
 * Represents a user subscribed in a role either to one author or to a file pattern. setAuthor
 * clears the pattern and setFilePattern zeroes the author, so each setter switches the
 * subscription to its own kind. The static filters split a list by kind. compareTo sorts author
 * subscriptions first, and the package comparator groups subscriptions by subscriber and then
 * role. matchesFiles tests the pattern against paths with '*' and '?' wildcards.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.CompareUtils;
import org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class Subscription extends EngineObjectBase<Subscription,SubscriptionData> {
	public static final Subscription[] EMPTY_ARRAY = new Subscription[0];

	/**
	 * Keeps the input order in a new list. A null or empty input returns an immutable empty list,
	 * so callers must not add to the result.
	 */
	public static List<Subscription> getAuthorSubscriptions(List<Subscription> subscriptions) {
		if (CollectionUtils.isEmpty(subscriptions))
		{
			return Collections.emptyList();
		}
		List<Subscription> authorSubscriptions = new ArrayList<Subscription>(subscriptions.size());
		for (Subscription subscription : subscriptions)
		{
			if (subscription.isAuthorSubscription())
			{
				authorSubscriptions.add(subscription);
			}
		}
		return authorSubscriptions;
	}

	/**
	 * Same contract as getAuthorSubscriptions, keeping only the file subscriptions.
	 */
	public static List<Subscription> getFileSubscriptions(List<Subscription> subscriptions) {
		if (CollectionUtils.isEmpty(subscriptions))
		{
			return Collections.emptyList();
		}
		List<Subscription> fileSubscriptions = new ArrayList<Subscription>(subscriptions.size());
		for (Subscription subscription : subscriptions)
		{
			if (subscription.isFileSubscription())
			{
				fileSubscriptions.add(subscription);
			}
		}
		return fileSubscriptions;
	}

	public Subscription(Engine engine, SubscriptionData data) {
		super(engine, data);
	}

	/**
	 * An author subscription compared with a file subscription returns -1, and the reverse returns
	 * 1. Within a kind, ties on author or pattern fall back to the id, so distinct subscriptions
	 * never compare equal.
	 */
	@Override
	public int compareTo(Subscription s) {
		int cmp;
		if (isAuthorSubscription()) {
			if (s.isFileSubscription())
				return -1;
			cmp = getAuthor().compareTo(s.getAuthor());
		}
		else {
			if (s.isAuthorSubscription())
				return 1;
			cmp = getFilePattern().compareTo(s.getFilePattern());
		}
		if (cmp == 0)
			cmp = getId().compareTo(s.getId());
		return cmp;
	}

	static Comparator<Subscription> getComparatorBySubscriberAndRole() { return COMPARATOR_BY_SUBSCRIBER_AND_ROLE; }

	private final static ComparatorBySubscriberAndRole COMPARATOR_BY_SUBSCRIBER_AND_ROLE = new ComparatorBySubscriberAndRole();

	private final static class ComparatorBySubscriberAndRole implements Comparator<Subscription> {
		/**
		 * Orders by subscriber, then role id, then subscription id. Sorting by it puts each user's
		 * subscriptions together, grouped by role.
		 */
		public int compare(Subscription left, Subscription right) {
			int cmp = left.getSubscriber().compareTo(right.getSubscriber());
			if (cmp == 0) {
				cmp = CompareUtils.compare(left.getRole().getId(), right.getRole().getId());
				if (cmp == 0)
					cmp = CompareUtils.compare(left.getId(), right.getId());
			}
			return cmp;
		}
	}

	public User getSubscriber() { return getEngine().loadEngineObjectById(User.class,data.subscriberId); }

	/**
	 * A null subscriber leaves the stored id unchanged and returns false.
	 */
	public boolean setSubscriber(User subscriber) {
		if (subscriber != null) {
			data.subscriberId = subscriber.getId();
			return true;
		}
		return false;
	}

	public boolean isReviewer() { return Role.isReviewer(data.roleId.intValue()); }
	public boolean isObserver() { return Role.isObserver(data.roleId.intValue()); }
	public boolean isModerator() { return Role.isModerator(data.roleId.intValue()); }

	public Role getRole() { return getEngine().loadEngineObjectById(Role.class,data.roleId); }

	/**
	 * The role of the given template with the same system name as the subscribed role, or null
	 * when the template has no such active role.
	 */
	public Role getResolvedRole(ReviewTemplate template) {
		Role role = getRole();
		// With no template the subscribed role comes back unchanged, and a missing role stays
		// null.
		if (role == null || template == null)
			return role;
		for (Role candidate : template.getRoles(true)) {
			if (candidate.getSystemName().equals(role.getSystemName()))
				return candidate;
		}
		return null;
	}

	public void setRole(Role role) { data.roleId = role.getId(); }

	/**
	 * An author id above zero marks an author subscription; setFilePattern writes 0 to clear it.
	 */
	public boolean isAuthorSubscription() { return data.authorId != null && data.authorId > 0; }

	public User getAuthor() { return getEngine().loadEngineObjectById(User.class,data.authorId); }

	/**
	 * Clearing the pattern makes isFileSubscription false, so the subscription stays one kind.
	 */
	public boolean setAuthor(User author) {
		if (author != null) {
			data.authorId = author.getId();
			data.filePattern = "";
			return true;
		}
		return false;
	}

	/**
	 * An empty pattern means this is not a file subscription.
	 */
	public boolean isFileSubscription() { return data.filePattern.length() > 0; }

	public String getFilePattern() { return data.filePattern; }

	public int getPrefixLength() { return data.prefixLen; }

	/**
	 * Whether the file pattern (with '*' and '?' wildcards) matches any of the given paths.
	 */
	public boolean matchesFiles(String[] files) {
		if (!isFileSubscription() || files == null)
			return false;
		for (String file : files) {
			if (file != null && org.apache.commons.io.FilenameUtils.wildcardMatch(file, data.filePattern))
				return true;
		}
		return false;
	}

	/**
	 * A null or empty pattern is ignored and returns false. Otherwise the pattern and its prefix
	 * length are set and the author is zeroed.
	 */
	public boolean setFilePattern(String pattern) {
		if (!StringUtils.isEmpty(pattern)) {
			data.setFilePattern(pattern);
			data.authorId = 0;
			return true;
		}
		return false;
	}
}
