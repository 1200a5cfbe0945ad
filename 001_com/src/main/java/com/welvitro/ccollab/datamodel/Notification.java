package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.CompareUtils;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Exposes a row of the 'notification' table. 
 */
public class Notification extends EngineObjectBase<Notification, NotificationData> {
	public static final Notification[] EMPTY_ARRAY = new Notification[] {};
	public static final int TITLE_MAX_LENGTH = 255;
	public static final int TITLE_MIN_LENGTH = 2;
    public static final int MESSAGE_MAX_LENGTH = 32768;
    public static final int MESSAGE_MIN_LENGTH = 2;
    
    /**
     * A groupId must reference a GroupDescriptionData row.
     */
    public static final DataValidator GROUP_ID_VALIDATOR = DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, true).setSince(727);    

	public Notification(Engine engine, NotificationData data)
	{
		super(engine, data);
	}

    @Override
    public int compareTo(Notification n)
    {    	
    	//descending order by default
        return CompareUtils.getConverse(getId().compareTo(n.getId()));
    }

    /** @return the user who created this notification. */
    public User getCreator()
    {
        return (getEngine().loadEngineObjectById(User.class, data.creatorId));
    }

    /** @return the user to whom this notification was given. */
    public User getUser()
    {
    	return (getEngine().loadEngineObjectById(User.class, data.userId));
    }

    /** @return the date this notification was created. */
    public Date getCreationDate()
    {
        return (data.createdOn);
    }

    /** @return the title for this notification. */
    public String getTitle()
    {
        return (data.title);
    }

    /** @return the Review that relates to this notification. */
    public Review getReview()
    {
    	return getEngine().loadEngineObjectById(Review.class, data.reviewId);
    }

    /** @return the plain text for this notification. */
    public String getBodyPlainText()
    {
        return (data.textPlain);
    }    
    
    
    /** @return the HTML version of this notification. */
    public String getBodyHtml()
    {
        // When the HTML body is empty, this falls back to the plain text with HTML escaped, so
        // "a<b" becomes "a&lt;b". A non-empty HTML body is returned as stored.
        return (data.textHtml.length() > 0 ? data.textHtml : StringEscapeUtils.escapeHtml(getBodyPlainText()));
    }
    
    /** @return the url of this notification. */
    public String getUrl()
    {
        return (data.url);
    }
    
    /** For the client info only */
    private String relativeUrl;

    /**
     * The relative URL is kept only in a field of this object, not in NotificationData, unlike the
     * other properties.
     */
    public String getRelativeUrl()
    {
		return relativeUrl;
	}

	public void setRelativeUrl(String relativeUrl)
	{
		this.relativeUrl = relativeUrl;
	}    

    /** @return the reserved severity level for this notification. */
    public int getSeverity()
    {
        return data.severity;
    }
    
    public GroupDescription getGroup()
    {
        return getEngine().loadEngineObjectById(GroupDescription.class, data.groupId);
    }

    /** @return true if this notification has an attached or embedded calendar */
    public boolean isCalendar()
    {
        // A null calendar flag counts as false; only 'Y' means true.
        return data.calendar != null && data.calendar.charValue() == 'Y';
    }

    /** Sets whether this notification has an attached or embedded calendar */
    public void setCalendar(boolean calendar)
    {
        // Stored as Engine.CHAR_Y or CHAR_N, which isCalendar reads back by comparing with 'Y'.
        data.calendar = calendar ? Engine.CHAR_Y : Engine.CHAR_N;
    }
    /** @return addresses of people to CC on emails for this notification */
	public String getCcList() {
		return data.ccList;
	}
}
