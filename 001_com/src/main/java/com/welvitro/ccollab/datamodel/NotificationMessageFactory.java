/*
 * Builds and dispatches review notifications. Template-based sends first check that the template
 * for the type isn't suppressed, then fill its title and message through
 * DataModelStringReplacements. The texts then go either to the preference-aware single-recipient
 * routine or into one group notification. Failures while building or sending are logged, not
 * thrown.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.Pair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for sending user notifications.
 * <p/>
 * Most of these messages are specified by the NotificationTemplate for that message
 * type.
 */
public class NotificationMessageFactory
{
	private static final Log LOG = LogFactory.getLog(NotificationMessageFactory.class);

    /** Common notification routine; respects the recipient's notification preference. */
    public static void sendNotifications(Engine engine, User author, User recipient, Review review, String subject, String message) {

        // A null recipient skips every preference check and creates a notification with no user.
        if (null != recipient) {
            User.NotificationLevel recipientPreference = recipient.getNotificationPreference();

            // Inactive users get nothing, whatever their preference.
            if (!recipient.isActive())
            {
                return;
            }

            if (User.NotificationLevel.NOTIFICATION_NONE == recipientPreference) {
                return;
            }

            if (User.NotificationLevel.NOTIFICATION_MINIMAL == recipientPreference) {
                // At the minimal level a user gets no notification they triggered themselves; an
                // author who is also the recipient gets none.
                if (!recipient.equals(author)) {
                    engine.notificationCreate(
                            author,
                            recipient,
                            review,
                            subject,
                            message
                    );
                }
            } else if (User.NotificationLevel.NOTIFICATION_ALL == recipientPreference) {
                engine.notificationCreate(
                        author, recipient,
                        review,
                        subject,
                        message
                );
            } else {
                // Any other level value is only logged, and no notification is created.
                engine.getLog().warn("Unknown user notification level preference: " + recipientPreference + "  User: " +
                        recipient.getDisplayName());
            }
        }
        else
        {
            // anonymous notification
            engine.notificationCreate(
                    author, null,
                    review,
                    subject,
                    message
            );
        }

    }

    /**
	 * Sends a Review notification to the provided user.
	 * <p/>
	 * The NotificationTemplate for the template type is read and the strings are updated and sent
	 * to the user, unless the template is suppressed.
	 */
	public static void sendNotifications(Engine engine, User author, User recipient, Review review, Role role, NotificationTemplate.TemplateType templateType) {

        // Loads the template for the type here, and again inside getTitleAndMessage.
        if ( shouldSendMessage( engine, templateType ) ) {
            try {
				Pair<String,String> titleAndMessage = getTitleAndMessage(engine, review, role, author, recipient, templateType);
				String title = titleAndMessage.getA();
				String message = titleAndMessage.getB();
                sendNotifications( engine, author, recipient, review, title, message );
			}
			catch ( Exception e ) {
				engine.getLog().error("Problem sending notification: ", e );
			}
		}
		else
			if ( LOG.isDebugEnabled() )
				LOG.debug("Empty message template for "+templateType.getDisplayName()+". Not sending." );
	}

    /**
     * Sends a Review notification for all users in a particular notification group
     */
    public static void sendGroupNotifications(Engine engine, User author, GroupDescription recipientGroup, Review review, Role role, NotificationTemplate.TemplateType templateType) {
        if ( shouldSendMessage( engine, templateType ) ) {
            try {
				// No recipient is given to the replacements, since one text is shared by everyone
				// in the group.
				Pair<String,String> titleAndMessage = getTitleAndMessage(engine, review, role, author, null, templateType);
				String title = titleAndMessage.getA();
				String message = titleAndMessage.getB();
                engine.notificationGroupCreate(
                        author,
                        recipientGroup,
                        review,
                        title,
                        message
                );
			}
			catch ( Exception e ) {
				engine.getLog().error("Problem sending notification: ", e );
			}
		}
        else
            if ( LOG.isDebugEnabled() )
                LOG.debug("Empty message template for "+templateType.getDisplayName()+". Not sending." );
    }
	/**
	 * Returns the title in A and the message in B, each with its placeholders replaced for the
	 * given review, recipient, role and author.
	 */
	public static Pair<String,String> getTitleAndMessage(Engine engine, Review review, Role role, User author, User recipient, NotificationTemplate.TemplateType templateType) {
		DataModelStringReplacements repl = new DataModelStringReplacements(
				review, recipient, role, null, null, author );
		// Expects a stored template for the type; createDefaultNotificationTemplates creates one
		// per type.
		NotificationTemplate template = engine.notificationTemplateByTemplateType( templateType );
		return Pair.of(
				repl.replaceStrings( template.getTitleTemplate() ),
				repl.replaceStrings( template.getMessageTemplate() ) );
	}

    private static boolean shouldSendMessage( Engine engine, NotificationTemplate.TemplateType templateType )
    {
        NotificationTemplate template = engine.notificationTemplateByTemplateType( templateType );
        // Sending goes ahead unless the stored suppressed flag is Y.
        return !template.isSuppressed();
    }
}
