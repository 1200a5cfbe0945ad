package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.CompareUtils;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The id order in compareTo means sorted collections of notifications put the highest id first.
 */
public class Notification extends EngineObjectBase<Notification, NotificationData> {
    public static final Notification[] EMPTY_ARRAY = new Notification[0];

    public static final int TITLE_MAX_LENGTH = 255;
    public static final int TITLE_MIN_LENGTH = 2;
    public static final int MESSAGE_MAX_LENGTH = 32 * 1024;
    public static final int MESSAGE_MIN_LENGTH = 2;
    /**
     * Shared with the groupId validator in NotificationData: an indexed foreign key to
     * GroupDescriptionData.
     */
    public static final DataValidator GROUP_ID_VALIDATOR =
        DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, true).setSince(727);

    /**
     * This field is not backed by persistent data, it's just a place to store a value
     * that's used when actually constructing the list of notifications while loading. Can be null.
     *
     * @see #getRelativeUrl()
     */
    private String relativeUrl;

    public Notification(Engine engine, NotificationData data) {
        super(engine, data);
    }

    @Override
    public int compareTo(Notification n) {
        // Inverts id order, so sorting gives descending ids.
        return CompareUtils.getConverse(getId().compareTo(n.getId()));
    }

    public User getCreator() {
        return getEngine().loadEngineObjectById(User.class, data.creatorId);
    }

    public User getUser() {
        return getEngine().loadEngineObjectById(User.class, data.userId);
    }

    public Date getCreationDate() {
        return data.createdOn;
    }

    public String getTitle() {
        return data.title;
    }

    public Review getReview() {
        return getEngine().loadEngineObjectById(Review.class, data.reviewId);
    }

    public String getBodyPlainText() {
        return data.textPlain;
    }

    public String getBodyHtml() {
        // Without a stored HTML body, the plain text is HTML-escaped so it is shown literally, not
        // interpreted as markup.
        if (data.textHtml.length() > 0) {
            return data.textHtml;
        }
        return StringEscapeUtils.escapeHtml(getBodyPlainText());
    }

    public String getUrl() {
        return data.url;
    }

    /**
     * @return relative URL; may be null
     */
    public String getRelativeUrl() {
        return relativeUrl;
    }

    public void setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    public int getSeverity() {
        return data.severity;
    }

    /**
     * Convenience method to ascertain whether this notification is for a user not configured warning.
     *
     * @return true if it is; false otherwise.
     * @see ActionItemType#USER_NOT_CONFIGURED
     */
    public boolean isNotConfigured() {
        // This type is recognized only by severity equal to the type's sort order, the same test
        // computeUrl uses to pick the user-preferences link.
        return getSeverity() == ActionItemType.USER_NOT_CONFIGURED.getSortOrder();
    }

    /**
     * @return group description
     */
    public GroupDescription getGroup() {
        return getEngine().loadEngineObjectById(GroupDescription.class, data.groupId);
    }
}
