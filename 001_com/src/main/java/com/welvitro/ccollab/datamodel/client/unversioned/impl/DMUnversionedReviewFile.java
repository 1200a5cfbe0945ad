/*
 * Adds a phase, a review access, a participant list and an initial locator to the base review
 * file, plus listeners for participant changes. updateFrom merges another instance into this one:
 * the superclass merges first, then each non-null value from the other file replaces the local
 * one. Only a changed participant list produces an IUpdate, which notifies listeners when its
 * run() is called rather than during the merge.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFileListener;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class DMUnversionedReviewFile extends DMReviewFile implements IUnversionedReviewFile
{
	/**
	 * Marked GwtTransient so GWT RPC never serializes it; listeners exist only on the instance
	 * they were added to.
	 */
	@GwtTransient
	private final ListenerList<IUnversionedReviewFileListener> listeners = new ListenerList<IUnversionedReviewFileListener>();
	private Phase phase;
	private ReviewAccess reviewAccess;
	private ILocator initialLocator;
	private List<IUser> participants;

	protected DMUnversionedReviewFile(final InitData superInitData, final Phase phase, final ReviewAccess reviewAccess,
		final List<IUser> participants, final ILocator initialLocator)
	{
		super(superInitData);
		this.phase = phase;
		this.reviewAccess = reviewAccess;
		this.initialLocator = initialLocator;
		this.participants = participants;
	}

	@SuppressWarnings("unused")
	private DMUnversionedReviewFile()
	{
	}

	@Override
	public List<IUser> getParticipants()
	{
		return participants;
	}

	@Override
	public Phase getPhase()
	{
		return phase;
	}

	@Override
	public ReviewAccess getReviewAccess()
	{
		return reviewAccess;
	}

	@Override
	public ILocator getInitialLocator()
	{
		return initialLocator;
	}

	@Override
	public ArrayList<IUpdate> updateFrom(final DMReviewFile other) throws IllegalArgumentException
	{
		// The superclass merge runs first and its updates are copied into a new mutable list, so
		// this class's update comes after them.
		ArrayList<IUpdate> updates = Lists.newArrayList(super.updateFrom(other));

		// Throws ClassCastException when other is not of this class, after the superclass merge
		// has already run.
		final DMUnversionedReviewFile unversionedOther = (DMUnversionedReviewFile) other;

		// A null value in other means no new value, so the local one is kept; phase and review
		// access change without any listener update.
		if (unversionedOther.phase != null)
		{
			if (phase != unversionedOther.phase)
			{
				phase = unversionedOther.phase;
			}
		}

		if (unversionedOther.reviewAccess != null)
		{
			if (reviewAccess != unversionedOther.reviewAccess)
			{
				reviewAccess = unversionedOther.reviewAccess;
			}
		}

		if (unversionedOther.participants != null)
		{
			// Participants are replaced when the list differs from the current one, in size or in
			// members.
			if (!unversionedOther.participants.equals(participants))
			{
				// List.equals compares element by element in order, so the same users in another
				// order also count as a change, and a local list that is still null always
				// differs. The new list is adopted by reference, not copied.
				participants = unversionedOther.participants;
				updates.add(new IUpdate()
				{
					@Override
					public void run()
					{
						// Reads the participants field when run, not when queued, so if a later
						// merge replaces the list first, listeners receive that later list.
						for (IUnversionedReviewFileListener listener : listeners.getListeners())
						{
							listener.reviewParticipantsChanged(DMUnversionedReviewFile.this, participants);
						}
					}
				});
			}
		}

		return updates;
	}

	@Override
	public void addUnversionedReviewFileListener(final IUnversionedReviewFileListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeUnversionedReviewSummaryListener(final IUnversionedReviewFileListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("phase", phase);
		builder.append("reviewAccess", reviewAccess);
		builder.append("initialLocator", initialLocator);
		return builder.toString();
	}
}
