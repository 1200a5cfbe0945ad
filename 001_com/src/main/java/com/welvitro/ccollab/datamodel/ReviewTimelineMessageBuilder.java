/*
 * Turns a review event into a one-line timeline label by implementing the event visitor, one visit
 * method per event kind. Each method joins logins, display names, ids and fixed words into a
 * String. The ReviewEvent given to the constructor is read only when a changelist no longer
 * resolves, to show its raw reference id instead. byUser supplies the optional " by login" suffix,
 * which lets several methods accept a null actor.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for returning a text string that appropriately describes a particular type
 * of review event, i.e. it labels events for timeline displays.
 */
public class ReviewTimelineMessageBuilder implements EventType.IEventVisitor<String>
{
    /**
     * Read only by the two changelist methods, through getRef1Id, when their changelist argument
     * is null.
     */
    private ReviewEvent event;
    /**
     * Placeholders used when a subscription's author or template is null, or when a subscription
     * matches none of the author, file or template checks.
     */
    private static final String AUTHOR_UNKNOWN = "AUTHOR UNKNOWN";
    private static final String TEMPLATE_UNKNOWN = "TEMPLATE UNKNOWN";
    private static final String SUBSCRIPTION_TYPE_UNKNOWN = "SUBSCRIPTION TYPE UNKNOWN";

    public ReviewTimelineMessageBuilder( ReviewEvent event )
    {
        this.event = event;
    }

    @Override
    public String visitRedact( Comment comment, User actor )
    {
        // The " + " is literal text in the label: actor "alice", creator "bob" and text "typo"
        // give "alice redacted + bob:typo".
        return actor.getLogin() + " redacted + " + comment.getCreator().getLogin() + ":" + comment.getText();
    }

    @Override
    public String visitAssignmentStateChanged( User user, AssignmentState code )
    {
        return user.getLogin() + " assignment state set to: " + code.getDescription( false );
    }

    @Override
    public String visitSubscriptionMatched( Subscription subscription, User user )
    {
        // The label starts with the role name; an author subscription then shows the author's
        // login, and every other kind is shown as its quoted file pattern, unlike
        // getSubscriptionDisplayName, which also names template subscriptions.
        String submsg = subscription.getRole().getDisplayName() + " - ";
        if ( subscription.isAuthorSubscription() )
        {
            submsg += ( subscription.getAuthor() != null ? subscription.getAuthor().getLogin() : AUTHOR_UNKNOWN );
        }
        else
        {
            submsg += "'" + subscription.getFilePattern() + "'";
        }
        return "subscription matched for " + user.getLogin() + ": " + submsg;
    }

    @Override
    public String visitSubscriptionGroupMatched( Subscription subscription, GroupDescription group )
    {
        String submsg = subscription.getRole().getDisplayName() + " - ";
        // The naming of the subscription is delegated, so group matches also cover template
        // subscriptions and unknown kinds.
        submsg += getSubscriptionDisplayName( subscription );
        return "subscription matched for " + group.getDisplayName() + ": " + submsg;
    }

    /**
     * The checks run in order (author, file, template), and the first that holds decides the name.
     * A null author or template gives a placeholder instead of an exception.
     */
    private String getSubscriptionDisplayName( Subscription subscription )
    {
        String subscriptionDisplayName;
        if ( subscription.isAuthorSubscription() )
        {
            User author = subscription.getAuthor();
            subscriptionDisplayName = ( author != null ? author.getLogin() : AUTHOR_UNKNOWN );
        }
        else if ( subscription.isFileSubscription() )
        {
            subscriptionDisplayName = "'" + subscription.getFilePattern() + "'";
        }
        else if ( subscription.isTemplateSubscription() )
        {
            ReviewTemplate reviewTemplate = subscription.getTemplate();
            subscriptionDisplayName = ( reviewTemplate != null ? reviewTemplate.getDisplayName() : TEMPLATE_UNKNOWN );
        }
        else
        {
            subscriptionDisplayName = SUBSCRIPTION_TYPE_UNKNOWN;
        }
        return subscriptionDisplayName;
    }

    @Override
    public String visitParticipantUserRoleSet( User user, Role role, User actor )
    {
        // A null role records a removal, and a non-null role records a role change. byUser leaves
        // out the suffix when actor is null.
        if ( role == null )
        {
            return user.getLogin() + " removed from review" + byUser( actor );
        }
        else
        {
            return "role of " + user.getLogin() + " set to " + role.getDisplayName() + byUser( actor );
        }
    }

    @Override
    public String visitPhaseChanged( Phase before, Phase after, User actor )
    {
        return "phase changed from " + before.getName() + " to " + after.getName() + byUser( actor );
    }

    @Override
    public String visitAttachmentAttached( User user )
    {
        return "blob attachment by " + user.getLogin();
    }

    @Override
    public String visitReviewRejected( User actor, String comment )
    {
        String msg = "review rejected by " + actor.getLogin();
        // isNotEmpty skips the reason for both null and "", but a whitespace-only comment is still
        // appended in quotes.
        if ( StringUtils.isNotEmpty( comment ) )
        {
            msg += " because: '" + comment + "'";
        }
        return msg;
    }

    @Override
    public String visitDefectStateChanged( Defect defect, DefectState state, User actor )
    {
        // A null defect gets the deleted placeholder. Otherwise abbreviate keeps text of up to 20
        // characters unchanged, and longer text becomes its first 17 characters plus "...".
        String defectText = "(* deleted defect *)";
        if ( defect != null )
        {
            defectText = "defect " + defect.getId() + " " + StringUtils.abbreviate( defect.getText(), 20 );
        }
        return defectText + " marked " + state.getName() + byUser( actor );
    }

    @Override
    public String visitChangelistAdded( Changelist changelist, User actor )
    {
        // A null changelist here means the added changelist no longer exists, so the id comes from
        // the event and the label notes the later removal.
        if ( changelist == null )
        {
            return "changelist id " + event.getRef1Id() + " added by " + actor.getLogin() + " (later removed)";
        }
        else
        {
            return "changelist id " + changelist.getId() + " (" + changelist.getFormattedIdentifier() + ") added by " + actor.getLogin();
        }
    }

    @Override
    public String visitChangelistRemoved( Changelist changelist, User actor )
    {
        // The id falls back to the event's reference in the same way as for an addition, without
        // the removal note.
        if ( changelist == null )
        {
            return "changelist id " + event.getRef1Id() + " removed by " + actor.getLogin();
        }
        else
        {
            return "changelist id " + changelist.getId() + " (" + changelist.getFormattedIdentifier() + ") removed by " + actor.getLogin();
        }
    }

    @Override
    public String visitParticipantReviewPoolRoleSet( Role role, GroupDescription group, User actor )
    {
        // A missing group prints "(deleted)". A null role is concatenated as the word "null".
        return "role of pool " + ( group == null ? "(deleted)" : "'" + group.getDisplayName() + "'" ) + " set to " + ( role != null ? role.getDisplayName() : null ) + byUser( actor );
    }

    @Override
    public String visitReviewPoolTaken( Role role, GroupDescription group, User actor )
    {
        // With no group, the label reads "group 'deleted' ()" because the GUID part becomes empty.
        StringBuilder sb = new StringBuilder()
                .append( "Review Pool assignment taken for group '" )
                .append( ( group == null ? "deleted" : group.getDisplayName() ) )
                .append( "' (" )
                .append( ( group == null ? "" : group.getGuid() ) )
                .append( ") and role " )
                .append( role.getDisplayName() )
                .append( byUser( actor ) );
        return sb.toString();
    }

    @Override
    public String visitChecklistAdded( Checklist checklist, User actor )
    {
        // A null actor is reported as an action by the workflow; otherwise the actor's login is
        // appended through byUser.
        if ( actor == null )
        {
            return "checklist #" + checklist.getId() + " \"" + checklist.getTitle() + "\" added by workflow";
        }
        else
        {
            return "checklist #" + checklist.getId() + " \"" + checklist.getTitle() + "\" added" + byUser( actor );
        }
    }

    @Override
    public String visitChecklistRemoved( Checklist checklist, User actor )
    {
        // The same workflow-or-user wording applies as for added checklists.
        if ( actor == null )
        {
            return "checklist #" + checklist.getId() + " \"" + checklist.getTitle() + "\" removed by workflow";
        }
        else
        {
            return "checklist #" + checklist.getId() + " \"" + checklist.getTitle() + "\" removed" + byUser( actor );
        }
    }

    @Override
    public String visitReviewTemplateChange( ReviewTemplate newTemplate, ReviewTemplate prevTemplate, User actor )
    {
        // The old template is listed first, then the new one, e.g. "Review template changed from A
        // (Template ID: 3) to B (Template ID: 5) by alice".
        return new StringBuilder( "Review template changed from " ).append( prevTemplate.getDisplayName() )
                .append( " (Template ID: " ).append( prevTemplate.getId() ).append( ") to " ).append( newTemplate.getDisplayName() ).append( " (Template ID: " )
                .append( newTemplate.getId() ).append( ")" ).append( byUser( actor ) ).toString();
    }

    @Override
    public String visitCommentEdit( Comment comment, User actor )
    {
        // This uses the same "actor verb + creator:text" layout as visitRedact.
        return actor.getLogin() + " edited + " + comment.getCreator().getLogin() + ":" + comment.getText();
    }

    @Override
    public String visitCommentDelete( Comment comment, User actor )
    {
        return actor.getLogin() + " deleted + " + comment.getCreator().getLogin() + ":" + comment.getText();
    }

    /**
     * The leading space is part of the returned text, so callers append the result directly. A
     * null user yields "".
     */
    private String byUser( User user )
    {
        return user == null ? "" : " by " + user.getLogin();
    }
}
