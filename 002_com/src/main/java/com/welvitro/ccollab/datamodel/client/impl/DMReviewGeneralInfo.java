/*
 * Holds a review's general properties (title, template, group, dates, access, reason strings for
 * refused actions, custom field values, creator id and upload restriction) as a GWT-serializable,
 * @Convertible data object. An instance is built with the public constructor, then linked to its
 * owning DMReviewSummary through initBackReferences, which getCreator and getDebugName rely on.
 * updateFrom copies differing values from another instance straight into the fields and returns
 * deferred IUpdate callbacks. Running those callbacks notifies the registered
 * IReviewGeneralInfoListeners, so callers store the data first and fire events afterwards. Custom
 * field merging and per-field listeners are delegated to a CustomFieldTargetHelper.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class contains review general information.
 * 
 */
@Convertible
public class DMReviewGeneralInfo implements IReviewGeneralInfo, IsSerializable
{

	// -----------PRIVATE FIELDS----------------
	@GwtTransient
	private final ListenerList<IReviewGeneralInfoListener> listeners = new ListenerList<IReviewGeneralInfoListener>();

	/* back-reference */
	@GwtTransient
	private DMReviewSummary reviewSummary;

	@Convert
	private String title;

	@Convert
	private DMReviewTemplate reviewTemplate;

	@Convert
	private DMGroup group;

	@Convert
	private Date deadline;

	@Convert
	private String whyNotAllowedToCancel;

	@Convert( since = 7000 )
	private String whyNotAllowedToUnCancel;

	@Convert
	private String whyNotAllowedToModify;

	@Convert
	private String whyNotAllowedToModifyParticipants;

    @Convert( since = 8000 )
    private String whyNotAllowedToAddReviewPoolParticipant;

	@Convert
	private String whyNotAllowedToReopen;

	@Convert( since = 7000 )
	private String whyNotAllowedToReject;

	@Convert( since = 9300 )
	private String whyNotAllowedToArchive;

    @Convert( since = 7000 )
    private String deadlineText;

	@Deprecated
	@GwtTransient
	@Convert( deprecated = 7028 )
	private boolean consolidated = false;

	@Convert
	private Date creationDate;

	@Convert
	private Date completionDate;

	@Convert( since = 7000 )
	private String rejectReason;

	@Convert
	private ReviewAccess reviewAccess;

	/**
	 * Keyed by custom field title, as getCustomFieldValue and setCustomFieldValue use it; each
	 * entry is a set of string values. The map passed to the constructor is stored by reference
	 * and the getters return it directly, so changes callers make to it change this object too.
	 */
	@Convert
	private HashMap<String, HashSet<String>>customFieldValues;

    @Convert( since = 7237 )
    private boolean isAllowedToAccessDetailedReportPage;

    /**
     * Custom fields logic for this object.
     */
    @GwtTransient
    private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);

    /**
     * Only the ID is kept; getCreator resolves it to a user through the owning review summary.
     */
    @Convert( since = 7018 )
    private int creatorID;

    /**
     * Null if this information is not available.
     */
    @Convert( since = 8000 )
    private Boolean uploadRestricted;

    // ----------------CONSTRUCTORS-------------------
	private DMReviewGeneralInfo()
	{
	}

	/**
	 * Every argument is stored as given, with no copying or checks. The primitive uploadRestricted
	 * is boxed here, so objects built this way hold a non-null value and only the private
	 * no-argument constructor leaves that field null.
	 */
	public DMReviewGeneralInfo( String title, DMReviewTemplate template, DMGroup group, Date deadline, String deadlineText, Date creationDate, Date completionDate, String whyNotAllowedToCancel, String whyNotAllowedToUnCancel, String whyNotAllowedToModify, String whyNotAllowedToModifyParticipants, String whyNotAllowedToAddReviewPoolParticipant, String whyNotAllowedToReopen,
	                            String whyNotAllowedToReject, String whyNotAllowedToArchive, String rejectReason, boolean isAllowedToAccessDetailedReportPage, ReviewAccess reviewAccess, HashMap<String, HashSet<String>> customFieldValues, int creatorID, boolean uploadRestricted )
	{
		this.title = title;
		this.reviewTemplate = template;
		this.group = group;
		this.deadline = deadline;
        this.deadlineText = deadlineText;
		this.creationDate = creationDate;
		this.completionDate = completionDate;
		this.whyNotAllowedToCancel = whyNotAllowedToCancel;
        this.whyNotAllowedToUnCancel = whyNotAllowedToUnCancel;
		this.whyNotAllowedToModify = whyNotAllowedToModify;
		this.whyNotAllowedToModifyParticipants = whyNotAllowedToModifyParticipants;
		this.whyNotAllowedToAddReviewPoolParticipant = whyNotAllowedToAddReviewPoolParticipant;
		this.whyNotAllowedToReopen = whyNotAllowedToReopen;
        this.whyNotAllowedToReject = whyNotAllowedToReject;
        this.whyNotAllowedToArchive = whyNotAllowedToArchive;
		this.rejectReason = rejectReason;
		this.isAllowedToAccessDetailedReportPage = isAllowedToAccessDetailedReportPage;
		this.reviewAccess = reviewAccess;
		this.customFieldValues = customFieldValues;
        this.creatorID = creatorID;
        this.uploadRestricted = uploadRestricted;
	}

	// ---------------PROTECTED METHODS---------------
	protected void initBackReferences( DMReviewSummary reviewSummary )
	{
		// The reference is excluded from GWT serialization, so it must be set again on each side
		// before getCreator or getDebugName is called; both dereference it.
		this.reviewSummary = reviewSummary;
	}


    /**
     * Will transfer changed properties from other to this.
     * 
     * @param other -
     *            source of new properties.
     * @return A list of updates that should be executed after the replicated data in updateFrom
     *         has been stored in the proxies. It will fire property change events.
     */
	ArrayList<IUpdate> updateFrom( DMReviewGeneralInfo other )
	{
		// Fails fast on a null source, since every branch below reads its fields.
		if( other == null )
            throw new IllegalArgumentException( "updateFrom(null) not valid." );

		// Fields are overwritten at once, but notifications wait until the caller runs the
		// returned updates. Each callback reads the field when it runs, not when it is created, so
		// if a second updateFrom changes the value first, listeners see the latest value. The
		// template, group, creation date and creator ID are never compared here and keep their
		// constructor values.
		final ArrayList<IUpdate> updates = Lists.newArrayList();
		// A null title in the source means "no new value" and leaves the title unchanged. The
		// current title is dereferenced, so it must already be set. Example: this "Fix parser",
		// source "Fix lexer" gives title "Fix lexer" and one queued titleChanged call.
		if( other.title != null && !title.equals( other.title ) )
		{
			title = other.title;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.titleChanged( DMReviewGeneralInfo.this, title );
				}
			} );
		}
		// Same null rule as the title, but the comparison is called on the source's date, so a
		// null current deadline is simply replaced, and a deadline can never be cleared this way.
		if( other.deadline != null && !other.deadline.equals( deadline ) )
		{
			deadline = other.deadline;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.deadlineChanged( DMReviewGeneralInfo.this, deadline );
				}
			} );
		}

        // Objects.equal compares nulls safely, and here a null in the source counts as a real
        // value. Example: current "in 2 days", source null gives deadlineText null and
        // deadlineTextChanged fired with null.
        if( !Objects.equal( other.deadlineText, deadlineText ) )
        {
            deadlineText = other.deadlineText;
            updates.add( new IUpdate()
            {
                @Override
                public void run()
                {
                    for( IReviewGeneralInfoListener listener : listeners.getListeners() )
                        listener.deadlineTextChanged( DMReviewGeneralInfo.this, deadlineText );
                }
            } );
        }

		// Like deadlineText, the completion date can be cleared to null by a source that has none.
		if( !Objects.equal( other.completionDate, completionDate ) )
		{
			completionDate = other.completionDate;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.completionDateChanged( DMReviewGeneralInfo.this, completionDate );
				}
			} );
		}

		// Follows the same null-clears rule as the completion date; the listener method here is
		// rejectReasonTextChanged.
		if( !Objects.equal( other.rejectReason, rejectReason ) )
		{
			rejectReason = other.rejectReason;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.rejectReasonTextChanged( DMReviewGeneralInfo.this, rejectReason );
				}
			} );
		}

		// Follows the title's pattern: a null source value is ignored and the current access
		// object must be non-null because equals is called on it.
		if( other.reviewAccess != null && !reviewAccess.equals( other.reviewAccess ) )
		{
			reviewAccess = other.reviewAccess;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.reviewAccessChanged( DMReviewGeneralInfo.this, reviewAccess );
				}
			} );
		}

        // A null source value means the information is unavailable, so the current flag is kept.
        // The current Boolean is dereferenced, so it must be non-null when the source has a value.
        if( other.uploadRestricted != null && !uploadRestricted.equals( other.uploadRestricted ) )
        {
            uploadRestricted = other.uploadRestricted;
            updates.add( new IUpdate()
            {
                @Override
                public void run()
                {
                    for( IReviewGeneralInfoListener listener : listeners.getListeners() )
                        listener.restrictUploadChanged( DMReviewGeneralInfo.this, uploadRestricted );
                }
            } );
        }

		// This and each following reason string use the null-clears rule: a null reason in the
		// source replaces a present one and fires its listener with null.
		if( !Objects.equal( other.whyNotAllowedToCancel, whyNotAllowedToCancel ) )
		{
			whyNotAllowedToCancel = other.whyNotAllowedToCancel;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.whyNotAllowedToCancelChanged( DMReviewGeneralInfo.this, whyNotAllowedToCancel );
				}
			} );
		}

        if( !Objects.equal( other.whyNotAllowedToUnCancel, whyNotAllowedToUnCancel ) )
        {
            whyNotAllowedToUnCancel = other.whyNotAllowedToUnCancel;
            updates.add( new IUpdate()
            {
                @Override
                public void run()
                {
                    for( IReviewGeneralInfoListener listener : listeners.getListeners() )
                        listener.whyNotAllowedToUnCancelChanged( DMReviewGeneralInfo.this, whyNotAllowedToUnCancel );
                }
            } );
        }

		if( !Objects.equal( other.whyNotAllowedToModify, whyNotAllowedToModify ) )
		{
			whyNotAllowedToModify = other.whyNotAllowedToModify;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.whyNotAllowedToModifyChanged( DMReviewGeneralInfo.this, whyNotAllowedToModify );
				}
			} );

		}
		
		if( !Objects.equal( other.whyNotAllowedToModifyParticipants, whyNotAllowedToModifyParticipants ) )
		{
			whyNotAllowedToModifyParticipants = other.whyNotAllowedToModifyParticipants;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.whyNotAllowedToModifyParticipantsChanged( DMReviewGeneralInfo.this, whyNotAllowedToModifyParticipants );
				}
			} );
		}

		if( !Objects.equal( other.whyNotAllowedToAddReviewPoolParticipant, whyNotAllowedToAddReviewPoolParticipant ) )
		{
			whyNotAllowedToAddReviewPoolParticipant = other.whyNotAllowedToAddReviewPoolParticipant;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.whyNotAllowedToAddReviewPoolParticipantChanged( DMReviewGeneralInfo.this, whyNotAllowedToAddReviewPoolParticipant );
				}
			} );
		}
		
		
		
		if( !Objects.equal( other.whyNotAllowedToReopen, whyNotAllowedToReopen ) )
		{
			whyNotAllowedToReopen = other.whyNotAllowedToReopen;
			updates.add( new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewGeneralInfoListener listener : listeners.getListeners() )
						listener.whyNotAllowedToReopenChanged( DMReviewGeneralInfo.this, whyNotAllowedToReopen );
				}
			} );
		}

        if( !Objects.equal( other.whyNotAllowedToReject, whyNotAllowedToReject ) )
        {
            whyNotAllowedToReject = other.whyNotAllowedToReject;
            updates.add( new IUpdate()
            {
                @Override
                public void run()
                {
                    for( IReviewGeneralInfoListener listener : listeners.getListeners() )
                        listener.whyNotAllowedToRejectChanged( DMReviewGeneralInfo.this, whyNotAllowedToReject );
                }
            } );
        }

        if( !Objects.equal( other.whyNotAllowedToArchive, whyNotAllowedToArchive ) )
        {
            whyNotAllowedToArchive = other.whyNotAllowedToArchive;
            updates.add( new IUpdate()
            {
                @Override
                public void run()
                {
                    for( IReviewGeneralInfoListener listener : listeners.getListeners() )
                        listener.whyNotAllowedToArchiveChanged( DMReviewGeneralInfo.this, whyNotAllowedToArchive );
                }
            } );
        }

        // The two primitive booleans are boxed for Objects.equal; the listener method carries the
        // field's own name rather than a Changed suffix.
        if( !Objects.equal( other.isAllowedToAccessDetailedReportPage, isAllowedToAccessDetailedReportPage ) )
        {
            isAllowedToAccessDetailedReportPage = other.isAllowedToAccessDetailedReportPage;
            updates.add( new IUpdate()
            {
                @Override
                public void run()
                {
                    for( IReviewGeneralInfoListener listener : listeners.getListeners() )
                        listener.isAllowedToAccessDetailedReportPage( DMReviewGeneralInfo.this, isAllowedToAccessDetailedReportPage );
                }
            } );
        }

        //Merge custom field values from other, if it has any
        if(other.customFieldValues != null)
            updates.addAll( customFieldsHelper.update( this.customFieldValues, other.customFieldValues ) );

		// Property updates appear in the order the fields are compared, followed by whatever the
		// custom field helper returned. The list is empty when nothing differs.
		return updates;
	}

	// -----------PUBLIC METHODS----------

	// ----------PUBLIC (implements IReviewGeneralInfo)----------

	public DMReviewSummary getReviewSummary()
	{
		// Null until initBackReferences has been called.
		return reviewSummary;
	}

	public String getTitle()
	{
		return title;
	}

	public DMReviewTemplate getTemplate()
	{
		return reviewTemplate;
	}

	public DMGroup getGroup()
	{
		return group;
	}

	public Date getDeadline()
	{
		return deadline;
	}

    public String getDeadlineText()
    {
        return deadlineText;
    }


	public Date getCreationDate()
	{
		return creationDate;
	}

	public Date getCompletionDate()
	{
		return completionDate;
	}

	public String getRejectReason()
	{
		return rejectReason;
	}

	public ReviewAccess getReviewAccess()
	{
		return reviewAccess;
	}

	public String getWhyNotAllowedToCancel()
	{
		return whyNotAllowedToCancel;
	}

    public String getWhyNotAllowedToUnCancel()
    {
        return whyNotAllowedToUnCancel;
    }

	public String getWhyNotAllowedToModify()
	{
		return whyNotAllowedToModify;
	}
	
	public String getWhyNotAllowedToModifyParticipants()
	{
		return whyNotAllowedToModifyParticipants;
	}
	
    public String getWhyNotAllowedToAddReviewPoolParticipant()
    {
        return whyNotAllowedToAddReviewPoolParticipant;
    }
	
	public String getWhyNotAllowedToReopen()
	{
		return whyNotAllowedToReopen;
	}

    public String getWhyNotAllowedToReject()
    {
        return whyNotAllowedToReject;
    }

    public String getWhyNotAllowedToArchive()
    {
        return whyNotAllowedToArchive;
    }

    public boolean getIsAllowedToAccessDetailedReportPage()
    {
        return isAllowedToAccessDetailedReportPage;
    }

	public void addReviewGeneralInfoListener( IReviewGeneralInfoListener listener )
	{
		// Listeners added here are only called when a caller runs the updates that updateFrom
		// returned, not when the fields change.
		listeners.add( listener );
	}

	public void removeReviewGeneralInfoListener( IReviewGeneralInfoListener listener )
	{
		listeners.remove( listener );
	}

	public String getDebugName()
	{
		// Uses the owning summary's name, so it needs the back-reference.
		return reviewSummary.getName();
	}

	public HashSet<String> getCustomFieldValue( ICustomField customField )
	{
		// Looks the field up by title, so two custom fields with the same title share one entry.
		// It returns null when no entry exists for that title.
		return customFieldValues.get( customField.getTitle() );
	}


	public HashMap<String, HashSet<String>> getCustomFieldValue()
	{
		// Returns the live map itself, not a copy.
		return customFieldValues;
	}

	/** The same map under the name ICustomFieldTarget gives it. */
	@Override
	public HashMap<String, HashSet<String>> getCustomFieldValues() {
		return getCustomFieldValue();
	}
	
	public void setCustomFieldValue( ICustomField customField, HashSet<String> values )
	{
		// Replaces any set already stored under that title. It writes to the shared map and does
		// not go through updateFrom, so no listener is notified.
		customFieldValues.put( customField.getTitle(), values );
	}

    public void addCustomFieldListener( ICustomField customField, ICustomFieldListener listener )
    {
        // The listeners are held by customFieldsHelper, the same helper whose update results
        // updateFrom appends to its list.
        customFieldsHelper.addCustomFieldListener(customField, listener);
    }

    public void removeCustomFieldListener( ICustomField customField, ICustomFieldListener listener )
    {
        customFieldsHelper.removeCustomFieldListener(customField, listener);
    }

    public IUser getCreator()
    {
        // Resolves creatorID through the owning summary on each call, so the result follows that
        // summary's user data and needs the back-reference.
        return reviewSummary.getUser(creatorID);
    }

    public boolean isUploadRestricted()
    {
        // Unboxes the stored Boolean; objects built by the public constructor always hold a
        // non-null value here.
        return uploadRestricted;
    }

    @Override
    public String toString()
    {
        // Covers the converted data fields only; the listener list, the back-reference and the
        // deprecated consolidated flag are left out of the text.
        final ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("title", title);
        builder.append("reviewTemplate", reviewTemplate);
        builder.append("group", group);
        builder.append("deadline", deadline);
        builder.append("deadlineText", deadlineText);
        builder.append("creationDate", creationDate);
        builder.append("completionDate", completionDate);
        builder.append("whyNotAllowedToCancel", whyNotAllowedToCancel);
        builder.append("whyNotAllowedToUnCancel", whyNotAllowedToUnCancel);
        builder.append("whyNotAllowedToModify", whyNotAllowedToModify);
        builder.append("whyNotAllowedToModifyParticipants", whyNotAllowedToModifyParticipants);
        builder.append("whyNotAllowedToAddReviewPoolParticipant", whyNotAllowedToAddReviewPoolParticipant);
        builder.append("whyNotAllowedToReopen", whyNotAllowedToReopen);
        builder.append("whyNotAllowedToReject", whyNotAllowedToReject);
        builder.append("whyNotAllowedToArchive", whyNotAllowedToArchive);
        builder.append("rejectReason", rejectReason);
        builder.append("isAllowedToAccessDetailedReportPage", isAllowedToAccessDetailedReportPage);
        builder.append("reviewAccess", reviewAccess);
        builder.append("customFieldValues", customFieldValues);
        builder.append("creatorID", creatorID);
        builder.append("uploadRestricted", uploadRestricted);

        return builder.toString();
    }
}
