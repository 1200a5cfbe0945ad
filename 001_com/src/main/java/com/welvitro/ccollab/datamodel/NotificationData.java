/*
 * Persists one user notification: who created it, who receives it, the related review, its title,
 * plain and HTML bodies, severity, group, calendar flag and cc list. getValidators sets the length
 * and foreign-key limits for these fields, and initialize fills them from domain objects.
 * computeUrl fills url later, on demand: it stores the external form and returns the relative one.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NotificationData extends DataObjectBase<Notification, NotificationData> {


	public NotificationData()
	{
		
	}

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        // The base class's entries are added first; any key put below replaces an entry of the
        // same name.
        super.getValidators(validators);
        validators.put("creatorId", DataValidator.getObjectId().setForeignKey(UserData.class,true));
        validators.put("userId", DataValidator.getIndexedId().setForeignKey(UserData.class,true));
        validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class,true).weakForeignKey());
        validators.put("title", new DataValidator(2, 255));
        validators.put("url", new DataValidator(0, 255));
        // Title and plain text need at least two characters, while url, HTML text and ccList may
        // be empty.
        validators.put("textPlain", new DataValidator(2, 32768));
        validators.put("textHtml", new DataValidator(0, 32768));
        validators.put("severity", new DataValidator(0, 999));
        validators.put("groupId", Notification.GROUP_ID_VALIDATOR);
        validators.put("ccList", new DataValidator(0, 255));
    }

	/**
	 * Ids stay 0 when initialize receives a null creator, user or review.
	 */
	public Integer creatorId = 0;
	public Integer userId = 0;
	public Date createdOn = Engine.MIN_DATABASE_DATE;
	public Integer reviewId = 0;
	public Integer severity = 0;
	public String url = "";
	public String title = "";
    public String textPlain = "";
    public String textHtml = "";
    public Integer groupId = 0;
	public Character calendar = Engine.CHAR_N;
    public String ccList = "";

	public void initialize(User creator, User user, Review review, String title, String bodyText, String bodyHtml, int severity, GroupDescription group,
				    boolean isCalendar, String ccList )
	{
		if ( creator != null )
			this.creatorId = creator.getId();
		if ( user != null )
			this.userId = user.getId();
		if ( review != null )
			this.reviewId = review.getId();
		this.createdOn = UtcDateUtils.UTC();
		if ( title != null )
		{
			// Cut to the 255 characters the title validator allows; a 300-character title keeps
			// its first 255.
			if ( title.length() > 255 )
				this.title = title.substring(0, 255);
			else
				this.title = title;
		}
        if ( bodyText != null ) {
            textPlain = bodyText;
        } else {
            // Falls back to the title argument as passed, before truncation, so a long title can
            // serve as the body.
            textPlain = title;
        }

        if ( bodyHtml != null ) {
            textHtml = bodyHtml;
        }
		
		this.severity = severity;
        if ( group != null ) {
            this.groupId = group.getId();
        }
		this.calendar = isCalendar ? Engine.CHAR_Y : Engine.CHAR_N;
        if ( ccList != null ) {
            if ( ccList.length() > 255 )
                this.ccList = ccList.substring(0, 255);
            else
                this.ccList = ccList;
        }
	}

    /** Compute internal url for this notification. */
    public String computeUrl(Engine engine, boolean bMobile)
    {
        /** If we already have a url there is no relative url to report.*/
        if (StringUtils.isNotEmpty(this.url))
            return null;
        String oldUrl = null;
        Review activeReview = engine.loadEngineObjectById(Review.class, this.reviewId);
        // When no review is found for reviewId, the url falls back to the fixed relative path
        // "go".
        if (activeReview != null)
        {
            this.url = WebUi.getNotificationURL(activeReview.getId()).toString();
        }
        else
            this.url = "go";
        // Keeps the relative form to return. The field may be replaced below by the external URL,
        // and stays relative when none is produced.
        oldUrl = this.url;
        URL urlExternal = engine.getSystemGlobals().getUrlExternalObject(this.url, bMobile);
        if (urlExternal != null)
            this.url = urlExternal.toExternalForm();
        return oldUrl;
    }
}
