/*
 * Deletes the group named by its GUID. It resolves the group, then asks the group why the current
 * user cannot delete it. A non-null reason becomes an invalid-input error, and otherwise the group
 * is deleted.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.datamodel.GroupDescription;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupDelete extends Command
{

    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGroupDelete.class,
            "delete",
            "Delete a Group",
            "Delete a group.  You must be an Administrator to execute this command.  " +
                    "Groups that are associated with reviews can not be deleted - try disabling them instead.");

    /**
     * Set from the positional argument, with the token "group" in place of the "guid" used by the
     * other group commands.
     */
    protected IGroupRef groupRef;

    @Command.Argument
    @ValidateBean.Token("group")
    @ValidateBean.Description("GUID (Globally Unique IDentifier) of the group")
    public void setGroupRef(IGroupRef groupRef)
    {
        this.groupRef = groupRef;
    }

    public IGroupRef getGroupRef()
    {
        return groupRef;
    }


    @Override
    protected void execute(IProgressMonitor monitor) throws CollabClientException
    {
        monitor.beginTask("deleting group", 100);

        GroupDescription group = groupRef.getGroup(getEngine());
        monitor.worked(20);

        // There is no separate administrator check, so this reason string is the only gate before
        // deletion. A null reason means the group can be deleted.
        String whyNot = group.getWhyCanNotDelete(getCurrentUser());
        if (whyNot != null)
            throw new CollabClientInvalidInputException("Can not delete Group: \n" + whyNot);
        monitor.worked(20);

        // Progress is split 20 for the lookup, 20 for the check and 60 for the delete.
        group.delete();
        monitor.worked(60);

        // The title comes from the group object already in memory, read after the delete.
        monitor.subTask("Group '" + group.getTitle() + "' deleted");
        monitor.done();
    }


}
