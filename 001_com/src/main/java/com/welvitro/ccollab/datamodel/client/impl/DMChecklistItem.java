/*
 * Holds one checklist item's name, yes/no status, timestamp, the id of the user who set it and its
 * custom field values, and merges newer copies of the item into itself. updateFrom takes status,
 * timestamp and user from another instance only when that instance carries a non-null status that
 * differs from this one. It then returns deferred IUpdate actions that notify registered listeners
 * when the caller runs them. Custom field merging and custom field listeners are handed to
 * CustomFieldTargetHelper. The review summary link is not sent over GWT RPC and must be set with
 * initBackReferences before getUser can resolve a positive user id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Represents an item in a binary checklist.
 */
@Convertible
public class DMChecklistItem implements IChecklistItem, IUpdateable<DMChecklistItem>, IsSerializable
{
	/**
	 * Listeners stay on the local instance because GWT RPC skips this field.
	 */
	@GwtTransient
	private final ListenerList<IChecklistItemListener> listeners = new ListenerList<IChecklistItemListener>();

	private int id;
	private String name;
	/**
	 * Boxed so that an incoming copy can leave it null to mean "no status change" in updateFrom;
	 * getStatus unboxes it and throws NullPointerException while it is null.
	 */
	private Boolean status;
	private Date timestamp;
	/**
	 * Zero or below means no user, and getUser then returns null without touching reviewSummary.
	 */
	private int userId;

	@GwtTransient
	private DMReviewSummary reviewSummary;

	/**
	 * Keyed by custom field title, which is how getCustomFieldValue looks values up.
	 */
	@Convert(since = 11400)
	private HashMap<String, HashSet<String>> customFieldValues;
	@GwtTransient
	private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);

	/**
	 * No-argument constructor required by GWT RPC deserialization.
	 */
	@SuppressWarnings("unused")
	private DMChecklistItem()
	{

	}

	/**
	 * The Integer id is unboxed into an int field, so a null id throws NullPointerException here.
	 */
	public DMChecklistItem(Integer id, String name, Boolean status, Date timestamp, int userId, 
			HashMap<String, HashSet<String>> customFieldValues)
	{
		this.id = id;
		this.name = name;
		this.status = status;
		this.timestamp = timestamp;
		this.userId = userId;
		this.customFieldValues = customFieldValues;
	}

	/**
	 * Must run before getUser is called with a positive userId, because getUser dereferences
	 * reviewSummary.
	 */
	public void initBackReferences(DMReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public DMReviewSummary getReviewSummary()
	{
		return reviewSummary;
	}

	@Override
	public boolean getStatus()
	{
		return status;
	}

	@Override
	public Date getTimestamp()
	{
		return timestamp;
	}

	@Override
	public DMContributor getUser()
	{
		DMContributor res = null;
		// For example, userId 7 resolves through reviewSummary.getUser(7), while userId 0 yields
		// null.
		if (userId > 0)
		{
			res = reviewSummary.getUser(userId);
		}
		return res;
	}

	@Override
	public HashSet<String> getCustomFieldValue(ICustomField customField)
	{
		// Returns null when no values are stored under the field's title.
		return customFieldValues.get(customField.getTitle());
	}

	@Override
	public HashMap<String, HashSet<String>> getCustomFieldValues()
	{
		return customFieldValues;
	}

	@Override
	public DMChecklistItem copy()
	{
		// The copy shares this item's customFieldValues map instance and starts with its own empty
		// listener list.
		DMChecklistItem newChecklistItem = new DMChecklistItem(id, name, status, timestamp, userId, customFieldValues);
		newChecklistItem.initBackReferences(reviewSummary);
		return newChecklistItem;
	}

	@Override
	public ArrayList<IUpdate> updateFrom(DMChecklistItem other)
	{
		ArrayList<IUpdate> updates = Lists.newArrayList();
		// Objects.equals also handles a null status on this side, so a first non-null status is
		// always taken.
		if (other.status != null && !Objects.equals(other.status, status))
		{
			this.status = other.status;
			this.timestamp = other.timestamp;
			this.userId = other.userId;
			// run reads status, timestamp and the user when it executes rather than when it is
			// created, so listeners see the values current at that moment.
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					DMContributor user = getUser();
					for (IChecklistItemListener listener : listeners.getListeners())
					{
						listener.checklistItemStatusChanged(DMChecklistItem.this, status, user, timestamp);
					}
				}
			});
		}
		// A null map on the incoming copy leaves the custom field values untouched.
		if (other.customFieldValues != null)
		{
			updates.addAll(customFieldsHelper.update(customFieldValues, other.customFieldValues));
		}
		return updates;
	}

	@Override
	public void addChecklistItemListener(IChecklistItemListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeChecklistItemListener(IChecklistItemListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("name", name);
		builder.append("status", status);
		builder.append("userId", userId);
		builder.append("timestamp", timestamp);
		builder.append("customFieldValues", customFieldValues);
		return builder.toString();
	}

	@Override
	public void setCustomFieldValue(ICustomField customField, HashSet<String> value)
	{

	}

	@Override
	public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		customFieldsHelper.removeCustomFieldListener(customField, listener);
	}

	@Override
	public String getDebugName()
	{
		StringBuilder sb = new StringBuilder(getName());
		if (getUser() != null)
		{
			sb.append(' ').append(getUser().getDisplayName());
		}
		sb.append(' ').append(getStatus());
		sb.append(' ').append(getTimestamp());
		return sb.toString();
	}

	@Override
	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		customFieldsHelper.addCustomFieldListener(customField, listener);
	}
}
