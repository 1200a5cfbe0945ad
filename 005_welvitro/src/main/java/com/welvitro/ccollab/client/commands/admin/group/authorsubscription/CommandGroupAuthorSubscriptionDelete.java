/*
 * Removes a group's subscription to reviews of one author, identified by group GUID, author name
 * and role. executeCommand resolves those three values through the initialize methods, fills a
 * delete request, shows a progress message and then calls delete on the system-admin groups API.
 * No count is sent.
 */
package com.welvitro.ccollab.client.commands.admin.group.authorsubscription;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command implementation for Group subscriptions removing. This command is admin-only.
 */
public class CommandGroupAuthorSubscriptionDelete extends AbstractAuthorSubscriptionGroupCommand
{
	private static final String  COMMAND_NAME = "delete";
	private static final String  SHORT_DESCRIPTION =
			"Delete an existing group subscription to reviews of a particular author, where group participants have a specified role.";
	private static final String  LONG_DESCRIPTION =	"Specify GUID of the group, the author's login name and the role type assigned for group participants.\n\n"
					+ "Keep in mind that actual role names may vary depending on role configuration.";

	public static final ICommandDescriptor DESCRIPTOR =	new SimpleCommandDescriptor( CommandGroupAuthorSubscriptionDelete.class, COMMAND_NAME,
					SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet() );

	private static final String SUBSCRIPTION_DELETED_SUCCESS_PATTERN =
			"Deleted a subscription of group with GUID '%s' to reviews of the author '%s', where group participants had a '%s' role.";

	@Override
	protected void executeCommand( final IProgressMonitor monitor ) throws CollabClientException
	{
		final AuthorSubscriptionDeleteRequest request = JsonUtils.create( AuthorSubscriptionDeleteRequest.class );

		// The author name and role are read only after their initialize calls; reading the author
		// earlier would give the empty default.
		initializeGuid();
		request.setGuid( getGuid() );
		initializeAuthorName();
		request.setAuthor( getAuthorName() );
		initializeRole();
		request.setRole( getRole() );

		// The message is composed from the values just resolved and is shown before the delete
		// request is sent.
		monitor.subTask( getSuccessMessage() );
		final CollaboratorJsonApi jsonApi = createJsonApi();
    jsonApi.systemAdminApi().groupsApi().reviewSubscriptionsApi().delete( request );
	}

	protected String getSuccessMessage()
	{
		// The parent's data check together with a non-empty author decides between the detailed
		// text and the not-deleted fallback.
		if( isNotEmptyMainData() )
			return	String.format( SUBSCRIPTION_DELETED_SUCCESS_PATTERN, getGuid(), getAuthorName(), getRole() );
		return "Subscription was not deleted.";
	}
}
