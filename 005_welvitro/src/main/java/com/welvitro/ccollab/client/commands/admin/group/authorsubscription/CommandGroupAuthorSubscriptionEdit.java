/*
 * Changes an existing group author subscription. The current subscription is identified by group
 * GUID, author name and role, and the optional new author, new role and new count say what to
 * change. executeCommand resolves the identifying values through the parent, turns the optional
 * new references into a name and a role, copies all six values into an edit request, posts a
 * progress message and calls edit on the system-admin groups API. The new-value fields are reset
 * on every run, so an omitted option is sent as an empty name or null.
 */
package com.welvitro.ccollab.client.commands.admin.group.authorsubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.Strings;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command implementation for Group subscriptions editing. This command is admin-only.
 */
public class CommandGroupAuthorSubscriptionEdit extends AbstractAuthorSubscriptionGroupCommand
{
	private static final String  COMMAND_NAME = "edit";
	private static final String  SHORT_DESCRIPTION = "Edit an existing group subscription to reviews of a particular author, where group participants have a specified role.";
	private static final String  LONG_DESCRIPTION =	"Author-based review pool subscriptions allow group to be automatically included "
			+ "in reviews where a given user is an author.\n\n"
			+ "Specify GUID of the group, the author's login name, the role type to be assigned for  group participants "
			+ "and how many participants to add.\n\n"
			+ "Keep in mind that actual role names may vary depending on role configuration.\n\n"
			+ "If no authors are selected for a given review, the subscription will use the name of the review creator instead.";

	public static final ICommandDescriptor DESCRIPTOR =	new SimpleCommandDescriptor( CommandGroupAuthorSubscriptionEdit.class, COMMAND_NAME,
					SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet() );

	private static final String		NEW_AUTHOR_TOKEN = "new-author";
	private static final String		NEW_ROLE_TOKEN = "new-role";
	private static final String		NEW_COUNT_TOKEN = "new-count";

	private static final String NEW_AUTHOR_DESCRIPTION = "New author login name";
	private static final String NEW_ROLE_DESCRIPTION = "New role type for group participants";
	private static final String NEW_COUNT_DESCRIPTION = "New count of group participants";
	private static final String SUBSCRIPTION_EDITED_SUCCESS_PATTERN = "Group with GUID '%s' is now subscribed to reviews of the author '%s'. Group members will have the '%s' role.";

	private IUserRef	newAuthorRef;
	private IRoleRef	newRoleRef;
	private Integer		newCount;

	/**
	 * These hold the resolved forms of the optional new arguments; an empty string or null means
	 * the value was not given.
	 */
	private String		newAuthorName = "";
	private Role		newRole = null;

	public IUserRef getNewAuthorRef()
	{
		return newAuthorRef;
	}

	@ValidateBean.Optional
	@ValidateBean.Token( NEW_AUTHOR_TOKEN )
	@ValidateBean.Description( NEW_AUTHOR_DESCRIPTION )
	public void setNewAuthorRef( final IUserRef newAuthorRef )
	{
		this.newAuthorRef = newAuthorRef;
	}

	public IRoleRef getNewRoleRef()
	{
		return newRoleRef;
	}

	@ValidateBean.Optional
	@ValidateBean.Token( NEW_ROLE_TOKEN )
	@ValidateBean.Description( NEW_ROLE_DESCRIPTION )
	public void setNewRoleRef( final IRoleRef newRoleRef )
	{
		this.newRoleRef = newRoleRef;
	}

	public Integer getNewCount()
	{
		return newCount;
	}

	@ValidateBean.Optional
	@ValidateBean.Token( NEW_COUNT_TOKEN )
	@ValidateBean.Description( NEW_COUNT_DESCRIPTION )
	public void setNewCount( final Integer newCount )
	{
		this.newCount = newCount;
	}

	@Override
	protected void executeCommand( final IProgressMonitor monitor ) throws CollabClientException
	{
		final AuthorSubscriptionEditRequest request = JsonUtils.create( AuthorSubscriptionEditRequest.class );

		initializeGuid();
		request.setGuid( getGuid() );
		initializeAuthorName();
		request.setAuthor( getAuthorName() );
		initializeRole();
		request.setRole( getRole() );

		// The new values are resolved after the identifying ones, and all of them must be resolved
		// before getSuccessMessage reads them.
		initializeNewAuthorName();
		request.setNewAuthor( newAuthorName );
		initializeNewRole();
		request.setNewRole( newRole );
		// newCount needs no resolving and goes into the request as given, and it is null when the
		// option is omitted.
		request.setNewCount( newCount );

		monitor.subTask( getSuccessMessage() );
		final CollaboratorJsonApi jsonApi = createJsonApi();
    jsonApi.systemAdminApi().groupsApi().reviewSubscriptionsApi().edit( request );
	}

	protected String getSuccessMessage()
	{
		// The detailed text needs both the identifying data and at least one new value, and the
		// new author and role fall back to the current ones. For example, with only new-count 3
		// set, hasNewValues is true and the message repeats the current author and role, because
		// the count is not part of the pattern.
		if( isNotEmptyMainData() && hasNewValues() )
		{
			final String  authorName = ( Strings.containsData( newAuthorName ) ? newAuthorName : getAuthorName() );
			final Role role = ( newRole != null ? newRole : getRole() );

			return String.format( SUBSCRIPTION_EDITED_SUCCESS_PATTERN, getGuid(), authorName, role );
		}
		return "Subscription was not updated.";
	}

	private void initializeNewAuthorName()
	{
		newAuthorName = "";
		if( newAuthorRef != null )
			newAuthorName = newAuthorRef.getRef();
	}

	/**
	 * Resolves the role reference through the user-command role lookup, which may throw
	 * CollabClientException; with no reference, newRole stays null.
	 */
	private void initializeNewRole() throws CollabClientException
	{
		newRole = null;
		if( newRoleRef != null )
			newRole = AbstractUserCommand.getRole( newRoleRef );
	}

	/**
	 * True when a non-empty new author, a new role or a new count is present.
	 */
	private boolean hasNewValues()
	{
		return Strings.containsData( newAuthorName ) || newRole != null || newCount != null;
	}
}
