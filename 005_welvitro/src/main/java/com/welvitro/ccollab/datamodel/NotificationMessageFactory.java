package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.Pair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates Notifications for users.
 */
public class NotificationMessageFactory {

    /**
     * Used only for debug logging; errors go to the engine log.
     */
    private static final Log LOG = LogFactory.getLog(NotificationMessageFactory.class);

    /**
     * Creates a Notification at the user's preference setting.
     *
     * @param engine     the engine used to create the notification
     * @param creator    the user who created, or initiated, the review (or null if the system initiated it)
     * @param user       the user for whom this review is relevant (could be a participant, author, a reviewer, etc.)
     * @param review     the Review for which to notify the user
     * @param title      the title of the notification message
     * @param bodyText   the body of the notification message
     */
    public static void sendNotifications( Engine engine,
                                          User creator,
                                          User user,
                                          Review review,
                                          String title, String bodyText )
    {
        // A null recipient creates a notification without a user, regardless of preferences.
        if (null != user)
        {
            int preference = user.getNotificationPreference();
            // Inactive users never receive notifications, whatever their preference.
            if ( !user.isActive() )
            {
                return;
            }
            // Preference 0 turns notifications off.
            if ( 0 == preference)
            {
                return;
            }
            else if ( 1 == preference )
            {
                // Preference 1 skips notifications about the user's own actions.
                if (!user.equals(creator))
                {
                    engine.notificationCreate(creator, user, review, title, bodyText);
                }
            }
            else if ( -1 == preference )
            {
                // Preference -1 delivers every notification, own actions included.
                engine.notificationCreate(creator, user, review, title, bodyText);
            }
            else {
                // Any other preference value is logged and nothing is created.
                engine.getLog().warn("Unknown user notification level preference: " + preference + "  User: " + user.getDisplayName());
            }
        }
        else
        {
            engine.notificationCreate( creator, null, review, title, bodyText );
        }
    }

    /**
     * Creates a notification, based on the user's preference setting and the role against which this alert will be applied.
     *
     * If the template for this notification type is suppressed, this method will simply return and no action will be performed.
     *
     * @param engine       the engine used to create the notification
     * @param creator      the user that generated, or initiated, the Notification
     * @param user         the user for whom this review is relevant (could be a participant, author, a reviewer, etc.)
     * @param review       the Review for which to notify the user
     * @param role         the Role that spawned the Notification
     * @param templateType the type of notification
     */
    public static void sendNotifications( Engine engine,
                                          User creator,
                                          User user,
                                          Review review,
                                          Role role,
                                          NotificationTemplate.TemplateType templateType )
    {
        // A suppressed template sends nothing and builds no text.
        if ( shouldSendMessage( engine, templateType ) )
        {
            // Any failure while building or creating the notification is logged and never reaches
            // the caller, so the action that triggered it goes on.
            try
            {
                Pair<String, String> titleAndMessage = getTitleAndMessage(engine, review, role, creator, user, templateType);
                String title = titleAndMessage.getA();
                String message = titleAndMessage.getB();

                sendNotifications( engine, creator, user, review, title, message );

            }
            catch ( Exception e )
            {
                // a failed notification is only logged
                engine.getLog().error( "Problem sending notification: ", e );
            }
        }
        else if ( LOG.isDebugEnabled() )
        {
            LOG.debug( "Empty message template for " + templateType.getDisplayName() + ". Not sending." );
        }
    }

    /**
     * Generates the title and message for the given notification type
     */
    private static Pair<String,String> getTitleAndMessage(Engine engine, Review review, Role role, User actor,
                                                          User recipient, NotificationTemplate.TemplateType templateType)
    {
        // The recipient, role and actor fill the template placeholders; the two unused arguments
        // are passed as null.
        DataModelStringReplacements repl = new DataModelStringReplacements( review, recipient, role, null, null, actor );

        // The template is looked up again here, after shouldSendMessage has already looked it up.
        NotificationTemplate template = engine.notificationTemplateByTemplateType(templateType);
        String title = repl.replaceStrings(template.getTitleTemplate());
        String message = repl.replaceStrings(template.getMessageTemplate());
        return Pair.of(title, message);
    }

    /**
     * Checks whether the template for the given notification type is suppressed.
     * @return true if the template is not suppressed and the notification should be sent; false otherwise.
     */
    private static boolean shouldSendMessage( Engine engine, NotificationTemplate.TemplateType templateType )
    {
        // The check depends only on the template type, never on the user or review.
        return !engine.notificationTemplateByTemplateType(templateType).isSuppressed();
    }
}
