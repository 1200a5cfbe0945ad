package com.welvitro.ccollab.datamodel;

import com.welvitro.util.CompareUtils;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stores the information for a notification in a user's notification page.
 * Notifications are shown as feeds on the user's notification page. Notifications inform a user of some action
 * related to a review.
 *
 * @see Review
 */
public class Notification extends EngineObjectBase<Notification, NotificationData>
{
    public static final Notification[] EMPTY_ARRAY = new Notification[ 0 ];

    /**
     * The title is clipped to this length on initialize and checked against it by the validator.
     */
    public static final int TITLE_MAX_LENGTH = 128;

    public static final int TITLE_MIN_LENGTH = 2;

    public static final int MESSAGE_MAX_LENGTH = 32768;

    public static final int MESSAGE_MIN_LENGTH = 2;

    public Notification( Engine engine, NotificationData data )
    {
        super( engine, data );
    }

    @Override
    public int compareTo( Notification n )
    {
        // Reverses id order, so sorting puts the highest id first: ids 3 and 7 sort as 7, 3.
        return CompareUtils.getConverse( getId().compareTo( n.getId() ) );
    }

    /**
     * Return the user that created this Notification.
     * @return the user that created this Notification.
     */
    public User getCreator()
    {
        // Loaded on each call. Without a creator the id stays 0.
        return getEngine().loadEngineObjectById( User.class, data.creatorId );
    }

    /**
     * Return the user who this notification is for.
     * @return the user of this Notification.
     */
    public User getUser()
    {
        return getEngine().loadEngineObjectById( User.class, data.userId );
    }

    /**
     * Return the date this notification was created.
     * @return the date this notification was created.
     */
    public Date getCreationDate()
    {
        return data.createdOn;
    }

    /**
     * Returns the title of this feed as a human-readable message describing the reason for why it was created.
     * @return the title of this feed as a human-readable message describing the reason for why it was created.
     */
    public String getTitle()
    {
        return data.title;
    }

    /**
     * The related review.
     * @return the related review.
     */
    public Review getReview()
    {
        return getEngine().loadEngineObjectById( Review.class, data.reviewId );
    }

    /**
     * Return the body of the message for this notification in plain text format. If you need to present this to a user,
     * consider using getBodyHtml() as well.
     * 
     * @return the notification body in plain text.
     */
    public String getBodyPlainText()
    {
        // May hold the title when no body was given on creation.
        return data.textPlain;
    }

    /**
     * Return the body of the message for this notification in HTML, intended on being shown to the user.
     * @return the notification body in HTML
     */
    public String getBodyHtml()
    {
        // return the textHtml field if contains a value
        if ( data.textHtml.length() > 0 )
            return data.textHtml;

        else
            // there is no textHTML value, return an HTML escaped version of the textPlain value
            return StringEscapeUtils.escapeHtml( getBodyPlainText() );
    }

    public String getUrl()
    {
        return data.url;
    }

    public int getSeverity()
    {
        // Holds an ActionItemType sort order; the validator keeps it within 0..999.
        return data.severity;
    }

    /**
     * Returns true if this notification is a "not configured" notification and false otherwise.
     * @return true if this notification is a "not configured" notification, false otherwise.
     */
    public boolean isNotConfigured()
    {
        // Only this severity marks the notification as a prompt to configure user preferences.
        return getSeverity() == ActionItemType.USER_NOT_CONFIGURED.getSortOrder();
    }
}
