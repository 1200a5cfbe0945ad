/*
 * Holds one user's snapshot of a review's general details: title, template, group, dates, access,
 * consolidation flag, the reasons given for refusing cancel, modify, participant changes and
 * reopen, and custom field values keyed by field title. The public constructor reads all of it
 * from a Review for a given user, and the private one serves the Convert mechanism. updateFrom
 * copies changed non-final fields from a newer snapshot at once and returns IUpdate callbacks that
 * notify the registered listeners when the caller runs them. reviewSummary is never assigned in
 * this class, yet getReviewSummary and getDebugName rely on it.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewAccess;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfoListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.commons.ObjectUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Domain model representation of a ReviewGeneralInfo.
 * 
 */@Convertible()
public class DMReviewGeneralInfo implements IReviewGeneralInfo
{

	/**
	 * Listeners hear nothing when a field is assigned; they are told only when an IUpdate returned
	 * by updateFrom is run.
	 */
	@NoToString private final ListenerList<IReviewGeneralInfoListener> listeners = new ListenerList<IReviewGeneralInfoListener>();

	/**
	 * Package-visible and not set here; getDebugName dereferences it, so it must be assigned
	 * before that call.
	 */
	@NoToString DMReviewSummary reviewSummary;
	@Convert private String title;
	@Convert private final DMReviewTemplate reviewTemplate;
	@Convert private final DMGroup group;
	@Convert private final Date deadline;
	@Convert private final Date creationDate;
	/**
	 * Non-final so updateFrom can change it, including back to null.
	 */
	@Convert private Date completionDate;
	/**
	 * The four reason strings are computed for the user passed to the constructor and may be null;
	 * updateFrom compares them null-safely.
	 */
	@Convert private String whyNotAllowedToCancel;
	@Convert private String whyNotAllowedToModify;
	@Convert private String whyNotAllowedToModifyParticipants;
	@Convert private String whyNotAllowedToReopen;
	@Convert private final ReviewAccess reviewAccess;
	@Convert private final boolean consolidated;
	/**
	 * Keyed by custom field title, matching the lookup in getCustomFieldValue.
	 */
	@Convert private Map<String, Set<String>> customFieldValues;
	
	/**
	 * Keeps the custom field listeners and builds their IUpdate callbacks when values change.
	 */
	@NoToString private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);

	/**
	 * Required for Convert.
	 */
	@SuppressWarnings("unused")
	private DMReviewGeneralInfo()
	{
		// Final fields must be definitely assigned in every constructor, so they get placeholder
		// values here.
		reviewTemplate = null;
		group = null;
		deadline = null;
		creationDate = null;
		reviewAccess = null;
		consolidated = false;
	}

	public DMReviewGeneralInfo(Review review, User currentUser)
	{
		title = review.getTitle();
		reviewTemplate = new DMReviewTemplate(review.getTemplate(), false);
		// Group stays null when the product lacks group support, even if the review has a group.
		if (Product.getFeatures().supportsGroups() && review.getGroup() != null)
			group = new DMGroup(review.getGroup());
		else 
			group = null;
		deadline = review.getDeadline();
		creationDate = review.getCreationDate();
		Phase phase = review.getPhase();
		// Only a completed or cancelled review gets a completion date, taken from its last
		// activity time; every other phase leaves it null.
		if (phase == Phase.COMPLETED || phase == Phase.CANCELLED)
			completionDate = review.getLastActivity();
		else
			completionDate = null;
		reviewAccess = review.getReviewAccess();
		consolidated = review.isConsolidated();
		
		whyNotAllowedToCancel = review.whyIsNotAllowedToCancelReview(currentUser);
		whyNotAllowedToModify = review.whyIsNotAllowedToModify(currentUser);
		whyNotAllowedToModifyParticipants = review.whyIsNotAllowedToModifyParticipants(currentUser);
		whyNotAllowedToReopen = review.whyIsNotAllowedToReopenReview(currentUser);
		
		// Values are gathered for the template's review custom fields from the review's
		// user-defined fields, with null as the third argument.
		customFieldValues = DMCustomField.getValues(reviewTemplate.getReviewCustomFields(), review.getUserDefinedFields(), null);		
	}
	
	/**
	 * Applies each change to this object before returning, so getters show new values at once
	 * while listeners wait for the returned IUpdates to run. Each callback reads the field when
	 * run, not when created, so if a second updateFrom changes the title before the first batch
	 * runs, both callbacks report the later title.
	 */
	List<IUpdate> updateFrom( DMReviewGeneralInfo newValues )
	{
		if( newValues == null )
			throw new IllegalArgumentException( "updateFrom(null) not valid.");
			
		List<IUpdate> updates = Lists.newArrayList();		

		// A null incoming title is ignored, so the title can never be cleared; this snapshot's own
		// title must be non-null or equals throws.
		if (newValues.title != null && !title.equals(newValues.title))
		{						
			title = newValues.title;			
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IReviewGeneralInfoListener l : listeners.getListeners())
						l.titleChanged(DMReviewGeneralInfo.this, title);
				}				
			});
		}
		// Null-safe, so a date changing to null (e.g. a review leaving the completed phase) is
		// applied and reported.
		if (!ObjectUtils.equals(newValues.completionDate, completionDate))
		{
			completionDate = newValues.completionDate;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IReviewGeneralInfoListener l : listeners.getListeners())
						l.completionDateChanged(DMReviewGeneralInfo.this, completionDate);
				}
			});
		}
		// Unlike title, a null incoming reason overwrites a present one and is reported as a
		// change.
		if (StringUtils.equals(newValues.whyNotAllowedToCancel, whyNotAllowedToCancel) == false)
		{
			whyNotAllowedToCancel = newValues.whyNotAllowedToCancel;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IReviewGeneralInfoListener l : listeners.getListeners() )
						l.whyNotAllowedToCancelChanged(DMReviewGeneralInfo.this, whyNotAllowedToCancel);
				}
			});			
		}
		if (StringUtils.equals(newValues.whyNotAllowedToModify, whyNotAllowedToModify) == false)
		{
			whyNotAllowedToModify = newValues.whyNotAllowedToModify;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IReviewGeneralInfoListener l : listeners.getListeners() )
						l.whyNotAllowedToModifyChanged(DMReviewGeneralInfo.this, whyNotAllowedToModify);
				}
			});			
		}		
		if (StringUtils.equals(newValues.whyNotAllowedToModifyParticipants, whyNotAllowedToModifyParticipants) == false)
		{
			whyNotAllowedToModifyParticipants = newValues.whyNotAllowedToModifyParticipants;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IReviewGeneralInfoListener l : listeners.getListeners() )
						l.whyNotAllowedToModifyParticipantsChanged(DMReviewGeneralInfo.this, whyNotAllowedToModifyParticipants);
				}
			});			
		}		
		if (StringUtils.equals(newValues.whyNotAllowedToReopen, whyNotAllowedToReopen) == false)
		{
			whyNotAllowedToReopen = newValues.whyNotAllowedToReopen;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IReviewGeneralInfoListener l : listeners.getListeners() )
						l.whyNotAllowedToReopenChanged(DMReviewGeneralInfo.this, whyNotAllowedToReopen);
				}
			});			
		}	

		// A null map means no custom field data was sent; the helper compares old and new values
		// and returns its own callbacks.
		if (newValues.customFieldValues != null)
			updates.addAll(customFieldsHelper.update(customFieldValues, newValues.customFieldValues));

		return updates;
	}

	@Override
	public DMReviewSummary getReviewSummary()
	{
		return reviewSummary;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public DMReviewTemplate getTemplate()
	{
		return reviewTemplate;
	}

	@Override
	public DMGroup getGroup()
	{
		return group;
	}

	@Override
	public Date getDeadline()
	{
		return deadline;
	}

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public Date getCompletionDate()
	{
		return completionDate;
	}

	@Override
	public ReviewAccess getReviewAccess()
	{
		return reviewAccess;
	}

	@Override
	public boolean isConsolidated()
	{
		return consolidated;
	}

	@Override
	public String getWhyNotAllowedToCancel()
	{
		return whyNotAllowedToCancel;
	}

	@Override
	public String getWhyNotAllowedToModify()
	{
		return whyNotAllowedToModify;
	}

	@Override
	public String getWhyNotAllowedToModifyParticipants()
	{
		return whyNotAllowedToModifyParticipants;
	}

	@Override
	public String getWhyNotAllowedToReopen()
	{
		return whyNotAllowedToReopen;
	}
	
	@Override
	public void addReviewGeneralInfoListener( IReviewGeneralInfoListener listener )
	{
		listeners.add( listener );
	}

	@Override
	public void removeReviewGeneralInfoListener( IReviewGeneralInfoListener listener )
	{
		listeners.remove( listener );
	}
	
	/**
	 * Uses the summary's name and throws NullPointerException if reviewSummary was never set.
	 */
	@Override
	public String getDebugName() { return reviewSummary.getName(); }

	@Override
	public Set<String> getCustomFieldValue(ICustomField customField) {
		// Returns null for a field whose title has no entry in the map.
		return customFieldValues.get(customField.getTitle());
	}

	@Override
	public void addCustomFieldListener(ICustomField field,
			ICustomFieldListener listener) {
		customFieldsHelper.addCustomFieldListener(field, listener);
	}

	@Override
	public void removeCustomFieldListener(ICustomField field,
			ICustomFieldListener listener) {
		customFieldsHelper.removeCustomFieldListener(field, listener);
	}
	
    @Override
	public String toString() {
    	return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

}
