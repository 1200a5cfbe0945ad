package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class NotificationData extends DataObjectBase<Notification, NotificationData>
{
    // reference to the user who initiated the action which is the subject of this notification
    public Integer creatorId = 0;

    // reference to the user this notification is targeted at
    public Integer userId = 0;

    /**
     * Replaced by the current UTC time in initialize.
     */
    public Date createdOn = Engine.MIN_DATABASE_DATE;

    public Integer reviewId = 0;

    public Integer severity = 0;

    public String url = "";

    public String title = "";

    public String textPlain = "";

    public String textHtml = "";

    @Override public void getValidators( Map< String, DataValidator > validators )
    {
        super.getValidators(validators);
        validators.put( "creatorId",  DataValidator.getObjectId().setForeignKey( UserData.class, true ) );
        validators.put( "userId",     DataValidator.getIndexedId().setForeignKey( UserData.class, true ) );
        // weakForeignKey is set here but not on the user columns.
        validators.put( "reviewId",   DataValidator.getIndexedId().setForeignKey( ReviewData.class, true ).weakForeignKey() );
        validators.put( "title",      new DataValidator( Notification.TITLE_MIN_LENGTH, Notification.TITLE_MAX_LENGTH ) );
        validators.put( "url",        new DataValidator( 0, 255 ) );
        validators.put( "textPlain",  new DataValidator( Notification.MESSAGE_MIN_LENGTH, Notification.MESSAGE_MAX_LENGTH ) );
        validators.put( "textHtml",  new DataValidator( 0, Notification.MESSAGE_MAX_LENGTH ) );
        validators.put( "severity",   new DataValidator( 0, 999 ) );
    }

    public void initialize( User creator, User user, Review review, String title, String bodyText, String bodyHtml, int severity )
    {
        // A null creator, user or review leaves that id at 0.
        if (creator != null) creatorId = creator.getId();
        if (user != null)  userId = user.getId();
        if (review != null)  reviewId = review.getId();
        createdOn = UtcDateUtils.UTC();

        if (title!=null)
        {
            if ( title.length() > Notification.TITLE_MAX_LENGTH )
            {
                // Longer titles are clipped: a 200-character title keeps its first 128 characters.
                this.title = title.substring( 0, Notification.TITLE_MAX_LENGTH );
            }
            else
            {
                this.title = title;
            }
        }

        if (bodyText!=null)
        {
            textPlain = bodyText;
        }
        else
        {
            // Just use the title data in this case.
            textPlain = title;
        }

        if (bodyHtml!=null)
            textHtml = bodyHtml;

        // Stored as given. The validator, not this method, enforces the 0..999 range.
        this.severity = severity;
    }

    /**
     * Computes the value of the <code>url</code> field for this Notification.
     *
     * @param engine the engine to which this Notification belongs
     * @param useConnection passed on when building the external URL
     */
    public void computeUrl( Engine engine, boolean useConnection )
    {
        // if there is a url defined then no need to compute it
        if ( StringUtils.isNotEmpty(url) ) return;

        // compute the url to the review report
        Review review = engine.loadEngineObjectById( Review.class, reviewId );
        if ( review != null )
        {
            url = DataModelUtils.getUrlToReviewRelative( review );
        }
        else if ( severity == ActionItemType.USER_NOT_CONFIGURED.getSortOrder() )
        {
            url = "go?page=UserPrefs";
            // The user id is appended only when one was set; 0 means no user.
            if (userId != null && userId > 0) {
                url += "&userid=" + userId;
            }
        }
        else
        {
            // Without a review or special case the link points at the application root.
            url = "go";
        }

        // If no external form is produced, the relative url is kept as is.
        URL urlUrl = engine.getSystemGlobals().getUrlExternalObject( url, useConnection );
        if ( urlUrl != null )
        {
            url = urlUrl.toExternalForm();
        }
    }
}
