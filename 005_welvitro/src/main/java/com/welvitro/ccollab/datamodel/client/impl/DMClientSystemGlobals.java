/*
 * Captures the server-wide settings and one user's profile, preferences and subscriptions as plain
 * fields, so the client can read them without the server. The public constructor reads everything
 * once: labels and options from the SystemGlobals of the user's engine, then profile data and view
 * preferences from the User. It then splits the user's subscriptions into six lists by kind
 * (author or file) and role (moderator, reviewer or observer). No field is reassigned after
 * construction, and the getters return the stored values, including the subscription lists
 * themselves. The private constructor gives the fixed values that conversion starts from.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.collections.PathTree;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
@SuppressWarnings("UnusedDeclaration")
public class DMClientSystemGlobals implements IClientSystemGlobals
{
	/**
	 * This is true only when the user has a default group to associate with reviews. It is read
	 * through shouldShowGroupSelect.
	 */
	@Convert
	private final boolean showGroupSelect;
	@Convert
	private final boolean allowCombinedChangelistView;
	@Convert
	private final String createBugUrlTemplate;
	@Convert
	private final String systemWideMessage;
	@Convert
	private final String defectLabelSingular;
	@Convert
	private final String defectsLabelPlural;
	@Convert
	private final String groupLabelSingular;
	@Convert
	private final String groupsLabelPlural;
	@Convert
	private final String selectGroupPrompt;
	/**
	 * It is filled from the system's minimum refresh interval and has no getter among those shown.
	 * The conversion annotation marks it deprecated.
	 */
	@Deprecated
	@Convert(deprecated = 6004)
	private final int refreshInterval;
	@Convert
	private final int reviewDeadlineDefault;
	@Convert
	private final boolean allowMarkAllRead;
	@Convert
	private final String userLoginPrompt;
	@Convert
	private final String serverGuid;

	/**
	 * It is built by passing the current user as both DMUser arguments.
	 */
	@Convert(since = 6002)
	private final DMUser self;
	/**
	 * The profile fields below are read straight from the User, apart from the DMUser in self.
	 */
	@Convert
	private final String fullName;
	@Convert
	private final String phone;
	@Convert
	private final String email;
	@Convert
	private final TimeZone timeZone;
	@Convert
	private final boolean tutorialMode;
	@Convert
	private final User.VersionOrder defaultVersionOrder;
	@Convert
	private final boolean defaultOlderOnRight;
	@Convert
	private final PathTree.ChildrenStyle defaultTreeView;
	/**
	 * The author lists hold ids of the subscribed authors, and the file lists hold file patterns.
	 * The pair for each role is filled from the same loop in the constructor.
	 */
	@Convert
	private final List<Integer> moderatorAuthorSubscriptions;
	@Convert
	private final List<String> moderatorFileSubscriptions;
	@Convert
	private final List<Integer> reviewerAuthorSubscriptions;
	@Convert
	private final List<String> reviewerFileSubscriptions;
	@Convert
	private final List<Integer> observerAuthorSubscriptions;
	@Convert
	private final List<String> observerFileSubscriptions;

	public DMClientSystemGlobals(User currentUser)
	{
		// Only whether a default group exists matters here, not which group it is.
		this.showGroupSelect = currentUser.getDefaultGroupToAssociateWithReview() != null;
		// System settings are reached through the user's engine, so the user must have one.
		SystemGlobals systemGlobals = currentUser.getEngine().getSystemGlobals();
		this.allowCombinedChangelistView = systemGlobals.getShowConglomeratedReviewDisplayOption();
		this.createBugUrlTemplate = systemGlobals.getBugCreateUrlTemplate();
		this.systemWideMessage = systemGlobals.getSystemWideMessage();
		this.defectLabelSingular = systemGlobals.getDefectLabelSingular();
		this.defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
		this.groupLabelSingular = systemGlobals.getGroupLabelSingular();
		this.groupsLabelPlural = systemGlobals.getGroupsLabelPlural();
		this.selectGroupPrompt = systemGlobals.getSelectGroupPrompt();
		this.refreshInterval = systemGlobals.getMinimumRefreshInterval();
		this.reviewDeadlineDefault = systemGlobals.getReviewDeadlineDefault();
		this.allowMarkAllRead = systemGlobals.getAllowMarkAllRead();
		this.userLoginPrompt = systemGlobals.getUserLoginPromptText();
		this.serverGuid = systemGlobals.getServerGuid();

		// The same User object is passed for both DMUser arguments.
		this.self = new DMUser(currentUser, currentUser);
		this.fullName = currentUser.getRealName();
		this.phone = currentUser.getPhone();
		this.email = currentUser.getEmail();
		this.timeZone = currentUser.getTimeZone();
		this.tutorialMode = currentUser.wantTutorials();
		this.defaultVersionOrder = currentUser.getPreferredVersionOrder();
		this.defaultOlderOnRight = currentUser.wantOlderOnRight();
		this.defaultTreeView = currentUser.getPreferredView();

		List<Subscription> subscriptions = currentUser.getSubscriptions();
		// Each list is sized for the whole subscription count, because any single list could
		// receive every subscription.
		this.moderatorAuthorSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		this.moderatorFileSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		this.reviewerAuthorSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		this.reviewerFileSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		this.observerAuthorSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		this.observerFileSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		for (Subscription subscription : subscriptions)
		{
			// Kind is tested before role, and author beats file if both tests are true.
			if (subscription.isAuthorSubscription())
			{
				if (subscription.isModerator())
					moderatorAuthorSubscriptions.add(subscription.getAuthor().getId());
				else if (subscription.isReviewer())
					reviewerAuthorSubscriptions.add(subscription.getAuthor().getId());
				else if (subscription.isObserver())
					observerAuthorSubscriptions.add(subscription.getAuthor().getId());
				else
					throw new RuntimeException("Unrecognized author subscription type");
			}
			else if (subscription.isFileSubscription())
			{
				if (subscription.isModerator())
					moderatorFileSubscriptions.add(subscription.getFilePattern());
				else if (subscription.isReviewer())
					reviewerFileSubscriptions.add(subscription.getFilePattern());
				else if (subscription.isObserver())
					observerFileSubscriptions.add(subscription.getFilePattern());
				else
					throw new RuntimeException("Unrecognized file subscription type");
			}
			else
				throw new RuntimeException("Unrecognized subscription type");
		}
	}

	/**
	 * default constructor used when instantiating during conversion
	 */
	private DMClientSystemGlobals()
	{
		this.showGroupSelect = false;
		this.allowCombinedChangelistView = false;
		this.createBugUrlTemplate = null;
		this.systemWideMessage = null;
		this.defectLabelSingular = null;
		this.defectsLabelPlural = null;
		this.groupLabelSingular = null;
		this.groupsLabelPlural = null;
		this.selectGroupPrompt = null;
		this.refreshInterval = 0;
		this.reviewDeadlineDefault = 0;
		// allowMarkAllRead starts as true here, while every other boolean starts as false.
		this.allowMarkAllRead = true;
		this.userLoginPrompt = null;
		this.serverGuid = null;

		this.self = null;
		this.fullName = null;
		this.phone = null;
		this.email = null;
		this.timeZone = null;
		this.tutorialMode = false;
		this.defaultVersionOrder = null;
		this.defaultOlderOnRight = false;
		this.defaultTreeView = null;
		// The subscription lists are null in this instance, so their getters return null unless
		// conversion fills them.
		this.moderatorAuthorSubscriptions = null;
		this.moderatorFileSubscriptions = null;
		this.reviewerAuthorSubscriptions = null;
		this.reviewerFileSubscriptions = null;
		this.observerAuthorSubscriptions = null;
		this.observerFileSubscriptions = null;
	}

	@Override
	public boolean getAllowCombinedChangelistView()
	{
		return allowCombinedChangelistView;
	}

	@Override
	public String getCreateBugUrlTemplate()
	{
		return createBugUrlTemplate;
	}

	@Override
	public String getSystemWideMessage()
	{
		return systemWideMessage;
	}

	@Override
	public String getDefectLabelSingular()
	{
		return defectLabelSingular;
	}

	@Override
	public String getDefectsLabelPlural()
	{
		return defectsLabelPlural;
	}

	@Override
	public String getGroupLabelSingular()
	{
		return groupLabelSingular;
	}

	@Override
	public String getGroupsLabelPlural()
	{
		return groupsLabelPlural;
	}

	@Override
	public String getSelectGroupPrompt()
	{
		return selectGroupPrompt;
	}

	@Override
	public int getReviewDeadlineDefault()
	{
		return reviewDeadlineDefault;
	}

	@Override
	public boolean getAllowMarkAllRead()
	{
		return allowMarkAllRead;
	}

	@Override
	public String getUserLoginPrompt()
	{
		return userLoginPrompt;
	}

	@Override
	public String getServerGuid()
	{
		return serverGuid;
	}

	@Override
	public DMUser getSelf()
	{
		return self;
	}

	@Override
	public String getFullName()
	{
		return fullName;
	}

	@Override
	public String getPhone()
	{
		return phone;
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	@Override
	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	@Override
	public boolean isTutorialMode()
	{
		return tutorialMode;
	}

	@Override
	public User.VersionOrder getDefaultVersionOrder()
	{
		return defaultVersionOrder;
	}

	@Override
	public boolean isDefaultOlderOnRight()
	{
		return defaultOlderOnRight;
	}

	@Override
	public PathTree.ChildrenStyle getDefaultTreeView()
	{
		return defaultTreeView;
	}

	@Override
	public List<Integer> getModeratorAuthorSubscriptions()
	{
		// All six subscription getters return the stored list itself, so a caller that changes it
		// changes this object's state.
		return moderatorAuthorSubscriptions;
	}

	@Override
	public List<String> getModeratorFileSubscriptions()
	{
		return moderatorFileSubscriptions;
	}

	@Override
	public List<Integer> getReviewerAuthorSubscriptions()
	{
		return reviewerAuthorSubscriptions;
	}

	@Override
	public List<String> getReviewerFileSubscriptions()
	{
		return reviewerFileSubscriptions;
	}

	@Override
	public List<Integer> getObserverAuthorSubscriptions()
	{
		return observerAuthorSubscriptions;
	}

	@Override
	public List<String> getObserverFileSubscriptions()
	{
		return observerFileSubscriptions;
	}

	@Override
	public boolean shouldShowGroupSelect()
	{
		// The value was fixed when the object was built and does not follow later changes to the
		// user's default group.
		return showGroupSelect;
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
