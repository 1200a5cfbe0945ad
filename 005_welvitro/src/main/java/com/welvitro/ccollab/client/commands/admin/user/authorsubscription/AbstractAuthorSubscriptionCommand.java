/*
 * Base for commands on one user's subscription to one author: it resolves the author argument,
 * searches the user's author subscriptions for that author, and passes both users plus the match,
 * or null, to a subclass's execute. The two-argument execute is final, so this lookup always runs
 * first.
 */
package com.welvitro.ccollab.client.commands.admin.user.authorsubscription;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public abstract class AbstractAuthorSubscriptionCommand extends AbstractUserCommand
{
	protected IUserRef authorRef;

	@Command.Argument
	@Command.Ordering(2)
	@ValidateBean.Name("author")
	@ValidateBean.Description("login or username of the Author")
	public void setAuthorRef( IUserRef authorRef )
	{
		this.authorRef = authorRef;
	}
	
	public IUserRef getAuthorRef()
	{
		return authorRef;
	}
	
	public AbstractAuthorSubscriptionCommand()
	{
		super( false );
	}

	@Override
	protected final void execute( User user, IProgressMonitor monitor ) throws CollabClientException
	{
		// The author is looked up with its own null monitor, so that lookup's progress is not
		// reported through the command's monitor.
		User author = authorRef.getUser( getEngine(), new NullProgressMonitor() );
		List<Subscription> authorSubscriptions = Subscription.getAuthorSubscriptions( user.getSubscriptions() );
		Subscription existingSubscription = null;
		// Only the first subscription naming this author is kept; the break skips any later
		// duplicates.
		for (Subscription subscription : authorSubscriptions) 
		{
			if( author.equals( subscription.getAuthor() ) )
			{
				existingSubscription = subscription;
				monitor.subTask( "Found Subscription with Author '" + author.getLogin() + "'" );
				break;
			}	
		}
		
		execute( user, author, existingSubscription, monitor );
	}
	
	/**
	 * existingSubscription is null when the user has no author subscription for this author.
	 */
	protected abstract void execute( User user, User author, 
			Subscription existingSubscription, IProgressMonitor monitor ) throws CollabClientException;
}
