package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({ "PublicInnerClass" })
class NotificationData extends DataObjectBase<Notification, NotificationData> {
    public Integer creatorId = 0;
    public Integer userId = 0;
    public Date createdOn = Engine.MIN_DATABASE_DATE;
    public Integer reviewId = 0;
    public Integer severity = 0;
    public String url = "";
    public String title = "";
    public String textPlain = "";
    public String textHtml = "";
    /**
     * May be NULL if the notification is for a single {@link #userId}.
     */
    public Integer groupId = 0;

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);

        validators.put("creatorId", (DataValidator.getObjectId().setForeignKey(UserData.class, true)));
        validators.put("userId", (DataValidator.getIndexedId().setForeignKey(UserData.class, true)));

        validators.put("reviewId", (DataValidator.getIndexedId().setForeignKey(ReviewData.class, true).weakForeignKey()));
        validators.put("title", (new DataValidator(Notification.TITLE_MIN_LENGTH, Notification.TITLE_MAX_LENGTH)));

        validators.put("url", (new DataValidator(0, 255)));
        // The plain body needs at least 2 characters, but initialize copies the body or title
        // without checking length.
        validators.put("textPlain", (new DataValidator(Notification.MESSAGE_MIN_LENGTH, Notification.MESSAGE_MAX_LENGTH)));
        validators.put("textHtml", (new DataValidator(0, Notification.MESSAGE_MAX_LENGTH)));
        validators.put("severity", (new DataValidator(0, 999)));
        validators.put("groupId", (Notification.GROUP_ID_VALIDATOR));
    }

    // Each null argument leaves its default, so those ids stay 0 and the strings stay "".
    public void initialize(
            User creator, User user, Review review, String title, String bodyText, String bodyHtml, int severity,
            GroupDescription group
    ) {
        if (creator != null) {
            this.creatorId = creator.getId();
        }
        if (user != null) {
            this.userId = user.getId();
        }
        if (review != null) {
            this.reviewId = review.getId();
        }

        // The creation time is taken here in UTC, not when the object is constructed.
        this.createdOn = UtcDateUtils.UTC();

        // If title is longer than 255 chars truncate it
        if (title != null) {
            // Only the stored title is truncated; a 300-character title keeps its first 255
            // characters.
            if (title.length() > Notification.TITLE_MAX_LENGTH) {
                this.title = title.substring(0, Notification.TITLE_MAX_LENGTH);
            } else {
                this.title = title;
            }
        }

        // If body text is null use the title
        if (bodyText != null) {
            this.textPlain = bodyText;
        } else {
            // Falls back to the original, untruncated title. If the title is also null, textPlain
            // becomes null.
            this.textPlain = title;
        }

        if (bodyHtml != null) {
            this.textHtml = bodyHtml;
        }

        this.severity = severity;
        if (group != null) {
            this.groupId = group.getId();
        }
    }

    /**
     * No-op if {@link #url} is already non-empty. Else sets {@link #url} and also
     * returns the computed relative URL string.
     *
     * @param engine         engine; never null
     * @param useConnection  passed to {@link SystemGlobals#getUrlExternalObject(String, boolean)} when
     *                       making {@link #url} absolute
     * @return non-null relative URL if {@link #url} is computed, null otherwise
     */
    public String computeUrl(Engine engine, boolean useConnection) {
        String relativeUrl = null;
        // A URL that is already set is never recomputed, and null is returned.
        if (StringUtils.isNotEmpty(this.url)) {
            return null;
        }

        // check for a review
        Review review = engine.loadEngineObjectById(Review.class, reviewId);
        // A review link takes priority over the severity-based links below.
        if (review != null) {
            this.url = WebUi.getReviewSummary(review.getId()).toString();
        }
        else {
            // So it's not a review see if it is a config message
            if (this.severity == ActionItemType.USER_NOT_CONFIGURED.getSortOrder()) {
                this.url = "go?page=UserPrefs";
                // userid is appended only for a positive id; otherwise the bare preferences page
                // is used.
                if (userId != null && userId > 0) {
                    this.url = this.url + "&userid=" + userId;
                }
            } else {
                // Don't know what to do just go back to main page
                this.url = "go";
            }
        }

        // The relative form is captured before the field may be replaced by an absolute URL.
        relativeUrl = this.url;
        URL url = engine.getSystemGlobals().getUrlExternalObject(this.url, useConnection);
        // If no absolute URL is produced, the field keeps the relative form.
        if( url!=null )
            this.url = url.toExternalForm();

        return relativeUrl;
    }

    public NotificationData() {
    }
}
