/*
 * Holds the author argument shared by the group author-subscription commands and turns it into a
 * plain author name. Subclasses call initializeAuthorName during execution before reading
 * getAuthorName. The parent's main-data check is extended so that the author name must also be
 * non-empty.
 */
package com.welvitro.ccollab.client.commands.admin.group.authorsubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.group.AbstractSubscriptionGroupCommand;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.util.Strings;

/**
 * Base for commands handling Group subscriptions to reviews of a particular author.
 */
abstract class AbstractAuthorSubscriptionGroupCommand extends AbstractSubscriptionGroupCommand
{
	private static final int	AUTHOR_ORDER = 2;

	static final String		AUTHOR_TOKEN = "author";

	private static final String  AUTHOR_DESCRIPTION = "Login or username of the Author";
	private static final String  EXECUTING_GROUP_AUTHOR_SUBSCRIPTION = "Subscribing a group to reviews of a particular author";

	/**
	 * Stays empty until initializeAuthorName runs, so isNotEmptyMainData reports false before that
	 * call.
	 */
	private String		authorName = "";
	private IUserRef	authorRef;

	public IUserRef getAuthorRef()
	{
		return authorRef;
	}

	@Command.Argument
	@ValidateBean.Ordering( AUTHOR_ORDER )
	@ValidateBean.Token( AUTHOR_TOKEN )
	@ValidateBean.Description( AUTHOR_DESCRIPTION )
	public void setAuthorRef( final IUserRef authorRef )
	{
		this.authorRef = authorRef;
	}

	@Override
	protected boolean isNotEmptyMainData()
	{
		return super.isNotEmptyMainData() && Strings.containsData( authorName );
	}

	@Override
	protected String getExecutingTaskName()
	{
		return EXECUTING_GROUP_AUTHOR_SUBSCRIPTION;
	}

	void initializeAuthorName()
	{
		// A missing author argument becomes an empty string, which the data check treats as no
		// author.
		authorName = ( authorRef == null ? "" : authorRef.getRef() );
	}

	String getAuthorName()
	{
		return authorName;
	}
}
