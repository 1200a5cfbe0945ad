package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.Pair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends notifications only for templates that are not suppressed, and applies each recipient's
 * notification preference.
 */
public class NotificationMessageFactory {
    private static final Log LOG = LogFactory.getLog(NotificationMessageFactory.class);


    /**
     * Sends message to user, recipient can be null, in which case sent for everyone
     */
    public static void sendNotifications(Engine engine, User creator, User user, Review review, String title, String bodyText) {
        // Preference 0 means nothing, 1 means only actions by others and -1 means everything. A
        // null recipient skips all these checks and creates one notification with no user.
        if (null != user) {
            int preference = user.getNotificationPreference();

            // Inactive users receive nothing, whatever their preference.
            if (!user.isActive()) {
                // Don't do anything for inactive users
                return;
            }

            if (0 == preference) {
                // user doesn't want any updates
                return;
            }

            if (1 == preference) {
                // only updates not caused by the user
                if (!user.equals(creator)) {
                    // A null creator marks a system event. By the equals contract it never equals
                    // the user, so preference 1 still receives such events.
                    engine.notificationCreate(creator, user, review, title, bodyText);
                }
            } else if (-1 == preference) {
                // all updates
                engine.notificationCreate(creator, user, review, title, bodyText);
            } else {
                // Any other preference value is logged and nothing is sent.
                engine.getLog().warn("Unknown user notification level preference: " + preference + "  User: " + user.getDisplayName());
            }
        } else {
            // no specific recipient
            engine.notificationCreate(creator, null, review, title, bodyText);
        }
    }

    /**
     * Send notifications to the specified user.
     *
     * @param engine      engine; never null
     * @param creator     user who is generating the message (the acting user);
     *                    may be null to indicate a system-generated event
     * @param user        recipient; may be null
     * @param review      related review; may be null in which case we'll send a non-review
     *                    notification
     * @param role        that acting user performed in relation to the review; should match
     *                    the user's role in the review; may be null
     * @param templateType value used to lookup the particular
     *                    {@link NotificationTemplate} to use for this message
     */
    public static void sendNotifications(Engine engine, User creator, User user, Review review, Role role, NotificationTemplate.TemplateType templateType) {
        // For a suppressed template nothing is created; this is logged only at debug level.
        if (shouldSendMessage(engine, templateType)) {
            Pair<String, String> titleAndMessage;
            // Failures in building or creating the message are logged and not rethrown, so callers
            // never see them.
            try {
                titleAndMessage = getTitleAndMessage(engine, review, role, creator, user, templateType);
                String title = titleAndMessage.getA();
                String message = titleAndMessage.getB();
                // Goes through the per-user active and preference checks in the overload above.
                sendNotifications(engine, creator, user, review, title, message);
            } catch (Exception e) {
                engine.getLog().error("Problem sending notification: ", e);
            }

        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Empty message template for " + templateType.getDisplayName() + ". Not sending.");
            }
        }
    }


    /**
     * Sends one message that is applied to all users in a group.
     */
    public static void sendGroupNotifications(Engine engine, User creator, GroupDescription group, Review review, Role role, NotificationTemplate.TemplateType templateType) {

        if (shouldSendMessage(engine, templateType)) {

            Pair<String, String> titleAndMessage;
            String title;
            String message;
            try {
                // Recipient is null, so one notification is built for the whole group without
                // per-member active or preference checks.
                titleAndMessage = getTitleAndMessage(engine, review, role, creator, null, templateType);
                title = titleAndMessage.getA();
                message = titleAndMessage.getB();
                // Create one notification for the whole group
                engine.notificationGroupCreate(creator, group, review, title, message);

            } catch (Exception e) {
                engine.getLog().error("Problem sending notification: ", e);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Empty message template for " + templateType.getDisplayName() + ". Not sending.");
            }
        }
    }




    /**
     * Generates the title and message bodies based on the given templates and data.
     * The template type is used to select the appropriate title and body templates
     * from {@link NotificationTemplate} and then the title and message body parts of
     * the result are created by performing string substitutions based on the given
     * parameters.
     *
     * @param engine       engine; never null
     * @param review       review that the notification is for; may be null
     * @param role         role that the acting user has in relation to the given review;
     *                     may be null
     * @param actor        acting user (caused this notification to be sent); may be null
     * @param recipient    user who will receive this notification; may be null
     * @param templateType type of template that will be used; never null
     * @return Pair of two Strings; the first string is the title; the second
     * string is the message
     */
    private static Pair<String, String> getTitleAndMessage(Engine engine, Review review, Role role,
                                                           User actor, User recipient, NotificationTemplate.TemplateType templateType) {
        // The title and body are both filled from this same set of replacements.
        DataModelStringReplacements repl = new DataModelStringReplacements(review, recipient, role, null, null, actor);
        NotificationTemplate template = engine.notificationTemplateByTemplateType(templateType);
        return Pair.of(
                repl.replaceStrings(template.getTitleTemplate()),
                repl.replaceStrings(template.getMessageTemplate())
        );
    }

    /**
     * Convenience method to determine whether the template for the given type is not suppressed.
     *
     * @param engine - The data engine for database interaction
     * @param templateType - The type of the template
     * @return true if the template isn't suppressed, otherwise false
     */
    private static boolean shouldSendMessage(Engine engine, NotificationTemplate.TemplateType templateType) {
        NotificationTemplate template = engine.notificationTemplateByTemplateType(templateType);
        // The template is looked up again in getTitleAndMessage. This call only decides whether to
        // send.
        return !template.isSuppressed();
    }
}
