/*
 * Base class for commands that act on a group subscription for a role. It stores group and role
 * references as ordered command arguments and later turns them into a GUID string and a Role.
 * Subclasses must call initializeGuid and initializeRole before using getGuid, getRole or
 * isNotEmptyMainData, because guid starts as "" and role starts as null. executeJson wraps the
 * subclass's executeCommand in a progress task named by getExecutingTaskName.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.util.Strings;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractSubscriptionGroupCommand extends Command
{
	protected static final String PREFIX_NEW_SUB_TOKEN = "new-";
	/**
	 * Argument ordering positions: guid (1) is placed before role (3), and this class does not
	 * fill position 2.
	 */
	private static final int GUID_ORDER = 1;
	private static final String GUID_TOKEN = "guid";
	private static final String GUID_DESCRIPTION = "GUID (Globally Unique IDentifier) of the group";
	private static final int ROLE_ORDER = 3;
	protected static final String ROLE_TOKEN = "role";
	private static final String ROLE_DESCRIPTION = "Role in Review";

	private String guid = "";
	private Role role = null;
	private IGroupRef groupRef;
	private IRoleRef roleRef;

	public IGroupRef getGroupRef()
	{
		return groupRef;
	}

	@Argument
	@ValidateBean.Ordering( GUID_ORDER )
	@ValidateBean.Token(GUID_TOKEN)
	@ValidateBean.Description(GUID_DESCRIPTION)
	public void setGroupRef( IGroupRef groupRef )
	{
		this.groupRef = groupRef;
	}

	public IRoleRef getRoleRef()
	{
		return roleRef;
	}

	@Argument
	@ValidateBean.Ordering( ROLE_ORDER )
	@ValidateBean.Token(ROLE_TOKEN)
	@ValidateBean.Description(ROLE_DESCRIPTION)
	public void setRoleRef( IRoleRef roleRef )
	{
		this.roleRef = roleRef;
	}

	@Override
	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		// A total of -1 is IProgressMonitor.UNKNOWN, so the task is shown as indeterminate and the
		// subclass work is not measured in ticks.
		monitor.beginTask( getExecutingTaskName(), -1 );
		SubProgressMonitor subProgressMonitor = new SubProgressMonitor( monitor, -1 );
		this.executeCommand( subProgressMonitor );
		monitor.done();
	}

	protected abstract String getExecutingTaskName();

	protected abstract void executeCommand( IProgressMonitor monitor ) throws CollabClientException;

	protected boolean isNotEmptyMainData() {
		// This is true only after both values have been initialized with data. For example, a
		// missing groupRef leaves guid as "", so the result is false even when a role is set.
		return Strings.containsData( guid ) && role != null;
	}

	protected String getGuid()
	{
		return guid;
	}

	protected Role getRole()
	{
		return role;
	}

	protected void initializeGuid() {
		// A missing group reference becomes an empty string rather than null, so
		// Strings.containsData treats it as having no data.
		this.guid = groupRef != null ? groupRef.getGuid() : "";
	}

	protected void initializeRole() throws CollabClientException
	{
		// The role lookup is delegated to AbstractUserCommand.getRole, which may throw
		// CollabClientException, so any failure comes out of this method.
		this.role = roleRef != null ? AbstractUserCommand.getRole(roleRef) : null;
	}
}
