/*
 * Base for commands that change group membership. The group comes from the first positional
 * argument, plus exactly one target, which is a user, a group admin, another group, or the
 * all-users flag. validate enforces that choice. execute resolves the group and checks the
 * caller's rights, then passes the group and 80 of its 100 progress units to the subclass's
 * execute(group, monitor).
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import org.apache.commons.lang3.ObjectUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractGroupMemberCommand extends Command
{
    protected IGroupRef groupRef;
    protected IUserRef targetUser;
    protected IUserRef targetAdmin;
    /**
     * A group given as the member target, not the group being changed. Setting it makes the
     * operation administrator-only in execute.
     */
    protected IGroupRef targetGroup;
    /**
     * Set from a flag-style option. Null means not given, and false is possible only if a false
     * value is passed in explicitly.
     */
    protected Boolean targetAllUsers;


    @Command.Argument
    @ValidateBean.Ordering(1)
    @ValidateBean.Token("guid")
    @ValidateBean.Description("GUID (Globally Unique IDentifier) of the group")
    public void setGroup(IGroupRef groupRef)
    {
        this.groupRef = groupRef;
    }

    public IGroupRef getGroup()
    {
        return groupRef;
    }


    @ValidateBean.Optional
    @ValidateBean.Description("Login of the member user to specify")
    public void setUser(IUserRef user)
    {
        this.targetUser = user;
    }


    public IUserRef getUser()
    {
        return this.targetUser;
    }


    @ValidateBean.Optional
    @ValidateBean.Description("Login of the group admin user to specify")
    public void setAdmin(IUserRef admin)
    {
        this.targetAdmin = admin;
    }

    public IUserRef getAdmin()
    {
        return this.targetAdmin;
    }


    @ValidateBean.Token("group")
    @ValidateBean.Optional
    @ValidateBean.Description("Guid of the group to specify")
    public void setTargetGroup(IGroupRef guid)
    {
        this.targetGroup = guid;
    }


    public IGroupRef getTargetGroup()
    {
        return this.targetGroup;
    }

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.FLAG)
    @ValidateBean.Description("Specify All Users")
    public void setAllUsers(Boolean allUsers)
    {
        this.targetAllUsers = allUsers;
    }

    public Boolean getAllUsers()
    {
        return this.targetAllUsers;
    }


    @Override
    public void validate() throws ValidateBean.ValidationException
    {
        super.validate();

        // This check is on null only, so an all-users value of false passes here while adding
        // nothing to the count below.
        if (targetUser == null && targetGroup == null && targetAdmin == null && targetAllUsers == null)
            throw new ValidateBean.ValidationException("Must specify one of --user, --group, --admin or --all-users.");

        int count = 0;
        if (targetUser != null) ++count;
        if (targetAdmin != null) ++count;
        if (targetGroup != null) ++count;
        // defaultIfNull makes a null flag count as false, so only a true all-users flag is
        // counted.
        if (ObjectUtils.defaultIfNull(targetAllUsers, false)) ++count;

        // For example, giving both --user and --admin yields a count of 2 and is rejected.
        if (count > 1)
            throw new ValidateBean.ValidationException("You may only specify one of --user, --group, --admin or --all-users.");
    }

    @Override
    protected final void execute(IProgressMonitor monitor) throws CollabClientException
    {
        monitor.beginTask("Executing group member command", 100);

        User currentUser = getCurrentUser();
        GroupDescription group = groupRef.getGroup(getEngine());
        monitor.worked(20);


        // Administrators may always proceed. Others must be a group admin of this group and must
        // not be targeting another group.
        if (!currentUser.isAdministrator() &&
                (targetGroup != null ||
                        !getEngine().usersGroupAdmins(group).contains(currentUser)))
            throw new CollabClientMustBeAdminException("Cannot modify group membership");

        // The lookup took 20 units and the subclass gets the remaining 80, which fills the 100
        // begun above.
        execute(group, new SubProgressMonitor(monitor, 80));
        monitor.done();
    }

    /**
     * Executes the command for a given group.  May assume that {@link #validate validation} has been performed,
     * and thus that at least one of targetUser, targetAdmin, targetGroup or targetAllUsers is not null, so long as
     * this is part of an execute() run.
     *
     * @param group   the already-looked-up group
     * @param monitor progress monitor for this step
     */
    abstract void execute(GroupDescription group, IProgressMonitor monitor) throws CollabClientException;
}
