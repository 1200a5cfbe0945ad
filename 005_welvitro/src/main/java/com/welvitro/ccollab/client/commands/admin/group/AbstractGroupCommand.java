/*
 * Holds the create and edit logic shared by group commands, where a constructor flag picks the
 * mode. In create mode only administrators may proceed, and the command fails if the GUID already
 * resolves to a group. Otherwise it creates the group under that GUID. In edit mode the group must
 * exist, and administrators or that group's own group admins may change it. A warning is printed
 * for groups made by a sync process. Both modes then apply the optional title, description,
 * review-association and enablement values and save the group once. execute is final, so
 * subclasses only choose the mode.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractGroupCommand extends Command
{
    /**
     * Fixed by the subclass constructor: true selects the create path and false selects the edit
     * path.
     */
    final boolean create;
    /**
     * Set from the first positional argument, the group GUID.
     */
    protected IGroupRef groupRef;

    public AbstractGroupCommand(boolean create)
    {
        this.create = create;
    }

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

    private String title;

    @ValidateBean.Optional
    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    private String description;

    @ValidateBean.Optional
    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Null means the option was not given and the flag is left unchanged. The value is stored
     * inverted as reporting-only.
     */
    private Boolean allowAssociateWithReviews;

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
    @ValidateBean.Description("Allow users to associate this group with reviews (y/n/yes/no/true/false/on/off)")
    public void setAllowAssociateWithReviews(Boolean enabled)
    {
        this.allowAssociateWithReviews = enabled;
    }

    public Boolean getAllowAssociateWithReviews()
    {
        return allowAssociateWithReviews;
    }

    /**
     * Null means the active state is left unchanged.
     */
    private Boolean enabled;

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
    @ValidateBean.Description("Enablement status (y/n/yes/no/true/false/on/off)")
    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    @Override
    protected final void execute(IProgressMonitor monitor) throws CollabClientException
    {
        monitor.beginTask("Executing group command", 40);

        User currentUser = getCurrentUser();
        Engine engine = currentUser.getEngine();
        GroupDescription group = null;

        if (create)
        {
            if (!currentUser.isAdministrator())
                throw new CollabClientMustBeAdminException("Cannot create groups");

            // A lookup that throws invalid input is treated as "no such group". Only a group that
            // is actually found blocks creation.
            try
            {
                group = groupRef.getGroup(engine);
            }
            catch (CollabClientInvalidInputException ex)
            {
                // no such group
            }

            if (group != null)
                throw new CollabClientInvalidInputException("Group GUID '" + groupRef.getGuid() + "' already exists");

            // Creation uses the GUID from the argument reference. The new group is then filled in
            // by the shared steps below.
            group = engine.groupCreateAdmin(groupRef.getGuid());
            monitor.subTask("Created new Group '" + group.getGuid() + "'");
        }
        else
        {
            // In edit mode a failed lookup is not caught, so it ends the command before any
            // permission check.
            group = groupRef.getGroup(engine);
            monitor.subTask("Found Group '" + group.getDisplayName() + "'");

            // A non-administrator may edit only a group that lists them among its group admins.
            if (!currentUser.isAdministrator() &&
                    !engine.usersGroupAdmins(group).contains(currentUser))
                throw new CollabClientMustBeAdminException("Cannot edit groups");

            if (group.getType() == GroupDescription.GroupType.SYNC)
                monitor.subTask("WARNING - This group was originally created by a sync process.  This manual edit will be clobbered the next time the sync process runs.");
        }
        monitor.worked(20);

        // The title is set even when the option was not given, so a null title is passed. A
        // message is printed only for a non-blank title.
        group.setTitle(title);
        if (!StringUtils.isBlank(title))
            monitor.subTask("Set Title of group " + group.getGuid() + " to " + title);

        if (description != null)
        {
            group.setDescription(description);
            monitor.subTask("Set Description of group " + group.getGuid() + " to " + description);
        }

        if (allowAssociateWithReviews != null)
        {
            // Inverted mapping: allowing association (true) sets reporting-only to false, and
            // false sets it to true.
            group.setReportingOnly(!allowAssociateWithReviews);
            monitor.subTask("Set 'allow-associate-with-reviews' flag of group " + group.getGuid() + " to " + allowAssociateWithReviews);
        }

        if (this.enabled != null)
        {
            // When the requested state equals the group's current active state, nothing is set and
            // only a message is printed.
            if (this.enabled.equals(group.isActive()))
                monitor.subTask("Group '" + group.getGuid() + "' is already " + (enabled ? "enabled" : "disabled"));
            else
            {
                group.setActive(this.enabled);
                monitor.subTask("Set Enablement Status of group " + group.getGuid() + " to " + (enabled ? "enabled" : "disabled"));
            }
        }

        // One save after all fields are applied, so a new group is saved with its title and flags
        // together.
        group.save(true);

        monitor.worked(20);
        monitor.done();
    }
}
