/*
 * Selects the create mode of the shared group logic, so the command makes a new group under the
 * given GUID and fails if that GUID already exists.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

import java.util.Collections;

public class CommandGroupCreate extends AbstractGroupCommand
{
    /**
     * An empty set is passed where Perforce commands pass their SCM system.
     */
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGroupCreate.class,
            "create",
            "Create a new Group",
            "Manually create a new group.  You must be an Administrator to execute this command.\n\n" +
                    "Creating a new group with this command is equivalent to manually creating the group using the web UI.  The new group will not be modified by subsequent 'ccollab admin group sync' commands.\n\n" +
                    "Examples:\n" +
                    "\tccollab admin group create qa\n" +
                    "\tccollab admin group create qa --title \"Quality Assurance\"",
            Collections.emptySet());

    /**
     * true takes the create path: only administrators can proceed, and the command fails if the
     * GUID already resolves to a group.
     */
    public CommandGroupCreate()
    {
        super(true);
    }
}
