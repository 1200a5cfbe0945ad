/*
 * Base class for user commands that act on one file subscription, chosen by exact pattern.
 * Validation first requires a non-blank pattern. The final execute then looks through the user's
 * file subscriptions for an equal pattern and hands the match, or null, to the subclass's
 * three-argument execute.
 */
package com.welvitro.ccollab.client.commands.admin.user.filesubscription;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractFileSubscriptionCommand extends AbstractUserCommand
{
    @Command.Argument
    @Command.Ordering(2)
    @ValidateBean.Description("file pattern to match")
    public void setFilePattern(String s)
    {
        filePattern = s;
    }

    public String getFilePattern()
    {
        return filePattern;
    }

    protected String filePattern;

    public AbstractFileSubscriptionCommand()
    {
        super(false);
    }

    public void validate() throws ValidateBean.ValidationException
    {
        super.validate();

        // isBlank treats null, empty and whitespace-only values alike, so a pattern of "  " is
        // rejected.
        if (StringUtils.isBlank(filePattern))
        {
            throw new ValidateBean.ValidationException("file-pattern must not be blank");
        }
    }

    protected final void execute(User user, IProgressMonitor monitor)
        throws CollabClientException
    {
        List<Subscription> fileSubscriptions = Subscription.getFileSubscriptions(user.getSubscriptions());

        Subscription existingSubscription = null;
        for (Subscription subscription : fileSubscriptions)
        {
            // The match is exact and case-sensitive, so "*.java" does not match "*.JAVA". Calling
            // equals on filePattern relies on validate having rejected a null pattern.
            if (filePattern.equals(subscription.getFilePattern()))
            {
                existingSubscription = subscription;
                monitor.subTask("Found Subscription with file pattern '" + filePattern + "'");
                // Stops at the first equal pattern, so any later duplicates are ignored.
                break;
            }
        }

        execute(user, existingSubscription, monitor);
    }

    /**
     * existingSubscription is null when no pattern matched, so implementations must handle both
     * cases.
     */
    protected abstract void execute(User user,
                               Subscription existingSubscription,
                               IProgressMonitor monitor)
        throws CollabClientException;
}
