/*
 * Creates a subscription that adds a group to reviews of a given author, sending the group GUID,
 * author name, role and participant count in one request to the system-admin groups API.
 * executeCommand first resolves each argument through the parent's initialize methods, then fills
 * the request, posts a progress message and finally calls create. The message is built from the
 * resolved values, so it must come after the initialize calls.
 */
package com.welvitro.ccollab.client.commands.admin.group.authorsubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionCreateRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command implementation for Group subscriptions instantiation. This command is admin-only.
 */
public class CommandGroupAuthorSubscriptionCreate extends AbstractAuthorSubscriptionGroupCommand
{
	private static final int	COUNT_ORDER = 4;

	static final String		COUNT_TOKEN = "count";
	private static final String  COMMAND_NAME = "create";
	private static final String  SHORT_DESCRIPTION = "Create a group subscription to reviews of a particular author.";
	private static final String  LONG_DESCRIPTION =	"Author-based review pool subscriptions allow group to be automatically included "
			+ "in reviews where a given user is an author.\n\n"
			+ "Specify GUID of the group, the author's login name, the role type to be assigned for  group participants "
			+ "and how many participants to add.\n\n"
			+ "Keep in mind that actual role names may vary depending on role configuration.\n\n"
			+ "If no authors are selected for a given review, the subscription will use the name of the review creator instead.";

	public static final ICommandDescriptor DESCRIPTOR =	new SimpleCommandDescriptor( CommandGroupAuthorSubscriptionCreate.class, COMMAND_NAME,
					SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet() );

	private static final String COUNT_DESCRIPTION = "Number of assignments";
	private static final String SUBSCRIPTION_CREATED_SUCCESS_PATTERN =
			"Group with GUID '%s' is now subscribed to reviews of the author '%s'. Group members will have the '%s' role and '%s' group members will be added as participants.";

	/**
	 * Number of group members to add as participants; it is copied into the request without any
	 * check.
	 */
	private Integer			count;

	public Integer getCount()
	{
		return count;
	}

	@Command.Argument
	@ValidateBean.Ordering( COUNT_ORDER )
	@ValidateBean.Token( COUNT_TOKEN )
	@ValidateBean.Description( COUNT_DESCRIPTION )
	public void setCount( final Integer count )
	{
		this.count = count;
	}

	@Override
	protected void executeCommand( IProgressMonitor monitor ) throws CollabClientException
	{
		final AuthorSubscriptionCreateRequest request = JsonUtils.create( AuthorSubscriptionCreateRequest.class );

		// Each initialize call fills the value that its getter returns, so it must run before that
		// getter; skipping initializeAuthorName would send an empty author.
		initializeGuid();
		request.setGuid( getGuid() );
		initializeAuthorName();
		request.setAuthor( getAuthorName() );
		initializeRole();
		request.setRole( getRole() );
		request.setCount( count );

		monitor.subTask( getSuccessMessage() );
		CollaboratorJsonApi jsonApi = createJsonApi();
    jsonApi.systemAdminApi().groupsApi().reviewSubscriptionsApi().create( request );
	}

	private String getSuccessMessage()
	{
		// The detailed text needs both the parent's data check and a count. With a GUID, a
		// non-empty author, a role and a count of 2, the full sentence is returned; with a null
		// count the not-created text is returned even if every other value is set.
		if( isNotEmptyMainData() && count != null )
			return	String.format( SUBSCRIPTION_CREATED_SUCCESS_PATTERN, getGuid(), getAuthorName(), getRole(), count );
		return "Subscription was not created.";
	}
}
