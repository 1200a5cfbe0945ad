package com.welvitro.ccollab.client.commands.admin.user.authorsubscription;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Commands on a user's subscription to one author. They always work on an existing user and never
 * create one.
 */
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
	protected final void execute( CollabClientConnection client, User user, IProgressMonitor monitor ) throws CollabClientException
	{
		// The author lookup does not report to the command's progress monitor.
		User author = authorRef.getUser( client, new NullProgressMonitor() );
		List<Subscription> authorSubscriptions = Subscription.getAuthorSubscriptions( user.getSubscriptions() );
		Subscription existingSubscription = null;
		// Only the first subscription for this author is used. When there is none, null is passed
		// on and each subclass decides whether that is an error.
		for (Subscription subscription : authorSubscriptions) 
		{
			if( author.equals( subscription.getAuthor() ) )
			{
				existingSubscription = subscription;
				client.logProgress( "Found Subscription with Author '" + author.getLogin() + "'" );
				break;
			}	
		}
		
		execute( client, user, author, existingSubscription, monitor );
	}
	
	protected abstract void execute( CollabClientConnection client, User user, User author, 
			Subscription existingSubscription, IProgressMonitor monitor ) throws CollabClientException;
}
